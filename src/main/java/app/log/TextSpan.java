package app.log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A TextSpan defines a chunk of text that we plan to format or link.
 * Generally, you will create a TextSpan from a LinkRule, and refer to
 * it (visitor pattern) when you call LinkRule.formatSpan()
 */
public class TextSpan {
  /**
   * The starting position of the text in the original message.
   */
  public int start;
  /**
   * The ending position of the text in the original message.
   */
  public int end;
  /**
   * The LinkRule that recognized this span of text.
   */
  public Linkifier.LinkRule source;

  /**
   * Handy conveniance function to add a span to a list of spans.
   */
  public static TextSpan addSpan(List<TextSpan> spans, int start, int end, Linkifier.LinkRule rule) {
    TextSpan span = new TextSpan();
    span.start = start;
    span.end = end;
    span.source = rule;
    spans.add(span);

    return span;
  }

  /**
   * Given a list of spans, remove any that overlap.  First wins
   */
  public static void removeOverlaps(List<TextSpan> spans) {
    int count = spans.size();
    for (int first = 0; first < count - 1; first++) {
      TextSpan f = spans.get(first);
      for (int second = first + 1; second < count;) {
        TextSpan s = spans.get(second);
        if ((f.start < s.end) && (f.end > s.start)) {
          spans.remove(second);
          count--;
        } else {
          second++;
        }
      }
    }
  }

  /**
   * Sort the list by starting point in the message from earliest to latest
   * @param spans the list of spans to sort
   */
  public static void sortByStart(List<TextSpan> spans) {
    Collections.sort(spans, new SpanStartComparator());
  }

  private static class SpanStartComparator implements Comparator<TextSpan> {
    @Override
    public int compare(TextSpan lhs, TextSpan rhs) {
      if(lhs == null && rhs == null) {
        return 0;
      }
      if(lhs == null && rhs != null) {
        // If lhs is null then it considered to be less than rhs.
        return -1;
      }
      if(lhs != null && rhs == null) {
        // If rhs is null then lhs is considered to be greater than rhs.
        return 1;
      }

      if (lhs.start < rhs.start) {
        return -1;
      } else if (lhs.start == rhs.start) {
        return 0;
      }
      return 1;
    }
  }
}
