/*
 * Turns bracketed markup such as "[color:ff0000]" into a compact encoded string, lays that string
 * out with word-free pixel wrapping, and draws it or turns it back into markup. In the encoded
 * form each tag is a start character (0xC000 plus the tag code), its argument characters, and an
 * end character in the 0xC100 range. Layout walks the string with one set of cursor fields on a
 * single static instance. A measuring pass with a null target comes first, and a drawing pass
 * placed from the measured size follows. pushText and restoreState save and restore the read
 * position, so tag handlers can lay out nested strings. The static args store is set around a draw
 * call so that argument-reading tags can resolve values from it.
 */
package unnamed;

import main.GameMain;

public class TextCodec {

    private int startY;
    /**
     * Height used to centre items in layoutItem. Animation frames taller than it raise it, and
     * only layoutItem's measuring pass resets it to the font height. Wrapping and line counting
     * use BitmapFont.lineHeight instead.
     */
    public int lineHeight;
    /**
     * A null value marks a measuring pass. Glyphs still advance the cursor, but isVisible is
     * false, so nothing is drawn, and only then does the item tag run its hit test.
     */
    private Graphics target;
    private StringBuffer buffer;
    /**
     * Colour stack for fontstyle tags, which push and pop it. Each layout clears it at the start.
     */
    private IntStack stack = new IntStack();
    private int curX;
    private int curY;
    private int startX;
    private int index;
    private String text;
    /**
     * textStack and indexStack hold one saved text and read position per nested pushText, and
     * restoreState pops both together.
     */
    private StringStack textStack = new StringStack(2);
    private IntStack indexStack = new IntStack();
    private int maxWidth;
    /**
     * Widest line in pixels since the last reset. layoutItem reads the value left by the previous
     * pass to centre the next pass.
     */
    private int maxLineWidth;
    private int lineWidth = 0;
    /**
     * Pixel height of the lines above the current one, so totalHeight / BitmapFont.lineHeight is
     * the zero-based line index.
     */
    private int totalHeight;
    /**
     * clipStartLine and clipEndLine are line indices. A value of -1 means no limit on that side.
     */
    private int clipStartLine = -1;
    private int clipEndLine = -1;
    private int savedWidth;
    public static ValueStore args;
    /**
     * Colour or font slot that temporary colour changes fall back to after they end, and when
     * restoreColor pops -1.
     */
    private int baseY;
    private int length;
    private char currentChar;
    /**
     * Set by disableFontSetting. While set, the colour and underline tags (1, 2, 7, 8, 15, 16)
     * change nothing.
     */
    private boolean suppressOutput = false;
    private String lastString = "";
    /**
     * True after an if or elif branch has been taken, so a later elif or else jumps to endif.
     * endif clears it, and so does the jump after a false condition.
     */
    private boolean skipping = false;
    private int pendingValue;
    public static TextRun currentRun;
    /**
     * Shared store that packArgs fills. Every packArgs call overwrites this same object.
     */
    public static ValueStore defaultArgs = new DisplayNode();
    /**
     * Every static helper works through this one object, so the cursor and text fields left by one
     * call are still present at the next.
     */
    public static TextCodec instance = new TextCodec();
    /**
     * Holds the start character for tag code 10, which handleTagCode treats as a line break,
     * followed by a tag end character.
     */
    public static String encodedMarker = "\uc00a\uc100";
    /**
     * Parallel to tagNames, so tagNames[k] encodes as tagCodes[k]. For example, "if:" at index 23
     * becomes code 28.
     */
    private static final byte[] tagCodes = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 21, 22, 10, 23, 11, 12, 13, 14, 15, 16, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    private static final String[] tagNames = new String[]{"color:", "/color", "icon:", "info_image:", "info_font:", "info_num:", "fontstyle:", "/fontstyle", "info_intro:", "sentence", "i:", "/r", "frame:", "pro:", "script:", "f", "offset:", "underline", "/underline", "math:", "disableFontSetting", "/disableFontSetting", "action:", "if:", "elif:", "else", "endif", "stringList:", "num:", "char:"};
    /**
     * When true, appendTag keeps only codes 1, 2, 7, 8, 13, 21 and 22, and leaves every other
     * bracket as literal text.
     */
    public static boolean stripTags = false;
    /**
     * trackLastLine turns on the check for text cut off on the last clipped line. overflowed,
     * hintX and hintY record where drawWithArgs should put "...".
     */
    private static boolean trackLastLine = false;
    private static boolean overflowed = false;
    private static int hintX, hintY;

    /**
     * Private, so code outside the class goes through the static instance.
     */
    private TextCodec() {
    }

    // Tag start characters carry the tag code in their low byte.
    public static char toCharCode(byte b) {
        // The mask keeps negative bytes within the low 8 bits. For example, code 28 gives 0xC01C.
        return (char) (49152 | b & 0xFF);
    }

    /**
     * Lays out one labelled line for a unit, centred on x and y. With kind 0 it shows string
     * attribute 42 plus a frame of "ui_vip.ani" when attribute 139 is positive. With kind 1 it
     * shows attribute 138 in angle brackets, then a dot and attribute 144. drawLayout calls it
     * twice, so it uses its own earlier results.
     */
    private int layoutItem(int kind, Unit unit, int slot, int x, int y) {
        this.text = "";
        this.length = this.text.length();
        this.stack.clear();
        // A width of 10000 keeps ordinary labels on one line.
        this.maxWidth = 10000;
        this.baseY = slot;
        BitmapFont.setColor(slot);
        if (this.target == null) {
            this.lineHeight = BitmapFont.lineHeight;
        }
        // Centring reads maxLineWidth before the reset two lines below, so the drawing pass uses
        // the width that the measuring pass just produced.
        this.startX = this.curX = x - this.maxLineWidth / 2;
        // On the drawing pass lineHeight still holds any height that the measuring pass raised it
        // to, so tall frames shift the whole line up.
        this.startY = this.curY = y - this.lineHeight / 2 - 7;
        this.index = 0;
        this.maxLineWidth = lineWidth = totalHeight = 0;
        if (kind == 0) {
            appendText(unit.getStringAttr(42));
            int vipIndex = unit.getAttr(139);
            if (vipIndex > 0) {
                // Frame index is the attribute minus one, so 1 selects frame 0. dryRun keeps this
                // frame from raising lineHeight.
                drawAnimationRef("ui_vip.ani", vipIndex - 1, true);
            }
        } else if (kind == 1) {
            String label = unit.getStringAttr(138);
            if (label.length() > 0) {
                appendGlyph('<').appendText(label).appendGlyph('>');
            }
            String name = unit.getStringAttr(144);
            if (name.length() > 0) {
                // Colour 27 is used when the name equals this fixed string and colour 24
                // otherwise. The slot colour comes back after the name.
                if ("灵修".equals(name)) {
                    BitmapFont.setColor(27);
                } else {
                    BitmapFont.setColor(24);
                }
                appendDot().appendText(name);
                BitmapFont.setColor(slot);
            }
        }
        // A cursor that moved off startX means the last line holds content, so the result sits one
        // lineHeight above y.
        return this.startX != this.curX ? y - this.lineHeight : y;
    }

    /**
     * measureAt returns pixels including a partly filled last line. With lineHeight 16, two wraps
     * plus text on the third line give 48 / 16 = 3 lines.
     */
    public static int measureHeight(String s, int maxWidth) {
        return instance.measureAt(s, maxWidth) / BitmapFont.lineHeight;
    }

    /**
     * Advances past one frame of an animation and draws it when visible. Unlike drawAnimationAt,
     * it can leave lineHeight unchanged through dryRun and waits for a missing animation only
     * while drawing.
     */
    private TextCodec drawAnimationRef(String animName, int frame, boolean dryRun) {
        String key = animName;
        Sprite2 anim;
        int flip;
        // An empty name means the sprite of the unit whose id comes from number 41 of the args
        // screen. The viewport is tried first, then the world cache.
        if (animName.equals("")) {
            flip = 0;
            if (args != null) {
                int unitId = GameMain.uiManager.getNumber(args.getValue2(0), args.getValue2(1), args.getValue2(2), 41);
                Unit unit;
                if (GameMain.viewport != null) {
                    unit = GameMain.viewport.getObject(unitId);
                } else {
                    unit = null;
                }
                if (unit != null) {
                    anim = unit.sprite.asAnimation();
                } else {
                    unit = (Unit) WorldState.cache.get(unitId);
                    if (unit != null) {
                        anim = unit.sprite.asAnimation();
                    } else {
                        anim = null;
                    }
                }
            } else {
                anim = null;
            }
        } else {
            // A "$n" suffix gives the flip value. For example, "x.ani$1" loads key "x.ani" with
            // flip 1.
            int ai = animName.lastIndexOf('$');
            if (ai >= 0) {
                flip = Integer.parseInt(animName.substring(ai + 1));
                key = animName.substring(0, ai);
            } else {
                flip = 0;
            }
            anim = ResourceManager.getAnimation(key);
        }
        if (anim == null) {
            return this;
        }
        // The loading placeholder is drawn only when there is a target. A measuring pass goes on
        // to read frame sizes from the animation.
        if (!anim.isReady() && this.target != null) {
            ResourceManager.playLoadAnimation(this.target, advance(ResourceManager.getLoadTime()), this.getCurY() + 7);
            return this;
        }
        int width = advance(anim.getWidthOf(frame));
        int height = anim.getHeightOf(frame);
        if (!dryRun) {
            this.lineHeight = Math.max(this.lineHeight, height);
        }
        if (this.isVisible()) {
            GameMain.uiManager.drawSpriteScaled(this.target, key, frame, flip, width, this.getCurY() + 7, 6);
        }
        return this;
    }

    /**
     * Writes the flags and three values into the shared defaultArgs and returns it. A store
     * returned earlier therefore shows the latest call's values.
     */
    public static ValueStore packArgs(int flags, int a1, int a2, int a3) {
        defaultArgs.setValue(0, flags);
        defaultArgs.setValue(1, a1);
        defaultArgs.setValue(2, a2);
        defaultArgs.setValue(3, a3);
        return defaultArgs;
    }

    /**
     * Decodes an encoded string back to bracket markup through decodeTags and returns the built
     * buffer.
     */
    public static String expandTags(String text) {
        instance.decodeTags(text);
        return instance.getResult();
    }

    /**
     * Sets the draw origin from the measured size. Bit 1 centres horizontally, bit 8 aligns right,
     * bit 2 centres vertically, and bit 32 aligns to the bottom. It relies on measure having
     * filled maxLineWidth and totalHeight.
     */
    private void applyAlign(int x, int y, int width, int align, int topMargin) {
        int innerWidth = 14;
        int lineCount = 0;
        // Moves the block up by the skipped lines so that the first visible line lands on y. With
        // clipStartLine 2 and lineHeight 16, y drops by 32.
        if (this.clipStartLine != -1) {
            y -= this.clipStartLine * BitmapFont.lineHeight;
        }
        // Widths below 14 are raised to 14, so wrapping never works against a smaller limit.
        if (width >= 14) {
            innerWidth = width;
        }
        if ((align & 1) != 0) {
            // lineCount is still 0 here, so text as wide as the box is not shifted. With width 200
            // and maxLineWidth 120, x moves by 80 >> 1 = 40, or by 80 under bit 8.
            int h = this.maxLineWidth < width ? width - this.maxLineWidth : lineCount;
            x = x + (h >> 1);
        } else if ((align & 8) != 0) {
            x = x + (this.maxLineWidth < width ? width - this.maxLineWidth : lineCount);
        }
        if ((align & 2) != 0) {
            // totalHeight excludes the last line, so the added lineHeight gives the full block
            // height. With totalHeight 32, topMargin 0 and lineHeight 16, y moves up by 24 and the
            // second term is 0.
            y = y - (this.totalHeight - topMargin + BitmapFont.lineHeight >> 1) + (BitmapFont.lineHeight - 14 - 2) / 2;
        } else if ((align & 32) != 0) {
            y = y - (this.totalHeight - topMargin + BitmapFont.lineHeight) + (BitmapFont.lineHeight - 14 - 2);
        }
        this.startY = this.curY = y;
        this.startX = this.curX = x;
        this.maxWidth = innerWidth;
    }

    /**
     * layoutText takes align before topMargin, so the two are passed here in that order.
     */
    protected static void drawText(Graphics gfx, String text, int fontType, int x, int y, int width, int topMargin, int align) {
        instance.layoutText(gfx, text, fontType, x, y, width, align, topMargin);
    }

    /**
     * args is set only for the duration of the draw, so tags that read it see this store and later
     * calls see null.
     */
    public static void drawTextArgs(Graphics gfx, String text, int fontType, int x, int y, int width, int clipFrom, int clipTo, ValueStore store) {
        args = store;
        drawPlain(gfx, text, fontType, x, y, width, clipFrom, clipTo);
        args = null;
    }

    /**
     * Any character from 0xC000 to 0xC0FF counts as a tag start, including one in plain text.
     */
    public static final boolean isTagStart(char c) {
        return (65280 & c) == 49152;
    }

    public static int measureWidth(String s, int maxW) {
        return instance.measureAt(s, maxW);
    }

    public static String parseMarkup(String s) {
        instance.parseInit(s);
        return instance.getResult();
    }

    private void appendByteChar(byte b) {
        this.buffer.append(toCharCode(b));
    }

    private TextCodec appendGlyph(char c) {
        int w = this.advance(BitmapFont.charWidth(c));
        if (this.isVisible()) {
            BitmapFont.drawChar(this.target, c, w, this.getCurY());
        }
        return this;
    }

    /**
     * Writes to the shared instance, which the layout reads through isVisible and applyAlign.
     */
    private void setClipRange(int fromLine, int toLine) {
        instance.clipStartLine = fromLine;
        instance.clipEndLine = toLine;
    }

    /**
     * Writes the argument characters for a tag that was just encoded, in the order handleTagCode
     * and writeTag read them back. Colour is a two-character int, icon is a length-prefixed
     * string, info tags use the image spec, and numeric tags use one character.
     */
    private void applyTag(int tag, String arg) {
        switch (tag) {
            case 1:
                this.appendInt(DataUtil.parseHex(arg));
                break;
            case 3:
                this.appendString(arg);
                break;
            case 4:
            case 5:
            case 6:
            case 9:
                this.appendImageSpec(arg);
                break;
            case 7:
            case 11:
            case 12:
            case 13:
            case 14:
            case 22:
            case 35:
                this.appendCharCode(DataUtil.parseInt(arg));
                break;
            case 23:
            case 27:
                // The argument splits at the first '/'. For example, "a.ani/3" stores the string
                // "a.ani" and then the character 3.
                int slash = arg.indexOf(47);
                this.appendString(arg.substring(0, slash));
                this.appendCharCode(DataUtil.parseInt(arg.substring(slash + 1)));
                break;
            case 32:
                // stringList stores the hash of its argument text, which handleTagCode passes to
                // ResourceLoader.getString as the key.
                this.appendInt(arg.hashCode());
        }

    }

    /**
     * No alignment and no top margin. The clip range holds only for this one layout.
     */
    public static void drawPlain(Graphics gfx, String text, int fontType, int x, int y, int width, int clipFrom, int clipTo) {
        instance.setClipRange(clipFrom, clipTo);
        instance.layoutText(gfx, text, fontType, x, y, width, 0, 0);
        instance.resetClip();
    }

    /**
     * Besides setting args, it turns on last-line tracking, so text cut off on the final clipped
     * line is followed by "..." drawn at the recorded hint position.
     */
    public static void drawWithArgs(Graphics gfx, String text, int fontType, int x, int y, int width, int clipFrom, int clipTo, ValueStore store) {
        args = store;
        trackLastLine = true;
        drawPlain(gfx, text, fontType, x, y, width, clipFrom, clipTo);
        args = null;
        trackLastLine = false;
        // overflowed keeps whatever value the last checkOverflow call during this layout left in
        // it.
        if (overflowed) {
            BitmapFont.drawText(gfx, "...", fontType, hintX, hintY, 1000, 0, 0);
        }
    }

    private static final boolean isOpenBracket(char c) {
        return c == '[';
    }

    /**
     * The same as parseMarkup, but only colour, fontstyle, f, sentence and i: tags are encoded.
     * The flag is reset before the result is read.
     */
    public static String parseMarkupStrict(String s) {
        stripTags = true;
        instance.parseInit(s);
        stripTags = false;
        return instance.getResult();
    }

    private static final boolean isCloseBracket(char c) {
        return c == ']';
    }

    /**
     * Width of the widest line with practically no wrapping. Line-break tags still end lines.
     */
    public static int measureMaxWidth(String s) {
        return instance.measureText(s);
    }

    /**
     * Undoes the latest pushText, so the caller's loop carries on right after the tag that started
     * the nested walk.
     */
    private void restoreState() {
        this.index = this.indexStack.pop();
        this.text = this.textStack.pop();
        this.length = this.text.length();
    }

    public int getMaxWidth() {
        return this.maxLineWidth;
    }

    /**
     * Lays out a nested block offset from the current layout's start point, then puts the outer
     * cursor, limits and text position back. The colour stack and base colour stay as the nested
     * layout left them.
     */
    public void drawBlock(String text, int x, int y, int width, int align, int topMargin) {
        if (text == null || text.length() <= 0) {
            return;
        }
        this.pushText(text);
        int sx = this.startX;
        int sy = this.startY;
        int cx = this.curX;
        int cy = this.curY;
        int mw = this.maxWidth;
        int mlw = this.maxLineWidth;
        int lw = this.lineWidth;
        int th = this.totalHeight;
        // The current target is passed in because measure sets the field to null, and layoutText
        // then restores it from this argument.
        this.layoutText(this.target, text, -1, x + this.startX, y + this.startY, width, align, topMargin);
        this.startX = sx;
        this.startY = sy;
        this.curX = cx;
        this.curY = cy;
        this.maxWidth = mw;
        this.maxLineWidth = mlw;
        this.lineWidth = lw;
        this.totalHeight = th;
        this.restoreState();
    }

    public int getTotalHeight() {
        return this.totalHeight;
    }

    /**
     * The first pass, without a target, measures maxLineWidth and lineHeight. The second pass
     * draws, using those values to centre, and returns the second pass's y.
     */
    public int drawLayout(Graphics gfx, int kind, Unit unit, int slot, int x, int y) {
        this.target = null;
        this.layoutItem(kind, unit, slot, x, y);
        this.target = gfx;
        return this.layoutItem(kind, unit, slot, x, y);
    }

    /**
     * Leading zeros are skipped because a digit is drawn only once n reaches div, or for the last
     * place. For example, -305 draws '-', '3', '0', '5', and 0 draws "0".
     */
    public TextCodec appendNumber(int n) {
        if (n < 0) {
            n = -n;
            this.appendGlyph('-');
        }
        for (int div = 1000000000; div > 0; div /= 10) {
            int digit = n / div % 10;
            if (n >= div || div == 1) {
                this.appendGlyph((char) (48 + digit));
            }
        }
        return this;
    }

    /**
     * Copies an encoded string, replacing each pro: tag (code 11) with the UI text it refers to.
     * Every other tag is copied through its end character.
     */
    public String replaceDynamic(String text, int src, int dstOffset, int mode) {
        this.pushText(text);
        StringBuffer buf = new StringBuffer("");
        while (this.index < this.length) {
            this.currentChar = this.text.charAt(this.index);
            if (this.isTagStart(this.currentChar)) {
                if (this.toByte(this.currentChar) == 11) {
                    this.readByte();
                    buf.append(GameMain.uiManager.getText(src, dstOffset, mode, this.readShort()));
                    // Stops on the end character, which the loop's increment then steps over, so
                    // no part of the pro: tag is copied.
                    while (!this.isTagEnd(this.text.charAt(this.index))) {
                        ++this.index;
                    }
                } else {
                    this.currentChar = this.text.charAt(this.index);
                    while (!this.isTagEnd(this.currentChar)) {
                        buf.append(this.currentChar);
                        ++this.index;
                        this.currentChar = this.text.charAt(this.index);
                    }
                    buf.append(this.currentChar);
                }
            } else {
                buf.append(this.currentChar);
            }
            ++this.index;
        }
        this.restoreState();
        return buf.toString();
    }

    /**
     * Draws with FontRenderer in the given font type rather than BitmapFont, centred on curY + 7
     * through anchor 6.
     */
    public void appendCharAt(int fontType, char c) {
        int w = this.advance(FontRenderer.charWidth(fontType, c));
        if (this.isVisible()) {
            FontRenderer.drawChar(this.target, fontType, c, w, this.getCurY() + 7, 6);
        }
    }

    public void appendIntValue(int fontType, int value) {
        // Values with top byte 0x70 are string references resolved through args, which must then
        // be an ExprContext. Everything else is printed as a signed decimal, as in appendNumber.
        if ((-16777216 & value) == 1879048192) {
            this.appendTextAt(fontType, ((ExprContext) args).getString(value));
        } else {
            if (value < 0) {
                value = -value;
                this.appendCharAt(fontType, '-');
            }
            for (int div = 1000000000; div > 0; div /= 10) {
                int digit = value / div % 10;
                if (value >= div || div == 1) {
                    this.appendCharAt(fontType, (char) (48 + digit));
                }
            }
        }
    }

    public void appendTextAt(int fontType, String text) {
        for (int i = 0, len = text.length(); i < len; ++i) {
            this.appendCharAt(fontType, text.charAt(i));
        }
    }

    /**
     * Draws an item name in brackets. '[' is drawn, and underline turned on, before the first
     * plain character. At the first tag after that, underline is turned off and ']' is drawn. A
     * string with no tag after its text gets no closing bracket.
     */
    public void appendTextBlock(String s) {
        if (s == null || s.length() <= 0) {
            return;
        }
        this.pushText(s);
        boolean littlePrefix = true;
        boolean needsOpen = true;
        while (this.index < this.length) {
            this.currentChar = this.text.charAt(this.index);
            if (this.isTagStart(this.currentChar)) {
                if (!needsOpen && littlePrefix) {
                    BitmapFont.underlineAll = false;
                    this.appendGlyph(']');
                    littlePrefix = false;
                }
                this.handleTagCode(this.readByte());
            } else {
                if (needsOpen) {
                    this.appendGlyph('[');
                    BitmapFont.underlineAll = true;
                    needsOpen = false;
                }
                this.appendGlyph(this.currentChar);
            }
            ++this.index;
        }
        this.restoreState();
    }

    /**
     * Empty names and unknown sprites add no width, so the cursor stays put.
     */
    public void drawIcon(String spriteName) {
        if (spriteName == null || spriteName.equals("")) {
            return;
        }
        BitmapImage slice = ResourceManager.getSpriteFrames(spriteName);
        if (slice == null) {
            return;
        }
        int w = this.advance(slice.getWidth());
        if (this.isVisible()) {
            GameMain.uiManager.drawImage(this.target, spriteName, w, this.getCurY() + 7, 6);
        }
    }

    /**
     * Walks a nested string with the same glyph and tag handling as the main layout loop, then
     * returns to the caller's text.
     */
    public TextCodec appendText(String s) {
        if (s == null || s.length() <= 0) {
            return this;
        }
        this.pushText(s);
        while (this.index < this.length) {
            this.currentChar = this.text.charAt(this.index);
            if (this.isTagStart(this.currentChar)) {
                this.handleTagCode(this.readByte());
            } else {
                this.appendGlyph(this.currentChar);
            }
            ++this.index;
        }
        this.restoreState();
        return this;
    }

    /**
     * Unlike measureAt, the width limit is 10000 and the result is the widest line, not the
     * height.
     */
    public int measureText(String s) {
        this.text = s;
        this.length = this.text.length();
        this.maxWidth = 10000;
        this.measure();
        return this.maxLineWidth;
    }

    private static final boolean isTagEnd(char c) {
        return (65280 & c) == 49408;
    }

    /**
     * Searches forward from the character after the current one for a tag with the given code.
     * Other tags are skipped whole, so argument characters are never taken for tag starts. It
     * returns false with index at the end of the text when nothing is found.
     */
    private boolean skipToTag(int tag) {
        for (++this.index; this.index < this.length; ++this.index) {
            this.currentChar = this.text.charAt(this.index);
            if (this.isTagStart(this.currentChar)) {
                if (this.readByte() == tag) {
                    // Steps back over the start character and the code read, so the caller's
                    // index++ lands on the found tag's start.
                    this.index -= 2;
                    return true;
                }
                while (!this.isTagEnd(this.text.charAt(this.index))) {
                    ++this.index;
                }
            }
        }
        return false;
    }

    private void appendChar(char c) {
        this.buffer.append(c);
    }

    /**
     * Frame bounds give the width as right minus left. The face is centred vertically on the line
     * by half its height.
     */
    public void drawFace(int faceId) {
        Sprite2 face = ResourceManager.getAnimation("ui_face.ani");
        if (face != null) {
            short[] bounds = face.getFrameBounds(faceId, 0);
            int w = this.advance(bounds[2] - bounds[0]);
            if (this.isVisible()) {
                face.drawSequenceWithLayer(this.target, faceId, null, w, this.getCurY() + 7 - (bounds[3] - bounds[1]) / 2, 0, GameMain.frameCount);
            }
        }
    }

    /**
     * Runs one tag whose code has just been read. Each case reads its own arguments from the text
     * in the order applyTag or appendImageSpec wrote them, and the loop at the end moves index
     * onto the tag's end character.
     */
    private void handleTagCode(int tag) {
        switch (tag) {
            // The same opaque colour goes to both the top and the bottom font colour, so the text
            // gets a flat colour.
            case 1:
                if (!this.suppressOutput) {
                    int c = this.readInt();
                    BitmapFont.topColor = Painter.makeOpaque(c);
                    BitmapFont.bottomColor = Painter.makeOpaque(c);
                }
                break;
            // /color and /fontstyle both pop the colour stack, so colour: does not push.
            case 2:
            case 8:
                if (!this.suppressOutput) {
                    this.restoreColor();
                }
                break;
            case 3:
                this.drawIcon(this.readString());
                break;
            // The spec's leading number is read and unused here. The four resolved arguments name
            // the icon through the UI text lookup.
            case 4:
                this.readShort();
                this.drawIcon(GameMain.uiManager.getText(this.resolveArg(0), this.resolveArg(1), this.resolveArg(2), this.resolveArg(3)));
                break;
            // For info_font the leading number is the colour of the inserted text, and the base
            // colour comes back afterwards.
            case 5:
                BitmapFont.setColor(this.readShort());
                this.appendText(GameMain.uiManager.getText(this.resolveArg(0), this.resolveArg(1), this.resolveArg(2), this.resolveArg(3)));
                BitmapFont.setColor(this.baseY);
                break;
            // For info_num the leading number is the font type used to print the resolved number.
            case 6:
                this.appendIntValue(this.readShort(), GameMain.uiManager.getNumber(this.resolveArg(0), this.resolveArg(1), this.resolveArg(2), this.resolveArg(3)));
                break;
            case 7:
                if (!this.suppressOutput) {
                    this.stack.push(BitmapFont.color);
                    BitmapFont.setColor(this.readShort());
                }
                break;
            case 9:
                BitmapFont.setColor(this.readShort());
                this.appendText(GameMain.uiManager.toText(this.resolveArg(0), this.resolveArg(1), this.resolveArg(2), this.resolveArg(3)));
                BitmapFont.setColor(this.baseY);
                break;
            // /r forces a line break regardless of the remaining width.
            case 10:
                this.newLine();
                break;
            // pro: takes the first three args values plus its own number. Without args it draws
            // nothing but still skips to the tag end.
            case 11:
                if (args != null) {
                    this.appendText(GameMain.uiManager.getText(args.getValue2(0), args.getValue2(1), args.getValue2(2), this.readShort()));
                }
                break;
            // script: runs the current VM once from the label, only if the jump succeeds, and on
            // every pass that meets the tag, measuring included.
            case 12: {
                ScriptInterpreter interp = ScriptManager.getCurrent().vm;
                if (interp.jumpToLabel(this.readShort())) {
                    interp.runOnce();
                }
                break;
            }
            case 13:
                this.drawFace(this.readShort());
                break;
            // offset: moves the cursor by a pixel amount through advance, so it can wrap like a
            // glyph.
            case 14:
                this.advance(this.readShort());
                break;
            case 15:
                if (!this.suppressOutput) {
                    BitmapFont.underlineAll = true;
                }
                break;
            case 16:
                if (!this.suppressOutput) {
                    BitmapFont.underlineAll = false;
                }
                break;
            // sentence draws a chat line prefix. Without a current run it shows the chat target
            // and ':' only for args screen 7/20 in mode 8. With a run it shows label 114 and then
            // a speaker part chosen by channel type.
            case 21:
                if (currentRun == null) {
                    if (args != null && args.getValue2(0) == 7 && args.getValue2(1) == 20) {
                        switch (GameMain.uiManager.getNumber(7, 20, 0, 19)) {
                            case 8:
                                BitmapFont.setColor(33);
                                this.appendText(ChatScreen.getInstance().currentTarget());
                                BitmapFont.setColor(34);
                                this.appendText(":");
                                BitmapFont.setColor(35);
                        }
                    }
                } else {
                    this.appendText(currentRun.getLabel(114));
                    BitmapFont.setColor(33);
                    switch (currentRun.channelType) {
                        case 1:
                            break;
                        case 2:
                            BitmapFont.setColor(36);
                            this.appendText(currentRun.getLabel(42));
                            this.appendGlyph(':');
                            break;
                        case 8:
                            // The fixed glyph stands in for the name when the speaker is the
                            // focused unit, and the same holds for the listener below.
                            if (currentRun.offset == WorldState.focus.unitId) {
                                this.appendGlyph('你');
                            } else {
                                BitmapFont.setColor(ModeIndexMapper.mapIndex(currentRun.getLength(74)));
                                this.appendText(currentRun.getLabel(42));
                            }
                            BitmapFont.setColor(34);
                            this.appendGlyph('对');
                            BitmapFont.setColor(33);
                            if (currentRun.secondaryOffset == WorldState.focus.unitId) {
                                this.appendGlyph('你');
                            } else {
                                this.appendText(currentRun.getLabel(115));
                            }
                            BitmapFont.setColor(34);
                            this.appendText("说:");
                            BitmapFont.setColor(35);
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            break;
                        default:
                            BitmapFont.setColor(ModeIndexMapper.mapIndex(currentRun.getLength(74)));
                            String name = currentRun.getLabel(42);
                            if (!name.equals("")) {
                                this.appendText(name);
                                this.appendGlyph(':');
                            }
                            BitmapFont.setColor(37);
                    }
                }
                break;
            // i: draws an item name from the chat screen or the current run, using
            // appendTextBlock.
            case 22:
                if (currentRun == null) {
                    if (args != null && args.getValue2(0) == 7 && args.getValue2(1) == 20) {
                        int itemIndex = this.readShort();
                        this.appendTextBlock(ChatScreen.getInstance().getItemField(itemIndex, 42));
                    }
                } else {
                    int sx = this.curX;
                    int sy = this.curY;
                    int itemIndex = this.readShort();
                    this.appendTextBlock(currentRun.getString(itemIndex, 42));
                    int ex = this.curX;
                    int ey = this.curY;
                    // The hit test runs only on a measuring pass while a pointer release is
                    // pending. A match stores the item index in ScrollList.lastSelected.
                    if (this.target == null && GameMain.hasRelease()) {
                        // If the name stayed on one line, a single rect from its start x to its
                        // end x is tested.
                        if (sy == ey) {
                            int mx = GameMain.getReleaseX();
                            int my = GameMain.getReleaseY();
                            sy += 7;
                            if (Geometry.isInRect(mx, my, sx, sy - BitmapFont.lineHeight / 2, ex - sx, BitmapFont.lineHeight)) {
                                ScrollList.lastSelected = itemIndex;
                            }
                        } else {
                            int mx = GameMain.getReleaseX();
                            int my = GameMain.getReleaseY();
                            sy += 7;
                            if (Geometry.isInRect(mx, my, sx, sy - BitmapFont.lineHeight / 2, this.startX + this.maxWidth - sx, BitmapFont.lineHeight) || Geometry.isInRect(GameMain.getReleaseX(), GameMain.getReleaseY(), this.startX, ey + 7 - BitmapFont.lineHeight / 2, ex - this.startX, BitmapFont.lineHeight)) {
                                ScrollList.lastSelected = itemIndex;
                            }
                        }
                    }
                }
                break;
            case 23:
                this.drawAnimationRef(this.readString(), this.readShort(), false);
                break;
            // Expression tags read a count and then that many ints, and evaluate them with args as
            // the context. math: prints the result, if: and elif: branch on it, and num: prints it
            // in the font type read first.
            case 24:
            case 28:
            case 29:
            case 30:
            case 33: {
                if (tag == 29 || tag == 30) {
                    // an earlier branch was taken: jump ahead to the endif
                    if (this.skipping) {
                        while (!this.isTagEnd(this.text.charAt(this.index))) {
                            ++this.index;
                        }
                        this.skipToTag(31);
                        return;
                    }
                    // An else reached while not skipping means no earlier branch ran, so its body
                    // is simply laid out.
                    if (tag == 30) {
                        break;
                    }
                }
                if (tag == 33) {
                    this.pendingValue = this.readShort();
                }
                // Pooled stacks are reused, so this one is cleared before the expression is
                // pushed.
                IntStack stack = IntStackPool.nextStack();
                stack.clear();
                int count = this.readShort();
                for (int i = 0; i < count; ++i) {
                    stack.push(this.readInt());
                }
                int result = Evaluator.evaluateStack(stack, (ExprContext) args);
                switch (tag) {
                    case 24:
                        this.appendNumber(result);
                        break;
                    case 28:
                    case 29:
                        // A false condition jumps to the next tag 29, else the next 30, if it lies
                        // before the next 31, else to that 31, each search starting from this
                        // tag's end char. skipping is cleared so the target tag is tested or
                        // entered afresh.
                        if (result == 0) {
                            while (!this.isTagEnd(this.text.charAt(this.index))) {
                                ++this.index;
                            }
                            int startIndex = this.index;
                            this.skipToTag(31);
                            int endIndex = this.index;
                            this.index = startIndex;
                            if (!this.skipToTag(29) || this.index > endIndex) {
                                this.index = startIndex;
                                if (!this.skipToTag(30) || this.index > endIndex) {
                                    this.index = startIndex;
                                    this.skipToTag(31);
                                }
                            }
                            this.skipping = false;
                            return;
                        }
                        // A true branch lays out its body, and the flag makes the next elif or
                        // else jump to endif.
                        this.skipping = true;
                        break;
                    case 33:
                        this.appendIntValue(this.pendingValue, result);
                        break;
                    default:
                        break;
                }
                break;
            }
            // disableFontSetting and its closing tag switch off, then back on, the colour and
            // underline tags.
            case 25:
                this.suppressOutput = true;
                break;
            case 26:
                this.suppressOutput = false;
                break;
            // action: draws an animation frame through drawAnimationAt, where frame -1 or -2 has a
            // special meaning.
            case 27:
                this.drawAnimationAt(this.readString(), this.readShort());
                break;
            case 31:
                this.skipping = false;
                break;
            // The int read here is the hash that applyTag stored, used as the key of the string to
            // lay out.
            case 32:
                this.appendText(ResourceLoader.getString(this.readInt()));
                break;
            // char: reads a font type and then a character code, and draws that one character.
            case 34:
                this.appendCharAt(this.readShort(), (char) this.readShort());
                break;
            default:
                break;
        }

        // Handlers that read fewer argument characters than were stored still end on the end
        // character, which the caller's index++ then passes.
        while (!this.isTagEnd(this.text.charAt(this.index))) {
            ++this.index;
        }
    }

    private byte toByte(char c) {
        return (byte) (c & 255);
    }

    /**
     * Wraps only when the line already holds something and dx would cross startX + maxWidth, so an
     * item wider than the limit still gets a line of its own. It returns the x where the item
     * starts. With startX 0, maxWidth 100, curX 95 and dx 10, it wraps, returns 0, and curX
     * becomes 10.
     */
    private int advance(int dx) {
        if (this.curX != this.startX && this.curX + dx > this.startX + this.maxWidth) {
            this.curX = this.startX;
            this.curY += BitmapFont.lineHeight;
            this.totalHeight += BitmapFont.lineHeight;
            this.lineWidth = 0;
        }
        int startX = this.curX;
        this.curX += dx;
        this.lineWidth += dx;
        if (this.maxLineWidth < this.lineWidth) {
            this.maxLineWidth = this.lineWidth;
        }
        return startX;
    }

    /**
     * Counts the line in totalHeight just as a wrap does, so measuring and clipping treat both the
     * same.
     */
    private void newLine() {
        this.curX = this.startX;
        this.curY += BitmapFont.lineHeight;
        this.totalHeight += BitmapFont.lineHeight;
        this.lineWidth = 0;
    }

    private void appendCharCode(int i) {
        this.buffer.append((char) i);
    }

    private int getCurY() {
        return this.curY;
    }

    /**
     * High 16 bits first, then low 16 bits. readInt joins them in the same order.
     */
    private void appendInt(int n) {
        this.buffer.append((char) (n >> 16));
        this.buffer.append((char) n);
    }

    /**
     * A length character followed by the characters. For example, "ab" becomes (char) 2, 'a', 'b',
     * which readString reads back.
     */
    private void appendString(String s) {
        this.appendCharCode(s.length());
        this.buffer.append(s);
    }

    /**
     * Copies s into buffer and encodes each bracketed tag. A '[' counts as a tag only if its
     * matching ']' comes within the next 29 characters. Otherwise the '[' is copied as a literal
     * and scanning goes on from the next character.
     */
    private void parseIfBlocks(String s) {
        parse:
        while (this.index < this.length) {
            this.currentChar = s.charAt(this.index);
            if (isOpenBracket(this.currentChar)) {
                int start = this.index + 1;
                int limit = this.length < this.index + 30 ? this.length : this.index + 30;
                // Inner brackets are counted so that "[a[b]c]" closes at the last ']', and "a[b]c"
                // is passed to appendTag whole.
                int depth = 0;

                int i;
                for (i = start; i < limit; ++i) {
                    if (isOpenBracket(s.charAt(i))) {
                        ++depth;
                    }
                    if (isCloseBracket(s.charAt(i))) {
                        if (depth == 0) {
                            this.appendTag(s.substring(this.index + 1, i));
                            this.index = i + 1;
                            // Parsing resumes after the ']'.
                            continue parse;
                        }
                        --depth;
                    }
                }
            }

            this.appendChar(this.currentChar);
            ++this.index;
        }
    }

    /**
     * Saves the outer text and position. Every call must be matched by restoreState.
     */
    private void pushText(String s) {
        this.indexStack.push(this.index);
        this.textStack.push(this.text);
        this.index = 0;
        this.text = s;
        this.length = this.text.length();
    }

    // Reads a packed argument reference and returns the value stored in the given slot.
    private int resolveArg(int slot) {
        int packed = this.readInt();
        int value;
        switch (-16777216 & packed) {
            case -2147483648: {
                ValueStore source;
                // The S bit selects screen (packed >> 9) & 4095, and bit 256 then selects child
                // packed & 255. For example, S12U3 reads slot of child 3 of screen 12.
                if ((2097152 & packed) != 0) {
                    if ((packed & 256) != 0) {
                        source = ScriptManager.scripts.loadScreen(packed >> 9 & 4095).children[packed & 255];
                    } else {
                        source = ScriptManager.scripts.loadScreen(packed >> 9 & 4095);
                    }
                } else if ((packed & 255) == 255) {
                    source = (ValueStore) ((ScriptNode) args).parent;
                } else {
                    source = ScriptManager.getCurrent().getCurrent().children[packed & 255];
                }
                value = source.getValue2(slot);
                break;
            }
            default:
                value = Evaluator.resolveValue(packed, ScriptManager.getCurrent().vm);
                break;
        }
        return value;
    }

    /**
     * The cast sign-extends, so a stored 0xFFFF reads as -1, which readString uses as a marker.
     */
    private int readShort() {
        ++this.index;
        return (short) this.text.charAt(this.index - 1);
    }

    /**
     * Drawing happens only with a target and a current line inside the clip range. On lines before
     * clipEndLine, checkOverflow runs as a side effect.
     */
    private boolean isVisible() {
        return this.target != null && (this.clipStartLine == -1 || this.totalHeight / BitmapFont.lineHeight >= this.clipStartLine) && (this.clipEndLine == -1 || this.totalHeight / BitmapFont.lineHeight < this.clipEndLine && !this.checkOverflow());
    }

    private String getResult() {
        return this.buffer.toString();
    }

    /**
     * High character first. For example, 0x0012 and 0x3456 give 0x00123456.
     */
    private int readInt() {
        this.index += 2;
        return this.text.charAt(this.index - 2) << 16 | this.text.charAt(this.index - 1) & '\uffff';
    }

    /**
     * A length of -1 means the next short is an index into the current VM's strings. Otherwise
     * that many characters are taken from the text.
     */
    private String readString() {
        int n = this.readShort();
        if (n == -1) {
            this.lastString = ScriptManager.getCurrent().vm.getString(this.readShort());
        } else {
            this.lastString = this.text.substring(this.index, this.index + n);
            this.index += n;
        }

        return this.lastString;
    }

    /**
     * A fresh buffer is created, so getResult returns only this parse.
     */
    private void parseInit(String s) {
        this.index = 0;
        this.length = s.length();
        this.buffer = new StringBuffer();
        this.parseIfBlocks(s);
    }

    /**
     * Draws '.' raised by 4 pixels with 4 pixels of space on each side, then puts curY back.
     */
    public TextCodec appendDot() {
        this.curY -= 4;
        this.curX += 4;
        this.appendGlyph('.');
        this.curX += 4;
        this.curY += 4;
        return this;
    }

    /**
     * Encodes one bracket's inner text. The longest tag name that prefixes it wins, and whatever
     * follows the name becomes the argument. Unmatched text goes back as a literal bracket.
     */
    private void appendTag(String rawTag) {
        int bestLen;
        bestLen = 0;
        byte foundTag = -1;
        for (int k = 0; k < tagNames.length; ++k) {
            int pos = rawTag.indexOf(tagNames[k]);
            // A matched name is cut off rawTag, so any later, longer name is tested against the
            // remaining text.
            if (pos == 0 && tagNames[k].length() > bestLen) {
                foundTag = tagCodes[k];
                // Under stripTags a disallowed match leaves rawTag as it is and resets the tag to
                // -1.
                if (stripTags) {
                    switch (foundTag) {
                        case 1:
                        case 2:
                        case 7:
                        case 8:
                        case 13:
                        case 21:
                        case 22:
                            break;
                        default:
                            foundTag = -1;
                            continue;
                    }
                }
                rawTag = rawTag.substring(pos + tagNames[k].length());
                bestLen = tagNames[k].length();
            }
        }

        switch (foundTag) {
            case -1:
                this.appendChar('[');
                this.buffer.append(rawTag);
                this.appendChar(']');
                break;
            default:
                // Start character, the arguments, then an end character of 0xC100, which is the
                // layout of every encoded tag.
                this.appendByteChar(foundTag);
                this.applyTag(foundTag, rawTag);
                this.appendCharCode(49408);
        }

    }

    /**
     * A popped -1 falls back to the base slot.
     */
    public void restoreColor() {
        int c = this.stack.pop();
        BitmapFont.setColor(c == -1 ? this.baseY : c);
    }

    private void resetClip() {
        instance.clipStartLine = -1;
        instance.clipEndLine = -1;
    }

    public void restoreMaxWidth() {
        this.maxWidth = this.savedWidth;
    }

    /**
     * Saves only one level, so a second setMaxWidth before restoreMaxWidth loses the first saved
     * width.
     */
    public void setMaxWidth(int max) {
        this.savedWidth = this.maxWidth;
        this.maxWidth = max;
    }

    /**
     * Runs the full tag walk from origin 0,0 with no target to fill maxLineWidth and totalHeight.
     * Tag side effects such as script jumps and colour changes happen during this pass as well.
     */
    public void measure() {
        this.index = 0;
        this.maxLineWidth = this.lineWidth = this.totalHeight = this.startX = this.curX = this.curY = 0;
        this.length = this.text.length();
        this.target = null;
        while (this.index < this.length) {
            this.currentChar = this.text.charAt(this.index);
            if (this.isTagStart(this.currentChar)) {
                this.handleTagCode(this.readByte());
            } else {
                this.appendGlyph(this.currentChar);
            }
            ++this.index;
        }
    }

    /**
     * Hides glyphs that end within 14 pixels of the right edge on the last allowed line, while
     * drawWithArgs tracking is on. It records a spot 14 pixels back for the "...", and otherwise
     * clears the flag.
     */
    private boolean checkOverflow() {
        if (trackLastLine && this.totalHeight / BitmapFont.lineHeight == this.clipEndLine - 1 && this.curX > this.startX + this.maxWidth - 14) {
            hintX = this.curX - 14;
            hintY = this.curY;
            overflowed = true;
            return true;
        } else {
            overflowed = false;
            return false;
        }
    }

    private byte readByte() {
        ++this.index;
        return (byte) (this.text.charAt(this.index - 1) & 255);
    }

    /**
     * Adds one line when the last line has content. totalHeight 16 with curX moved gives 32, and
     * an empty string gives 0.
     */
    private int measureAt(String text, int maxW) {
        this.text = text;
        this.length = this.text.length();
        this.maxWidth = maxW;
        this.measure();
        return this.totalHeight + (this.curX == this.startX ? 0 : BitmapFont.lineHeight);
    }

    /**
     * Encodes an info spec of the form "n,f0/f1/f2/f3" as one character for n (0 when there is no
     * comma) followed by four ints. For example, "3,S12U3/5/0/7" gives 3, a screen reference, then
     * 5, 0 and 7.
     */
    private void appendImageSpec(String spec) {
        int i = spec.indexOf(44);
        if (i != -1) {
            this.appendCharCode(DataUtil.parseInt(spec.substring(0, i)));
        } else {
            this.appendCharCode(0);
        }

        // Without a comma i is -1, so fields start at index 0.
        ++i;
        byte field = 0;

        while (field < 4) {
            int j = spec.indexOf(47, i);
            // Fields 0 to 2 are read only when a '/' follows them. The fourth is read when text
            // remains. Once this fails, the remaining fields are written as 0, so four ints are
            // always stored.
            if (j != -1 || field == 3 && i < spec.length()) {
                char kind = spec.charAt(i);
                if (j == -1) {
                    j = spec.length();
                }

                String token = spec.substring(i, j);
                switch (kind) {
                    case 'S':
                    case 'U': {
                        int code;
                        if (kind == 'U') {
                            // A bare "U" gives 511, and "U5" gives 5 | 256 = 261.
                            code = token.length() == 1 ? 511 : Integer.parseInt(token.substring(1)) | 256;
                        } else if (kind == 'S') {
                            int sep = token.indexOf("U");
                            if (sep == -1) {
                                // "S12" gives (12 | 4096) << 9 = 2103296, and "S12U3" adds 3 | 256
                                // to give 2103555.
                                code = (Integer.parseInt(token.substring(1)) | 4096) << 9;
                            } else {
                                int slotPart = (Integer.parseInt(token.substring(1, sep)) | 4096) << 9;
                                code = Integer.parseInt(token.substring(sep + 1)) | 256 | slotPart;
                            }
                        } else {
                            code = 0;
                        }

                        // The top bit lets resolveArg tell a screen reference from a plain value.
                        this.appendInt(code | -2147483648);
                        break;
                    }
                    default:
                        int value = DataUtil.parseInt(token);
                        this.appendInt(value);
                }

                ++j;
                ++field;
                i = j;
            } else {
                for (int k = field; k < 4; ++k) {
                    this.appendInt(0);
                }
                break;
            }
        }

    }

    /**
     * Measures first, so that alignment knows the block's size, then walks the text again to draw
     * from the aligned origin.
     */
    private void layoutText(Graphics gfx, String text, int fontType, int x, int y, int width, int align, int topMargin) {
        this.text = text;
        this.length = this.text.length();
        this.stack.clear();
        this.maxWidth = width;
        this.measure();
        // measure clears target, so the graphics comes from the argument, and the base colour is
        // set only after the measuring pass.
        this.target = gfx;
        this.baseY = fontType;
        BitmapFont.setColor(fontType);
        this.applyAlign(x, y, width, align, topMargin);
        this.index = 0;
        // Counters start again, so the drawing pass rebuilds the same sizes at the aligned
        // position.
        this.maxLineWidth = this.lineWidth = this.totalHeight = 0;

        while (this.index < this.length) {
            this.currentChar = this.text.charAt(this.index);
            if (this.isTagStart(this.currentChar)) {
                this.handleTagCode(this.readByte());
            } else {
                this.appendGlyph(this.currentChar);
            }
            ++this.index;
        }
    }

    /**
     * Like drawAnimationRef, but a frame of -1 or -2 has a special meaning and lineHeight always
     * grows to the frame height. A missing animation draws its placeholder and stops, even while
     * measuring.
     */
    private void drawAnimationAt(String animName, int frame) {
        String key = animName;
        Sprite2 anim;
        int flip;
        if (animName.equals("")) {
            flip = 0;
            if (args != null) {
                int unitId = GameMain.uiManager.getNumber(args.getValue2(0), args.getValue2(1), args.getValue2(2), 41);
                Unit unit;
                if (GameMain.viewport != null) {
                    unit = GameMain.viewport.getObject(unitId);
                } else {
                    unit = null;
                }
                if (unit != null) {
                    anim = unit.sprite.asAnimation();
                } else {
                    unit = (Unit) WorldState.cache.get(unitId);
                    if (unit != null) {
                        anim = unit.sprite.asAnimation();
                    } else {
                        anim = null;
                    }
                }
            } else {
                anim = null;
            }
        } else {
            int ai = animName.lastIndexOf('$');
            if (ai >= 0) {
                flip = Integer.parseInt(animName.substring(ai + 1));
                key = animName.substring(0, ai);
            } else {
                flip = 0;
            }
            anim = ResourceManager.getAnimation(key);
        }
        if (anim != null) {
            boolean scaled;
            if (!anim.isReady()) {
                ResourceManager.playLoadAnimation(this.target, this.advance(ResourceManager.getLoadTime()), this.getCurY() + 7);
                return;
            }
            // -1 picks the last sequence of the animation.
            if (frame == -1) {
                scaled = false;
                Sprite2.updating = true;
                frame = anim.getSequenceCount() - 1;
            } else if (frame == -2) {
                scaled = true;
                Sprite2.updating = true;
                frame = this.readShort();
            } else {
                scaled = false;
            }

            int w = this.advance(anim.getFrameWidth(frame));
            int h = anim.getFrameHeight(frame);
            this.lineHeight = Math.max(h, this.lineHeight);
            if (this.isVisible()) {
                if (scaled) {
                    anim.draw(this.target, frame, w + 16, this.getCurY() + 32 - 10, 32);
                } else {
                    GameMain.uiManager.drawSprite(this.target, key, frame, flip, w, this.getCurY() + 7 - h / 2);
                }
            }
            // Reset after drawing, so the flag is set only while this frame is being sized and
            // drawn.
            Sprite2.updating = false;
        }
    }

    // Writes a tag back in its bracketed text form.
    private void writeTag(int tag) {
        // Writes a tag as "[name" plus its argument. A code with no name gives "[]" around any
        // argument, and tags not listed below get the name only.
        this.buffer.append("[");
        for (int k = 0; k < tagCodes.length; ++k) {
            if (tag == tagCodes[k]) {
                this.buffer.append(tagNames[k]);
                break;
            }
        }
        switch (tag) {
            case 1:
                // Colour goes out as lowercase hex without leading zeros.
                this.buffer.append(Integer.toHexString(this.readInt()));
                break;
            case 3:
                this.buffer.append(this.readString());
                break;
            case 7:
            case 11:
            case 12:
            case 13:
            case 14:
            case 22:
                this.buffer.append(this.readShort());
                break;
            case 23:
            case 27:
                this.buffer.append(this.readString());
                this.buffer.append('/');
                this.buffer.append(this.readShort());
                break;
            default:
                break;
        }
        this.buffer.append("]");
    }

    /**
     * Walks the encoded text. Each tag is rewritten as bracket text, plain characters are copied,
     * and the cursor then moves to each tag's end character so unread arguments are dropped.
     */
    public void decodeTags(String text) {
        this.buffer = new StringBuffer();
        this.text = text;
        this.length = this.text.length();
        this.index = 0;
        while (this.index < this.length) {
            this.currentChar = this.text.charAt(this.index);
            if (this.isTagStart(this.currentChar)) {
                this.writeTag(this.readByte());
                while (!this.isTagEnd(this.text.charAt(this.index))) {
                    ++this.index;
                }
            } else {
                this.buffer.append(this.currentChar);
            }
            ++this.index;
        }
    }

    // Replaces script string references inside icon, frame and action tags with the strings themselves.
    public String inlineStrings(String s) {
        // Only icon:, frame: and action: carry strings. Every other tag is copied unchanged
        // through its end character.
        this.pushText(s);
        StringBuffer buf = new StringBuffer();
        while (this.index < this.length) {
            this.currentChar = this.text.charAt(this.index);
            if (this.isTagStart(this.currentChar)) {
                switch (this.toByte(this.currentChar)) {
                    case 3:
                    case 23:
                    case 27: {
                        buf.append(this.currentChar);
                        ++this.index;
                        int n = this.readShort();
                        // A VM-indexed string is replaced with its length character and its
                        // characters, so later reads no longer depend on the VM.
                        if (n == -1) {
                            String resolved = ScriptManager.getCurrent().vm.getString(this.readShort());
                            buf.append((char) resolved.length());
                            buf.append(resolved);
                        } else {
                            // An inline string keeps its length here, and the loop below copies
                            // its characters and any later arguments.
                            buf.append((char) n);
                        }
                        this.currentChar = this.text.charAt(this.index);
                        while (!this.isTagEnd(this.currentChar)) {
                            buf.append(this.currentChar);
                            ++this.index;
                            this.currentChar = this.text.charAt(this.index);
                        }
                        buf.append(this.currentChar);
                        break;
                    }
                    default: {
                        this.currentChar = this.text.charAt(this.index);
                        while (!this.isTagEnd(this.currentChar)) {
                            buf.append(this.currentChar);
                            ++this.index;
                            this.currentChar = this.text.charAt(this.index);
                        }
                        buf.append(this.currentChar);
                        break;
                    }
                }
            } else {
                buf.append(this.currentChar);
            }
            ++this.index;
        }
        this.restoreState();
        return buf.toString();
    }
}
