package app.html;

import org.owasp.html.ElementPolicy;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

import app.log.Logger;

/**
 * Sanitises message html with the OWASP html sanitizer before it is shown or quoted: formatting,
 * blocks, tables, links and images (also cid: and data: images) stay, everything else goes.
 * NonceSettings add a CSP nonce to the style/link and script elements they let through.
 */
public final class HtmlOptimizer {

    private static final String[] TABLE_ELEMENTS = {
            "table", "thead", "tbody", "tfoot", "tr", "td", "th", "caption", "col", "colgroup"
    };

    private static final PolicyFactory BASE = new HtmlPolicyBuilder()
            .allowCommonInlineFormattingElements()
            .allowCommonBlockElements()
            .allowStyling()
            .allowElements(TABLE_ELEMENTS)
            .allowElements("a", "img", "font", "center", "hr", "br", "span", "div", "pre", "blockquote")
            .allowAttributes("href").onElements("a")
            .allowAttributes("src", "alt", "width", "height").onElements("img")
            .allowAttributes("color", "face", "size").onElements("font")
            .allowAttributes("align", "valign", "width", "height", "bgcolor", "border", "cellpadding",
                    "cellspacing", "colspan", "rowspan").onElements(TABLE_ELEMENTS)
            .allowAttributes("dir", "class").globally()
            .allowUrlProtocols("http", "https", "mailto", "cid", "data")
            .withPreprocessor(new NestingLimitProcessor())
            .toFactory();

    private HtmlOptimizer() {
    }

    /**
     * @param html     the html to sanitise
     * @param settings where to add the nonce
     * @return the sanitised html
     */
    public static String sanitize(String html, NonceSettings settings) {
        if (html == null) {
            return null;
        }
        PolicyFactory policy = BASE;
        final String nonce = Long.toString(settings.getNonce());
        ElementPolicy addNonce = (elementName, attrs) -> {
            attrs.add("nonce");
            attrs.add(nonce);
            return elementName;
        };
        if (settings.isAddToStyles()) {
            policy = policy.and(new MultiElementPolicyBuilder(addNonce)
                    .allowElements(ElementPolicy.IDENTITY_ELEMENT_POLICY, "style", "link")
                    .allowTextIn("style")
                    .allowAttributes("rel", "type", "href", "media").onElements("link")
                    .allowUrlProtocols("http", "https")
                    .toFactory());
        }
        if (settings.isAddToScripts()) {
            policy = policy.and(new MultiElementPolicyBuilder(addNonce)
                    .allowElements(ElementPolicy.IDENTITY_ELEMENT_POLICY, "script")
                    .toFactory());
        }
        return policy.sanitize(html);
    }

    /**
     * Sanitises a message body with no nonce.
     */
    public static String optimize(String html) {
        return sanitize(html, new NonceOptions());
    }

    /**
     * @param messageId the message the body belongs to, for the log
     */
    public static String optimize(String html, long messageId) {
        Logger.debug("HtmlOptimizer", "optimizing body of message %d", messageId);
        return optimize(html);
    }
}
