/*
 * The three values the renderer reads from each message: its id, its body and whether it has
 * images.
 */
package com.garrobex.emailviews.ui;

public interface MessageItem {
    long getId();
    String getBody();
    boolean hasImages();
}
