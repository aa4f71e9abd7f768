package css.parser;

/**
 * A CssTypedNode subtype that declares no members of its own.
 */
public interface CssExtendedNode extends CssTypedNode {}
