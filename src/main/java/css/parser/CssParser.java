/*
 * Parser contract that reads an input source and reports to a DocumentHandler.
 */
package css.parser;

public abstract interface CssParser
{
  public abstract void parse(CssInputSource paramCssInputSource);
  
  public abstract void setDocumentHandler(DocumentHandler paramDocumentHandler);
}
