/*
 * Static helpers that create ContactInfo sizes and read their width, height and flags by
 * delegating to ContactInfo itself.
 */
package app.ads;

/**
 * Helper for creating and examining {@link ContactInfo} sizes.
 */
public final class AdSizeFactory {

    public static int getWidth(ContactInfo size) {
        return size.getWidth();
    }

    public static int getHeight(ContactInfo size) {
        return size.getHeight();
    }

    public static ContactInfo createAdSize(int width, int height, String format) {
        return new ContactInfo(width, height, format);
    }

    public static ContactInfo createFluidSize(int width, int height) {
        ContactInfo adSize = new ContactInfo(width, height);
        adSize.setFluid(true);
        // The fluid height repeats the height given to the constructor, so a 320x50 fluid size
        // records 50 in both places.
        adSize.setFluidHeight(height);
        return adSize;
    }

    public static ContactInfo createInterstitialSize(int width, int height) {
        ContactInfo adSize = new ContactInfo(width, height);
        adSize.setInterstitial(true);
        // Interstitial sizes likewise store the height twice, as base height and interstitial
        // height.
        adSize.setInterstitialHeight(height);
        return adSize;
    }

    public static boolean isFluid(ContactInfo size) {
        return size.isFluid();
    }

    public static boolean isAnchored(ContactInfo size) {
        return size.isAnchored();
    }

    public static boolean isInterstitial(ContactInfo size) {
        return size.isInterstitial();
    }
}
