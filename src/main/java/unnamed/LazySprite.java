/*
 * Sprite2 variant that reads every part name but acquires a part's scene handle only for indices
 * marked in loaded through onPartLoaded. Marks can come before or after readFrom: earlier marks
 * are acquired while reading, later ones in onPartLoaded once names exist. isValid waits only on
 * marked parts, and unloadParts releases the handles and clears every mark.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class LazySprite extends Sprite2 {
    /**
     * Kept from readFrom so onPartLoaded can acquire a part later; reset drops it.
     */
    private String[] partNames;
    /**
     * Marks survive reset, so a reloaded sprite acquires the same parts again during readFrom.
     */
    private BitSet loaded = new BitSet();

    public LazySprite(final String path) {
        super(path);
    }

    @Override
    public void reset() {
        super.reset();
        this.partNames = null;
    }

    @Override
    public boolean isValid() {
        boolean result = true;
        // Unmarked slots are null and skipped; unlike Sprite2.isValid, no bounds are precomputed
        // and the layer is not checked here.
        for (int i = 0; i < this.parts.length; ++i) {
            if (this.loaded.get(i) && !this.parts[i].isReady()) {
                if (!ResourceManager.getInstance().hasPending()) {
                    ResourceManager.getInstance().enqueue(this.parts[i].asScene());
                }
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public void unloadParts() {
        // Marks are cleared and slots nulled, so a later onPartLoaded acquires a fresh handle from
        // the names still held.
        this.loaded.clear();
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; ++i) {
                if (this.parts[i] != null) {
                    this.parts[i].release();
                    this.parts[i] = null;
                }
            }
        }
    }

    @Override
    public void readFrom(final DataInputStream dataInputStream) throws IOException {
        this.type = dataInputStream.readUnsignedByte();
        Sprite2.useLargeCoords = ((this.type & 0x80) != 0x0);
        this.type &= 0x7F;
        if (dataInputStream.readBoolean()) {
            this.fixedBounds = new short[] { dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readShort() };
            this.fixedBounds[2] += this.fixedBounds[0];
            this.fixedBounds[3] += this.fixedBounds[1];
        }
        final int unsignedByte = dataInputStream.readUnsignedByte();
        if (unsignedByte > 0) {
            this.partNames = new String[unsignedByte];
            this.parts = new CacheHandle[unsignedByte];
            for (int i = 0; i < unsignedByte; ++i) {
                this.partNames[i] = dataInputStream.readUTF();
                // only parts already requested are acquired now
                if (this.loaded.get(i)) {
                    this.parts[i] = ResourceManager.acquireScene(this.partNames[i]);
                }
            }
        }
        (this.layer = new KeyedEntries()).read(dataInputStream);
        this.readShapes(dataInputStream);
        this.readSequences(dataInputStream);
        dataInputStream.close();
    }

    @Override
    public void onPartLoaded(final int i) {
        // The mark is kept even before readFrom has run, in which case readFrom does the acquire.
        this.loaded.set(i);
        if (this.parts != null && this.partNames != null) {
            this.parts[i] = ResourceManager.acquireScene(this.partNames[i]);
        }
    }
}
