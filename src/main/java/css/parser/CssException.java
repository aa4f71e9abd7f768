/*
 * Unchecked exception with a numeric code, an optional message and an optional wrapped exception.
 * The message it reports is chosen in a fixed order of precedence.
 */
package css.parser;

public class CssException
  extends RuntimeException
{
  protected short code = 0;
  protected Exception cause;
  protected String message;
  
  public CssException(String message)
  {
    this.message = message;
  }
  
  public CssException(short code)
  {
    this.code = code;
  }
  
  public CssException(short code, String message, Exception cause)
  {
    this.code = code;
    this.message = message;
    this.cause = cause;
  }
  
  /**
   * Precedence is explicit message, then the cause's message, then text for codes 0 to 2. Any
   * other code with neither message nor cause yields null.
   */
  public String getMessage()
  {
    if (this.message != null) {
      return this.message;
    }
    if (this.cause != null) {
      return this.cause.getMessage();
    }
    switch (this.code)
    {
    case 0: 
      return "unknown error";
    case 1: 
      return "not supported";
    case 2: 
      return "syntax error";
    }
    return null;
  }
}
