package app.log;

import java.util.List;

/**
 * Marks each run of right-to-left script (Hebrew, Arabic...) in the message with a span that
 * gives its direction, so a mixed-script body lays out each run in its own direction.
 */
public class LocaleSpanProcessor extends TextSpanProcessor {

  @Override
  public boolean collectSpans(String message, List<TextSpan> spans) {
    boolean found = false;
    int start = -1;
    for (int i = 0; i <= message.length(); i++) {
      final boolean rtl = i < message.length() && isRightToLeft(message.charAt(i));
      if (rtl && start < 0) {
        start = i;
      } else if (!rtl && start >= 0) {
        TextSpan.addSpan(spans, start, i, this);
        start = -1;
        found = true;
      }
    }
    return found;
  }

  @Override
  public String formatSpan(String message, TextSpan span) {
    return "<span dir=\"rtl\">" + extractSpanText(message, span) + "</span>";
  }

  private static boolean isRightToLeft(char c) {
    final byte direction = Character.getDirectionality(c);
    return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
        || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
  }
}
