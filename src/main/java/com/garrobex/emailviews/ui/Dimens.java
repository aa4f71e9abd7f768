/*
 * Holds a width and height plus a density factor; toString prints only the two sizes, for example
 * "Dimens [320 x 480]".
 */
package com.garrobex.emailviews.ui;

/**
 * Width and height with a density factor.
 */
public class Dimens {
    public int width;
    public int height;

    public float density;

    @Override
    public String toString() {
        return String.format("Dimens [%d x %d]", width, height);
    }

    public Dimens() {
    }

    public Dimens(int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.density = density;
    }
}
