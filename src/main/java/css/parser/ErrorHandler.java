/*
 * Receives parse problems as CssParseException, split into error and warning severity.
 */
package css.parser;

public abstract interface ErrorHandler
{
  public abstract void error(CssParseException paramCssParseException);
  
  public abstract void warning(CssParseException paramCssParseException);
}
