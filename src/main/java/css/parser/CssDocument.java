package css.parser;

/**
 * Returned by the DocumentFactory parse methods; declares nothing beyond CssTypedNode.
 */
public interface CssDocument extends CssTypedNode {}
