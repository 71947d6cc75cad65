/*
 * Holds an animation read from a stream: frames, each a list of five-short shape records, and
 * sequences, which are per-tick lists of frame ids expanded from run-length data. Drawing turns a
 * sequence and a time into a frame id, and drawLayered then draws each shape either as a frame of
 * a part scene or, through the layer entries, as a sequence of another Sprite2, recursing with the
 * same layer. Frame and sequence bounds are filled lazily from a sentinel, and isValid precomputes
 * them once parts and layer are ready. The static fields are shared by every instance:
 * useLargeCoords carries a flag from readFrom to readShapes, scratchBounds holds most returned
 * rectangles until the next query, and updating bypasses fixedBounds during precomputation.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import main.GameMain;

public class Sprite2 extends Resource {
    /**
     * Low seven bits of the first stream byte; the top bit went into useLargeCoords.
     */
    public int type;
    /**
     * Default layer: its keys array maps a shape's index to a key, and its entries serve when an
     * override layer has no handle for that key.
     */
    public KeyedEntries layer;

    /**
     * Set by each readFrom and read by readShapes in the same call, so reads of different sprites
     * must not interleave.
     */
    public static boolean useLargeCoords;
    public static final short[] maxBounds = {-10000, -10000, 10000, 10000};
    /**
     * Returned, not copied, for out-of-range or not-ready queries, so callers must not write into
     * it.
     */
    private static short[] defaultBounds = {-50, -50, 50, 50};

    /**
     * Optional left, top, right, bottom read from the stream; when set it is returned for every
     * sequence except while updating.
     */
    protected short[] fixedBounds;
    /**
     * Four shorts per frame, left, top, right, bottom, starting as the empty rectangle 1000, 1000,
     * -1000, -1000 that computeBounds grows by union.
     */
    public short[] bounds;
    /**
     * Per frame, five shorts per shape: part or layer index, frame or sequence id, dx, dy, and a
     * packed byte whose 0x80 bit marks a part and whose low seven bits are a rotation code.
     */
    private short[][] frameShapes;
    /**
     * Per sequence, one byte per tick naming a frame, read back unsigned.
     */
    private byte[][] frameSequences;
    /**
     * Four shorts per sequence, with the same layout and sentinel as bounds.
     */
    private short[] sequenceBounds;
    protected CacheHandle[] parts;

    /**
     * Shared result buffer returned by computeBounds, getFrameBoundsCached and getFrameBounds, so
     * a result must be copied before the next bounds call.
     */
    private static short[] scratchBounds = new short[4];
    /**
     * Static, so while set every Sprite2 reached through nested bounds also ignores its
     * fixedBounds.
     */
    public static boolean updating = false;

    public Sprite2() {
    }

    public Sprite2(final String path) {
        super(path);
    }

    private void clearShapes() {
        this.frameShapes = null;
        this.bounds = null;
    }

    private void clearSequences() {
        this.frameSequences = null;
        this.sequenceBounds = null;
    }

    /**
     * Needs frameShapes from readShapes; before that frameShapes is null and this throws.
     */
    private boolean isInvalidIndex(final int frame) {
        return frame < 0 || frame >= this.frameShapes.length;
    }

    public int getType() {
        return ResourceLoader.getFlags(this.type);
    }

    public final int getFrameTypeCount(final int i) {
        return ResourceLoader.getFlagType(this.type, i);
    }

    public final int getFrameValue(final int type, final int frame) {
        return ResourceLoader.getFrameByte(this.type, type, frame);
    }

    /**
     * Plays sequence at the global GameMain.frameCount with no transform.
     */
    public void draw(final Graphics g, final int sequence, final int x, final int y) {
        this.drawSequence(g, sequence, 0, null, x, y, 0, GameMain.frameCount);
    }

    public void draw(final Graphics g, final int sequence, final int x, final int y, final int align) {
        this.drawAt(g, sequence, 0, null, x, y, 0, GameMain.frameCount, align);
    }

    /**
     * Takes a frame index, not a sequence: the frame's bounds give its width and height, and x and
     * y minus the left and top edges go to the Geometry align helpers so the frame is placed by
     * align.
     */
    public void drawScaled(final Graphics g, final int frameIndex, final int offset, final int x, final int y, final int align) {
        if (this.isInvalidIndex(frameIndex)) {
            return;
        }
        final short[] rect = this.computeBounds(frameIndex);
        this.drawLayered(g, frameIndex, offset, null, Geometry.alignOffsetByFlags(x - rect[0], rect[2] - rect[0], align), Geometry.alignOffsetByFlagsAlt(y - rect[1], rect[3] - rect[1], align), 0, GameMain.frameCount);
    }

    public void drawWithLayer(final Graphics g, final int frameIndex, final KeyedEntries layerOverride, final int x, final int y, final int transform, final int time) {
        this.drawLayered(g, frameIndex, 0, layerOverride, x, y, transform, time);
    }

    /**
     * Draws each shape of a frame at x, y plus its offset, mirrored by transform when that is
     * non-zero. Part shapes draw a frame of a part scene; the others take a key from this sprite's
     * layer, find that key in e and draw the entry's sequence, recursing with e so nested sprites
     * resolve against the same override. A key absent from e skips the shape, an entry in e that
     * is not ready hides it, and a null entry in e falls back to this sprite's own entry. Key 12
     * entries also move their entity to the drawn position.
     */
    public void drawLayered(final Graphics g, final int frameIndex, final int offset, final KeyedEntries layerA, final int x, final int y, final int transform, final int time) {
        if (this.isInvalidIndex(frameIndex)) {
            return;
        }
        KeyedEntries e;
        if (layerA == null) {
            e = this.layer;
        } else {
            e = layerA;
        }
        short[] sc = this.frameShapes[frameIndex];
        // index of a blinking shape held back to be drawn after all others, -1 if none
        int deferred = -1;

        final int shapeCount = this.frameShapes[frameIndex].length / 5;
        for (int i = 0; i <= shapeCount - 1; i++) {

            int dx = sc[5 * i + 2];
            int dy = sc[5 * i + 3];
            final short idx = sc[5 * i + 0];
            final short part = sc[5 * i + 1];
            final short packedRot = this.frameShapes[frameIndex][5 * i + 4];

            int actualRot;
            if (transform == 0) {
                // With no transform the shape's own rotation code is used unchanged.
                actualRot = packedRot & 0x7F;
            } else {
                final int[] mirrored = Geometry.mirrorPoint(dx, dy, transform);
                dx = mirrored[0];
                dy = mirrored[1];
                actualRot = Geometry.applyTransform(packedRot & 0x7F, transform);
            }

            if ((packedRot & 0x80) != 0x0) {
                final AnimatedSprite as = this.parts[idx].asScene();
                // A rotated part is shifted back by the positive components of its rotated,
                // negated extent from fields 2 and 3; computeBounds applies the same shift.
                if (actualRot != 0) {
                    final int[] array2 = Geometry.mirrorPoint(-as.getFrameField(part, 2), -as.getFrameField(part, 3), actualRot);
                    if (array2[0] > 0) {
                        dx -= array2[0];
                    }
                    if (array2[1] > 0) {
                        dy -= array2[1];
                    }
                }
                as.drawFrame(g, part, offset, x + dx, y + dy, actualRot);
            } else {
                // Index 255 cast to byte is -1 and marks a shape that draws nothing; if it is the
                // last one, the deferred shape is still revisited.
                if ((byte) idx == -1) {
                    if (i == shapeCount - 1 && deferred >= 0) {
                        i = deferred - 1;
                    }
                    continue;
                }
                // The key always comes from this sprite's own layer, even when an override layer
                // is used.
                byte loadState = this.layer.keys[idx];
                final int layerIndex = e.indexOf(loadState);
                if (layerIndex != -1) {

                    boolean loadedHere = false;
                    Sprite2 as = null;

                    if (e.entries[layerIndex] != null) {

                        if (e.entries[layerIndex].isReady()) {
                            as = e.entries[layerIndex].asAnimation();
                            loadedHere = true;
                            if (loadState == 12) {
                                if (e.entities[layerIndex] != null) {
                                    e.entities[layerIndex].setPosition(x + dx + WorldState.getWidth(), y + dy + WorldState.getHeight());
                                }
                            }
                        }
                    } else if (this.layer.entries[idx] != null && this.layer.entries[idx].isReady()) {
                        as = this.layer.entries[idx].asAnimation();
                    }
                    if (as != null) {
                        int now = GameMain.frameCount;
                        // Key 11 shapes are drawn at GameMain.frameCount with no transform. Only
                        // the first one in a frame can be deferred: in the second half of its
                        // cycle it is skipped and drawn after all other shapes. Example: length 10
                        // and frameCount 27 give 7, and 14 >= 10, so it is deferred; frameCount 23
                        // gives 3 and it draws in place.
                        if (loadState == 11) {
                            int frame = GameMain.frameCount;
                            final int layerIndex2 = e.indexOf(12);

                            if (deferred < 0) {
                                final int length = as.getFrameLength(part);
                                frame %= length;
                                if (frame * 2 >= length) {
                                    deferred = i;
                                    // A last shape that defers itself is revisited on the very
                                    // next iteration.
                                    if (i == shapeCount - 1) {
                                        i = deferred - 1;
                                    }
                                    continue;
                                }
                            }

                            // This applies only when the script came from the override and a key
                            // 12 entity exists. facingLeft is true on the in-place draw and false
                            // on the deferred one, and a non-zero facing suppresses the shape.
                            if (loadedHere && layerIndex2 >= 0 && e.entities[layerIndex2] != null) {
                                e.entities[layerIndex2].facingLeft = (deferred < 0);
                                if (e.entities[layerIndex2].facing == 0) {
                                    as.drawSequence(g, part, e.getExtra(loadState), e, x + dx, y + dy, 0, frame);
                                }
                            } else {
                                as.drawSequence(g, part, e.getExtra(loadState), e, x + dx, y + dy, 0, frame);
                            }
                        } else {
                            // Other keys draw the entry's sequence with the combined rotation and
                            // the layer's extra value for the key.
                            as.drawSequence(g, part, e.getExtra(loadState), e, x + dx, y + dy, actualRot, now);
                        }
                    }
                }
            }
            // The deferred shape is drawn last; shapes after it were already drawn in the first
            // pass, so the loop ends here.
            if (i == deferred) {
                return;
            }

            // after the last shape, go back and draw the deferred one
            if (i == shapeCount - 1 && deferred >= 0) {
                i = deferred - 1;
            }
        }
    }

    /**
     * Draws sequence seq at time, optionally aligned: when align has the 0xD x flags or the 0x32 y
     * flags, Geometry computes the aligned edge and the bounds' left or top is subtracted so that
     * edge lands there; otherwise the anchor is the origin.
     */
    public void drawAt(final Graphics g, final int seq, final int flipBits, KeyedEntries layerOverride, final int anchorX, final int anchorY, final int rotation, final int time, final int align) {
        if (this.isEmptyFrame(seq)) {
            return;
        }
        if (layerOverride == null) {
            layerOverride = this.layer;
        }
        // Width and height are read at once, since the returned array may be shared scratch.
        final short[] bounds = this.getFrameBounds(seq, rotation);
        final int width  = bounds[2] - bounds[0];
        final int height = bounds[3] - bounds[1];

        int drawX = anchorX;
        if (Geometry.hasFlag(align, 0xD)) {
            drawX = Geometry.alignOffsetByFlags(anchorX, width, align) - bounds[0];
        }
        int drawY = anchorY;
        if (Geometry.hasFlag(align, 0x32)) {
            drawY = Geometry.alignOffsetByFlagsAlt(anchorY, height, align) - bounds[1];
        }

        int sequenceLength = this.frameSequences[seq].length;
        // time picks the tick modulo the sequence length; time 23 on a 10-tick sequence uses tick
        // 3.
        int actualFrame = this.frameSequences[seq][time % sequenceLength] & 0xFF;

        this.drawLayered(g, actualFrame, flipBits, layerOverride, drawX, drawY, rotation, time);
    }

    public final boolean hitTest(final int sequence, final int x, final int y, final int rotation) {
        // Before the sprite is ready, the default -50 to 50 rectangle is tested at x, y instead of
        // the sequence bounds.
        return !this.isReady() ? Geometry.intersectsRects(defaultBounds, x, y, ScreenSize.screenRect, 0, 0) : Geometry.intersectsRects(this.getFrameBounds(sequence, rotation), x, y, ScreenSize.screenRect, 0, 0);
    }

    public void drawSequenceWithLayer(final Graphics g, final int i, final KeyedEntries layerOverride, final int x, final int y, final int transform, final int time) {
        this.drawSequence(g, i, 0, layerOverride, x, y, transform, time);
    }

    /**
     * Parameters as they stand: rotation is forwarded as drawLayered's offset, spxStream as its
     * transform and yShape as the time, which also picks the tick modulo the sequence length.
     */
    public void drawSequence(final Graphics g, int i, final int rotation, final KeyedEntries layerA, final int x, final int y, final int spxStream, final int yShape) {
        if (this.isEmptyFrame(i)) {
            return;
        }
        KeyedEntries e;
        if (layerA == null) {
            e = this.layer;
        } else {
            e = layerA;
        }
        i = this.frameSequences[i][yShape % this.frameSequences[i].length] & 0xFF;
        this.drawLayered(g, i, rotation, e, x, y, spxStream, yShape);
    }

    /**
     * Each run fills from the previous run's end up to its own end, so runs (3, 5) and (5, 9)
     * expand to 5, 5, 5, 9, 9; a run whose end is not past the previous one writes nothing.
     */
    protected void readSequences(final DataInputStream dis) throws IOException {
        final int n = dis.readUnsignedByte();
        this.frameSequences = new byte[n][];
        this.sequenceBounds = new short[n * 4];

        // Reused across sequences and only grown, so a sequence no longer than an earlier one
        // allocates no buffer.
        byte[] runBuffer = null;

        for (int frameIndex = 0; frameIndex < n; frameIndex++) {

            final int runCount = dis.readUnsignedByte();

            // An empty sequence keeps bounds 0, 0, 0, 0 rather than the sentinel, so its bounds
            // are never computed.
            if (runCount == 0) {
                this.frameSequences[frameIndex] = new byte[0];
                continue;
            }

            if (runBuffer == null || runBuffer.length < runCount << 1) {
                runBuffer = new byte[runCount << 1];
            }

            for (int byteIndex = 0; byteIndex < (runCount << 1); byteIndex++) {
                runBuffer[byteIndex] = dis.readByte();
            }

            // runs are (end index, frame id) pairs; the last end index is the total length
            int totalExpanded = runBuffer[(runCount << 1) - 2];
            this.frameSequences[frameIndex] = new byte[totalExpanded];

            int writeIndex = 0;
            int outCount = 0;

            for (int pos = 0; pos < (runCount << 1); pos += 2) {

                int repeat = runBuffer[pos];
                int frameId = runBuffer[pos + 1];

                for (int k = writeIndex; k < repeat; k++) {
                    this.frameSequences[frameIndex][k] = (byte) frameId;
                    outCount++;
                }

                writeIndex = outCount;
            }

            // Sentinel for getFrameBoundsCached, which fills the rectangle on first use.
            this.sequenceBounds[frameIndex * 4] = 1000;
            this.sequenceBounds[frameIndex * 4 + 1] = 1000;
            this.sequenceBounds[frameIndex * 4 + 2] = -1000;
            this.sequenceBounds[frameIndex * 4 + 3] = -1000;
        }
    }

    public boolean isEmptyFrame(final int i) {
        // Takes a sequence index; also true before readSequences has run.
        return i < 0 || this.frameSequences == null || i >= this.frameSequences.length || this.frameSequences[i].length <= 0;
    }

    public int getSequenceByte(final int i, final int j) {
        // j wraps modulo the sequence length; 0 is returned when not ready or for an empty
        // sequence, the same value as a real frame id 0.
        return this.isReady() && !this.isEmptyFrame(i) ? (this.frameSequences[i][j % this.frameSequences[i].length] & 0xFF) : 0;
    }

    @Override
    public void reset() {
        // Releases layer and parts, drops shapes and sequences, and returns state to 0 so the
        // resource can be read again.
        if (this.layer != null) {
            this.layer.clear();
            this.layer = null;
        }
        this.clearShapes();
        this.clearSequences();
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; ++i) {
                if (this.parts[i] != null) {
                    this.parts[i].release();
                }
            }
            this.parts = null;
        }
        this.state = 0;
    }

    @Override
    public boolean isValid() {
        // Ready only when every part is ready and the layer is null or loaded. A part that is not
        // ready is queued only when the manager has nothing pending, so at most one is queued per
        // call; then all frame and sequence bounds are filled with updating set, so fixedBounds
        // does not short-circuit getFrameBoundsCached.
        boolean result = false;
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; ++i) {
                if (!this.parts[i].isReady()) {
                    if (!ResourceManager.getInstance().hasPending()) {
                        ResourceManager.getInstance().enqueue(this.parts[i].asScene());
                    }
                    return result;
                }
            }
        }
        if (this.layer == null || this.layer.isLoaded()) {
            Sprite2.updating = true;
            for (int i = 0; i < this.frameShapes.length; ++i) {
                this.computeBounds(i);
            }
            for (int i = 0; i < this.frameSequences.length; ++i) {
                this.getFrameBoundsCached(i);
            }
            Sprite2.updating = false;
            result = true;
        }
        return result;
    }

    /**
     * Sequence i's bounds: for j = 0 the cached array itself, which may be fixedBounds,
     * defaultBounds or scratch; otherwise a scratch copy grown by Geometry.inflateRect with j.
     * Missing sequences give 0, 0, 0, 0.
     */
    public short[] getFrameBounds(final int i, final int j) {
        short[] result;
        if (this.frameSequences != null && i < this.frameSequences.length) {
            if (j == 0) {
                result = this.getFrameBoundsCached(i);
            } else {
                ArrayUtils.arraycopy(this.getFrameBoundsCached(i), 0, Sprite2.scratchBounds, 0, 4);
                Geometry.inflateRect(Sprite2.scratchBounds, j);
                result = Sprite2.scratchBounds;
            }
        } else {
            Sprite2.scratchBounds[3] = (Sprite2.scratchBounds[2] = (Sprite2.scratchBounds[1] = (Sprite2.scratchBounds[0] = 0)));
            result = Sprite2.scratchBounds;
        }
        return result;
    }

    public final int getSequenceCount() {
        return (this.frameSequences == null) ? 0 : this.frameSequences.length;
    }

    /**
     * Number of ticks in sequence i, 0 when empty or out of range.
     */
    public int getFrameLength(final int i) {
        return this.isEmptyFrame(i) ? 0 : this.frameSequences[i].length;
    }

    /**
     * Takes a frame index measured by computeBounds; getFrameWidth takes a sequence index instead.
     */
    public int getWidthOf(final int i) {
        short[] rect;
        return this.isReady() ? ((rect = computeBounds(i))[2] - rect[0]) : 0;
    }

    public int getHeightOf(final int i) {
        short[] rect;
        return this.isReady() ? ((rect = computeBounds(i))[3] - rect[1]) : 0;
    }

    /**
     * Nothing to unload here; LazySprite releases its acquired parts.
     */
    public void unloadParts() {
    }

    /**
     * Sequence index; fixedBounds wins when present.
     */
    public int getFrameWidth(final int i) {
        final short[] rect;
        return (rect = getFrameBoundsCached(i))[2] - rect[0];
    }

    /**
     * Stream layout: type byte, optional fixed bounds, part names, layer, shapes, then sequences;
     * every named part is acquired at once, and the stream is closed after a complete read.
     */
    @Override
    public void readFrom(final DataInputStream dataInputStream) throws IOException {
        this.type = dataInputStream.readUnsignedByte();
        // For example 0x85 sets useLargeCoords and leaves type 5.
        Sprite2.useLargeCoords = ((this.type & 0x80) != 0x0);
        this.type &= 0x7F;
        if (dataInputStream.readBoolean()) {
            this.fixedBounds = new short[] { dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readShort() };
            // Stored as x, y, width, height and turned into edges: 10, 20, 30, 40 becomes 10, 20,
            // 40, 60.
            this.fixedBounds[2] += this.fixedBounds[0];
            this.fixedBounds[3] += this.fixedBounds[1];
        }
        final int unsignedByte = dataInputStream.readUnsignedByte();
        if (unsignedByte > 0) {
            this.parts = new CacheHandle[unsignedByte];
            for (int i = 0; i < unsignedByte; ++i) {
                this.parts[i] = ResourceManager.acquireScene(dataInputStream.readUTF());
            }
        }
        (this.layer = new KeyedEntries()).read(dataInputStream);
        this.readShapes(dataInputStream);
        this.readSequences(dataInputStream);
        dataInputStream.close();
    }

    public int getFrameHeight(final int i) {
        final short[] rect;
        return (rect = getFrameBoundsCached(i))[3] - rect[1];
    }

    /**
     * Frame n's bounds, computed once as the union of its shapes and copied into scratchBounds; an
     * out-of-range frame gives defaultBounds. Only the left edge is tested for the sentinel, so a
     * frame whose shapes were all skipped stays empty and is recomputed on each call, and parts
     * acquired after the first computation are not reflected.
     */
    public short[] computeBounds(final int n) {
        short[] result;
        if (n * 4 >= this.bounds.length || n < 0) {
            result = Sprite2.defaultBounds;
        } else {
            final int shapeBase = n * 4;

            // 1000 marks bounds that have not been computed yet
            if (this.bounds[shapeBase] == 1000) {
                final short[] sc = this.frameShapes[n];
                final int shapeCount = this.frameShapes[n].length / 5;
                for (int i = 0; i < shapeCount; ++i) {
                    short dx = sc[5 * i + 2];
                    short dy = sc[5 * i + 3];
                    final short idx = sc[5 * i + 0];
                    final short frameId = sc[5 * i + 1];
                    final short packedRot = this.frameShapes[n][5 * i + 4];
                    final int rot = packedRot & 0x7F;
                    if ((packedRot & 0x80) != 0x0) {
                        // A slot is null when a part is not acquired yet, as LazySprite leaves it;
                        // it adds nothing.
                        if (this.parts[idx] == null) {
                            continue;
                        }
                        final AnimatedSprite as = this.parts[idx].asScene();
                        if (rot != 0) {
                            final int[] array3 = Geometry.mirrorPoint(-as.getFrameField(frameId, 2), -as.getFrameField(frameId, 3), rot);
                            if (array3[0] > 0) {
                                dx -= array3[0];
                            }
                            if (array3[1] > 0) {
                                dy -= array3[1];
                            }
                        }
                        // Rotation codes above 3 swap the part's fields 2 and 3 as width and
                        // height.
                        if (rot > 3) {
                            Geometry.unionRectAt(this.bounds, shapeBase, dx, dy, (short) (dx + as.getFrameField(frameId, 3)), (short) (dy + as.getFrameField(frameId, 2)));
                        } else {
                            Geometry.unionRectAt(this.bounds, shapeBase, dx, dy, (short) (dx + as.getFrameField(frameId, 2)), (short) (dy + as.getFrameField(frameId, 3)));
                        }
                    } else {
                        if ((byte) idx == -1 || this.layer.entries[idx] == null) {
                            continue;
                        }
                        // Layer shapes use the nested sprite's sequence bounds for frameId, grown
                        // by the rotation code and moved by dx, dy.
                        ArrayUtils.arraycopy(this.layer.entries[idx].asAnimation().getFrameBoundsCached(frameId), 0, Sprite2.scratchBounds, 0, 4);
                        Geometry.inflateRect(Sprite2.scratchBounds, rot);
                        Geometry.offsetRect(Sprite2.scratchBounds, dx, dy);
                        Geometry.unionWithRect(this.bounds, shapeBase, Sprite2.scratchBounds);
                    }
                }
            }
            ArrayUtils.arraycopy(this.bounds, shapeBase, Sprite2.scratchBounds, 0, 4);
            result = Sprite2.scratchBounds;
        }
        return result;
    }

    /**
     * Sequence i's bounds as the union of its frames, filled on first use. Only changes of frame
     * id are unioned, so 5, 5, 5, 9, 9, 5 unions frames 5, 9 and 5. Not ready or out of range
     * gives defaultBounds, and fixedBounds takes precedence unless updating.
     */
    public short[] getFrameBoundsCached(final int i) {
        short[] result;
        if (!this.isReady() || this.frameSequences == null || i >= this.frameSequences.length) {
            result = Sprite2.defaultBounds;
        } else if (this.fixedBounds != null && !Sprite2.updating) {
            result = this.fixedBounds;
        } else {
            final int base = i * 4;
            if (this.sequenceBounds[base] == 1000) {
                final byte[] sequence = this.frameSequences[i];
                int last = -1;
                for (int j = 0; j < sequence.length; ++j) {
                    if (sequence[j] != last) {
                        last = sequence[j];
                        Geometry.unionWithRect(this.sequenceBounds, base, this.computeBounds(last & 0xFF));
                    }
                }
            }
            ArrayUtils.arraycopy(this.sequenceBounds, base, Sprite2.scratchBounds, 0, 4);
            result = Sprite2.scratchBounds;
        }
        return result;
    }

    public void onPartLoaded(final int i) {
    }

    /**
     * Per shape the stream holds the packed rotation byte first, then index, id, dx and dy. The
     * rotation is read signed, so its 0x80 bit survives as a negative short that still passes the
     * 0x80 test, while index 255 becomes the -1 skip marker when cast back to byte. Coordinates
     * are signed bytes unless readFrom set useLargeCoords.
     */
    protected void readShapes(final DataInputStream dataInputStream) throws IOException {
        final int frameCount = dataInputStream.readUnsignedByte();
        this.frameShapes = new short[frameCount][];
        this.bounds = new short[frameCount * 4];
        for (int i = 0; i < frameCount; ++i) {
            final int shapeCount = dataInputStream.readUnsignedByte();
            this.frameShapes[i] = new short[shapeCount * 5];
            for (int j = 0; j < shapeCount; ++j) {
                this.frameShapes[i][5 * j + 4] = dataInputStream.readByte();
                this.frameShapes[i][5 * j] = (short) dataInputStream.readUnsignedByte();
                this.frameShapes[i][5 * j + 1] = (short) dataInputStream.readUnsignedByte();
                if (Sprite2.useLargeCoords) {
                    this.frameShapes[i][5 * j + 2] = IoUtil.readSignedVarShort(dataInputStream);
                    this.frameShapes[i][5 * j + 3] = IoUtil.readSignedVarShort(dataInputStream);
                } else {
                    this.frameShapes[i][5 * j + 2] = dataInputStream.readByte();
                    this.frameShapes[i][5 * j + 3] = dataInputStream.readByte();
                }
            }
            // Starts as the empty rectangle that computeBounds grows by union.
            this.bounds[i * 4] = 1000;
            this.bounds[i * 4 + 1] = 1000;
            this.bounds[i * 4 + 2] = -1000;
            this.bounds[i * 4 + 3] = -1000;
        }
    }
}
