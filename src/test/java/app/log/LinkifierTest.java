package app.log;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkifierTest {

  @Test
  public void linksAddressesInTextButNotInLinksOrIgnoredTags() {
    String html = "<p>Mail ann@example.com</p><a href=\"x\">bob@example.com</a>"
        + "<script>var a = 'cy@example.com';</script><br>dan@example.org";
    String result = Linkifier.linkifyWithoutTimeout(html,
        Collections.<Linkifier.LinkRule>singletonList(new EmailLinkifier()));
    assertEquals("<p>Mail <a href=\"mailto:ann@example.com\">ann@example.com</a></p>"
        + "<a href=\"x\">bob@example.com</a>"
        + "<script>var a = 'cy@example.com';</script><br>"
        + "<a href=\"mailto:dan@example.org\">dan@example.org</a>", result);

    result = Linkifier.linkifyWithoutTimeout("<p>Call +1 650-253-0000 or ann@example.com</p>",
        java.util.Arrays.<Linkifier.LinkRule>asList(new EmailLinkifier(), new PhoneLinkifier()));
    assertEquals("<p>Call <a href=\"tel:+1650-253-0000\">+1 650-253-0000</a> or "
        + "<a href=\"mailto:ann@example.com\">ann@example.com</a></p>", result);
  }
}
