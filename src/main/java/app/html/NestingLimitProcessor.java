/*
 * Sets a nesting limit of 1024 on tag-balancing receivers and returns every receiver, wrapped or
 * not, unchanged.
 */
package app.html;

import org.owasp.html.HtmlStreamEventProcessor;
import org.owasp.html.HtmlStreamEventReceiver;
import org.owasp.html.TagBalancingHtmlStreamEventReceiver;

class NestingLimitProcessor implements HtmlStreamEventProcessor {
    @Override
    public HtmlStreamEventReceiver wrap(HtmlStreamEventReceiver r) {
        // Any other receiver type keeps whatever limit it already has.
        if (r instanceof TagBalancingHtmlStreamEventReceiver) {
            TagBalancingHtmlStreamEventReceiver rec = (TagBalancingHtmlStreamEventReceiver) r;
            rec.setNestingLimit(1024);
        }
        return r;
    }
}
