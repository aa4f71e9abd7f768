package app.hubitem;

/**
 * Listing of all events that might occur within the application
 */
public enum HubEventType {
    /** Default value */
    NONE,
    /** Messages have been loaded for the first time */
    INITIALIZATION_FINISH,
    /** Unread counts have changed */
    UNREAD_COUNT,
    /** A new message has been received */
    SPLAT,
    /** A new perspective has been selected without user input, this needs the UI tabs updating */
    PERSPECTIVE_SWITCH_DEFAULT,
    /** A new perspective has been selected */
    PERSPECTIVE_SWITCH,
    /** A new perspective has been added */
    PERSPECTIVE_ADD,
    /** A perspective has been changed */
    PERSPECTIVE_UPDATE,
    /** A perspective has been removed */
    PERSPECTIVE_REMOVE,
    /** An update to the database has occurred dictating an update to the cache */
    CACHE_DIRTY,
    /** A new folder has been selected */
    FOLDER_SWITCH,
    /** The folders have just been loaded */
    FOLDERS_LOADED,
    /** A folder has been added */
    FOLDER_ADD,
    /** A folder has been changed */
    FOLDER_UPDATE,
    /** A folder has been removed */
    FOLDER_REMOVE,
    /** An account has been added */
    ACCOUNT_ADD,
    /** An account has been changed */
    ACCOUNT_UPDATE,
    /** An account has been removed */
    ACCOUNT_REMOVE,
    /** Conversation view has been switched on/off */
    CONVERSATION_TOGGLE,
    /** Filed/Conversation view has been switched on/off in settings */
    HIDE_FILED,
    /** Sent messages view has been switched on/off in settings */
    HIDE_SENT,
    /** Settings change */
    UI_SETTINGS_CHANGED,
    /** Date Time settings change */
    DATE_TIME_CHANGED,
    /** Account and/or filter changed so selectionManager will be stale */
    FILTER_CHANGED,
    /** Reconfigure the contents of the item list */
    REPAINT_ITEMLIST,
    /** Profile Communication folder has changed */
    PROFILE_COMMUNICATION_CHANGED,
    /** Calendar event has changed */
    EVENTS_CHANGED,
    /** Mime types now loaded */
    MIME_TYPES_LOADED,
}
