/*
 * Draws the value of property 57, either through FontRenderer as glyph digits (kind2 0) or through
 * Painter as boxed text (kind2 1). It uses the image index from property 23 and the style flags
 * from property 7 read at init. Any other kind2 draws nothing. render has no isSkipped check.
 */
package unnamed;

import java.io.DataInputStream;

public final class NumberElement extends GameObject {

    public int imageIndex;
    public int kind2;
    public int styleFlags;

    public NumberElement() {
        this.kind = 3;
    }

    @Override
    public void render(Graphics graphics) {
        int elementX = this.scaledFirst();
        int elementY = this.scaledSecond();
        int elementW = this.thirdArg();
        int elementH = this.fourthArg();
        // Bit 1 adds half the width and bit 8 the full width to x, with bits 2 and 32 doing the
        // same for y. For example, x 20, width 50 and bit 1 give 45.
        if ((this.styleFlags & 1) != 0) {
            elementX += elementW >> 1;
        } else if ((this.styleFlags & 8) != 0) {
            elementX += elementW;
        }
        if ((this.styleFlags & 2) != 0) {
            elementY += elementH >> 1;
        } else if ((this.styleFlags & 32) != 0) {
            elementY += elementH;
        }
        int raw = this.getValue(57);
        switch (this.kind2) {
            case 0: {
                // a top byte of 0xB0 selects glyph set 2 for the low 24 bits
                if ((raw & 0xFF000000) == -1342177280) {
                    FontRenderer.drawText(graphics, this.imageIndex, 2, raw & 0xFFFFFF, elementX, elementY, this.styleFlags);
                    break;
                }
                FontRenderer.drawText(graphics, this.imageIndex, 0, raw, elementX, elementY, this.styleFlags);
                break;
            }
            case 1: {
                // a top byte of 0xB0 marks a character code
                if ((raw & 0xFF000000) == -1342177280) {
                    // The character branch draws at the unshifted box origin, while the number
                    // branch uses the shifted anchor. Both pass width thirdArg and height 0.
                    Painter.drawTextBoxed(graphics, String.valueOf((char)(raw & 0xFFFFFF)), this.imageIndex, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), 0, this.styleFlags);
                    break;
                }
                Painter.drawTextBoxed(graphics, String.valueOf(raw), this.imageIndex, elementX, elementY, this.thirdArg(), 0, this.styleFlags);
                break;
            }
        }
    }

    @Override
    public void readBody(DataInputStream stream) {
    }

    @Override
    public void init() {
        super.init();
        this.imageIndex = this.getCell(23);
        this.kind2 = this.getCell(58);
        this.styleFlags = this.getCell(7);
    }
}
