/*
 * Factory contract that builds value, selector-list, selector and value-unit nodes. Each method
 * combines a typed node with a value node, and createUnit also takes a short type code.
 */
package css.parser;

public abstract interface CssNodeFactory
{
  public abstract CssValue createCombinator(CssTypedNode paramCssTypedNode, CssValueNode2 paramCssValueNode2);
  
  public abstract CssValueList createSelectorList(CssValueNode2 paramCssValueNode2, CssTypedNode paramCssNode);
  
  public abstract CssSelectorNode createUnit(short paramShort, CssTypedNode paramCssTypedNode, CssValueNode2 paramCssValueNode2);
  
  public abstract CssValue createValueUnit(CssTypedNode paramCssTypedNode, CssValueNode2 paramCssValueNode2);
}
