package app.html;

import java.security.SecureRandom;

/**
 * The nonce options for the html sanitizer.  All flags default to false and the nonce value
 * defaults to -1.
 */
public class NonceOptions implements NonceSettings {
    /**
     * Shared by all instances and created only on first use.
     */
    private static SecureRandom random = null;

    private boolean hasNonce = false;
    private boolean addToStyles = false;
    private boolean addToScripts = false;
    private long nonce = -1l;

    public NonceOptions() {
    }

    /**
     * Copies every field, including hasNonce, from the given settings.
     */
    public NonceOptions(NonceSettings settings) {
        nonce = settings.getNonce();
        hasNonce = settings.hasNonce();
        addToStyles = settings.isAddToStyles();
        addToScripts = settings.isAddToScripts();
    }

    /**
     * @return true if the nonce has been set, false if not
     */
    @Override
    public boolean hasNonce() {
        return hasNonce;
    }

    @Override
    public boolean isAddToScripts() {
        return addToScripts;
    }

    @Override
    public boolean isAddToStyles() {
        return addToStyles;
    }

    /**
     * @return The nonce value
     */
    @Override
    public long getNonce() {
        return nonce;
    }

    /**
     * @param addToStyles when this is true, the CSP nonce will be added to style and link tags
     * @return this
     */
    public NonceOptions setAddToStyles(boolean addToStyles) {
        this.addToStyles = addToStyles;
        return this;
    }

    /**
     * @param addToScripts when this is true, the CSP nonce will be added to script tags
     * @return this
     */
    public NonceOptions setAddToScripts(boolean addToScripts) {
        this.addToScripts = addToScripts;
        return this;
    }

    /**
     * @param nonce the nonce value to add, set this to enable HasNonce
     * @return this
     */
    public NonceOptions setNonce(long nonce) {
        this.nonce = nonce;
        this.hasNonce = true;
        return this;
    }

    /**
     * Sanitise this html string with these options
     * @param html the html to sanitise
     * @return the sanitised html
     */
    public String sanitize(String html) {
        // do not generate a new nonce if one has been set
        if (isAddToScripts() && getNonce() == -1l) {
            if (random == null) {
                // create the random generator once
                random = new SecureRandom();
            }
            // The drawn nonce is stored, so later calls on this instance reuse it.
            this.nonce = random.nextLong();
        }

        return HtmlOptimizer.sanitize(html, this);
    }
}
