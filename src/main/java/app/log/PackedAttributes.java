package app.log;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor class for packed attribute strings.
 *
 * An entry may have a single value, or value-key pairs packed
 * into a string with various delimeters.
 *
 * Raw data format: value [ U+0002 key ] [ U+0001 value [ U+0002 key ] ]...
 */
public class PackedAttributes {

  /**
   * Editor class for packed attribute strings.
   * Allows name-value attributes to be packed into a single string.
   */
  public static class Editor {

    HashMap<String,String> entries;

    public Editor(String spanData) {
      entries = PackedAttributes.parse(spanData);
    }

    public void put(String key, String value) {
      if (value == null) {
        entries.remove(key);
      } else {
        entries.put(key, value);
      }
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      for(Map.Entry<String, String> entry : entries.entrySet()) {
        if (sb.length() > 0) {
          sb.append('\u0001');
        }
        sb.append(entry.getValue());
        sb.append('\u0002');
        sb.append(entry.getKey());
      }
      return sb.toString();
    }

  }

  /**
   * The raw packed data.
   */
  private String raw;
  /**
   * The parsed HashMap of key-value pairs.  Not allocated
   * until the public accessor is called.
   */
  private HashMap<String,String> map;

  public PackedAttributes(String spanData) {
    raw = spanData;
    map = null;
  }

  private static HashMap<String,String> parse(String data) {
    HashMap<String,String> map = new HashMap<String,String>();

    if (data == null || data.length() == 0) {
      return map;
    }

    int length = data.length();
    int start = 0;

    int singleIndex = data.indexOf('\u0002', 0);
    int entryIndex = 0;

    String key;
    String value;

    // This looks odd, but it allows the incoming data to be either single values, or key-value
    // pairs.  There needs to be a full parse to determine.
    while (start < length) {
      entryIndex = data.indexOf('\u0001', start);
      if (entryIndex == -1) {
        entryIndex = length;
      }
      if (singleIndex == -1 || entryIndex <= singleIndex) {
        // single values
        key = Integer.toString(map.size());
        value = data.substring(start, entryIndex);
      } else {
        // key-value pairs
        value = data.substring(start, singleIndex);
        key = data.substring(singleIndex + 1, entryIndex);
        singleIndex = data.indexOf('\u0002', entryIndex + 1);
      }
      map.put(key, value);
      start = entryIndex + 1;
    }

    return map;
  }

  public String get(String key) {
    if (raw == null) {
      return null;
    }

    if(map == null) {
      map = parse(raw);
    }

    return map.get(key);
  }

  @Override
  public String toString() {
    return raw;
  }

}
