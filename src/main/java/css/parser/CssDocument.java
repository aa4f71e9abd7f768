package css.parser;

/**
 * Returned by the DocumentFactory parse methods; declares nothing beyond CssNode.
 */
public interface CssDocument extends CssNode {}
