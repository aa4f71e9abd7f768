/*
 * Selector node with a short type, a string value, a parent and a next-sibling link.
 */
package css.parser;

public abstract interface CssSelector
{
  public abstract CssSelector getNextSibling();
  
  public abstract CssSelector getParent();
  
  public abstract short getType();
  
  public abstract String getValue();
}
