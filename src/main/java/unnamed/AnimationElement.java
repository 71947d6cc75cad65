/*
 * Draws a sprite group, looked up by resourceId, with this element's four arguments and properties
 * 102 and 103 copied into it before painting. The group is fetched on the first render or
 * activation and then cached, so a later setResourceId does not change which group is drawn.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationElement extends GameObject {

    public int resourceId;
    private Group sprite;

    public AnimationElement() {
        this.kind = 2;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public void render(Graphics graphics) {
        if (!this.isSkipped()) {
            if (this.sprite == null) {
                this.sprite = LayerManager.getInstance().getEntry(this.resourceId);
            }
            this.sprite.setArgs(this.firstArg(), this.secondArg(), this.thirdArg(), this.fourthArg());
            this.sprite.setCell(102, this.getCell(102));
            this.sprite.setCell(103, this.getCell(103));
            this.sprite.paint(graphics);
        }
    }

    @Override
    public void readBody(DataInputStream stream) throws IOException {
        // The id is read as a signed 16-bit value, so ids above 32767 arrive negative.
        this.setResourceId(stream.readShort());
    }

    @Override
    public void onActivate() {
        if (this.sprite == null) {
            this.sprite = LayerManager.getInstance().getEntry(this.resourceId);
        }
        this.sprite.updateChildren();
    }
}
