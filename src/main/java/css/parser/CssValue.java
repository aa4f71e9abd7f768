/*
 * Typed-node subtype returned by createCombinator and createValueUnit.
 */
package css.parser;

public interface CssValue extends CssTypedNode {}
