/*
 * Empty base class that gives provider contracts the BaseColumns constants.
 */
package app.provider;

import android.provider.BaseColumns;

public class ProviderBase implements BaseColumns {
}
