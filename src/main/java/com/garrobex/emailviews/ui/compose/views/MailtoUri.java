/*
 * Parses a mailto string into to, cc, bcc, subject and body values held in one map, and writes
 * them back out as a query string. parse splits off the address part before the first '?' and
 * reads '&'-separated key=value pairs from both halves. It collects recipients into lists and
 * joins them through putRecipients, so each recipient getter returns comma-separated addresses, or
 * null when that field was absent.
 */
package com.garrobex.emailviews.ui.compose.views;

import android.net.Uri;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MailtoUri {

    /**
     * Keys are lowercase field names, and a key is present only when parse found that field.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    private MailtoUri() {
    }

    public static boolean isMailto(String str) {
        return str != null && str.startsWith("mailto:");
    }

    public static MailtoUri parse(String url) {
        Preconditions.checkArgument(url != null, "url cannot be null");
        Preconditions.checkArgument(isMailto(url), "Not a mailto scheme");

        // Drops the seven-character "mailto:" prefix.
        url = url.substring(7);

        MailtoUri mailtoUri = new MailtoUri();

        // The limit of 2 keeps any later '?' inside the query half.
        String[] parts = url.split("\\?", 2);
        List<String> to = new ArrayList<String>();
        List<String> cc = new ArrayList<String>();
        List<String> bcc = new ArrayList<String>();

        String toWithoutName = "";

        for (String part : parts) {
            String[] keyValuePairs = part.split("&");
            // String.split drops trailing empty strings, so a part made only of ampersands, such
            // as "&&", yields no pairs.
            if (keyValuePairs.length == 0) {
                continue;
            }

            for (String pair : keyValuePairs) {
                // The limit of 2 keeps '=' inside values; e.g. "body=a=b" gives key body and value
                // a=b.
                String[] splitPair = pair.split("=", 2);
                if (splitPair.length == 0) {
                    continue;
                }

                // body and subject
                if (splitPair[0].toLowerCase().equals("body")
                        || splitPair[0].toLowerCase().equals("subject")) {
                    // Keys match regardless of case. A repeated subject or body replaces the
                    // earlier one, and a key without '=' is stored with a null value.
                    mailtoUri.params.put(Uri.decode(splitPair[0]).toLowerCase(),
                            splitPair.length > 1 ? Uri.decode(splitPair[1]) : null);
                }
                // recipients
                else if (splitPair[0].toLowerCase().equals("to")) {
                    if (splitPair.length > 1) {
                        // to, cc and bcc entries keep their order, and a recipient key with no '='
                        // is dropped.
                        to.add(to.size(), Uri.decode(splitPair[1]));
                    }
                } else if (splitPair[0].toLowerCase().equals("cc")) {
                    if (splitPair.length > 1) {
                        cc.add(cc.size(), Uri.decode(splitPair[1]));
                    }
                } else if (splitPair[0].toLowerCase().equals("bcc")) {
                    if (splitPair.length > 1) {
                        bcc.add(bcc.size(), Uri.decode(splitPair[1]));
                    }
                }
                // to value, the value before the first = sign
                else if (toWithoutName.isEmpty() && part == parts[0]) {
                    toWithoutName = Uri.decode(splitPair[0]);
                }
            }
        }

        putRecipients(mailtoUri, "to", to, toWithoutName);
        putRecipients(mailtoUri, "cc", cc, "");
        putRecipients(mailtoUri, "bcc", bcc, "");

        return mailtoUri;
    }
    
    /**
     * Joins values with commas and puts the surplus address first; with no values and an empty
     * surplus nothing is stored, so the getter returns null.
     */
    private static void putRecipients(MailtoUri mailtoUri, String key, List<String> values, String surplus) {
        if (values.size() > 0 || !surplus.isEmpty()) {
            String commaSeparatedContent = "";
            
            for (int i = 0; i < values.size(); i++) {
                commaSeparatedContent += values.get(i) + ",";
            }
            
            // Removes the trailing comma left by the loop.
            if (commaSeparatedContent.endsWith(",")) {
                commaSeparatedContent = commaSeparatedContent.substring(0, commaSeparatedContent.length() - 1);
            }
            
            if (surplus.isEmpty()) {
                mailtoUri.params.put(key, commaSeparatedContent);
            } else {
                if (commaSeparatedContent.isEmpty()) {
                    mailtoUri.params.put(key, surplus);
                }
                else {
                    mailtoUri.params.put(key, surplus + "," + commaSeparatedContent);
                } 
            }
              
        }
    }

    public String getBcc() {
        return params.get("bcc");
    }

    public String getBody() {
        return params.get("body");
    }

    public String getCc() {
        return params.get("cc");
    }

    public String getSubject() {
        return params.get("subject");
    }

    public String getTo() {
        return params.get("to");
    }

    @Override
    public String toString() {
        // The query always starts right after "mailto:?", with recipients also written as
        // parameters, entries in HashMap order and a trailing '&'. Uri.encode escapes the commas
        // between joined addresses as %2C.
        StringBuilder sb = new StringBuilder("mailto:");
        sb.append('?');

        for (String key : params.keySet()) {
            sb.append(Uri.encode(key));
            sb.append('=');
            sb.append(Uri.encode(params.get(key)));
            sb.append('&');
        }

        return sb.toString();
    }
}
