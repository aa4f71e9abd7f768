/*
 * Declares a provider whose behavior comes entirely from KeepAliveBaseProvider.
 */
package com.garrobex.hub.provider;

import app.log.KeepAliveBaseProvider;

public class KeepAliveProvider extends KeepAliveBaseProvider {
}
