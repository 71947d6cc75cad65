/*
 * Holds a multi-frame sprite read from a stream: four shorts of region data per frame, plus either
 * one decoded bitmap or a compressed base image with patch tables. Compressed frames are decoded
 * lazily in getFrame. It patches packedData in place with a table, decodes it, then writes the
 * saved bytes back, so packedData holds the base image between calls. readFrom must run before
 * drawing, because it sets state to 2, which drawFrame checks; reset drops the data and sets state
 * back to 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/***
 * Includes decoded frame data of a Sprite.
 * Sprites are animated pictures.
 */
public class AnimatedSprite extends Resource {
    /**
     * Four entries per frame: frame n uses indices 4n to 4n+3, e.g. frame 3 spans 12..15.
     */
    private short[] hotspots;
    private BitmapImage[] frames;
    public int frameCount;
    private boolean compressed = false;
    private byte[] packedData;
    /**
     * Table k patches the base image to produce frame k+1; each table holds entries+1 ints, and
     * the last one overwrites the int at the contents end.
     */
    private int[][] frameTables;

    public AnimatedSprite(String name) {
        super(name);
    }


    /**
     * For every entry but the last, the top byte picks a slot at offset 41 + 3*slot and the low 24
     * bits are written there, e.g. 0x02001234 writes 0x1234 at offset 47. When ins is given, the
     * overwritten bytes are saved in the same slot-plus-value format, so a second call with ins
     * and null writes them back.
     */
    private void unpackTable(int[] ins, int[] data) {
        int length = data.length;
        for(int i = 0; i < length - 1; i++) {
            int old = (data[i] >> 24) & 0xFF;
            int index = data[i] & 0xFFFFFF;
            int pos = 41 + 3 * old;
            if(ins != null)
                ins[i] = (old << 24)| IoUtil.readMedium(packedData, pos);
            IoUtil.writeMedium(index, packedData, pos);
        }
        //Get final.
        int contentsEnd = IoUtil.readInt(packedData, 33) + 41;
        if(ins != null) ins[length - 1] = IoUtil.readInt(packedData, contentsEnd);
        //Write.
        IoUtil.writeInt(data[--length], packedData, contentsEnd);
    }

    public int getFrameField(int aFrame, int index) {
        return hotspots[(aFrame << 2) + index];
    }

    public BitmapImage getFrame(int frameID) {
        // Uncompressed sprites and any out-of-range id fall back to the single or base frame.
        if(!compressed || frameID < 0 || frameID >= frames.length) {
            return frames[0];
        }
        if(frames[frameID] == null) {
            if(frameID == 0) {
                //Base.
                frames[frameID] = BitmapImage.decodeBytes(packedData, 0, packedData.length);
            }else{
                //From table.
                int[] data = frameTables[frameID - 1];
                // Patch, decode, then restore. Without the restore, later decodes would start from
                // a patched base rather than the original.
                int[] ins = new int[data.length];
                unpackTable(ins, data);
                frames[frameID] = BitmapImage.decodeBytes(packedData, 0, packedData.length);
                unpackTable(null, ins);
            }
        }
        return frames[frameID];
    }

    public void draw(Graphics g, int frame, int x, int y,
                            int flip) {
        //Draw this frame's content.
        this.drawFrame(g, frame, 0, x, y, flip);
    }

    public void drawFrame(Graphics g, int frameNum, int scrType, int x, int y,
                           int flip) {
        if (this.state == 2) {
            // b indexes this frame's four hotspot values; the image drawn comes from scrType,
            // while frameNum picks only the region.
            int b = frameNum << 2;
            g.drawRegion(
                getFrame(scrType),
                    hotspots[b],
                    hotspots[b + 1],
                    hotspots[b + 2],
                    hotspots[b + 3],
                    Painter.mapIndex(flip),
                    x, y,
                    0
            );
        }
    }

    public int getOffsetX(int frame) {
        return hotspots[(frame << 2) + 2];
    }

    public int getOffsetY(int frame) {
        return hotspots[(frame << 2) + 3];
    }

    @Override
    public void reset() {
        hotspots = null;
        if (frames != null) {
            for (int i = 0, len = frames.length; i < len; i++) {
                frames[i] = null;
            }
            frames = null;
        }
        if(compressed) {
            packedData = null;
            if(this.frameTables != null) {
                for(int j = 0, len2 = this.frameTables.length; j < len2; j++) {
                    this.frameTables[j] = null;
                }
                this.frameTables = null;
            }
        }
        state = 0;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void readFrom(DataInputStream dis) throws IOException {
        // The top bit flags compression and the low 15 bits give the frame count, e.g. 0x8003
        // means compressed with 3 frames.
        frameCount = dis.readUnsignedShort();
        this.compressed = (frameCount & 0x8000) != 0;
        frameCount &= 0x7fff;
        hotspots = new short[frameCount << 2];
        for (int i = 0; i < hotspots.length; i++) {
            hotspots[i] = IoUtil.readVarShort(dis);
        }
        if(compressed) {
            int tableParts = dis.readUnsignedByte();
            frameTables = new int[tableParts][];
            for(int i = 0; i < tableParts; i++) {
                int entries = IoUtil.readVarShort(dis);
                this.frameTables[i] = new int[entries + 1];
                // Reads entries+1 ints: one per slot patch, plus the closing int that unpackTable
                // writes at the contents end.
                for(int j = 0; j < entries + 1; j++) {
                    this.frameTables[i][j] = dis.readInt();
                }
            }
         //End reading posterior.
            packedData = IoUtil.readAll(dis);
            // Slot 0 is the base image and slot k the result of table k-1; all start null and are
            // filled by getFrame.
            frames = new BitmapImage[tableParts + 1];
        }else{
            BitmapImage frame0 = BitmapImage.decodeStream(dis);
            frames = new BitmapImage[]{
                frame0
            };
        }
        state = 2;
    }
}
