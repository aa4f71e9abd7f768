package com.garrobex.common.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.net.URLDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenSourceLicensesActivityTest {

  @Test
  public void showsTheLicenceListOfTheBuild() throws Exception {
    OpenSourceLicensesActivity activity = Robolectric.buildActivity(OpenSourceLicensesActivity.class).setup().get();
    android.view.ViewGroup content = activity.findViewById(android.R.id.content);
    WebView view = (WebView) content.getChildAt(0);
    String data = URLDecoder.decode(shadowOf(view).getLastLoadData().data, "UTF-8");
    assertTrue(data, data.contains("LICENSE-2.0") && data.contains("Guava"));
  }
}
