/*
 * Draws nothing. When its parent has getType 1 and is a Widget of type 8, it reads properties 18,
 * 19 and 21 from that parent; all other properties come from GameObject.
 */
package unnamed;

import java.io.DataInputStream;

public class VisibilityElement extends GameObject {

    private boolean visible;

    public VisibilityElement() {
        this.visible = true;
        this.kind = 14;
    }

    @Override
    public void render(Graphics graphics) {
    }

    @Override
    public void readBody(DataInputStream stream) {
    }

    @Override
    public int getCell(int property) {
        if (this.parent != null && this.parent.getType() == 1 && ((Widget)this.parent).type == 8 && (property == 18 || property == 19 || property == 21)) {
            return this.parent.getCell(property);
        }
        return super.getCell(property);
    }
}
