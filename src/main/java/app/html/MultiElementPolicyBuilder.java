/*
 * Widens an OWASP policy builder so that every element passed to allowElements also gets each of
 * the policies given to the constructor, followed by the caller's own policy.
 */
package app.html;

import org.owasp.html.ElementPolicy;
import org.owasp.html.HtmlPolicyBuilder;

public class MultiElementPolicyBuilder extends HtmlPolicyBuilder {

    private ElementPolicy[] elementPolicies = null;

    MultiElementPolicyBuilder(ElementPolicy... e) {
        this.elementPolicies = e;
    }

    @Override
    public HtmlPolicyBuilder allowElements(
            final ElementPolicy policy, final String... elementNames) {
        // For each element name, the constructor policies are registered one at a time before the
        // caller's policy. With no names, only the super call runs.
        for (String elementName : elementNames) {
            for (ElementPolicy ep : elementPolicies) {
                super.allowElements(ep, elementName);
            }
        }

        return super.allowElements(policy, elementNames);
    }
}
