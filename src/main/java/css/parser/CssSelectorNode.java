/*
 * Typed-node subtype for selectors, returned by CssNodeFactory.createUnit.
 */
package css.parser;

public interface CssSelectorNode
  extends CssTypedNode
{}
