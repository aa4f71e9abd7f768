/*
 * Factory that yields CssDocument results from three parse entry points. The entry points share
 * one parameter shape: two strings, a boolean and a string. It can also build a condition from two
 * nodes.
 */
package css.parser;

public abstract interface DocumentFactory
{
  public abstract CssCondition createCondition(CssNode paramCssNode1, CssNode paramCssNode2);
  
  public abstract CssDocument parseDocument(String paramString1, String paramString2, boolean paramBoolean, String paramString3);
  
  public abstract CssDocument parseInput(String paramString1, String paramString2, boolean paramBoolean, String paramString3);
  
  public abstract CssDocument parseUri(String paramString1, String paramString2, boolean paramBoolean, String paramString3);
}
