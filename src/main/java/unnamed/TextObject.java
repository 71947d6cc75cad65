/*
 * Text element that draws string slot 24 in the layout chosen by cell 43. Layout 0 draws wrapped
 * text in the box; layouts 1 to 5 measure the text and, when it overflows, marquee it sideways
 * (1), step through lines (2), scroll up in a loop (3), scroll once and hold (4) or show its tail
 * behind dots (5). Scroll timing counts GameMain.frameCount from an anchor frame that restarts
 * after a gap in drawing. The parent widget reaches TextCodec through its static args field only
 * around each measure, and cell 65 line spacing is set before drawing and reset after.
 */
package unnamed;

import java.io.DataInputStream;
import main.GameMain;

public final class TextObject extends GameObject {
    private int flag;
    private int style;
    private int layout;
    private int overflowCheck;
    /**
     * Position within the current scroll period, in frames; each scrolling render recomputes it
     * from frameCount, so a resetCounter zero lasts until the next draw.
     */
    private int offset;
    private String text;
    /**
     * Frame at which the current scroll cycle started.
     */
    private int anchorTime;
    /**
     * Frame of the last scrolling render, compared with frameCount to detect gaps in drawing.
     */
    private int lastTick;

    public TextObject() {
        kind = 10;
    }

    /**
     * Returns the text's extent in units of n, rounded up: layout 0 uses the measure of the text
     * wrapped to thirdArg, others use cell 4. E.g. 45 with n 20 gives 3.
     */
    public int getValue2(int n) {
        int count;
        BitmapFont.setLineSpacing(getCell(65));
        switch (layout) {
            case 0: {
                // args is static and is set only around the measure and then cleared, so unrelated
                // text calls never see this widget.
                TextCodec.args = parent instanceof Widget ? (Widget)parent : null;
                count = (TextCodec.measureWidth(text, thirdArg()) + n - 1) / n;
                TextCodec.args = null;
                break;
            }
            default: {
                count = (getCell(4) + n - 1) / n;
                break;
            }
        }
        BitmapFont.resetLineHeight();
        return count;
    }

    public void resetCounter() {
        offset = 0;
    }

    @Override
    public void render(Graphics g) {
        // style is read before the skip check, so it stays current even while nothing is drawn.
        style = getCell(23);
        if (isSkipped()) {
            return;
        }
        // The string is reread every frame, so script changes show without running init again.
        text = getString2(24);
        Widget widget = parent instanceof Widget ? (Widget) parent : null;
        BitmapFont.setLineSpacing(getCell(65));
        switch (layout) {
            default: {
                break;
            }
            case 0: {
                Painter.drawTextWith(g, text, style, scaledFirst(), scaledSecond(), thirdArg(), fourthArg(), flag, widget);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // Saves the current colors so branches that clip can restore them after drawing.
                scratch = Painter.getColors(g, scratch);
                TextCodec.args = widget;
                // cachedWidth is the unwrapped width; cachedHeight is the measure of the text
                // wrapped to the box width, which the layouts compare with the box height.
                int cachedWidth = TextCodec.measureMaxWidth(text);
                int cachedHeight = TextCodec.measureWidth(text, thirdArg());
                TextCodec.args = null;
                // Text only scrolls when it overflows its box, unless cell 44 disables that outside of pause.
                boolean scrolling = !(getCell(44) == 1 && !ScriptManager.paused || cachedWidth <= thirdArg() && cachedHeight <= fourthArg());
                // When not scrolling, startTick is the current frame, so every layout computes
                // offset 0 and shows its starting view.
                int startTick = GameMain.frameCount;
                if (scrolling) {
                    // A gap of more than 3 frames since the last scrolling render restarts the
                    // cycle at this frame, so text that was off screen begins again from the
                    // start.
                    if (GameMain.frameCount - lastTick > 3) {
                        anchorTime = GameMain.frameCount;
                    }
                    startTick = anchorTime;
                    lastTick = GameMain.frameCount;
                }
                switch (layout) {
                    case 1: {
                        if (cachedWidth > thirdArg()) {
                            g.setClip(scaledFirst(), scaledSecond(), thirdArg(), fourthArg());
                            // One marquee cycle: 30 still frames, then 2 pixels per frame. E.g.
                            // text 200 wide in a 100 box gives period 80.
                            int period = (cachedWidth - thirdArg()) / 2 + 30;
                            offset = (GameMain.frameCount - startTick) % period;
                            // With period 80, offset 20 gives scroll 0, offset 50 gives 40 and
                            // offset 79 gives 98, close to the 100 pixels of overflow.
                            int scroll = offset < 30 ? 0 : (offset > cachedWidth / 2 + 30 ? (offset - 30) * 2 - cachedWidth - thirdArg() : (offset - 30) * 2);
                            int align = getCell(7);
                            // Keeps only alignment bit 32 or else bit 2, with 32 taking precedence
                            // when both are set.
                            int textAlign = (align & 32) != 0 ? 32 : ((align & 2) != 0 ? 2 : 0);
                            // At the start of a cycle, or when not scrolling, dots are drawn at
                            // the right end and the clip shrinks so the text stops before them.
                            if (scroll == 0 || !scrolling) {
                                int dotsWidth = BitmapFont.stringWidth("...");
                                Painter.drawTextBoxed(g, "...", getCell(23), scaledFirst() + thirdArg() - dotsWidth, scaledSecond(), dotsWidth, fourthArg(), textAlign);
                                g.setClip(scaledFirst(), scaledSecond(), thirdArg() - dotsWidth, fourthArg());
                            }
                            // Width 1000 keeps the text on one line so it can slide past the clip.
                            Painter.drawTextWith(g, text, style, scaledFirst() - scroll, scaledSecond(), 1000, fourthArg(), textAlign, widget);
                            Painter.setColors(g, scratch);
                            break;
                        }
                        Painter.drawTextWith(g, text, style, scaledFirst(), scaledSecond(), thirdArg(), fourthArg(), getCell(7), widget);
                        break;
                    }
                    case 2: {
                        TextCodec.args = widget;
                        TextCodec.args = null;
                        if (cachedHeight > fourthArg()) {
                            // Steps line by line: max is the number of steps and each holds for
                            // width frames, sliding only in its last lineHeight frames. E.g. line
                            // height 10, 3 visible of 5 lines, width 100: period 290, offset 95
                            // slides by 5.
                            int visibleLines = fourthArg() / BitmapFont.lineHeight;
                            int max = cachedHeight / BitmapFont.lineHeight - visibleLines + 1;
                            int width = thirdArg();
                            int period = max * width - BitmapFont.lineHeight;
                            offset = (GameMain.frameCount - startTick) % period;
                            if (scrolling && offset % width >= width - BitmapFont.lineHeight) {
                                g.setClip(scaledFirst(), scaledSecond(), thirdArg(), BitmapFont.lineHeight * visibleLines);
                                int lineOffset = offset % width - width + BitmapFont.lineHeight;
                                TextCodec.drawTextArgs(g, text, style, scaledFirst(), scaledSecond() - lineOffset, thirdArg(), offset / width, offset / width + visibleLines + 1, widget);
                                Painter.setColors(g, scratch);
                                break;
                            }
                            if (offset / width == 0) {
                                TextCodec.drawWithArgs(g, text, style, scaledFirst(), scaledSecond(), thirdArg(), 0, visibleLines, widget);
                                break;
                            }
                            TextCodec.drawTextArgs(g, text, style, scaledFirst(), scaledSecond(), thirdArg(), offset / width, visibleLines + offset / width, widget);
                            break;
                        }
                        Painter.drawTextWith(g, text, style, scaledFirst(), scaledSecond(), thirdArg(), fourthArg(), getCell(7), widget);
                        break;
                    }
                    case 3: {
                        cachedHeight = TextCodec.measureWidth(text, thirdArg());
                        if (cachedHeight > fourthArg()) {
                            int visibleLines = fourthArg() / BitmapFont.lineHeight;
                            // Loops upward: one line-height pause, then one pixel per frame. E.g.
                            // line height 10, 3 visible of 5 lines: max 7, period 90.
                            int max = cachedHeight / BitmapFont.lineHeight + visibleLines - 1;
                            int lineHeight = BitmapFont.lineHeight;
                            int period = max * lineHeight + BitmapFont.lineHeight * 2;
                            offset = (GameMain.frameCount - startTick) % period;
                            if (scrolling && offset >= BitmapFont.lineHeight) {
                                int scrolled = offset - BitmapFont.lineHeight;
                                g.setClip(scaledFirst(), scaledSecond(), thirdArg(), BitmapFont.lineHeight * visibleLines);
                                // Once the last line has passed, the text's start re-enters from
                                // below at top = period - offset. In the example, offset 70 gives
                                // top 20 with 2 lines drawn.
                                if (scrolled / lineHeight > max - visibleLines) {
                                    int top = period - offset;
                                    int lines = visibleLines + (scrolled / lineHeight - max);
                                    TextCodec.drawTextArgs(g, text, style, scaledFirst(), top + scaledSecond(), thirdArg(), 0, lines, widget);
                                } else {
                                    int lineOffset = scrolled % lineHeight;
                                    TextCodec.drawTextArgs(g, text, style, scaledFirst(), scaledSecond() - lineOffset, thirdArg(), scrolled / lineHeight, scrolled / lineHeight + visibleLines + 1, widget);
                                }
                                Painter.setColors(g, scratch);
                                break;
                            }
                            TextCodec.drawWithArgs(g, text, style, scaledFirst(), scaledSecond(), thirdArg(), 0, visibleLines, widget);
                            break;
                        }
                        Painter.drawTextWith(g, text, style, scaledFirst(), scaledSecond(), thirdArg(), fourthArg(), getCell(7), widget);
                        break;
                    }
                    case 4: {
                        cachedHeight = TextCodec.measureWidth(text, thirdArg());
                        if (cachedHeight > fourthArg()) {
                            int visibleLines = fourthArg() / BitmapFont.lineHeight;
                            int max = cachedHeight / BitmapFont.lineHeight - visibleLines;
                            int lineHeight = BitmapFont.lineHeight;
                            int period = max * lineHeight + BitmapFont.lineHeight * 2;
                            offset = (GameMain.frameCount - startTick) % period;
                            if (scrolling && offset >= BitmapFont.lineHeight) {
                                if (offset > period - BitmapFont.lineHeight) {
                                    TextCodec.drawTextArgs(g, text, style, scaledFirst(), scaledSecond(), thirdArg(), max, visibleLines + max, widget);
                                    break;
                                }
                                int scrolled = offset - BitmapFont.lineHeight;
                                g.setClip(scaledFirst(), scaledSecond(), thirdArg(), BitmapFont.lineHeight * visibleLines);
                                int lineOffset = scrolled % lineHeight;
                                TextCodec.drawTextArgs(g, text, style, scaledFirst(), scaledSecond() - lineOffset, thirdArg(), scrolled / lineHeight, scrolled / lineHeight + visibleLines + 1, widget);
                                Painter.setColors(g, scratch);
                                break;
                            }
                            TextCodec.drawWithArgs(g, text, style, scaledFirst(), scaledSecond(), thirdArg(), 0, visibleLines, widget);
                            break;
                        }
                        // Fitting text uses drawStyledText, without the host widget.
                        Painter.drawStyledText(g, text, style, scaledFirst(), scaledSecond(), thirdArg(), fourthArg(), getCell(7));
                        break;
                    }
                    case 5: {
                        // Overflowing text is right-aligned to the box end so its tail shows, with
                        // dots at the left and the clip starting after them; width 10000 keeps it
                        // on one line.
                        if (cachedWidth > thirdArg()) {
                            int dotsWidth = BitmapFont.stringWidth("...");
                            Painter.drawTextBoxed(g, "...", getCell(23), scaledFirst(), scaledSecond(), dotsWidth, fourthArg(), getCell(7));
                            g.setClip(scaledFirst() + dotsWidth, scaledSecond(), thirdArg() - dotsWidth, fourthArg());
                            Painter.drawTextWith(g, text, getCell(23), scaledFirst() - cachedWidth + thirdArg(), scaledSecond(), 10000, fourthArg(), getCell(7), widget);
                        } else {
                            Painter.drawTextWith(g, text, style, scaledFirst(), scaledSecond(), thirdArg(), fourthArg(), flag, widget);
                        }
                        Painter.setColors(g, scratch);
                        break;
                    }
                }
                break;
            }
        }
        // Reached by every path after setLineSpacing, so the line height never leaks to other
        // drawing.
        BitmapFont.resetLineHeight();
    }

    @Override
    public void readBody(DataInputStream dataInputStream) {
    }

    @Override
    public void init() {
        super.init();
        // Cell 7 becomes the alignment flag for layouts 0 and 5, and layout is read only here, so
        // a changed cell 43 needs init to run again.
        flag = getCell(7);
        text = getString2(24);
        layout = getCell(43);
        overflowCheck = getCell(44);
    }
}
