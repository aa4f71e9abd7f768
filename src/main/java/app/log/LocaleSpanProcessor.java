package app.log;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Adds a span for every match that k9.j_2 finds in the message for the US,
 * German and default-locale countries.
 */
public class LocaleSpanProcessor extends TextSpanProcessor {
  private static k9.j_2 dataStore;

  public LocaleSpanProcessor() {
    if (dataStore == null) {
      dataStore = k9.j_2.t();
    }
  }

  @Override
  public boolean collectSpans(String message, List<TextSpan> spans) {
    Set<k9.h_2> localeSet = new HashSet<k9.h_2>();
    Set<String> countrySet = new HashSet<String>();
    countrySet.add(Locale.US.getCountry());
    countrySet.add(Locale.GERMANY.getCountry());
    countrySet.add(Locale.getDefault().getCountry());
    for (String country : countrySet) {
      for (k9.h_2 locale : dataStore.k(message, country,
          k9.j_2.c_2.VALID, Long.MAX_VALUE)) {
        localeSet.add(locale);
      }
    }

    for (k9.h_2 localeRun : localeSet)
      TextSpan.addSpan(spans, localeRun.b(), localeRun.a(), this);

    return localeSet.size() > 0;
  }

  @Override
  public String formatSpan(String message, TextSpan span) {
    if (message == null) {
      return null;
    }

    String contents = extractSpanText(message, span);
    final String operation = Linkifier.spanPrefix(contents);
    final String extra = "";
    final String format = "";
    String ret = extra + operation + format + contents + extra;

    return ret;
  }
}
