package app.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Message html is sanitised; the nonce goes only on the elements the options name. */
@RunWith(RobolectricTestRunner.class)
public class NonceOptionsTest {

    private static final String HTML = "<style>p{color:red}</style><p onclick=\"steal()\">hi <b>there</b>"
            + "<img src=\"cid:logo\"><script>alert(1)</script></p>";

    @Test
    public void stylesGetTheNonceAndActiveContentGoes() {
        String out = new NonceOptions().setAddToStyles(true).setNonce(42).sanitize(HTML);
        assertTrue(out.contains("<style nonce=\"42\">"));
        assertTrue(out.contains("<b>there</b>"));
        assertTrue(out.contains("src=\"cid:logo\""));
        assertFalse(out.contains("onclick"));
        assertFalse(out.contains("alert"));
    }

    @Test
    public void scriptsGetADrawnNonceAndStylesNone() {
        NonceOptions options = new NonceOptions().setAddToScripts(true);
        String out = options.sanitize(HTML);
        assertNotEquals(-1L, options.getNonce());
        assertFalse(out.contains("<style"));
        assertEquals(out, options.sanitize(HTML));
    }
}
