package app.log;

/**
 * TextSpanProcessor is a base LinkRule that provides the common list of
 * ignored tags and a helper to extract the text of a span.  LinkRules that
 * look for spans of text can extend TextSpanProcessor.
 */
public class TextSpanProcessor implements Linkifier.LinkRule {

  /**
   * ignoredTags is a comon list of HTML tags in which no links will be found.
   */
  public static final String [] ignoredTags = {
      "",
      "title",
      "script",
      "style",
      "applet",
      "head",
  };

  @Override
  public String[] getIgnoredTags() {
    return ignoredTags;
  }

  protected String extractSpanText(String input, TextSpan span) {
    if (input == null) return null;
    if (span == null) return input;

    return input.substring(span.start, span.end);
  }

}
