/*
 * Empty subclass of SelectorAdapterBase that adds no members or behavior.
 */
package css.adapter;

import selectorbase.SelectorAdapterBase;

public class CssSelectorAdapter extends SelectorAdapterBase {}
