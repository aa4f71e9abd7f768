/*
 * Adds no behaviour of its own; everything comes from KeepAliveBaseService.
 */
package com.garrobex.hub.service;

import log.KeepAliveBaseService;

public class KeepAliveService extends KeepAliveBaseService {
}
