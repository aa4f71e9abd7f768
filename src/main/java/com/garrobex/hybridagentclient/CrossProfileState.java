package com.garrobex.hybridagentclient;

/**
 * Whether the hybrid agent lets this app reach the providers of another profile. The agent
 * returns it as a Serializable in its call result.
 */
public enum CrossProfileState {
    UNKNOWN,
    ENABLED,
    DISABLED,
    /** Disabled, to be asked again after a short wait. */
    DISABLED_RECHECK
}
