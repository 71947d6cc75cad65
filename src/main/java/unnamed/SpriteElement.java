/*
 * Plays an animation resource named in the stream, choosing the frame of sequence frameIndex from
 * the frames elapsed since this element started drawing. startTick drops to 0 whenever the element
 * is skipped or the resource is not ready, so playback restarts on the next drawn frame. reset
 * releases the cached handle and the next load acquires it again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteElement extends GameObject {

    protected String fileName;
    /**
     * 0 means not started; a start at frame count 0 is therefore re-stamped on the next render.
     */
    public int startTick;
    private int frameIndex;
    private CacheHandle animation;

    public SpriteElement() {
        this.kind = 11;
    }

    private boolean loadAnimation() {
        if (this.animation == null) {
            this.animation = ResourceManager.acquireAnimation(this.fileName);
        }
        return this.animation.isReady();
    }

    @Override
    public void render(Graphics graphics) {
        if (this.isSkipped()) {
            this.startTick = 0;
        } else if (!this.loadAnimation()) {
            this.startTick = 0;
        } else {
            if (this.startTick == 0) {
                this.startTick = main.GameMain.uiManager.getFrameCount();
            }
            this.animation.asAnimation().drawWithLayer(graphics, this.animation.asAnimation().getSequenceByte(this.frameIndex, main.GameMain.uiManager.getFrameCount() - this.startTick), null, this.scaledFirst(), this.scaledSecond(), this.getCell(6), 0);
        }
    }

    @Override
    public void readBody(DataInputStream stream) throws IOException {
        this.fileName = stream.readUTF();
        // Only the text after the last '/' (character 47) is kept, so "a/b/c.x" becomes "c.x".
        this.fileName = this.fileName.substring(this.fileName.lastIndexOf(47) + 1);
        this.frameIndex = stream.readShort();
    }

    @Override
    public void reset() {
        if (this.animation != null) {
            this.animation.release();
            this.animation = null;
        }
    }

    @Override
    public void onActivate() {
        this.loadAnimation();
    }
}
