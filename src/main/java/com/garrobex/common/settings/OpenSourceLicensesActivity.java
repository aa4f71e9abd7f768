/*
 * Reads a raw text resource as UTF-8, percent-encodes it and shows it as HTML in a WebView that
 * becomes the whole screen. try-with-resources closes the stream before the view is built.
 */
package com.garrobex.common.settings;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import res.RawResIds;

import com.google.common.io.CharStreams;

import java.io.InputStreamReader;

import app.log.Logger;

public class OpenSourceLicensesActivity extends Activity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stays null if the stream is null or reading fails, and in that case null is what gets
        // passed to loadData.
        String openSourceLicences = null;

        Logger.debug("OpenSourceLicensesActivity", "activity created");
        try(InputStream licencesStream = getResources().openRawResource(RawResIds.licencesResId))
        {
            if(licencesStream != null)
            {
                // URLEncoder uses form encoding, which turns spaces into '+'. Replacing '+' with
                // %20 gives the percent-encoding that loadData decodes, so "a b" becomes "a%20b".
                // A literal '+' in the text is already encoded as %2B and is not touched.
                openSourceLicences =
                    URLEncoder.encode(CharStreams.toString(new InputStreamReader(licencesStream, "UTF-8")),
                        "UTF-8").replace("+", "%20");
            }
        }
        catch(final IOException ioe)
        {
            Logger.error("OpenSourceLicensesActivity", ioe, "Error reading licence file");
        }

        final WebView defaultWebView = new WebView(this);
        // With a null encoding, WebView treats the data as URL-encoded, which matches the encoding
        // done above.
        defaultWebView.loadData(openSourceLicences, "text/html", null);
        setContentView(defaultWebView);
    }
}
