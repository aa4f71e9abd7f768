/*
 * Empty subclass of ValueAdapterBase that adds no members or behavior.
 */
package css.adapter;

import valuebase.ValueAdapterBase;

public class CssValueAdapter extends ValueAdapterBase {}
