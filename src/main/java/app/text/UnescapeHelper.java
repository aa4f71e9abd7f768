/*
 * Turns backslash escapes into characters. A backslash before listed punctuation or any other
 * non-hex character keeps just that character, a backslash before a newline drops both, and a
 * backslash before hex digits reads up to six of them as a code point. Text between escapes is
 * copied in runs into one StringBuilder, created only at the first escape.
 */
package app.text;

final class UnescapeHelper {
  private static char[] upperDigits = "0123456789ABCDEF".toCharArray();
  private static char[] lowerDigits = "0123456789abcdef".toCharArray();

  // Characters that are not hex digits count as -1.
  static int parseRadixDigits(String str, int start, int end, int radix) {
    // Example: "1F" in radix 16 gives 0*16+1 = 1, then 1*16+15 = 31. The caller here passes at
    // most six hex digits, so the result stays below 2^24 and cannot overflow.
    int result = 0;
    while (start < end) {
      char charAt = str.charAt(start);
      int digit = -1;
      int index = 0;
      while (true) {
        char[] digits = upperDigits;
        if (index >= digits.length) {
          break;
        } else if (charAt == digits[index] || charAt == lowerDigits[index]) {
          digit = index;
          break;
        } else {
          index++;
        }
      }
      result = (result * radix) + digit;
      start++;
    }
    return result;
  }

  static String unescapeJava(String str) {
    StringBuilder builder = null;
    if (str == null) {
      return null;
    }
    int length = str.length();
    int copyStart = 0;
    int escapeEnd = 0;
    for (int index = 0; index < length; index++) {
      char charAt = str.charAt(index);
      if (charAt == '\\') {
        int next = index + 1;
        // A backslash that is the last character starts no escape and is copied through as is.
        if (next < length) {
          // -1: not resolved yet, -2: escape produces no character
          int code = -1;
          if (charAt == '\\') {
            char escaped = str.charAt(next);
            // A backslash before a newline drops both characters and emits nothing.
            if (escaped == '\n') {
              escapeEnd = next;
              code = -2;
            } else {
              switch (escaped) {
                case ' ':
                case '!':
                case '\"':
                case '#':
                case '$':
                case '%':
                case '&':
                case '\'':
                case '(':
                case ')':
                case '*':
                case '+':
                case ',':
                case '-':
                case '.':
                case '/':
                case ':':
                case ';':
                case '<':
                case '=':
                case '>':
                case '?':
                case '@':
                case '[':
                case '\\':
                case ']':
                case '^':
                case '_':
                case '`':
                case '{':
                case '|':
                case '}':
                case '~':
                  code = escaped;
                  escapeEnd = next;
                  break;
                default:
                  code = -1;
                  break;
              }
            }
            if (code == -1) {
              if (escaped >= '0' && escaped <= '9' || escaped >= 'A' && escaped <= 'F' || escaped >= 'a' && escaped <= 'f') {
                // Up to six hex digits
                int hexEnd;
                // Digits run from next up to index+6, so at most six are read. The loop stops at
                // the first non-hex character or at the end of the string, leaving hexEnd just
                // past the last digit.
                for (hexEnd = index + 2; hexEnd < index + 7 && hexEnd < length; hexEnd++) {
                  char hexChar = str.charAt(hexEnd);
                  if ((hexChar < '0' || hexChar > '9') && (hexChar < 'A' || hexChar > 'F') && (hexChar < 'a' || hexChar > 'f')) {
                    break;
                  }
                }
                // Example: in a\41 b the digits 4 and 1 give 0x41 = 65, which is 'A'. The single
                // space after them is also consumed, so the output is aAb.
                code = parseRadixDigits(str, next, hexEnd, 16);
                // Values beyond the last valid code point become the replacement character
                if (code > Character.MAX_CODE_POINT) {
                  code = '\uFFFD';
                }
                escapeEnd = hexEnd - 1;
                // A single space after the hex digits belongs to the escape
                if (hexEnd < length && str.charAt(hexEnd) == ' ') {
                  escapeEnd++;
                }
              } else {
                // A backslash before a carriage return or form feed does not move copyStart, so
                // both characters are later copied through unchanged.
                if (escaped == '\r' || escaped == '\f') {
                  index = next;
                  continue;
                }
                // Any other character, such as 'n' or 'g', stands for itself, so \n becomes the
                // letter n.
                code = escaped;
                escapeEnd = next;
              }
            }
          }
          if (builder == null) {
            builder = new StringBuilder(length + 5);
          }
          if (index - copyStart > 0) {
            builder.append(str, copyStart, index);
          }
          // Plain copying resumes right after the escape. Index is set to escapeEnd below, so the
          // loop's increment lands on that same position.
          copyStart = escapeEnd + 1;
          // Code points above 65535 need a surrogate pair, which Character.toChars supplies; -2
          // appends nothing.
          if (code > 65535) {
            builder.append(Character.toChars(code));
          } else if (code != -2) {
            builder.append((char) code);
          }
          index = escapeEnd;
        }
      }
    }
    if (builder == null) {
      return str;
    }
    if (length - copyStart > 0) {
      builder.append(str, copyStart, length);
    }
    return builder.toString();
  }
}
