/*
 * String resource ids that ThemeManager reads for the light and dark flavour names.
 */
package app.theme;

public final class FlavourNameIds {
    public static final int lightFlavourName = 2131822360;

    public static final int darkFlavourName = 2131822361;
}
