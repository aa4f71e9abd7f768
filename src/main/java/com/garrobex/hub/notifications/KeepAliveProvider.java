/*
 * Declares no members, so it behaves exactly as LogProvider.
 */
package com.garrobex.hub.notifications;

import log.LogProvider;

public class KeepAliveProvider extends LogProvider {

}
