/*
 * Root node contract whose only member reports a short type code.
 */
package css.parser;

public abstract interface CssTypedNode
{
  public abstract short getType();
}
