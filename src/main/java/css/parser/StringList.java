/*
 * Indexed, read-only list of strings with a length.
 */
package css.parser;

public abstract interface StringList
{
  public abstract int getLength();
  
  public abstract String item(int paramInt);
}
