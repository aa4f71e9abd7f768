package app.log;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the email addresses of a text into mailto links.
 */
public class EmailLinkifier extends TextSpanProcessor {
  private static final Pattern ADDRESS = Pattern.compile(
      "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

  @Override
  public boolean collectSpans(String message, List<TextSpan> spans) {
    boolean found = false;
    Matcher matcher = ADDRESS.matcher(message);
    while (matcher.find()) {
      TextSpan.addSpan(spans, matcher.start(), matcher.end(), this);
      found = true;
    }
    return found;
  }

  @Override
  public String formatSpan(String message, TextSpan span) {
    String address = extractSpanText(message, span);
    return "<a href=\"" + Linkifier.spanPrefix(address) + address + "\">" + address + "</a>";
  }
}
