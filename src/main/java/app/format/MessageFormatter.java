package app.format;

/**
 * Text helpers for message fields.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    /**
     * Removes the reply and forward prefixes ("Re:", "Fwd:", ...) from the start of a subject, as
     * often as they repeat ("Re: Fwd: hello" gives "hello"), ignoring case and surrounding spaces.
     */
    public static String removeSubjectPrefixes(String subject, String... prefixes) {
        String result = subject.trim();
        boolean removed = true;
        while (removed) {
            removed = false;
            for (String prefix : prefixes) {
                if (!prefix.isEmpty() && result.regionMatches(true, 0, prefix, 0, prefix.length())) {
                    result = result.substring(prefix.length()).trim();
                    removed = true;
                }
            }
        }
        return result;
    }
}
