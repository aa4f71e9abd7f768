/*
 * Describes where CSS input comes from, holding a reader plus encoding, media, stream, title and
 * uri fields. Only the reader is assigned here.
 */
package css.parser;

import java.io.InputStream;
import java.io.Reader;

public class CssInputSource
{
  private String encoding;
  private String media;
  private Reader reader;
  private InputStream stream;
  private String title;
  private String uri;
  
  public CssInputSource(Reader reader)
  {
    setReader(reader);
  }
  
  public String getEncoding()
  {
    return this.encoding;
  }
  
  /**
   * A null media value is reported as "all", so callers never see null from this getter.
   */
  public String getMedia()
  {
    if (this.media == null) {
      return "all";
    }
    return this.media;
  }
  
  public Reader getReader()
  {
    return this.reader;
  }
  
  public InputStream getStream()
  {
    return this.stream;
  }
  
  public String getTitle()
  {
    return this.title;
  }
  
  public String getUri()
  {
    return this.uri;
  }
  
  public void setReader(Reader reader)
  {
    this.reader = reader;
  }
}
