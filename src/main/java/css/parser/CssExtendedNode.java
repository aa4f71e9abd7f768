package css.parser;

/**
 * A CssNode subtype that declares no members of its own.
 */
public interface CssExtendedNode extends CssNode {}
