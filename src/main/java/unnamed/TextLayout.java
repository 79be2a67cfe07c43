/*
 * Breaks a string into lines, storing start and end offsets for each line instead of substrings.
 * wrap() must run first, and the getters and draw methods read its offsets. It drawing substrings
 * of the kept text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// splits text into lines at '|' and by pixel width
public class TextLayout {
	private String text;
	/**
	 * Fixed size: a string that needs more than 256 lines throws ArrayIndexOutOfBoundsException in
	 * wrap().
	 */
	private short[] lineStarts = new short[256];
	private short[] lineEnds = new short[256];
	private int lineCount;

	public int getLineCount() {
		return lineCount;
	}

	/**
	 * A '|' ends a line and is left out of both lines: "a|bc" gives [0,1) "a" and [2,4) "bc".
	 * segStart adds up pixel widths. The character that takes it past width stays on the ending
	 * line, so with 6-pixel glyphs and width 10, "abc" gives "ab" and "c".
	 */
	public boolean wrap(String str, Font font, int width) {
		if (str == null) {
			return false;
		}
		text = str;
		int strLen = str.length();
		int segStart = 0;
		lineCount = 0;
		lineStarts[segStart] = 0;
		for (int i = 0; i < strLen; i++) {
			char c = str.charAt(i);
			if (c == '|') {
				lineEnds[lineCount++] = (short) i;
				lineStarts[lineCount] = (short) (i + 1);
				segStart = 0;
			} else {
				segStart += font.charWidth(c);
				if (segStart > width) {
					int breakPos = i + 1;
					lineEnds[lineCount++] = (short) breakPos;
					lineStarts[lineCount] = (short) breakPos;
					segStart = 0;
				}
			}
		}
		// The last line always runs to the end of the string, so an empty string gives one empty
		// line.
		lineEnds[lineCount] = (short) strLen;
		lineCount++;
		return true;
	}

	public int getLineStart(int n) {
		if (n >= 0 && n < lineCount) {
			return lineStarts[n];
		}
		return -1;
	}

	public int getLineEnd(int n) {
		if (n >= 0 && n < lineCount) {
			return lineEnds[n];
		}
		return -1;
	}

	/**
	 * Returns null for an out-of-range n, because substring(-1, -1) throws, and also before any
	 * wrap().
	 */
	public String getLine(int n) {
		int start = getLineStart(n);
		int end = getLineEnd(n);
		try {
			return text.substring(start, end);
		} catch (Exception e) {
			 return null;
		}
	}

	public void drawLine(int n, Graphics g, int x, int y, int color, int anchor) {
		drawLineWithShadow(n, g, x, y, color, color, anchor);
	}

	/**
	 * The shadow is drawn at (-1,-1) and (+1,+1) under the main text and is skipped when both
	 * colours match. The font is always smallFont, whatever font wrap() measured with.
	 */
	public void drawLineWithShadow(int n, Graphics g, int x, int y, int color, int shadowColor, int anchor) {
		if (n < 0 || n >= lineCount) {
			return;
		}
		int start = getLineStart(n);
		int end = getLineEnd(n);
		g.setFont(GameCanvas.smallFont);
		if (shadowColor != color) {
			g.setColor(shadowColor);
			g.drawSubstring(text, start, end - start, x - 1, y - 1, anchor);
			g.drawSubstring(text, start, end - start, x + 1, y + 1, anchor);
		}
		g.setColor(color);
		g.drawSubstring(text, start, end - start, x, y, anchor);
	}

	public void drawAll(Graphics g, int x, int y, int spacing, int color, int align) {
		for (int i = 0; i < lineCount; i++) {
			drawLine(i, g, x, y, color, align);
			y += spacing;
		}
	}
}
