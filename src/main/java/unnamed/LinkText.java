/*
 * Turns markup of the form <a target>shown</a> into plain text plus per-link records, then draws
 * that text one character at a time in the small font. parseLinks splits the input into plain and
 * link pieces. It joins the shown text into plainText and fills parallel arrays, indexed by link
 * number, with each link's start and end character offsets, pixel start and width, and target
 * string. drawText walks a character range of plainText. Where a link whose target is a known
 * colour name begins, it switches the Graphics colour, and where a link ends it restores the saved
 * colour; each glyph also gets its lower half redrawn in a shade colour. lastColor and savedColor
 * are static, so all instances share them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LinkText
{
    /**
     * Character lengths of the three markup pieces, used to step past them when slicing; computed
     * once in the static block below.
     */
    static int openTagLength;
    static int closeAngleLength;
    static int closeTagLength;
    /**
     * Parallel arrays indexed by link number and valid up to linkCount. They start with room for
     * ten links and are replaced by larger arrays when a parse yields more pieces than that.
     */
    private int[] linkStartOffsets;
    private int[] linkEndOffsets;
    /**
     * Pixel offset of each link from the start of plainText and its pixel width, both measured
     * with GameCanvas.smallFont.
     */
    private int[] linkStartX;
    private int[] linkWidths;
    private String[] linkTargets;
    private int linkCount;
    /**
     * The text with all markup removed; the link offset arrays index into it.
     */
    private String plainText;
    private int currentX;
    private int lineY; 
    private int textWidth; 
    private int lineStartX;
    private int lineWidthLimit;
    private String rawText;

    static {
        openTagLength = "<a ".length();
        closeAngleLength = ">".length();
        closeTagLength = "</a>".length();
    }

    static int lastColor;
    static int savedColor; // colour in use before a link starts, restored at its end
    /**
     * Markup in the form parseLinks expects. Numeric targets like these match no colour name, so
     * drawText leaves the colour of these links unchanged.
     */
    static String sampleMarkup = "<a 123>小明</a>与<a 156>alex</a>,<a 897>alex</a>结为好友";
    GameCanvas game;
    public static String[] colorNames;

    static {
        // Colour names a link target may use; index i selects colorValues[i] and
        // highlightColors[i].
        colorNames = new String[] { "green",
            "red"
        };
    }
    /**
     * RGB values for the names above. All are non-negative, which lets colorValueFor use -1 for an
     * unknown name.
     */
    public static final int[] colorValues = new int[] { 0x9EEF34, 0x74FCF7 };
    public static final int[] highlightColors;
    static {
        // Shade colours for the lower half of glyphs drawn in the matching colorValues entry.
        highlightColors = new int[] { 0x4FCB1D, 0x2FAAF7 };
    }
    private int currentLink;
    /**
     * Half the small font height, used as both the y offset and the height of the shaded lower
     * band in drawText.
     */
    int underlineOffset;

    public LinkText(final GameCanvas game, final String s)
    {
        this.linkStartOffsets=new int[10];
        this.linkEndOffsets=new int[10];
        this.linkStartX=new int[10];
        this.linkWidths=new int[10];
        this.linkTargets=new String[10];
        this.rawText = "";
        this.underlineOffset = GameCanvas.smallFontHeight >> 1;
        this.game = game;
        // Parses at origin 0,0 with no width limit, so getText is usable right after construction.
        this.layout(s, 0, 0, 0);
    }

    /**
     * Re-parses text, replacing all earlier link records, then records the position and width
     * limit; x also becomes the current drawing x.
     */
    public void layout(final String text, final int x, final int y, final int widthLimit)
    {
        this.parseLinks(text);
        this.lineStartX = x;
        this.lineY = y;
        this.lineWidthLimit = widthLimit;
        this.currentX = x;
    }

    public String getText()
    {
        return this.plainText;
    }

    /**
     * Splits s into plain and link pieces, e.g. "ab<a red>cd</a>ef" gives "ab", "<a red>cd</a>",
     * "ef". Each pass finds the next opening and closing tag from endIndex, keeps any text before
     * the opening tag, keeps the whole link with its closing tag, and resumes after the closing
     * tag. When no closing tag remains, the rest is kept and the loop ends. An empty string gives
     * no pieces and an empty plainText.
     */
    private void parseLinks(final String s)
    {
        int startOffset = 0;
        final int length = s.length();
        int endIndex = 0x0;
        final Vector vector = new Vector<Object>();


        while (endIndex < length)
        {
            final int openIndex = indexOfFrom(s, "<a ", endIndex);
            final int closeIndex = indexOfFrom(s, "</a>", endIndex);
            if (openIndex > endIndex)
            {
                vector.addElement(s.substring(endIndex, openIndex));
            }
            if (openIndex >= 0x0)
            {
                vector.addElement(s.substring(openIndex, closeIndex + LinkText.closeTagLength));
            }
            if (closeIndex >= 0x0)
            {
                endIndex = closeIndex + LinkText.closeTagLength;
            }
            else {
                if (length > endIndex)
                {
                    vector.addElement(s.substring(endIndex, length));
                }
                break;
            }
        }
        this.plainText = "";
        this.linkCount = 0x0;
        // The piece count is at least the link count, so sizing by it leaves room for every link.
        if (vector.size() > this.linkTargets.length)
        {
            this.linkStartOffsets = new int[vector.size()];
            this.linkEndOffsets = new int[vector.size()];
            this.linkStartX = new int[vector.size()];
            this.linkWidths = new int[vector.size()];
            this.linkTargets = new String[vector.size()];
        }
        for (int size = vector.size(), i = 0x0; i < size; ++i)
        {
            final String element = (String) vector.elementAt(i);
            // extractLinkTarget must run before linkCount is incremented below, because it writes
            // the target into the slot at the current linkCount.
            final boolean link = containsLink(element);
            final String shownText = this.extractLinkTarget(element);
            if (link)
            {
                final int shownLength = shownText.length();
                // For "ab<a red>cd</a>ef", plainText is "ab" at the link piece. The link therefore
                // spans offsets 2 to 4, starts at the pixel width of "ab" and is as wide as "cd".
                startOffset = this.plainText.length();
                this.linkStartOffsets[this.linkCount] = startOffset;
                this.linkEndOffsets[this.linkCount] = startOffset + shownLength;
                this.linkStartX[this.linkCount] = GameCanvas.smallFont.stringWidth(this.plainText
                        .substring(0x0, this.linkStartOffsets[this.linkCount]));
                this.linkWidths[this.linkCount] = GameCanvas.smallFont.stringWidth(shownText);
                ++this.linkCount;
            }
            this.plainText = String.valueOf(this.plainText) + shownText;
        }
        // Full pixel width of the text without markup.
        this.textWidth = GameCanvas.smallFont.stringWidth(this.plainText);
        this.currentLink = -1;
    }

    /**
     * For a link piece, returns the shown text between '>' and '</a>' and stores the text between
     * '<a ' and '>' as the target of link linkCount. For "<a red>cd</a>" the target is "red" and
     * the result "cd". A piece without '<a ' is returned unchanged and nothing is stored.
     */
    private String extractLinkTarget(final String s)
    {
        final int openIndex = indexOfFrom(s, "<a ", 0x0);
        if (openIndex == -1)
        {
            return s;
        }

        final int openEndIndex = indexOfFrom(s, ">", 0x0);
        final int closeIndex = indexOfFrom(s, "</a>", 0x0);
        this.linkTargets[this.linkCount] = s.substring(openIndex + LinkText.openTagLength, openEndIndex);

        return s.substring(openEndIndex + LinkText.closeAngleLength, closeIndex);
    }

    /**
     * Plain String.indexOf; -1 when str does not occur at or after fromIndex.
     */
    public static int indexOfFrom(final String s, final String str, final int fromIndex)
    {
        return s.indexOf(str, fromIndex);
    }

    private static boolean containsLink(final String s)
    {
        return s.indexOf("<a ") != -1;
    }

    /**
     * Linear search of colorNames by exact, case-sensitive match; -1 when absent.
     */
    private static int findColorIndex(final String s)
    {
        final int length = colorNames.length;
        for (int i = 0x0; i < length; ++i)
        {
            if (s.equals(colorNames[i])) return i;
        }
        return -0x1;
    }

    /**
     * Maps a link target to its RGB value, or -1 when the target is not a colour name, in which
     * case drawText keeps the current colour.
     */
    private static int colorValueFor(final String s)
    {
        final int colorIndex = findColorIndex(s);
        if (colorIndex < 0x0)
        {
            return -0x1;
        }
        return colorValues[colorIndex];
    }
    
    /**
     * Draws plainText characters from startIndex up to but not including endIndex, starting at
     * startX and advancing by each character's small-font width. The caller's clip is captured
     * first and restored before each glyph and after the loop, because the shading step narrows
     * it. Equal indices draw nothing.
     */
    public void drawText(final Graphics graphics, int startIndex, final int endIndex, int startX, final int y)
    {
        final int count = endIndex - startIndex;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        for (int i = 0x0; i < count; ++i) {
            final char ch = this.plainText.charAt(i + startIndex);
            // Colour switches happen only at exact link offsets, so a range that starts inside a
            // link keeps whatever colour the Graphics already has.
            if (this.linkCount > 0)
            {
                int linkIndex;
                // a link that ends where the next one starts is closed first
                if ((linkIndex = this.linkIndexByEnd(i + startIndex)) > -0x1)
                {
                    LinkText.lastColor = LinkText.savedColor;
                    graphics.setColor(LinkText.lastColor);
                }
                if ((linkIndex = this.linkIndexByStart(i + startIndex)) > -0x1)
                {
                    final int colorValue = colorValueFor(this.linkTargets[linkIndex]);
                    if (colorValue >= 0x0)
                    {
                        // The colour in effect before the link is kept so the matching end offset
                        // can restore it.
                        LinkText.savedColor = graphics.getColor();

                        LinkText.lastColor = colorValue;
                        graphics.setColor(LinkText.lastColor);
                    }
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (startX, y) is the glyph's top-left
            // corner.
            graphics.drawChar(ch, startX, y, 20);
            final int color = graphics.getColor();
            // Default shade for text in any colour other than the two link colours.
            int shadeColor = 16757292;
            if ((color & 0xFFFFFF) == LinkText.colorValues[0x0])
            {
                shadeColor = LinkText.highlightColors[0x0];
            }
            else if ((color & 0xFFFFFF) == LinkText.colorValues[0x1])
            {
                shadeColor = LinkText.highlightColors[0x1];
            }
            // redraw the lower half of the glyph in the shade colour
            graphics.clipRect(0x0, y + this.underlineOffset, GameCanvas.screenWidth, this.underlineOffset);
            // clipRect intersects with the caller's clip restored above, so with a 12-pixel font
            // the second draw touches only rows y+6 to y+11.
            graphics.setColor(shadeColor);
            graphics.drawChar(ch, startX, y, 20);
            // Puts the glyph colour back so the next character and the next link-end check start
            // from it.
            graphics.setColor(color);
            startX += GameCanvas.smallFont.charWidth(ch);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Link whose shown text begins at character offset n, or -1; with several matches the lowest
     * index wins.
     */
    public int linkIndexByStart(final int n)
    {
        for (int i = 0x0; i < this.linkCount; ++i)
        {
            if (n == this.linkStartOffsets[i])
            {
                return i;
            }
        }
        return -0x1;
    }

    /**
     * Link whose shown text ends at offset n, meaning n is the first character after the link; -1
     * when none does.
     */
    public int linkIndexByEnd(final int n)
    {
        for (int i = 0x0; i < this.linkCount; ++i)
        {
            if (n == this.linkEndOffsets[i])
            {
                return i;
            }
        }
        return -0x1;
    }
    
}
