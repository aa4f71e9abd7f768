/*
 * Callback contract that a CssParser receives through setDocumentHandler, with events for the
 * document, media, selectors, properties, imports, namespaces and unknown rules. Document, media
 * and selector events come as start and end pairs. The media and selector pairs receive string or
 * selector lists.
 */
package css.parser;

public abstract interface DocumentHandler
{
  public abstract void endDocument();
  
  public abstract void endMedia(StringList paramStringList);
  
  public abstract void endSelector(SelectorList paramSelectorList);
  
  public abstract void importStyle(String paramString1, String paramString2);
  
  public abstract void namespace(String paramString);
  
  /**
   * Reports one property as a name with a selector-typed value and a boolean flag.
   */
  public abstract void property(String paramString, CssSelector paramCssSelector, boolean paramBoolean);
  
  public abstract void ruleSource(CssInputSource paramCssInputSource);
  
  public abstract void setSource(CssInputSource paramCssInputSource);
  
  public abstract void startDocument();
  
  public abstract void startMedia(String paramString1, StringList paramStringList, String paramString2);
  
  public abstract void startMediaList(StringList paramStringList);
  
  public abstract void startSelector(SelectorList paramSelectorList);
  
  public abstract void unknownRule(String paramString1, String paramString2);
}
