/*
 * Typed-node subtype that factory methods take as their value argument.
 */
package css.parser;

public abstract interface CssValueNode2
  extends CssTypedNode
{}
