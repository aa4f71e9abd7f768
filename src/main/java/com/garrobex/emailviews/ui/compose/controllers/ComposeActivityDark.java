/*
 * Compose screen that adds nothing to ComposeActivity; only its class differs.
 */
package com.garrobex.emailviews.ui.compose.controllers;

public class ComposeActivityDark extends ComposeActivity {
}
