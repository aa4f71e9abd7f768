/*
 * Checks and repairs comma-separated email address text for an AutoCompleteTextView. isValid
 * accepts exactly one RFC 822 token whose address matches a simple pattern. fixText tokenizes the
 * input, strips disallowed characters from each address, appends the default domain where one is
 * missing, drops tokens with an empty local part, and joins the rest with ", ".
 */
package app.device;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.widget.AutoCompleteTextView;

import java.util.regex.Pattern;

@Deprecated
public class RfcEmailValidator implements AutoCompleteTextView.Validator {

    private String defaultDomain;
    private boolean strictValidation = false;


    private static final Pattern EMAIL_PATTERN = Pattern.compile("[^@]+@([^\\s@\\.]+\\.)+[a-zA-Z][a-zA-Z][a-zA-Z]*");

    public RfcEmailValidator(String defaultDomain) {
      this.defaultDomain = defaultDomain;
    }
    /**
     * Keeps only printable ASCII from '!' to '~' minus RFC 822 specials, so spaces and controls go
     * too; example: "j o(hn)" becomes "john".
     */
    private String stripInvalidChars(String value)
    {
       StringBuilder result = new StringBuilder();
       for (int i = 0; i < value.length(); i++)
       {
          char ch = value.charAt(i);
          if (ch > ' ' && ch <= '~' && ch != '(' && ch != ')' && ch != '<' &&
              ch != '>' && ch != '@' && ch != ',' && ch != ';' && ch != ':' &&
              ch != '\\' && ch != '"' && ch != '[' && ch != ']')
             result.append(ch);
       }

       return result.toString();
    }


    @Override
    public CharSequence fixText(CharSequence invalidText) {
        // Blank or whitespace-only input is replaced by an empty string.
        if (TextUtils.getTrimmedLength(invalidText) == 0) {
            return "";
        }
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(invalidText);
        StringBuilder ret = new StringBuilder();

        for (int i = 0; i < tokens.length; i++)
        {
            String address = tokens[i].getAddress();

            if (strictValidation && !isValid(address)) {
                continue;
            }

            int atIdx = address.indexOf('@');

            if (atIdx < 0)
            {
                // Example: "bob" with default domain "d" becomes "bob@d"; with a null default the
                // token is kept unchanged.
                if (defaultDomain != null)
                {
                   address = stripInvalidChars(address);
                   tokens[i].setAddress(address + "@" + defaultDomain);
                }
                // Poorly formatted address with no domain and no default domain to append is kept as is.
            }
            else
            {
                // Splits at the first '@'; any later '@' is stripped from the domain, so "a@b@c"
                // becomes local "a" and domain "bc".
                String localPart = stripInvalidChars(address.substring(0, atIdx));
                if (TextUtils.isEmpty(localPart))
                {
                    continue;
                }

                String domain = stripInvalidChars(address.substring(atIdx + 1));
                boolean invalidDomain = (domain.length() == 0);
                // An empty domain takes the default when there is one; otherwise the token's
                // address is left as it was.
                if (!invalidDomain || defaultDomain != null)
                {
                    tokens[i].setAddress(localPart + "@" + (invalidDomain ? defaultDomain : domain));
                }
            }

            if (ret.length() > 0) {
                ret.append(", ");
            }
            // Rfc822Token.toString can carry the token's name and comment along with the address.
            ret.append(tokens[i].toString());

        }

       return ret;
    }

    @Override
    public boolean isValid(CharSequence text) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
        // a single address is expected, no more
        return tokens.length == 1 && EMAIL_PATTERN.matcher(tokens[0].getAddress()).matches();
    }

}
