package text;

/**
 * Escaping of text placed inside a quoted JavaScript string literal (the compose body and print
 * scripts build such literals with String.format).
 */
public final class StringEncoder {

    private StringEncoder() {
    }

    /**
     * Backslashes, both quotes and line breaks escaped, so the text stays one literal.
     */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
