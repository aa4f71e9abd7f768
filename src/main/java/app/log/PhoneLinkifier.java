/*
 * Finds phone numbers with libphonenumber under several region codes and records one span per
 * distinct match. Each span is rendered as an anchor whose target is the prefix from
 * Linkifier.spanPrefix followed by the number with all whitespace removed.
 */
package app.log;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Adds a span for every phone number that PhoneNumberUtil finds in the message for the US,
 * German and default-locale countries.
 */
public class PhoneLinkifier extends TextSpanProcessor {
  /**
   * One PhoneNumberUtil shared by all instances, fetched on the first construction.
   */
  private static PhoneNumberUtil dataStore;

  public PhoneLinkifier() {
    if (dataStore == null) {
      dataStore = PhoneNumberUtil.getInstance();
    }
  }

  @Override
  public boolean collectSpans(String message, List<TextSpan> spans) {
    // Matches from different regions merge here and identical matches collapse. HashSet order
    // means the spans are added in no particular order.
    Set<PhoneNumberMatch> localeSet = new HashSet<PhoneNumberMatch>();
    // A set, so a default region of US or DE is scanned only once.
    Set<String> countrySet = new HashSet<String>();
    countrySet.add(Locale.US.getCountry());
    countrySet.add(Locale.GERMANY.getCountry());
    countrySet.add(Locale.getDefault().getCountry());
    for (String country : countrySet) {
      for (PhoneNumberMatch locale : dataStore.findNumbers(message, country,
          PhoneNumberUtil.Leniency.VALID, Long.MAX_VALUE)) {
        localeSet.add(locale);
      }
    }

    for (PhoneNumberMatch localeRun : localeSet)
      TextSpan.addSpan(spans, localeRun.start(), localeRun.end(), this);

    return localeSet.size() > 0;
  }

  @Override
  public String formatSpan(String message, TextSpan span) {
    if (message == null) {
      return null;
    }

    String contents = extractSpanText(message, span);
    final String operation = Linkifier.spanPrefix(contents);
    // For example, contents "555 0100" give a target ending in "5550100", while the link text
    // keeps the space.
    return "<a href=\"" + operation + contents.replaceAll("\\s", "") + "\">" + contents + "</a>";
  }
}
