/*
 * Parse error that carries a source uri plus line and column position. Every constructor sets code
 * 2, so CssException.getMessage falls back to "syntax error" when neither a message nor a cause is
 * present.
 */
package css.parser;

public class CssParseException
  extends CssException
{
  private int column;
  private int line;
  private String uri;
  
  /**
   * Copies the position from the locator at construction time, so later changes in the locator do
   * not affect this exception. A null locator throws NullPointerException.
   */
  public CssParseException(String message, LocatorInfo locator)
  {
    super(message);
    this.code = 2;
    this.uri = locator.getUri();
    this.line = locator.getLineNumber();
    this.column = locator.getColumnNumber();
  }
  
  public CssParseException(String message, String uri, int line, int column)
  {
    super(message);
    this.code = 2;
    this.uri = uri;
    this.line = line;
    this.column = column;
  }
  
  /**
   * Passes code, message and cause through the three-argument superclass constructor.
   */
  public CssParseException(String message, String uri, int line, int column, Exception cause)
  {
    super((short)2, message, cause);
    this.uri = uri;
    this.line = line;
    this.column = column;
  }
  
  public int getColumn()
  {
    return this.column;
  }
  
  public int getLine()
  {
    return this.line;
  }
  
  public String getUri()
  {
    return this.uri;
  }
}
