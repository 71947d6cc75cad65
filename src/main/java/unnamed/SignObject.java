/*
 * Map sign that draws a door animation with a label and reacts when the focus player stands on it.
 * load reads the label and tile position, binds the animation and, for the first sign only,
 * computes the shared trigger box from frame 0. update runs each frame: inside the box it may send
 * a refresh with index and set scene state 8, outside it sets done.
 */
package unnamed;

import java.io.IOException;
import main.GameMain;

public class SignObject extends AnimatedSprite2 {
    public static short[] bounds;
    public int index;
    public String label;
    public boolean done;

    @Override
    public void draw(Graphics gfx, int camX, int camY) {
        super.draw(gfx, camX, camY);
        Painter.resetPalette(13);
        short[] bbox = sprite.asAnimation().getFrameBounds(0, 0);
        // The label is placed at the sign's screen position, shifted down by half the sum of frame
        // bounds 1 and 3.
        Painter.drawTextBoxed(gfx, label, -1, posX - camX, posY - camY + (bbox[3] + bbox[1]) / 2, 1000, 0, 33);
    }

    public void load(ChunkedByteStream stream) {
        label = stream.readString();
        posX = TileMap.tileCenterX(stream.readShort()) ;
        posY = TileMap.tileCenterY(stream.readShort()) ;
        sprite = ResourceManager.acquireAnimation("transdoor.ani");
        setAnim(0, true);
        // bounds is static, so the first loaded sign fixes the trigger box for every sign: half
        // the frame width and height each way around the position.
        if (bounds == null) {
            bounds = new short[4];
            short[] f = sprite.asAnimation().getFrameBounds(0, 0);
            bounds[0] = (short)(-f[2] / 2);
            bounds[1] = (short)(-f[3] / 2);
            bounds[2] = (short)(f[2] / 2);
            bounds[3] = (short)(f[3] / 2);
        }
        done = false;
    }

    public void update() {
        ++frameCounter;
        PlayerUnit unit = WorldState.focus;
        if (Geometry.containsPoint(unit.posX - posX, unit.posY - posY, bounds)) {
            // Inside the box this fires unless the unit has both flag 9 and bit flag 5; otherwise
            // it needs done or flag 9. done starts false, so right after load only flag 9 fires.
            if ((done || unit.hasFlag(9) && !unit.hasBitFlag(5)) && (!unit.hasFlag(9) || !unit.hasBitFlag(5))) {
                // A failing sendRefresh is only printed; the state change and done still follow.
                try {
                    GameMain.sceneHandler.sendRefresh(index);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                SceneManager.getInstance().setState(8);
                done = true;
            }
        } else {
            done = true;
        }
    }

    @Override
    protected void reset() {
        super.reset();
        index = 0;
        label = null;
        done = false;
    }
}
