/*
 * Value-node subtype that declares no members of its own.
 */
package css.parser;

public interface CssValueNode extends CssValueNode2 {}
