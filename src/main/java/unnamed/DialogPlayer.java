/*
 * Loads a dialog script from a resource, plays one dialog at a time as a sequence of text entries,
 * and reveals each entry's text page by page on screen. loadDialogs flattens all dialogs into
 * shared arrays, and dialogOffsets marks where each dialog starts. loadDialogs must run before
 * startDialog. startDialog picks a range of entries, and beginLine prepares one entry. It parses
 * the trailing "[name=value]" tags into command values and runs their portrait and screen actions.
 * It then word-wraps the text into lineStarts and lineEnds. draw reveals one more character per
 * call. Input goes through advanceScroll, which either completes the page or moves on through
 * nextLine and nextDialog.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DialogPlayer {
  private final boolean ready = true;
  /**
   * Rows shown per page; resetLayout sets it to 2.
   */
  private int lineCount;
  private int lineHeight;
  private int dialogCount;
  /**
   * Has dialogCount + 1 entries: the first entry index of each dialog, then the total entry count,
   * so dialog id covers offsets[id] to offsets[id+1]-1.
   */
  private short[] dialogOffsets;
  private byte[] talkerIds;
  private String[] dialogTexts;
  private Vector textList = new Vector();
  private Vector talkerList = new Vector();
  /**
   * Inclusive range of entries in the current dialog; currentIndex walks from startIndex to
   * endIndex.
   */
  private int startIndex;
  private int endIndex;
  private int currentIndex;
  private int dialogId;
  private int talkerId;
  /**
   * lineIndex is the first wrapped line of the visible page; totalLines is the index of the last
   * wrapped line, not a count.
   */
  private int lineIndex;
  private int totalLines;
  private final int maxLength = 100;
  /**
   * Character offsets of each wrapped line in the entry's visible text; wrapText fills at most
   * this many lines.
   */
  private short[] lineStarts = new short[100];
  private short[] lineEnds = new short[100];
  /**
   * Characters revealed since the start of the current page; draw increments it and advanceScroll
   * jumps it to lineLength.
   */
  private int scrollOffset;
  private int maxWidth;
  private boolean firstPage;
  /**
   * Character count of the current page, from measureLine.
   */
  int lineLength;
  String choiceText;
  boolean hasOptions;
  boolean active;
  LinkText richRenderer;
  boolean isRich;
  GameCanvas game;
  public boolean autoClose;
  /**
   * A tag name's position here is its command number, used to index commandValues and commandArgs.
   */
  public static String commandNames[] = {
      "npc", "action", "word", "brow", "icon", "time", "screen", "chose", "ui", "screenlink"
  };
  public static String openBracket = "[";
  public static String closeBracket = "]";
  public static String equalsSign = "=";
  /**
   * Accepted values for each command, in commandNames order; findValueIndex returns a value's
   * position within its row.
   */
  public static String[][] commandArgs = new String[][] {
      new String[] { "kiki", "\u5218\u7237", "\u52a9\u624b\u6587", "\u552f\u552f", "\u9152\u4fdd" },
      new String[] { "in", "out" },
      new String[] { "shake" },
      new String[] { "smile", "serious", "sad", "terrified",
          "pleased" },
      new String[] { "kiki", "kiki\u519b\u88c5", "\u5218\u7237", "\u9152\u4fdd", "\u52a9\u624b\u6587", "\u552f\u552f",
          "\u9ec4\u660a\u9f99", "\u603b\u7f16", "\u529b\u77f3\u731b" },
      new String[] { "\u4e4b\u524d", "\u4e4b\u540e" },
      new String[] { "blackstart", "blackend", "flash", "fadeout" },
      new String[] { "outcaca", "update", "F1_event_chose" },
      new String[] { "updateui" },
      new String[] {
          "\u5929\u5c71\u9ed1\u4fa0\u5267\u60c5\u56fe\u7247A2", "\u6caa\u6c5f\u65f6\u62a5\u8fc7\u573aC1", "\u5361\u5361c4",
          "C5\u5267\u60c5\u56fe\u7247",
          "\u573a\u666f\u52a8\u753b_\u5929\u5c71\u9ed1\u4fa06",
          "\u62a5\u793e\u5bc6\u4f1a\u5267\u60c5\u56fe\u7247",
          "c13_true\u6c34\u4e61\u6cb3\u7554\u591c\u666f",
          "c16_true\u5df7\u6218\u5915\u9633\u6a71\u7a97",
          "D1caca", "D3\u5267\u60c5\u56fe\u7247", "E2\u5267\u60c5\u56fe\u7247", "F2\u5267\u60c5\u56fe\u7247", "G2\u5267\u60c5\u56fe\u7247"
      }
  };
  public int talkerCode;
  public int actionCode;
  /**
   * Last value given for each command in the current entry; clearCommands resets every slot to "".
   */
  public String commandValues[] = new String[10];
  public String textArgs[] = new String[5];
  public String choiceArgs[] = new String[5];
  public int textArgCount;
  public int choiceArgCount;
  public boolean playing;
  public int delay;
  public int portraitIndex;
  // Pairs of (talker id, portrait index)
  static final short talkerPortraits[] = new short[] { 30, 0, 6, 1, 19, 1, 16, 2, 25, 3, 26, 4 };
  /**
   * Set by skipToEnd; it suppresses most tag actions and is cleared when the dialog ends in
   * nextDialog.
   */
  public boolean instantMode;
  static int textColor;
  static int defaultColor;

  public DialogPlayer(GameCanvas g) {
    game = g;
  }

  /**
   * lineHeight is the small font height plus the scene's gap; maxWidth removes the horizontal
   * margin from both sides.
   */
  public void resetLayout() {
    lineCount = 2;
    lineHeight = GameCanvas.smallFontHeight + GameScene.lineGap;
    maxWidth = GameCanvas.screenWidth - (GameScene.textMarginX << 1);
  }

  public void setWidth(int width, boolean resetScroll) {
    maxWidth = width;
    firstPage = resetScroll;
  }

  /**
   * Example: with dialogOffsets {0, 3, 7}, id 1 plays entries 3 to 6.
   */
  public void startDialog(int id) {
    if (dialogTexts == null || talkerIds == null) {
      System.out.println("\u65e0\u5bf9\u8bdd\u8d44\u6e90!!!");
      return;
    }
    if (id < 0 || id >= dialogCount) {
      System.out.println("\u5bf9\u8bdd\u4e8b\u4ef6ID\u8d8a\u754c!!!");
      return;
    }
    resetLayout();
    dialogId = id;
    startIndex = dialogOffsets[id];
    currentIndex = startIndex;
    endIndex = dialogOffsets[id + 1] - 1;
    beginLine(startIndex);
  }

  /**
   * Counts characters from the page's first line to the end of its last line, clamping the last
   * line to totalLines. Example: lineIndex 2, lineCount 2, totalLines 2 gives lastLine 3, clamped
   * to 2, so the result is lineEnds[2] - lineStarts[2].
   */
  public int measureLine() {
    int lastLine = lineIndex + lineCount - 1;
    int clamped = (lastLine >= totalLines) ? totalLines : lastLine;
    return lineEnds[clamped] - lineStarts[lineIndex];
  }

  /**
   * Moves by a whole page; once lineIndex passes totalLines no lines remain. Example: totalLines 3
   * pages at 0 and 2, then 4 > 3 moves to the next entry.
   */
  public void nextLine() {
    lineIndex += lineCount;
    if (lineIndex > totalLines) {
      nextDialog();
      return;
    }
    if (firstPage)
      scrollOffset = 0;
    lineLength = measureLine();
    // Rich text resumes from the color LinkText saved; plain text goes back to the entry's default
    // color.
    if (isRich)
      textColor = LinkText.savedColor;
    else
      textColor = defaultColor;
  }

  /**
   * Runs the leaving entry's actions before advancing. Past the last entry, the dialog ends in one
   * of three ways. If the time tag matches its second value with an icon set, and not in instant
   * mode, the portrait is hidden and the dialog is flagged to close by itself. A fadeout screen
   * tag starts a transition. Any other case closes the dialog.
   */
  public void nextDialog() {
    runBeforeActions();
    currentIndex++;
    if (currentIndex > endIndex) {
      int iconIndex = findValueIndex(4);
      int timeIndex = findValueIndex(5);
      int screenIndex = findValueIndex(6);
      if (!instantMode && iconIndex >= 0 && timeIndex == 1) {
        game.gameScene.hidePortrait();
        autoClose = true;
      } else if (screenIndex == 3) {
        game.gameScene.transition.init(false, 5, 0);
      } else {
        game.gameScene.closeDialog();
      }
      instantMode = false;
    } else {
      beginLine(currentIndex);
    }
  }

  /**
   * Hides the portrait when the leaving entry's time tag matches its second accepted value and an
   * icon is set, unless in instant mode.
   */
  public void runBeforeActions() {
    if (!instantMode) {
      int iconIndex = findValueIndex(4);
      if (findValueIndex(5) == 1 && iconIndex >= 0) {
        game.gameScene.hidePortrait();
      }
    }
    int linkIndex = findValueIndex(9);
    if (linkIndex >= 0) {
      switch (linkIndex) {
        default:
          break;
      }
    }
  }

  /**
   * Portrait and expression tags only act when the time tag matches its first accepted value. An
   * icon tag shows that portrait with the brow tag's expression, or hides it for the no-portrait
   * icon. A brow tag alone changes the expression.
   */
  public void runActions() {
    if (!instantMode) {
      int iconIndex = findValueIndex(4);
      int browIndex = findValueIndex(3);
      if (findValueIndex(5) == 0) {
        if (iconIndex >= 0) {
          // Clearing playing makes draw show no text and handleInput ignore keys until playing is
          // set again.
          playing = false;
          talkerCode = iconIndex;
          if (talkerCode == GameScene.noPortraitIcon)
            game.gameScene.hidePortrait();
          else {
            actionCode = findValueIndex(3);
            if (actionCode >= 0)
              game.gameScene.showPortrait(talkerCode, actionCode);
          }
        } else if (browIndex >= 0) {
          actionCode = browIndex;
          game.gameScene.setExpression(actionCode);
        }
      }
      // A shake word tag sets delay to 30; clearCommands zeroes it for the next entry.
      if (findValueIndex(2) == 0) {
        delay = 30;
      }

      switch (findValueIndex(6)) {
        case 1:
          game.gameScene.endBlackScreen();
          break;
        case 2:
          GameScene.flashScreen();
          break;
      }

    }
    // A blackstart screen tag runs even in instant mode, unlike the other screen effects above.
    switch (findValueIndex(6)) {
      case 0:
        game.gameScene.startBlackScreen();
        break;
    }

  }

  // Returns a run of letters/control chars starting at start, or a single other char
  public String wordAt(String text, int start) {
    int length = text.length();
    if (start >= length)
      return "";
    char first = text.charAt(start);
    String part = "";
    String word;
    if (isLetter(first) || isControl(first)) {
      // If the run of letters reaches the end of the text, the whole rest of the text is returned.
      // Example: "ab cd" from 0 gives "ab", from 2 gives " ".
      word = text.substring(start, length);
      for (int pos = start + 1; pos < length; pos++) {
        char ch = text.charAt(pos);
        if (!isLetter(ch) && !isControl(ch))
          return text.substring(start, pos);
      }
    } else {
      word = text.substring(start, start + 1);
    }
    return word;
  }

  public boolean isLetter(char ch) {
    return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
  }

  /**
   * Compares char codes 0 to 9, not the digit characters '0' to '9'.
   */
  public boolean isControl(char ch) {
    return ch >= 0 && ch <= 9;
  }

  public int wrapText(String text) {
    int length = text.length();
    int width = 0;
    int pos = 0;
    int line = 0;
    lineStarts[line] = 0;
    String word = "";
    while (pos < length) {
      word = wordAt(text, pos);
      int wordWidth = stringWidth(word);
      if (width + wordWidth > maxWidth) {
        lineEnds[line++] = (short) pos;
        lineStarts[line] = (short) pos;
        width = wordWidth;
      } else {
        width += wordWidth;
      }
      pos += word.length();
    }
    return line;
  }

  /**
   * Returns -1 when the tag was absent, since "" matches no option, or when the value is not in
   * the row.
   */
  public int findValueIndex(int command) {
    String value = commandValues[command];
    String options[] = commandArgs[command];
    int count = options.length;
    for (int index = 0; index < count; index++) {
      if (options[index].equals(value))
        return index;
    }
    return -1;
  }

  public void resetTextArgs() {
    textArgCount = 0;
    choiceArgCount = 0;
  }

  /**
   * Counts are reset for each entry by clearCommands through resetTextArgs.
   */
  public void addTextArg(String arg) {
    textArgs[textArgCount++] = arg;
  }

  public void addChoiceArg(String arg) {
    choiceArgs[choiceArgCount++] = arg;
  }

  /**
   * Returns -1 for an unknown tag name.
   */
  public int findCommandIndex(String name) {
    for (int index = 0; index < 10; index++) {
      if (commandNames[index].equals(name))
        return index;
    }
    return -1;
  }

  // Parses "[name=value]" tags starting at pos
  public void parseTags(String text, int pos) {
    int tagCount = 0;
    for (;;) {
      int close = text.indexOf(closeBracket, pos);
      if (close <= pos + 1)
        break;
      int equals = text.indexOf(equalsSign, pos);
      String name = text.substring(pos + 1, equals);
      String value = text.substring(equals + 1, close);
      setCommand(findCommandIndex(name), value);
      pos = close + 1;
    }
  }

  /**
   * npc values are collected into textArgs and action values into choiceArgs. Every other command
   * keeps only its latest value.
   */
  public void setCommand(int command, String value) {
    setting: {
      if (command == 0) {
        addTextArg(value);
        return;
      }
      if (command == 1) {
        addChoiceArg(value);
        return;
      }
      commandValues[command] = value;
      switch (command) {
        default:
          break setting;
      }
    }

  }

  public void clearCommands() {
    int index;
    resetTextArgs();
    for (index = 0; index < 10; index = index + 1) {
      commandValues[index] = "";
    }
    delay = 0;
  }

  /**
   * currentIndex already equals index here: startDialog sets it and nextDialog increments it
   * before calling. readTalkerId relies on this.
   */
  public void beginLine(int index) {
    String text;
    int open;
    int lines;
    int close;
    int offset;

    if (index < startIndex || index > endIndex) {
      System.out.println("talkerID \u8d8a\u754c!!!");
    } else {
      playing = true;
      lineIndex = 0;
      choiceText = null;
      hasOptions = false;
      active = true;
      clearCommands();
      setWidth(maxWidth, talkerIds[index] != 99);
      firstPage = true;
      text = dialogTexts[index];
      // Everything from the first '[' on is treated as tags and cut from the shown text, so tags
      // must follow the visible text. Tags only parse when a ']' follows the '['.
      open = text.indexOf("[");
      close = text.indexOf("]");
      if (open >= 0 && close > open) {
        parseTags(text, open);
        text = text.substring(0, open);
        runActions();
      }

      // An "<a " marker hands layout to LinkText, and its plain text is what gets wrapped and
      // measured.
      isRich = text.indexOf("<a ") > -1;
      if (isRich) {
        if (richRenderer == null) {
          richRenderer = new LinkText(game, text);
        } else {
          richRenderer.layout(text, 0, 0, 0);
        }
        text = richRenderer.getText();
      }

      offset = 0;
      lines = wrapText(text);
      // wrapText only records ends of broken lines, so the last line ends at the text's end.
      lineEnds[lines] = (short) text.length();
      totalLines = lines;
      if (firstPage) {
        scrollOffset = 0;
      } else {
        scrollOffset = measureLine();
      }

      lineLength = measureLine();
      talkerId = readTalkerId();
      updatePortrait();
      textColor = 16773420;
      defaultColor = textColor;
    }
  }

  /**
   * Scans the pairs for talkerId; e.g. talkerId 19 matches the third pair and gives portrait 1.
   * Otherwise the result stays -1.
   */
  private void updatePortrait() {
    portraitIndex = -1;
    int pairCount = talkerPortraits.length >> 1;

    for (int pair = 0; pair < pairCount; pair++) {
      int pos = pair << 1;
      if (talkerPortraits[pos] == talkerId) {
        portraitIndex = talkerPortraits[pos + 1];
        return;
      }
    }

  }

  /**
   * The first call shows the rest of the page at once, and the next call moves to the following
   * page.
   */
  public void advanceScroll() {
    if (scrollOffset < lineLength) {
      scrollOffset = lineLength;
      return;
    } else {
      nextLine();
      return;
    }
  }

  /**
   * Each advanceScroll call either fills or turns a page. The loop therefore walks all remaining
   * pages and entries until nextDialog clears instantMode at the dialog's end.
   */
  public void skipToEnd() {
    instantMode = true;

    while (instantMode) {
      advanceScroll();
    }

  }

  /**
   * Keys are ignored while a scene transition is busy. The first mask advances the text and the
   * second skips the rest of the dialog.
   */
  public void handleInput() {
    input: {
      if (playing) {
        if (game.gameScene.transition.isBusy())
          break input;
        if (GameCanvas.isPressed(4144)) {
          advanceScroll();
        } else if (GameCanvas.isPressed(64)) {
          skipToEnd();
        }
      }

      return;
    }
  }

  /**
   * Returns -1 when currentIndex is outside the loaded entries.
   */
  public int readTalkerId() {
    if (currentIndex >= 0 && currentIndex < talkerIds.length) {
      return talkerIds[currentIndex];
    } else {
      return -1;
    }
  }

  public int getTalkerId() {
    return talkerId;
  }

  /**
   * Each row's cut point is the page start plus scrollOffset, clamped into that row, so text
   * appears in reading order across rows. Example: rows 0-10 and 10-18 with scrollOffset 13 draw
   * all of row 0 and characters 10 to 12 of row 1. Rows past totalLines are skipped and do not
   * move y.
   */
  public void draw(Graphics g, int x, int y, int unused) {
    int end;
    short lineEnd;
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setFont(GameCanvas.smallFont);
    g.setColor(textColor);
    for (int row = 0; row < lineCount; row++) {
      end = lineStarts[lineIndex] + scrollOffset;
      int line = lineIndex + row;
      if (line <= totalLines) {
        int lineStart = lineStarts[line];
        lineEnd = lineEnds[line];
        if (end > lineEnd) {
          end = lineEnd;
        } else if (end < lineStart) {
          end = lineStart;
        }

        if (playing && end > lineStart) {
          if (isRich) {
            richRenderer.drawText(g, lineStart, end, x, y);
          } else {
            // Offsets index the stored entry directly because beginLine only cut trailing tags, so
            // the visible text is a prefix of it.
            drawText(g, dialogTexts[currentIndex], lineStart, end, x, y);
          }
        }

        y += lineHeight;
      }
    }

    if (playing) {
      scrollOffset++;
    }

  }

  // Draws each char twice, the lower half in a second color
  public void drawText(Graphics g, String text, int start, int end, int x, int y) {
    // Anchor 20 is TOP|LEFT. The clip is reset before each first draw because the half-height clip
    // from the previous character would otherwise cut it.
    int count = end - start;
    int drawX = x;
    int halfHeight = GameCanvas.smallFontHeight >> 1;

    for (int index = 0; index < count; index++) {
      char ch = text.charAt(index + start);
      int color = g.getColor();
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.drawChar(ch, drawX, y, 20);
      g.setColor(16757292);
      g.setClip(0, y + halfHeight, GameCanvas.screenWidth, halfHeight);
      g.drawChar(ch, drawX, y, 20);
      g.setColor(color);
      drawX += GameCanvas.smallFont.charWidth(ch);
    }

  }

  /**
   * Resource format: a short dialog count, then for each dialog a short entry count followed by
   * that many UTF strings. Loads only once. Example: "30Hello" gives talker 30 and text "Hello".
   * Any exception is printed and leaves dialogTexts null, so startDialog refuses to run. The
   * finally block closes the stream in every case.
   */
  public void loadDialogs(String path) {
    loading: {
      if (dialogTexts != null)
        return;
      DataInputStream stream = null;
      try {
        stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        dialogCount = stream.readShort();
        dialogOffsets = new short[dialogCount + 1];
        int offset = 0;

        for (int dialog = 0; dialog < dialogCount; dialog++) {
          short entryCount = stream.readShort();
          dialogOffsets[dialog] = (short) offset;
          offset += entryCount;

          for (int entry = 0; entry < entryCount; entry++) {
            String line = stream.readUTF();
            // The first two characters hold the talker id
            byte talker = Byte.parseByte(line.substring(0, 2));
            talkerList.addElement(new Byte(talker));
            String body = line.substring(2, line.length());
            textList.addElement(body);
          }

        }

        // Replaces entry 75 with a fixed line
        textList.setElementAt("<a green>*Kiki\u671b\u5411\u65c1\u8fb9\u7684\u5356\u70df\u5973\uff0c\u5356\u70df\u5973\u597d\u50cf\u5df2\u7ecf\u610f\u4f1a\uff0c\u7aef\u7740\u5356\u70df\u76d8\u5b50\u8fc7\u6765*</a>[icon=\u552f\u552f][time=\u4e4b\u524d]", 75);
        int size = textList.size();
        // Sentinel offset, so the last dialog's end can be found as dialogOffsets[id + 1] - 1.
        dialogOffsets[dialogCount] = (short) size;
        dialogTexts = new String[size];
        talkerIds = new byte[size];
        textList.copyInto(dialogTexts);

        for (int index = 0; index < size; index++) {
          talkerIds[index] = ((Byte) talkerList.elementAt(index)).byteValue();
        }

        // The vectors are only staging, so they are emptied once copied into the arrays.
        textList.removeAllElements();
        talkerList.removeAllElements();
        break loading;
      } catch (Exception e) {
        System.out.println("loadDialog error!!!");
        e.printStackTrace();
        return;
      } finally {
        GameCanvas.closeStream(stream);
      }
    }
  }

  /**
   * Widths come from the same small font that draw uses.
   */
  private static int stringWidth(String str) {
    return GameCanvas.smallFont.stringWidth(str);
  }
}
