package app.log;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Finds links (addresses, numbers) in the text of an HTML body and lets each LinkRule format
 * them. Tags are copied as they are; text inside an existing link or inside a tag a rule ignores
 * is left alone.
 */
public final class Linkifier {

  /**
   * A kind of link: finds its spans in a piece of text and formats one span.
   */
  public interface LinkRule {
    /** Tags whose text this rule leaves alone ("" stands for comments and declarations). */
    String[] getIgnoredTags();

    /** Adds the spans it finds in message; returns whether it found any. */
    default boolean collectSpans(String message, List<TextSpan> spans) {
      return false;
    }

    /** Returns the text that replaces span in message. */
    default String formatSpan(String message, TextSpan span) {
      return message.substring(span.start, span.end);
    }
  }

  /** Bodies that take longer than this are left as they are from that point on. */
  private static final long TIME_BUDGET_MILLIS = 2000;

  private Linkifier() {
  }

  /**
   * The URI scheme a found span opens with: mail for an address, the phone for anything else.
   */
  public static String spanPrefix(String contents) {
    return contents != null && contents.indexOf('@') >= 0 ? "mailto:" : "tel:";
  }

  public static String linkify(String text) {
    return linkify(text, Collections.<LinkRule>singletonList(new EmailLinkifier()));
  }

  public static String linkify(String html, List<LinkRule> rules) {
    return linkify(html, rules, SystemClock.uptimeMillis() + TIME_BUDGET_MILLIS);
  }

  public static String linkifyWithoutTimeout(String html, List<LinkRule> rules) {
    return linkify(html, rules, Long.MAX_VALUE);
  }

  private static String linkify(String html, List<LinkRule> rules, long deadline) {
    if (html == null || rules == null || rules.isEmpty()) {
      return html;
    }
    StringBuilder out = new StringBuilder(html.length() + 64);
    List<String> openTags = new ArrayList<>();
    int pos = 0;
    while (pos < html.length()) {
      int tagStart = html.indexOf('<', pos);
      int textEnd = tagStart < 0 ? html.length() : tagStart;
      if (textEnd > pos) {
        String text = html.substring(pos, textEnd);
        out.append(SystemClock.uptimeMillis() > deadline ? text : linkifyText(text, rules, openTags));
      }
      if (tagStart < 0) {
        break;
      }
      int tagEnd = html.indexOf('>', tagStart);
      if (tagEnd < 0) {
        out.append(html, tagStart, html.length());
        break;
      }
      String tag = html.substring(tagStart, tagEnd + 1);
      trackTag(tag, openTags);
      out.append(tag);
      pos = tagEnd + 1;
    }
    return out.toString();
  }

  private static String linkifyText(String text, List<LinkRule> rules, List<String> openTags) {
    if (openTags.contains("a")) {
      return text;
    }
    List<TextSpan> spans = new ArrayList<>();
    for (LinkRule rule : rules) {
      if (!isIgnored(rule, openTags)) {
        rule.collectSpans(text, spans);
      }
    }
    if (spans.isEmpty()) {
      return text;
    }
    TextSpan.removeOverlaps(spans);
    TextSpan.sortByStart(spans);
    StringBuilder out = new StringBuilder(text.length() + 32 * spans.size());
    int pos = 0;
    for (TextSpan span : spans) {
      out.append(text, pos, span.start);
      out.append(span.source.formatSpan(text, span));
      pos = span.end;
    }
    out.append(text, pos, text.length());
    return out.toString();
  }

  private static boolean isIgnored(LinkRule rule, List<String> openTags) {
    List<String> ignored = Arrays.asList(rule.getIgnoredTags());
    for (String tag : openTags) {
      if (!tag.isEmpty() && ignored.contains(tag)) {
        return true;
      }
    }
    return false;
  }

  /** Keeps the stack of open element names; comments, declarations and void tags leave it. */
  private static void trackTag(String tag, List<String> openTags) {
    if (tag.startsWith("<!") || tag.startsWith("<?") || tag.endsWith("/>")) {
      return;
    }
    boolean closing = tag.startsWith("</");
    int start = closing ? 2 : 1;
    int end = start;
    while (end < tag.length() && Character.isLetterOrDigit(tag.charAt(end))) {
      end++;
    }
    String name = tag.substring(start, end).toLowerCase(Locale.ROOT);
    if (name.isEmpty()) {
      return;
    }
    if (closing) {
      int index = openTags.lastIndexOf(name);
      if (index >= 0) {
        openTags.subList(index, openTags.size()).clear();
      }
    } else if (!isVoid(name)) {
      openTags.add(name);
    }
  }

  private static boolean isVoid(String name) {
    switch (name) {
      case "br": case "img": case "hr": case "meta": case "link": case "input": case "area":
      case "base": case "col": case "embed": case "source": case "track": case "wbr":
        return true;
      default:
        return false;
    }
  }
}
