/*
 * Fills the element box in the style picked by fillMode from property 16. Mode 0 uses a plain
 * fillRectangle, mode 1 Painter.fillRectColor, mode 2 a two-color gradient drawn one row or column
 * at a time, and mode 3 hands the box to GameMain. Colors come from properties 5 and 40, made
 * opaque at init. A zero width or height skips modes 0, 1 and 3.
 */
package unnamed;

import java.io.DataInputStream;

public final class GradientElement extends GameObject {

    private int fillMode;
    private int color;
    private int secondColor;

    public GradientElement() {
        this.kind = 4;
    }

    @Override
    public void render(Graphics graphics) {
        int step = 0;
        if (!this.isSkipped()) {
            // Only mode 0 uses the graphics color; the other modes pass colors explicitly.
            graphics.setColor(this.color);
            int width = this.thirdArg();
            int height = this.fourthArg();
            switch (this.fillMode) {
                case 0: {
                    if (width != 0 && height != 0) {
                        graphics.fillRectangle(this.scaledFirst(), this.scaledSecond(), width - 1, height - 1);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (width != 0 && height != 0) {
                        Painter.fillRectColor(graphics, this.color, this.scaledFirst(), this.scaledSecond(), width, height);
                        break;
                    }
                    break;
                }
                case 2: {
                    // Property 41 picks the layout. Cases 0 and 2 work down rows and cases 1 and 3
                    // across columns, split at splitPercent of the size. Any other direction draws
                    // nothing.
                    int direction = this.getCell(41);
                    int splitPercent = this.getCell(42);
                    switch (direction) {
                        case 0: {
                            int split = splitPercent * height / 100;
                            for (; step < split; step++) {
                                // Ease-out blend: with split 10, step 5 gives (200-50)*5/10 = 75,
                                // rising quickly then flattening toward 100. A split of 0 skips
                                // this loop, so no division takes place.
                                int blend = (200 - step * 100 / split) * step / split;
                                Painter.fillRectColor(graphics, BitmapFont.blendColor(this.secondColor, this.color, blend), this.scaledFirst(), this.scaledSecond() + step, width, 1);
                            }
                            // The guard avoids dividing by zero when one row is left. The
                            // quadratic blend then rises slowly: with 10 rows left, row 5 gives
                            // 25.
                            if (height - split - 1 != 0) {
                                for (int line = split; line < height; line++) {
                                    int blend = (line - split) * (line - split) * 100 / (height - split - 1) / (height - split - 1);
                                    Painter.fillRectColor(graphics, BitmapFont.blendColor(this.color, this.secondColor, blend), this.scaledFirst(), this.scaledSecond() + line, width, 1);
                                }
                            }
                            break;
                        }
                        case 1: {
                            int split = splitPercent * width / 100;
                            for (; step < split; step++) {
                                int blend = (200 - step * 100 / split) * step / split;
                                Painter.fillRectColor(graphics, BitmapFont.blendColor(this.secondColor, this.color, blend), this.scaledFirst() + step, this.scaledSecond(), 1, height);
                            }
                            // rest squared is computed once; for positive integers, dividing by it
                            // equals dividing by rest twice, as case 0 does.
                            int rest = width - split - 1;
                            if (rest != 0) {
                                int restSquared = rest * rest;
                                for (int column = split; column < width; column++) {
                                    int blend = (column - split) * (column - split) * 100 / restSquared;
                                    Painter.fillRectColor(graphics, BitmapFont.blendColor(this.color, this.secondColor, blend), this.scaledFirst() + column, this.scaledSecond(), 1, height);
                                }
                            }
                            break;
                        }
                        case 2: {
                            int split = splitPercent * height / 100;
                            for (; step < split; step++) {
                                // Cases 2 and 3 reverse the curves: quadratic first, from color
                                // toward secondColor, then ease-out with the arguments swapped.
                                int blend = step * step * 100 / split / split;
                                Painter.fillRectColor(graphics, BitmapFont.blendColor(this.color, this.secondColor, blend), this.scaledFirst(), this.scaledSecond() + step, width, 1);
                            }
                            if (height - split - 1 != 0) {
                                for (int line = split; line < height; line++) {
                                    int blend = (line - split) * (200 - (line - split) * 100 / (height - split - 1)) / (height - split - 1);
                                    Painter.fillRectColor(graphics, BitmapFont.blendColor(this.secondColor, this.color, blend), this.scaledFirst(), this.scaledSecond() + line, width, 1);
                                }
                            }
                            break;
                        }
                        case 3: {
                            int split = splitPercent * width / 100;
                            for (; step < split; step++) {
                                int blend = step * step * 100 / split / split;
                                Painter.fillRectColor(graphics, BitmapFont.blendColor(this.color, this.secondColor, blend), this.scaledFirst() + step, this.scaledSecond(), 1, height);
                            }
                            int rest = width - split - 1;
                            if (rest != 0) {
                                for (int column = split; column < width; column++) {
                                    int blend = (column - split) * (200 - (column - split) * 100 / rest) / rest;
                                    Painter.fillRectColor(graphics, BitmapFont.blendColor(this.secondColor, this.color, blend), this.scaledFirst() + column, this.scaledSecond(), 1, height);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    if (width == 0 || height == 0) break;
                    // Mode 3 hands the area to main.GameMain.setBorder instead of drawing.
                    main.GameMain.setBorder(this.color, this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg());
                    break;
                }
            }
        }
    }

    @Override
    public void readBody(DataInputStream stream) {
    }

    @Override
    public void init() {
        super.init();
        this.fillMode = this.getCell(16);
        this.color = Painter.makeOpaque(this.getCell(5));
        // secondColor keeps its earlier value, 0 at first, unless fillMode is 2, the only mode
        // that reads it.
        if (this.fillMode == 2) {
            this.secondColor = Painter.makeOpaque(this.getCell(40));
        }
    }
}
