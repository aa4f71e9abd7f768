/*
 * Certificate info read from a cursor row, plus a helper that turns a JSON string of serial
 * numbers and optional issuers into newline-separated text for display.
 */
package app.viewmodel;

import android.database.Cursor;

import app.cursor.CursorCreator;
import app.security.CertificateInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureEmailDecodeInfo extends CertificateInfo {
    public static final CursorCreator<SecureEmailDecodeInfo> CURSOR_CREATOR = new CursorCreator<SecureEmailDecodeInfo>() {
        @Override
        public SecureEmailDecodeInfo create(Cursor cursor) {
            return new SecureEmailDecodeInfo(cursor);
        }

        @Override
        public String toString() {
            return "SecureEmailDecodeInfo CursorCreator";
        }
    };

    public SecureEmailDecodeInfo(Cursor c) {
        fromCursor(c);
    }

    /**
     * For {"serial_numbers":["01","02"],"issuers":["CA1"]} this appends "\n01\nCA1\n\n02". Each
     * issuer is paired with the serial at the same index, and serials beyond the issuers get none.
     * Null or empty input, malformed JSON, or a missing serial_numbers array return false before
     * anything is appended.
     */
    public static boolean appendSerialNumbers(StringBuilder sb, String serialNumbers) {
        if ((serialNumbers == null) || (serialNumbers.isEmpty())) {
            return false; // nothing to do
        }

        try {
            JSONObject jsonObject = new JSONObject(serialNumbers);
            JSONArray serialNumbersArray = jsonObject.getJSONArray("serial_numbers");
            JSONArray issuersArray = null;
            if (jsonObject.has("issuers")) {
                issuersArray = jsonObject.getJSONArray("issuers");
            }

            for (int i=0; i< serialNumbersArray.length(); i++) {
                sb.append('\n');
                sb.append(serialNumbersArray.get(i));
                if (issuersArray != null && i < issuersArray.length()) {
                    sb.append('\n');
                    sb.append(issuersArray.get(i));
                    sb.append('\n');
                }
            }
            return true;
        } catch (JSONException e) {
            // don't die if we can't parse this.
            return false;
        }
    }
}
