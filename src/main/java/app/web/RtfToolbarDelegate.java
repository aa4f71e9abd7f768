package app.web;

import android.graphics.Color;
import android.text.TextUtils;

import app.log.Logger;

import com.garrobex.common.ui.richtextformattoolbar.FormatActionListener;
import com.garrobex.common.ui.richtextformattoolbar.FormatToolbar;
import com.garrobex.common.ui.richtextformattoolbar.RTFToolbarStateModel;

/**
 * Connects the RTF toolbar to the formatting commands of the web canvas.
 *
 */
public class RtfToolbarDelegate implements FormatActionListener {

  /**
   * <p>This is the current size of the font</p>
   *
   */
  private int fontSize = 7;

  /**
   * <p>This is the base font size</p>
   *
   */
  private int baseFontSize = 7;

  /**
   * <p>This has a value of whether or not the initial sync has not yet happened</p>
   *
   */
  private boolean initialSyncPending = true;

  /**
   * <p>This attribute defines the state of the current RTF toolbar.</p>
   *
   */
  private RTFToolbarStateModel currentStates = null;

  /**
   * <p>This attribute reference to the current canvas instance.</p>
   *
   */
  private CustomWebView host;

  public RtfToolbarDelegate(CustomWebView host) {
    this.host = host;
  }

  /**
   * <p>This method executes a command with an argument.</p>
   *
   * @param command the command to be executed
   * @param argument the argument to be applied
   */
  private void execCommand(String command, String argument) {
    // This builds "document.execCommand('bold');", or with an argument
    // "document.execCommand('fontSize' , false , '8');".
    String script = "document.execCommand('" + command;
    if (argument != null) {
      script += "' , false , '" + argument;
    }
    script += "');";
    // The script result is not used.
    this.host.evaluateJavascript(script, null);
  }

  /**
   * <p>This method parses the incoming String into a color encoding.</p>
   *
   * @param colorString the colorString to be parsed
   * @return int represents the color value, or 0 if it cannot be parsed
   */
  public static int parseColor(String colorString) {
    // Expects "rgb(r, g, b)". For example, "rgb(255, 0, 0)" gives red. Color.rgb sets full alpha,
    // so parsed black is 0xFF000000 and 0 only ever means the input was missing or malformed.
    if(colorString == null || colorString.isEmpty()) {
      return 0;
    }
    try {
      String []parts = TextUtils.split(colorString, ",");
      parts[0] = parts[0].substring(4).trim();
      parts[1] = parts[1].trim();
      parts[2] = parts[2].replace(')',' ').trim();
      return Color.rgb(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    } catch(Exception e) {
      return 0;
    }
  }

  /**
   * <p>This method sets the foreground color of the font.</p>
   *
   * @param color the color to be applied to the content
   */
  @Override
  public void onColorChanged(int color) {
    // Alpha is dropped. The decimal "rgb(r,g,b)" form matches what parseColor reads back.
    execCommand("foreColor", String.format("rgb(%s,%s,%s)",
            Integer.toString(Color.red(color), 10),
            Integer.toString(Color.green(color), 10),
            Integer.toString(Color.blue(color), 10)));
  }

  /**
   * <p>This method toggles the ordered list</p>
   *
   * @param active the requested state; the command toggles it
   */
  /**
   * <p>This method toggles strike-through text</p>
   *
   * @param active the requested state; the command toggles it
   */
  @Override
  public void onStrikethroughChanged(boolean active) {
    execCommand("strikeThrough", null);
  }

  public void setOrderedList(boolean active) {
    execCommand("insertOrderedList", null);
  }

  /**
   * <p>This method toggles italic text</p>
   *
   * @param active the requested state; the command toggles it
   */
  @Override
  public void onItalicChanged(boolean active) {
    execCommand("italic", null);
  }

  /**
   * <p>This method toggles underlined text</p>
   *
   * @param active the requested state; the command toggles it
   */
  @Override
  public void onUnderlineChanged(boolean active) {
    execCommand("underline", null);
  }

  /**
   * <p>This method sets the font size based on known text sizes</p>
   *
   * @param size the size to be applied to the text
   */
  @Override
  public void onTextSizeChanged(FormatToolbar.TextSize size) {
    // The step is taken from the last synced size and is not clamped. The field is not updated
    // here, so two Larger presses before a sync both send the same value, for example "8" from 7.
    // Any other size restores the base size.
    String fontSize = (size == FormatToolbar.TextSize.Smaller) ?
            Integer.valueOf(this.fontSize - 1).toString() :
            (size == FormatToolbar.TextSize.Larger) ?
                    Integer.valueOf(this.fontSize + 1).toString() :
                    String.valueOf(baseFontSize);
    execCommand("fontSize", fontSize);
  }

  /**
   * <p>This method sets the state of whether or not the list is an unordered list.</p>
   *
   * @param active is used to determine the state and whether or not the content should be an unordered list
   */
  @Override
  public void onBulletedChanged(boolean active) {
    // Deactivating always sends the toggle. Activating sends it only when there is no stored state
    // yet or it is not bulleted.
    if (!active || currentStates == null || !currentStates.isBulleted()) {
      execCommand("insertUnorderedList", null);
    }
    if (active) {
      String retrieveNodeCSSClass = String.format(" setCssClassListForListNode('%s');", "");

      this.host.executeScript(retrieveNodeCSSClass);
    }
    // The format state is refreshed whether or not the toggle was sent.
    this.host.updateFormatState();
  }

  /**
   * <p>This method toggles bold text</p>
   *
   * @param active the requested state; the command toggles it
   */
  @Override
  public void onBoldChanged(boolean active) {
    execCommand("bold", null);
  }

  /**
   * <p>This method syncs the toolbar states with the semicolon-separated states of the current node.</p>
   *
   * @param rawNodeStates states passed by the JavaScript
   */
  void syncStates(final String rawNodeStates) {
    FormatToolbar rtfToolbar = host.getRTFToolbar();

    // The first state object from the toolbar is kept and reused for every later sync.
    if (this.currentStates == null) {
      this.currentStates = rtfToolbar.getCurrentStates();
    }
    // TextUtils.split keeps empty fields, so exactly nine fields are required, even though only
    // the first eight are read. An empty field leaves that state unchanged.
    String[] splitStates = TextUtils.split(rawNodeStates, ";");

    if (splitStates.length != 9) {
      Logger.error("RTFToolbarDelegate", "Unexpected format states for the current node - " + rawNodeStates + " Not syncing with toolbar UI");
    } else {

      if (!splitStates[0].isEmpty()) {
        currentStates.setBold(Boolean.parseBoolean(splitStates[0]));
      }

      if (!splitStates[1].isEmpty()) {
        currentStates.setItalic(Boolean.parseBoolean(splitStates[1]));
      }

      if (!splitStates[2].isEmpty()) {
        currentStates.setUnderline(Boolean.parseBoolean(splitStates[2]));
      }

      if (!splitStates[3].isEmpty()) {
        currentStates.setBulleted(Boolean.parseBoolean(splitStates[3]));
      }

      if (!splitStates[4].isEmpty()) {
        currentStates.setStrikethrough(Boolean.parseBoolean(splitStates[4]));
      }

      if (!splitStates[5].isEmpty()) {
        // A non-numeric size throws out of this method. States already set stay changed, but the
        // toolbar is not updated.
        fontSize = Integer.parseInt(splitStates[5]);
        if (initialSyncPending) {
          // The first synced size becomes the base size
          baseFontSize = fontSize;
          initialSyncPending = false;
        }
      }

      if (!splitStates[6].isEmpty()) {
        currentStates.setPickedColor(parseColor(splitStates[6]));
      }

      if (!splitStates[7].isEmpty()) {
        currentStates.setHighlighted(Boolean.parseBoolean(splitStates[7]));
      }

      // The toolbar is only updated from well-formed input.
      rtfToolbar.setToolbarStates(currentStates);
    }

  }
 }
