/*
 * Base for drawable game objects that hold a cached animation, a position and a facing. Playing a
 * state maps the state and the current direction to an animation sequence through the animation's
 * frame tables, and every change of direction recomputes the mirror flag. setFrame advances the
 * sequence by one step per call. The move helpers only turn the sprite and leave its position
 * unchanged.
 */
package unnamed;

import main.GameMain;

/**
 * Drawable base with position, facing and animation state. mirror is the mirror flag (0 or 1) passed
 * to rendering, hit boxes and view tests.
 */
public abstract class AnimatedSprite2
{
    public int state;
    public int posX;
    public int posY;
    public CacheHandle      sprite;
    public int direction;
    public int animId;
    protected int         frame;
    public int mirror;
    public int frameCounter;
    public boolean visible = true;
    protected boolean loop = true;
    
    public int getDirectionCode(final int state) {
        return this.getFrameFor(state, this.direction);
    }
    
    public int getStateCode(final int state) {
        return this.sprite.asAnimation().getFrameTypeCount(state);
    }
    
    /**
     * Returns 0 while the sprite is missing or still loading, so a caller testing frameCounter >=
     * frameCount() sees the sequence as finished at once.
     */
    public final int frameCount() {
        if (this.sprite == null || !this.sprite.isReady()) {
            return 0;
        }
        return this.sprite.asAnimation().getFrameLength(this.animId);
    }
    
    protected final void setFrame() {
        ++this.frameCounter;
        // frameCounter rises on every call; with loop off, once it reaches the sequence length,
        // frame keeps the last value it was given.
        if (this.loop || this.frameCounter < this.sprite.asAnimation().getFrameLength(this.animId)) {
            this.frame = this.sprite.asAnimation().getSequenceByte(this.animId, this.frameCounter);
        }
    }
    
    public final void applyDefaultFacing() {
        switch (this.sprite.asAnimation().getType()) {
            case 1:
            case 4: {
                this.setDirection(3);
                break;
            }
            case 2:
            case 3: {
                this.setDirection(0);
                break;
            }
        }
    }
    
    public int getPosY() {
        return this.posY;
    }
    
    /**
     * The second argument becomes setAnim's loop flag. setAnim ignores a sequence that is already
     * playing, so calling this every frame keeps the animation running rather than restarting it.
     */
    public void playState(final int state, final boolean restart) {
        final int i = this.getDirectionCode(state);
        // 255 marks a state without a frame for this direction
        if (i >= 0 && i != 255) {
            this.state = state;
            this.setAnim(i, restart);
            this.updateMirror();
        }
    }
    
    public void draw(final Graphics g, final int offX, final int offY) {
        if (this.sprite != null && this.sprite.isReady() && this.visible) {
            this.sprite.asAnimation().drawSequenceWithLayer(g, this.animId, null, this.posX - offX, this.posY - offY, this.mirror, GameMain.frameCount);
        }
    }
    
    public final void snapTo(final AnimatedSprite2 other) {
        if (other != null) {
            this.moveTo(other.posX, other.posY);
        }
    }
    
    public void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
    }
    
    public void updateMirror() {
        boolean bool = false;
        // Types 1 and 3 mirror only direction code 1, because case 1 falls through to case 3; type
        // 4 mirrors codes 0 and 1; any other type is never mirrored.
        final int animType = this.getStateCode(this.state);
        final int dir = DirectionTable.lookupCode(animType, this.direction);
        switch (animType) {
            case 1: {
            }
            case 3: {
                if (dir == 1) {
                    bool = true;
                    break;
                }
                break;
            }
            case 4: {
                switch (dir) {
                    case 0:
                    case 1: {
                        bool = true;
                        break;
                    }
                    default: {
                        bool = false;
                        break;
                    }
                }
                break;
            }
        }
        this.mirror = (bool ? 1 : 0);
    }
    
    public void setDirection(final int direction) {
        this.direction = direction;
        this.updateMirror();
    }
    
    /**
     * Only a change of sequence resets the counter, the loop flag and the first frame; asking for
     * the current sequence changes nothing, including loop.
     */
    public final void setAnim(final int animId, final boolean loop) {
        if (this.animId != animId) {
            this.frameCounter = 0;
            this.animId = animId;
            this.loop = loop;
            this.frame = this.sprite.asAnimation().getSequenceByte(animId, this.frameCounter);
        }
    }
    
    /**
     * Null while the sprite is missing, still loading or hidden.
     */
    public short[] getHitbox() {
        return (this.sprite != null && this.sprite.isReady() && this.visible) ? this.sprite.asAnimation().getFrameBounds(this.animId, this.mirror) : null;
    }
    
    public void disposeSprite() {
        if (this.sprite != null) {
            this.sprite.release();
        }
    }
    
    public boolean isOnScreen() {
        return this.sprite != null && this.sprite.isReady() && this.sprite.asAnimation().hitTest(this.animId, this.posX - WorldState.getWidth(), this.posY - WorldState.getHeight(), this.mirror);
    }
    
    /**
     * Releases the sprite handle before dropping it, then puts every field back to its initial
     * value, including visible and loop, so the object can be reused from a clean state.
     */
    protected void reset() {
        this.state = 0;
        final int n = 0;
        this.posY = n;
        this.posX = n;
        if (this.sprite != null) {
            this.sprite.release();
            this.sprite = null;
        }
        final int n2 = 0;
        this.direction = n2;
        this.animId = n2;
        final int n3 = 0;
        this.frame = n3;
        this.mirror = n3;
        this.frameCounter = 0;
        this.loop = true;
        this.visible = true;
    }
    
    public int getFrameFor(final int state, final int angle) {
        final int type = this.sprite.asAnimation().getFrameTypeCount(state);
        final int dir = DirectionTable.lookupCode(type, angle);
        // For type 4, direction codes 1 and 0 read columns 2 and 3 instead, matching updateMirror,
        // which flips those two codes. Every other case reads the column equal to the code.
        switch (type) {
            case 4: {
                switch (dir) {
                    case 1: {
                        return this.sprite.asAnimation().getFrameValue(state, 2);
                    }
                    case 0: {
                        return this.sprite.asAnimation().getFrameValue(state, 3);
                    }
                    default: {
                        return this.sprite.asAnimation().getFrameValue(state, dir);
                    }
                }
            }
            default: {
                return this.sprite.asAnimation().getFrameValue(state, dir);
            }
        }
    }
    
    /**
     * Only turns the sprite toward the offset; posX and posY stay as they are. A zero offset keeps
     * the current direction, since (0, 0) has no angle.
     */
    protected final void moveBy(final int dx, final int dy) {
        if (dx != 0 || dy != 0) {
            this.setDirection(Geometry.angleToSector(Geometry.atan2Degrees(dx, dy)));
        }
    }
    
    /**
     * Example: at (10, 10), moveTo(10, 50) passes (0, 40) to moveBy, so the sprite turns along
     * that vector and stays at (10, 10).
     */
    public final void moveTo(final int x, final int y) {
        this.moveBy(x - this.posX, y - this.posY);
    }
}
