/*
 * Draws a data-bound element in one of several modes picked by property 22: numbers, items, static
 * or scrolling text, a script resource, or masked text. Its four 16-bit slots either hold
 * constants or mirror another ValueStore linked by setupChildren. refreshValues copies linked
 * values into the slots before each render and activation, and getValue2 reads through the link
 * directly. Properties 18 to 21 map onto the slots through getCell. init reads displayMode and
 * flags, which render, countLines and onActivate all switch on.
 */
package unnamed;

import java.io.DataInputStream;

public final class DisplayNode extends GameObject implements ValueStore {

    /**
     * Built once from depth as depth + ".rs" in mode 4 and kept, so later changes to property 23
     * do not rename it.
     */
    private String resourceName;
    /**
     * Frames into the current scroll period, recomputed on each scrolling render and zeroed by
     * resetScroll.
     */
    private int scrollOffset;
    /**
     * Frame at which the current scroll cycle began.
     */
    private int lastChangeTick;
    /**
     * Frame of the last scrolling render; a gap of more than three frames restarts the cycle.
     */
    private int lastCheckTick;
    private byte displayMode;
    /**
     * Re-read from property 23 on every render and passed as the depth argument to the number and
     * text drawers.
     */
    private int depth;
    /**
     * Alignment bits from property 7, cut to a byte. Bit 1 adds half the width to x and bit 8 the
     * full width; bits 2 and 32 do the same for y with the height.
     */
    private byte flags;
    /**
     * Stored as shorts, so every write keeps only 16 bits; the four slots form the key given to
     * the uiManager lookups.
     */
    private short[] values2;
    /**
     * Per-slot link; a non-null entry overrides the matching slot on every read.
     */
    public ValueStore[] children;

    public DisplayNode() {
        this.kind = 8;
        this.values2 = new short[4];
        this.children = new ValueStore[4];
    }

    /**
     * Asks the linked store for the same index when one exists, otherwise returns the local short.
     * The index must be 0 to 3.
     */
    @Override
    public int getValue2(int index) {
        return this.children[index] == null ? (int)this.values2[index] : this.children[index].getValue2(index);
    }

    @Override
    public void update() {
    }

    /**
     * Compares against the stored short, so writing 70000 stores 4464 and a second write of 70000
     * still counts as a change and notifies again. The link is left alone, so a linked slot keeps
     * reading from its child.
     */
    @Override
    public void setValue(int index, int value) {
        if (this.values2[index] != value) {
            this.values2[index] = (short)value;
            this.onValuesChanged();
        }
    }

    @Override
    public void render(Graphics graphics) {
        // Nothing is drawn while isSkipped() returns true.
        if (!this.isSkipped()) {
            // Colors are saved into scratch so the clipped scrolling branches can hand them back
            // to Painter.setColors after drawing.
            this.scratch = Painter.getColors(graphics, this.scratch);
            this.depth = this.getCell(23);
            // Linked slots are pulled in first so every mode below sees current values.
            this.refreshValues();
            switch (this.displayMode) {
                case 0:
                case 1:
                case 5: {
                    int x = this.scaledFirst();
                    int y = this.scaledSecond();
                    // For x 10, width 40 and bit 1, the anchor moves to 30.
                    if ((this.flags & 1) != 0) {
                        x += this.thirdArg() >> 1;
                    } else if ((this.flags & 8) != 0) {
                        x += this.thirdArg();
                    }
                    if ((this.flags & 2) != 0) {
                        y += this.fourthArg() >> 1;
                    } else if ((this.flags & 32) != 0) {
                        y += this.fourthArg();
                    }
                    switch (this.displayMode) {
                        case 0: {
                            // Slot 0 at -1 skips the uiManager lookup. The number then comes from
                            // slot 2 or the raw property instead of getNumber over all four slots.
                            if (this.values2[0] == -1) {
                                // Property 20 (slot 2) is read raw, as slots keep only 16 bits;
                                // a top byte of 0xB0 selects glyph set 2 for the low 24 bits
                                final int raw = this.getValue(20);
                                if ((raw & 0xFF000000) == -1342177280) {
                                    FontRenderer.drawText(graphics, this.depth, 2, raw & 0xFFFFFF, x, y, this.flags);
                                    break;
                                }
                                FontRenderer.drawText(graphics, this.depth, 0, this.values2[2], x, y, this.flags);
                                break;
                            }
                            FontRenderer.drawText(graphics, this.depth, 0, main.GameMain.uiManager.getNumber(this.values2[0], this.values2[1], this.values2[2], this.values2[3]), x, y, this.flags);
                            break;
                        }
                        case 1: {
                            // drawItem receives the live slot array itself.
                            main.GameMain.uiManager.drawItem(graphics, this.values2, x, y, this.thirdArg(), this.fourthArg(), this.flags);
                            break;
                        }
                        case 5: {
                            Painter.drawTextBoxed(graphics, String.valueOf(main.GameMain.uiManager.getNumber(this.values2[0], this.values2[1], this.values2[2], this.values2[3])), this.depth, x, y, this.thirdArg(), 0, this.flags);
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    // Text comes from getText over the four slots. Property 65 sets line spacing
                    // for the whole mode, and property 43 picks static layout (0) or one of the
                    // scroll styles 1 to 5.
                    String text = main.GameMain.uiManager.getText(this.values2[0], this.values2[1], this.values2[2], this.values2[3]);
                    BitmapFont.setLineSpacing(this.getCell(65));
                    switch (this.getCell(43)) {
                        case 0: {
                            Painter.drawTextWith(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg(), this.flags, this);
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5: {
                            // TextCodec.args points at this node only for the two measurements and
                            // is cleared straight after. The second result is compared with
                            // fourthArg, the box height.
                            TextCodec.args = this;
                            int textWidth = TextCodec.measureMaxWidth(text);
                            int textHeight = TextCodec.measureWidth(text, this.thirdArg());
                            TextCodec.args = null;
                            int scrolling = 1;
                            // Scrolling is off when property 44 is 1 and scripts are not paused,
                            // or when the text fits within both width and height.
                            if (this.getCell(44) == 1 && !ScriptManager.paused || (textWidth <= this.thirdArg() && textHeight <= this.fourthArg())) {
                                scrolling = 0;
                            }
                            // the scroll restarts when this node was not drawn for more than three frames
                            int startTick = main.GameMain.frameCount;
                            if (scrolling != 0) {
                                if (main.GameMain.frameCount - this.lastCheckTick > 3) {
                                    this.lastChangeTick = main.GameMain.frameCount;
                                }
                                startTick = this.lastChangeTick;
                                this.lastCheckTick = main.GameMain.frameCount;
                            }
                            switch (this.getCell(43)) {
                                case 1: {
                                    if (textWidth > this.thirdArg()) {
                                        graphics.setClip(this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg());
                                        // Text moves 2 pixels a frame after a 30-frame rest. With
                                        // width 100 and textWidth 160, the period is 160. Offsets
                                        // 0 to 29 give shift 0 and offsets 30 to 110 slide up to
                                        // 160. At offset 111 the shift becomes 162-260 = -98, so
                                        // the text re-enters 98 pixels in from the right and comes
                                        // back to rest at offset 159.
                                        int period = (this.thirdArg() + textWidth) / 2;
                                        period += 30;
                                        this.scrollOffset = (main.GameMain.frameCount - startTick) % period;
                                        int shift = 0;
                                        if (this.scrollOffset < 30) {
                                            shift = 0;
                                        } else if (this.scrollOffset > 30 + textWidth / 2) {
                                            shift = (this.scrollOffset - 30) * 2 - textWidth - this.thirdArg();
                                        } else {
                                            shift = (this.scrollOffset - 30) * 2;
                                        }
                                        int align = this.getCell(7);
                                        int realalign = 0;
                                        if ((align & 0x20) != 0) {
                                            realalign = 32;
                                        } else if ((align & 2) != 0) {
                                            realalign = 2;
                                        }
                                        // An ellipsis is drawn at the right edge and the clip
                                        // narrowed to exclude it, but only while the text is at
                                        // rest or not scrolling.
                                        if (shift == 0 || scrolling == 0) {
                                            int dotsW = BitmapFont.stringWidth("...");
                                            Painter.drawTextBoxed(graphics, "...", this.getCell(23), this.scaledFirst() + this.thirdArg() - dotsW, this.scaledSecond(), dotsW, this.fourthArg(), realalign);
                                            graphics.setClip(this.scaledFirst(), this.scaledSecond(), this.thirdArg() - dotsW, this.fourthArg());
                                        }
                                        // A width of 1000 is passed in place of the box width, so
                                        // the clip does the cropping. Alignment keeps only bit 32
                                        // or else bit 2 of property 7.
                                        Painter.drawTextWith(graphics, text, this.depth, this.scaledFirst() - shift, this.scaledSecond(), 1000, this.fourthArg(), realalign, this);
                                        Painter.setColors(graphics, this.scratch);
                                        break;
                                    }
                                    // Text no wider than the box is drawn in place with the full
                                    // property-7 alignment.
                                    Painter.drawTextWith(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg(), this.getCell(7), this);
                                    break;
                                }
                                case 2: {
                                    if (textHeight > this.fourthArg()) {
                                        int visibleLines = this.fourthArg() / BitmapFont.lineHeight;
                                        int steps = textHeight / BitmapFont.lineHeight - visibleLines + 1;
                                        int period = steps * this.thirdArg() - BitmapFont.lineHeight;
                                        this.scrollOffset = (main.GameMain.frameCount - startTick) % period;
                                        if (scrolling != 0 && this.scrollOffset % this.thirdArg() >= this.thirdArg() - BitmapFont.lineHeight) {
                                            graphics.setClip(this.scaledFirst(), this.scaledSecond(), this.thirdArg(), BitmapFont.lineHeight * visibleLines);
                                            int off = this.scrollOffset % this.thirdArg() - this.thirdArg() + BitmapFont.lineHeight;
                                            TextCodec.drawTextArgs(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond() - off, this.thirdArg(), this.scrollOffset / this.thirdArg(), visibleLines + this.scrollOffset / this.thirdArg() + 1, this);
                                            Painter.setColors(graphics, this.scratch);
                                        } else if (this.scrollOffset / this.thirdArg() == 0) {
                                            TextCodec.drawWithArgs(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), 0, visibleLines, this);
                                        } else {
                                            TextCodec.drawTextArgs(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.scrollOffset / this.thirdArg(), visibleLines + this.scrollOffset / this.thirdArg(), this);
                                        }
                                        break;
                                    }
                                    Painter.drawTextWith(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg(), this.getCell(7), this);
                                    break;
                                }
                                case 3: {
                                    int wrapped = TextCodec.measureWidth(text, this.thirdArg());
                                    if (wrapped > this.fourthArg()) {
                                        int visibleLines = this.fourthArg() / BitmapFont.lineHeight;
                                        int totalLines = wrapped / BitmapFont.lineHeight + visibleLines - 1;
                                        int lineH = BitmapFont.lineHeight;
                                        int period = totalLines * lineH + BitmapFont.lineHeight * 2;
                                        this.scrollOffset = (main.GameMain.frameCount - startTick) % period;
                                        if (scrolling != 0 && this.scrollOffset >= BitmapFont.lineHeight) {
                                            int scrolled = this.scrollOffset - BitmapFont.lineHeight;
                                            graphics.setClip(this.scaledFirst(), this.scaledSecond(), this.thirdArg(), BitmapFont.lineHeight * visibleLines);
                                            if (scrolled / lineH > totalLines - visibleLines) {
                                                int off = period - this.scrollOffset;
                                                TextCodec.drawTextArgs(graphics, text, this.depth, this.scaledFirst(), off + this.scaledSecond(), this.thirdArg(), 0, visibleLines + (scrolled / lineH - totalLines), this);
                                            } else {
                                                int off = scrolled % lineH;
                                                TextCodec.drawTextArgs(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond() - off, this.thirdArg(), scrolled / lineH, scrolled / lineH + visibleLines + 1, this);
                                            }
                                            Painter.setColors(graphics, this.scratch);
                                        } else {
                                            TextCodec.drawWithArgs(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), 0, visibleLines, this);
                                        }
                                        break;
                                    }
                                    Painter.drawTextWith(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg(), this.getCell(7), this);
                                    break;
                                }
                                case 4: {
                                    int wrapped = TextCodec.measureWidth(text, this.thirdArg());
                                    if (wrapped > this.fourthArg()) {
                                        int visibleLines = this.fourthArg() / BitmapFont.lineHeight;
                                        // Scroll to the end and hold. With lineHeight 10, 3
                                        // visible lines and 50 pixels of text, hiddenLines is 2
                                        // and the period 40. Frames 0-9 show the top and 10-30
                                        // scroll. Frames 31-39 draw the last page unclipped from
                                        // line hiddenLines.
                                        int hiddenLines = wrapped / BitmapFont.lineHeight - visibleLines;
                                        int lineH = BitmapFont.lineHeight;
                                        int period = hiddenLines * lineH + BitmapFont.lineHeight * 2;
                                        this.scrollOffset = (main.GameMain.frameCount - startTick) % period;
                                        if (scrolling != 0 && this.scrollOffset >= BitmapFont.lineHeight) {
                                            if (this.scrollOffset > period - BitmapFont.lineHeight) {
                                                TextCodec.drawTextArgs(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), hiddenLines, visibleLines + hiddenLines, this);
                                            } else {
                                                int scrolled = this.scrollOffset - BitmapFont.lineHeight;
                                                int off = scrolled % lineH;
                                                graphics.setClip(this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg());
                                                TextCodec.drawTextArgs(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond() - off, this.thirdArg(), scrolled / lineH, scrolled / lineH + visibleLines + 1, this);
                                                Painter.setColors(graphics, this.scratch);
                                            }
                                        } else {
                                            TextCodec.drawWithArgs(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), 0, visibleLines, this);
                                        }
                                        break;
                                    }
                                    Painter.drawTextWith(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg(), this.getCell(7), this);
                                    break;
                                }
                                case 5: {
                                    // Overflowing text starts at x + width - textWidth, so its end
                                    // meets the right edge. The clip begins after the leading
                                    // dots, and a width of 10000 is passed.
                                    if (textWidth > this.thirdArg()) {
                                        int dotsW = BitmapFont.stringWidth("...");
                                        Painter.drawTextBoxed(graphics, "...", this.getCell(23), this.scaledFirst(), this.scaledSecond(), dotsW, this.fourthArg(), this.getCell(7));
                                        graphics.setClip(this.scaledFirst() + dotsW, this.scaledSecond(), this.thirdArg() - dotsW, this.fourthArg());
                                        int font = this.getCell(23);
                                        int textX = this.scaledFirst() - textWidth;
                                        Painter.drawTextWith(graphics, text, font, textX + this.thirdArg(), this.scaledSecond(), 10000, this.fourthArg(), this.getCell(7), this);
                                    } else {
                                        Painter.drawTextWith(graphics, text, this.depth, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg(), this.flags, this);
                                    }
                                    Painter.setColors(graphics, this.scratch);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // Undoes the property-65 spacing for every text style of mode 2, including a
                    // property-43 value outside 0 to 5, which draws nothing.
                    BitmapFont.resetLineHeight();
                    break;
                }
                case 3: {
                    BitmapFont.setLineSpacing(this.getCell(65));
                    Painter.drawTextWith(graphics, main.GameMain.uiManager.toText(this.values2[0], this.values2[1], this.values2[2], this.values2[3]), this.depth, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg(), this.flags, this);
                    BitmapFont.resetLineHeight();
                    break;
                }
                case 4: {
                    // The parent must be a Widget here, or the cast throws ClassCastException.
                    ScriptInterpreter.currentObject = (Widget)this.parent;
                    if (this.resourceName == null) {
                        this.resourceName = this.depth + ".rs";
                    }
                    ScriptRunner2.playScript(graphics, this, this.resourceName);
                    break;
                }
                case 6: {
                    BitmapFont.setLineSpacing(this.getCell(65));
                    // Mode 6 draws getText's result through BitmapFont.drawMaskedText with the
                    // same spacing handling as mode 3.
                    BitmapFont.drawMaskedText(graphics, main.GameMain.uiManager.getText(this.values2[0], this.values2[1], this.values2[2], this.values2[3]), this.depth, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg(), this.flags);
                    BitmapFont.resetLineHeight();
                    break;
                }
            }
        }
    }

    @Override
    public void readBody(DataInputStream stream) {
    }

    /**
     * Writes slot 2 through setValue, so the value is cut to 16 bits and ignored on reads while
     * slot 2 is linked.
     */
    public void setAlpha(int alpha) {
        this.setValue(2, alpha);
    }

    /**
     * Properties 18 to 21 read slots 0 to 3 through getValue2, so they follow links; for example,
     * getCell(20) returns slot 2. Every other property comes from GameObject.
     */
    @Override
    public int getCell(int index) {
        int result;
        switch (index) {
            case 18:
            case 19:
            case 20:
            case 21: {
                result = this.getValue2(index - 18);
                break;
            }
            default: {
                result = super.getCell(index);
                break;
            }
        }
        return result;
    }

    @Override
    public void init() {
        // Both values are cast to byte, so a property value of 200 becomes -56.
        super.init();
        this.displayMode = (byte)this.getCell(22);
        this.flags = (byte)this.getCell(7);
    }

    /**
     * Returns how many imgheight-tall rows the element needs, rounding up: a height of 25 with
     * imgheight 10 gives 3. Mode 2 with style 0, and mode 3, use the result of
     * Painter.parseColorOr for the text at width thirdArg instead of the box height. Mode 2 also
     * writes rows times imgheight to property 4, writing 0 for styles 3 to 5. Mode 6 returns 0.
     * imgheight must not be 0.
     */
    public int countLines(int imgheight) {
        int res = 0;
        switch (this.displayMode) {
            case 0:
            case 1:
            case 4:
            case 5: {
                res = (this.fourthArg() + imgheight - 1) / imgheight;
                break;
            }
            case 2: {
                this.refreshValues();
                BitmapFont.setLineSpacing(this.getCell(65));
                switch (this.getCell(43)) {
                    case 0: {
                        res = Painter.parseColorOr(main.GameMain.uiManager.getText(this.values2[0], this.values2[1], this.values2[2], this.values2[3]), this.thirdArg());
                        res = (res + imgheight - 1) / imgheight;
                        break;
                    }
                    case 1:
                    case 2: {
                        res = (this.fourthArg() + imgheight - 1) / imgheight;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.setCell(4, res * imgheight);
                BitmapFont.resetLineHeight();
                break;
            }
            case 3: {
                this.refreshValues();
                BitmapFont.setLineSpacing(this.getCell(65));
                res = Painter.parseColorOr(main.GameMain.uiManager.toText(this.values2[0], this.values2[1], this.values2[2], this.values2[3]), this.thirdArg());
                res = (res + imgheight - 1) / imgheight;
                BitmapFont.resetLineHeight();
                break;
            }
        }
        return res;
    }

    /**
     * An index of -1 takes slot 3, which matches the key used by render's number modes. Slots are
     * read as of the last refresh.
     */
    public int getColor(int index) {
        if (index == -1) {
            index = this.values2[3];
        }
        return main.GameMain.uiManager.getNumber(this.values2[0], this.values2[1], this.values2[2], index);
    }

    /**
     * Uses the first three slots as of the last refresh, with the caller's index as the fourth
     * key.
     */
    public String getText(int index) {
        return main.GameMain.uiManager.getText(this.values2[0], this.values2[1], this.values2[2], index);
    }

    /**
     * Slots are refreshed first. Mode 1 passes them to prepareCommand, mode 2 measures non-empty
     * text, and mode 4 requests the script resource named from property 23.
     */
    @Override
    public void onActivate() {
        this.refreshValues();
        switch (this.displayMode) {
            case 1: {
                main.GameMain.uiManager.prepareCommand(this.values2);
                break;
            }
            case 2: {
                String text = main.GameMain.uiManager.getText(this.values2[0], this.values2[1], this.values2[2], this.values2[3]);
                int length = text.length();
                if (length > 0) {
                    TextCodec.measureMaxWidth(text);
                }
                break;
            }
            case 4: {
                ResourceManager.getResource(this.getCell(23) + ".rs");
                break;
            }
        }
    }

    public void resetScroll() {
        this.scrollOffset = 0;
    }

    /**
     * Properties 18 to 21 are read raw with getValue, bypassing getCell's slot mapping. With bit
     * 21 set, the link goes to screen (raw >> 9) & 0xFFF, or to that screen's child at the low
     * byte when bit 8 is set. For example, 0x80200F03 gives screen 7, child 3. Otherwise a low
     * byte of 255 links the parent widget and any other low byte links that child of the parent's
     * owner. Plain values are stored as shorts, and onValuesChanged runs once at the end.
     */
    public void setupChildren() {
        this.resetScroll();
        for (byte i = 0; i < this.values2.length; ++i) {
            int raw = this.getValue(i + 18);
            // a top byte of 0x80 links the value to another value store instead of holding it
            if ((0xFF000000 & raw) == Integer.MIN_VALUE) {
                if ((0x200000 & raw) != 0) {
                    if ((raw & 0x100) != 0) {
                        this.children[i] = ScriptManager.scripts.loadScreen(raw >> 9 & 0xFFF).children[raw & 0xFF];
                    } else {
                        this.children[i] = ScriptManager.scripts.loadScreen(raw >> 9 & 0xFFF);
                    }
                } else if ((raw & 0xFF) == 255) {
                    this.children[i] = (Widget)this.parent;
                } else {
                    this.children[i] = ((Widget)this.parent).owner.children[raw & 0xFF];
                }
            } else {
                this.children[i] = null;
                this.values2[i] = (short)raw;
            }
        }
        this.onValuesChanged();
    }

    /**
     * Copies each linked value into its slot, cutting it to 16 bits; constant slots are left
     * untouched.
     */
    public void refreshValues() {
        for (int i = 0; i < this.values2.length; ++i) {
            if (this.children[i] != null) {
                this.values2[i] = (short)this.children[i].getValue2(i);
            }
        }
    }

    /**
     * Does nothing here; setValue calls it on a change and setupChildren calls it once at the end.
     */
    public void onValuesChanged() {
    }
}
