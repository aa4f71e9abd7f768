/*
 * Source position of a parse event, given as uri, line number and column number.
 */
package css.parser;

public abstract interface LocatorInfo
{
  public abstract int getColumnNumber();
  
  public abstract int getLineNumber();
  
  public abstract String getUri();
}
