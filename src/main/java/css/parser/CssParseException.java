package css.parser;

/**
 * Always carries code 2, which getMessage reports as a syntax error when no message is set.
 */
public class CssParseException
  extends CssException
{
  private int column;
  private int line;
  private String uri;
  
  /**
   * Copies the locator's position at construction time, so later locator changes do not affect it.
   */
  public CssParseException(String paramString, LocatorInfo paramLocatorInfo)
  {
    super(paramString);
    this.code = 2;
    this.uri = paramLocatorInfo.getUri();
    this.line = paramLocatorInfo.getLineNumber();
    this.column = paramLocatorInfo.getColumnNumber();
  }
  
  public CssParseException(String paramString1, String paramString2, int paramInt1, int paramInt2)
  {
    super(paramString1);
    this.code = 2;
    this.uri = paramString2;
    this.line = paramInt1;
    this.column = paramInt2;
  }
  
  /**
   * The cause's message shows only when this message is null.
   */
  public CssParseException(String paramString1, String paramString2, int paramInt1, int paramInt2, Exception paramException)
  {
    super((short)2, paramString1, paramException);
    this.uri = paramString2;
    this.line = paramInt1;
    this.column = paramInt2;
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
