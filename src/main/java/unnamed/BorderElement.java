/*
 * Outlines a rectangle placed at the scaled first two arguments and sized by the third and fourth,
 * in the color read from property 5 at init.
 */
package unnamed;

import java.io.DataInputStream;

public final class BorderElement extends GameObject {

    private int color;

    public BorderElement() {
        this.kind = 9;
    }

    @Override
    public void render(Graphics graphics) {
        if (!this.isSkipped()) {
            int x = this.scaledFirst();
            int y = this.scaledSecond();
            // color is passed as the draw color.
            graphics.setColor(this.color);
            graphics.drawRectangle(x, y, x + this.thirdArg() - 1, y + this.fourthArg() - 1);
        }
    }

    @Override
    public void readBody(DataInputStream stream) {
    }

    @Override
    public void init() {
        super.init();
        this.color = this.getCell(5);
    }
}
