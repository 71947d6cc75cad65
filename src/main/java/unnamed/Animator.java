/*
 * Chooses, from an angle or a key, which sequence of a sprite animation to play and with which
 * transform code, then steps through that sequence one tick at a time and draws its current frame.
 * frameFor reads the byte table, where table[0] is the mode and later entries are sequence indices
 * or key pairs, and as a side effect sets direction. seekTo and setIndex store the chosen index,
 * while advance, setStart and setIndex move step and refresh frame from the sequence. draw repeats
 * the lookup on every call before drawing, so the frame is drawn with the direction found for that
 * call's angle. release clears the handle and table.
 */
package unnamed;

public class Animator {
    /**
     * Frame id read from the current sequence at step; draw hands it to the sprite as a frame
     * index, not a sequence index.
     */
    public int frame;
    /**
     * Position within the current sequence; advance wraps it to 0 at the sequence length, and
     * setStart sets it to -1 so the next advance lands on 0.
     */
    public int step;
    /**
     * Transform code left by the most recent frameFor call, including failed lookups, which reset
     * it to 0; draw and getBounds pass it on to the sprite.
     */
    private int direction;
    /**
     * Its asAnimation result is the Sprite2 that owns the sequences and frames used here.
     */
    public CacheHandle sprite;
    /**
     * table[0] selects the mapping mode in frameFor; the remaining entries are signed bytes, so a
     * stored index above 127 reads back negative and seekTo treats it as no match.
     */
    public byte[] table;
    public int rotation;
    /**
     * Sequence currently played; -1 after construction when the lookup for angle 0 finds nothing.
     */
    public int index;

    /**
     * The constructor maps angle 0 at once, so index and direction are set before the first draw;
     * step and frame start at 0.
     */
    private Animator(final CacheHandle res, final byte[] table, final int rotation) {
        this.sprite = res;
        this.table = table;
        this.rotation = rotation;
        this.index = this.frameFor(0);
    }

    /**
     * Wraps the handle returned by ResourceManager.acquireAnimation for path; the table array is
     * kept by reference, not copied.
     */
    public static Animator create(final String path, final byte[] table, final int rotation) {
        return new Animator(ResourceManager.acquireAnimation(path), table, rotation);
    }

    /**
     * When the new sequence is no longer than the current step, one advance wraps step to 0 and
     * reloads frame; otherwise step and frame are kept, so switching direction mid-animation
     * continues from the same position. Example: step 5 and a 3-tick sequence give step 6, which
     * wraps to 0, and frame becomes the sequence's first byte.
     */
    public void setIndex(final int index) {
        this.index = index;
        if (this.sprite.isReady() && this.step >= this.sprite.asAnimation().getFrameLength(this.index)) {
            this.advance();
        }
    }

    /**
     * Draws nothing while the handle is not ready or the angle maps to no sequence; the stored
     * frame is drawn with direction as transform, and the frame is not stepped here, so callers
     * advance it separately.
     */
    public void draw(final Graphics g, final int x, final int y, final int angle) {
        if (!this.sprite.isReady() || !this.seekTo(angle)) {
            return;
        }
        this.sprite.asAnimation().drawWithLayer(g, frame, null, x, y, direction, 0);
    }

    /**
     * Returns null when released, not ready or index is negative; otherwise the sequence bounds
     * for the current direction, which may be a shared array in Sprite2 that the next bounds query
     * overwrites, so copy it before keeping it.
     */
    public short[] getBounds() {
        return this.sprite != null && this.sprite.isReady() && this.index >= 0 ? this.sprite.asAnimation().getFrameBounds(this.index, this.direction) : null;
    }

    /**
     * The copy shares the same table array and gets its handle from copyHandle; it starts over at
     * angle 0 with step and frame 0 rather than carrying over this animator's position.
     */
    public Animator copy() {
        return new Animator(this.sprite.copyHandle(), this.table, this.rotation);
    }

    /**
     * Returns false and leaves index and step untouched when frameFor gives a negative value;
     * direction, though, has already been updated by frameFor.
     */
    public boolean seekTo(final int n) {
        final int found = this.frameFor(n);
        boolean ok = true;
        if (found < 0) {
            ok = false;
        } else {
            this.setIndex(found);
        }
        return ok;
    }

    /**
     * Length in ticks of the current sequence; 0 while the handle is not ready and, as
     * getFrameLength reports, for an out-of-range or empty sequence.
     */
    public int getFrameCount() {
        return !this.sprite.isReady() ? 0 : this.sprite.asAnimation().getFrameLength(this.index);
    }

    /**
     * Maps n to a sequence index from table and stores the matching transform code in direction,
     * returning -1 for an unknown mode or an unmatched key. Modes 3 to 10 split the circle into
     * equal sectors centred on 0: four for modes 3 and 4, eight for 5 and 6, twelve for 7 and 8,
     * sixteen for 9 and 10; the sector just below 360 computes one past the last case and falls to
     * default, which matches sector 0. Example in mode 7: n = 200 gives (200 + 15) / 30 = 7, so
     * code 3 and table[2].
     */
    public int frameFor(int n) {
        // mode 11 maps exact values, all others use an angle in 0..359
        switch (this.table[0]) {
            case 11: {
                break;
            }
            default: {
                // Brings negative angles into range first; -30 becomes 330, so the sector formulas
                // below never see a negative value.
                while (n < 0) {
                    n += 360;
                }
                n %= 360;
                break;
            }
        }
        // Reset before every lookup, so modes and sectors that set no code leave 0.
        this.direction = 0;
        switch (this.table[0]) {
            case 0: {
                return this.table[1];
            }
            case 1: {
                // Exactly 180 still picks table[2]; only 181 to 359 pick table[1].
                return (n > 180) ? this.table[1] : this.table[2];
            }
            case 2: {
                // The left half of the circle uses the same sequence as the right half, with
                // transform code 1.
                if (n >= 90 && n < 270) {
                    this.direction = 1;
                    return this.table[1];
                }
                return this.table[1];
            }
            case 3: {
                // For example 100 gives 145 / 90 = 1, so code 4; 315 to 359 give 4 and fall to
                // default like 0 to 44.
                switch ((n + 45) / 90) {
                    case 1: {
                        this.direction = 4;
                        return this.table[1];
                    }
                    case 2: {
                        this.direction = 1;
                        return this.table[1];
                    }
                    case 3: {
                        this.direction = 7;
                        return this.table[1];
                    }
                    default: {
                        return this.table[1];
                    }
                }
            }
            case 4: {
                // Same quadrants as mode 3 over three table entries; quadrant 2 uses table[3] with
                // code 1, and the default (quadrant 0 and 315 to 359) uses table[3] with code 0.
                switch ((n + 45) / 90) {
                    case 1: {
                        return this.table[2];
                    }
                    case 2: {
                        this.direction = 1;
                        return this.table[3];
                    }
                    case 3: {
                        return this.table[1];
                    }
                    default: {
                        return this.table[3];
                    }
                }
            }
            case 5: {
                // Eight 45-degree sectors; n = 90 gives 113 / 45 = 2, so table[1] with code 4, and
                // n of 337 or more reaches 8 and uses the default.
                switch ((n + 23) / 45) {
                    case 1: {
                        return this.table[2];
                    }
                    case 2: {
                        this.direction = 4;
                        return this.table[1];
                    }
                    case 3: {
                        this.direction = 1;
                        return this.table[2];
                    }
                    case 4: {
                        this.direction = 1;
                        return this.table[1];
                    }
                    case 5: {
                        this.direction = 6;
                        return this.table[2];
                    }
                    case 6: {
                        this.direction = 7;
                        return this.table[1];
                    }
                    case 7: {
                        this.direction = 7;
                        return this.table[2];
                    }
                    default: {
                        return this.table[1];
                    }
                }
            }
            case 6: {
                // Eight sectors over five table entries; the default covers sector 0 and n of 337
                // or more, giving table[3].
                switch ((n + 23) / 45) {
                    case 1: {
                        return this.table[5];
                    }
                    case 2: {
                        return this.table[2];
                    }
                    case 3: {
                        this.direction = 1;
                        return this.table[5];
                    }
                    case 4: {
                        this.direction = 1;
                        return this.table[3];
                    }
                    case 5: {
                        this.direction = 1;
                        return this.table[4];
                    }
                    case 6: {
                        return this.table[1];
                    }
                    case 7: {
                        return this.table[4];
                    }
                    default: {
                        return this.table[3];
                    }
                }
            }
            case 7: {
                // Twelve 30-degree sectors; n from 345 up gives 12 and takes the default together
                // with sector 0.
                switch ((n + 15) / 30) {
                    case 1: {
                        return this.table[2];
                    }
                    case 2: {
                        this.direction = 5;
                        return this.table[2];
                    }
                    case 3: {
                        this.direction = 4;
                        return this.table[1];
                    }
                    case 4: {
                        this.direction = 4;
                        return this.table[2];
                    }
                    case 5: {
                        this.direction = 1;
                        return this.table[2];
                    }
                    case 6: {
                        this.direction = 1;
                        return this.table[1];
                    }
                    case 7: {
                        this.direction = 3;
                        return this.table[2];
                    }
                    case 8: {
                        this.direction = 6;
                        return this.table[2];
                    }
                    case 9: {
                        this.direction = 7;
                        return this.table[1];
                    }
                    case 10: {
                        this.direction = 7;
                        return this.table[2];
                    }
                    case 11: {
                        this.direction = 2;
                        return this.table[2];
                    }
                    default: {
                        return this.table[1];
                    }
                }
            }
            case 8: {
                // Twelve sectors over four table entries; the default returns table[2] with code
                // 0.
                switch ((n + 15) / 30) {
                    case 1: {
                        return this.table[4];
                    }
                    case 2: {
                        this.direction = 5;
                        return this.table[4];
                    }
                    case 3: {
                        return this.table[2];
                    }
                    case 4: {
                        this.direction = 4;
                        return this.table[4];
                    }
                    case 5: {
                        this.direction = 1;
                        return this.table[4];
                    }
                    case 6: {
                        this.direction = 1;
                        return this.table[2];
                    }
                    case 7: {
                        this.direction = 1;
                        return this.table[3];
                    }
                    case 8: {
                        this.direction = 7;
                        return this.table[3];
                    }
                    case 9: {
                        return this.table[1];
                    }
                    case 10: {
                        this.direction = 6;
                        return this.table[3];
                    }
                    case 11: {
                        return this.table[3];
                    }
                    default: {
                        return this.table[2];
                    }
                }
            }
            case 9: {
                // Sixteen 22.5-degree sectors: doubling before dividing by 45 keeps integer steps,
                // e.g. n = 45 gives 56 * 2 / 45 = 2 and table[3]; n from 349 up gives 16 and the
                // default.
                switch ((n + 11) * 2 / 45) {
                    case 1: {
                        return this.table[2];
                    }
                    case 2: {
                        return this.table[3];
                    }
                    case 3: {
                        this.direction = 5;
                        return this.table[2];
                    }
                    case 4: {
                        this.direction = 4;
                        return this.table[1];
                    }
                    case 5: {
                        this.direction = 4;
                        return this.table[2];
                    }
                    case 6: {
                        this.direction = 1;
                        return this.table[3];
                    }
                    case 7: {
                        this.direction = 1;
                        return this.table[2];
                    }
                    case 8: {
                        this.direction = 1;
                        return this.table[1];
                    }
                    case 9: {
                        this.direction = 3;
                        return this.table[2];
                    }
                    case 10: {
                        this.direction = 3;
                        return this.table[3];
                    }
                    case 11: {
                        this.direction = 6;
                        return this.table[2];
                    }
                    case 12: {
                        this.direction = 7;
                        return this.table[1];
                    }
                    case 13: {
                        this.direction = 7;
                        return this.table[2];
                    }
                    case 14: {
                        this.direction = 7;
                        return this.table[3];
                    }
                    case 15: {
                        this.direction = 2;
                        return this.table[2];
                    }
                    default: {
                        return this.table[1];
                    }
                }
            }
            case 10: {
                // Same sixteen sectors as mode 9, spread over table[1] to table[7].
                switch ((n + 11) * 2 / 45) {
                    case 1: {
                        return this.table[5];
                    }
                    case 2: {
                        return this.table[7];
                    }
                    case 3: {
                        this.direction = 5;
                        return this.table[5];
                    }
                    case 4: {
                        return this.table[2];
                    }
                    case 5: {
                        this.direction = 4;
                        return this.table[5];
                    }
                    case 6: {
                        this.direction = 1;
                        return this.table[7];
                    }
                    case 7: {
                        this.direction = 1;
                        return this.table[5];
                    }
                    case 8: {
                        this.direction = 1;
                        return this.table[3];
                    }
                    case 9: {
                        this.direction = 1;
                        return this.table[4];
                    }
                    case 10: {
                        this.direction = 1;
                        return this.table[6];
                    }
                    case 11: {
                        this.direction = 7;
                        return this.table[4];
                    }
                    case 12: {
                        return this.table[1];
                    }
                    case 13: {
                        this.direction = 6;
                        return this.table[4];
                    }
                    case 14: {
                        return this.table[6];
                    }
                    case 15: {
                        return this.table[4];
                    }
                    default: {
                        return this.table[3];
                    }
                }
            }
            case 11: {
                // Key and result pairs start at table[3]: the first pair whose key byte equals n
                // returns its result, so duplicate keys resolve to the earliest; n is not
                // normalised here, and since keys are signed bytes only -128 to 127 can match.
                for (int i = 3; i < this.table.length; i += 2) {
                    if (n == this.table[i]) {
                        return this.table[i + 1];
                    }
                }
                break;
            }
        }
        // Reached for mode 11 with no matching key and for any mode outside 0 to 11.
        return -1;
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    /**
     * Steps one tick, wrapping at the sequence length, and reloads frame from the sequence; does
     * nothing while the handle is not ready. A sequence of length 0 keeps step and frame at 0,
     * since getSequenceByte returns 0 for empty sequences.
     */
    public void advance() {
        if (this.sprite.isReady()) {
            ++this.step;
            if (this.step >= this.sprite.asAnimation().getFrameLength(this.index)) {
                this.step = 0;
            }
            this.frame = this.sprite.asAnimation().getSequenceByte(this.index, this.step);
        }
    }

    /**
     * Restarts at the first tick of index: step becomes -1 and advance moves it to 0 with frame
     * set to the sequence's first byte. If the handle is not ready, step stays -1 and the next
     * advance that runs still lands on 0.
     */
    public void setStart(final int index) {
        this.index = index;
        this.step = -1;
        this.advance();
    }

    /**
     * Afterwards every method but getBounds dereferences a null field, so the animator must not be
     * used again.
     */
    public void release() {
        this.sprite.release();
        this.sprite = null;
        this.table = null;
    }
}
