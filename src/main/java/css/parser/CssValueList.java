/*
 * Value-node subtype returned by CssNodeFactory.createSelectorList.
 */
package css.parser;

public interface CssValueList extends CssValueNode2 {}
