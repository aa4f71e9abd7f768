/*
 * Declares no members, so it behaves exactly as LogService.
 */
package com.garrobex.hub.notifications;

import log.LogService;

public class KeepAliveService extends LogService {

}
