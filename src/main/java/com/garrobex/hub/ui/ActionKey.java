/*
 * Value object pairing an action, an origin and an item key, with equals and hashCode that agree,
 * so equal triples act as one hash key, plus a lazily built text form.
 */
package com.garrobex.hub.ui;

/**
 * Key made of an action, its origin and an item key
 */
public final class ActionKey {

    /**
     * A null key is stored as an empty string, so equals can call key.equals without a null check
     * and a null key matches an empty one.
     */
    public ActionKey(HubActions.Action action, HubActions.Origin target, String key) {
        this.action = action;
        this.target = target;
        this.key = key == null ? "" : key;
    }

    HubActions.Action action;
    HubActions.Origin target;
    String key;
    private String description;

    @Override
    public boolean equals(Object obj) {
        // Action and origin are compared by identity, the key by content.
        return (obj instanceof ActionKey) &&
                action == ((ActionKey)obj).action &&
                target == ((ActionKey)obj).target &&
                key.equals(((ActionKey)obj).key);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += action == null ? 0 : action.hashCode();
        hash = 31 * hash + (target == null ? 0 : target.hashCode());
        hash = 31 * hash + (key != null ? key.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        if (description == null) {
            StringBuilder sb = new StringBuilder(32);
            sb.append("Action: [").append(action.toString()).append(',');
            sb.append(target.toString()).append(',');
            sb.append(key).append("]");
            description = sb.toString();
        }

        return description;
    }

}
