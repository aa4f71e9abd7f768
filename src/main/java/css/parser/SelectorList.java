/*
 * Indexed, read-only list of typed nodes with a length.
 */
package css.parser;

public abstract interface SelectorList
{
  public abstract int getLength();
  
  public abstract CssTypedNode item(int paramInt);
}
