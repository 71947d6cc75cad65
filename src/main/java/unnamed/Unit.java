/*
 * Models one actor on the map. It keeps numeric attributes in an IntMap and flags in a BitSet, and
 * it follows queued paths of packed points. Moves are clipped against map tiles (findPath) and
 * against other units (checkPathFree), with sideways sliding when blocked. It draws its sprite and
 * stacked overhead labels. update() drives each tick in order: display mode, timer hook, path
 * intake (handlePath to pathQueue, processPath to pathBuffer, setPathRange), then either
 * advancePath or updateRecovery, the bubble script, the current action's handler, and effects.
 * Several methods return the shared Geometry.results array, so callers must read each result
 * before the next such call.
 */
package unnamed;

import main.GameMain;

public class Unit extends AnimatedSprite2 {
    /**
     * Box offsets relative to posX/posY: index 0 is the left edge, 1 the top, 2 the right and 3
     * the bottom. findPath, checkPathFree and getOverlap all read the box this way. Every unit's
     * dirTable refers to this one array, since the constructor assigns the reference and does not
     * copy it.
     */
    private static int[] DIR_OFFSETS = {1000, 1000, -1000, -1000};
    /**
     * Fixed parameters passed to ScriptedSprite.spawn when queueRender plays the optional extra
     * effect.
     */
    private static final short[] SFX_PARAMS = new short[]{2, 6, 0, 0, 0};
    /**
     * Pixels per movement step. setDirection2, aimAt, stepAlongAngle and advancePath read it, and
     * it is reloaded from attr 21 when a path starts or ends.
     */
    public int speed;
    /**
     * Current action id, mirrored into attr 14 by setAction. update() dispatches on it each tick.
     */
    public int currentAction;
    /**
     * pathIndex is the point in pathBuffer now being walked toward; pathLength is the exclusive
     * end of the active range.
     */
    int pathIndex;
    int pathLength;
    /**
     * advancePath state: stepLength is the distance from the segment start to be reached this
     * tick, and cost is the squared distance of the last pixel minus stepLength squared.
     */
    int cost;
    int stepLength;
    /**
     * The first neighbor found by checkPathBlocked whose box crosses the probe lines.
     */
    AnimatedSprite2 blocker;
    public Unit target;
    /**
     * Set by setAction(3) to lastFrameTime plus delayFrames.
     */
    long stateTimer;
    int delayFrames;
    /**
     * textOffset as it stood at the end of the last render. getYOffset with mask 8192 uses it to
     * place something above all overlays drawn so far.
     */
    int lastHeight;
    /**
     * Running height of the overlays stacked above the head during one render pass. It is reset to
     * zero at the start of render.
     */
    int textOffset;
    protected int counter;
    /**
     * Recent packed position-and-direction keys written by recordPathPoint. historyCount is the
     * used length and historyTime the start of the current 320-unit window.
     */
    protected int[] pathHistory;
    protected int historyCount;
    protected long historyTime;
    /**
     * The last key seen by recordPathPoint. A repeat of it means the unit has not moved or turned.
     */
    protected int lastKey;
    /**
     * Stagger for floating numbers: each queueRender adds 6 and each update subtracts 1.
     */
    private int cooldown;
    /**
     * Size of the name bubble, clamped by setName to 100 wide and 48 high.
     */
    private int nameWidth;
    private int nameHeight;
    // Fractional movement remainders (10-bit fixed point).
    private int subX;
    private int subY;
    /**
     * Whole-pixel displacement for one step, produced by setDirection2, aimAt or stepAlongAngle
     * and consumed by stepTowardTarget.
     */
    int moveX;
    int moveY;
    int pending = 0;
    /**
     * Slot 0 holds an animation name and slot 1 a boxed Integer id, set by setExtraEffect and read
     * by queueRender.
     */
    Object[] extraSlots = new Object[2];
    /**
     * Second script runner for one-shot scripts started by sendSelect. update() runs it while flag
     * 8 is set.
     */
    ScriptRunner bubble = new ScriptRunner(this);
    /**
     * The body animation is drawn only while this is 0. The overlays from render are drawn
     * whatever its value.
     */
    public byte facing = 0;
    /**
     * Despite its name, this is the frame number up to which the name bubble is drawn. render
     * compares it with GameMain.frameCount.
     */
    private int labelWidth = 0;
    /**
     * Number of frames a short name stays visible after setName.
     */
    private int defaultLabelWidth = 150;
    private String name = "";
    /**
     * Until lastFrameTime passes this value, updateRecovery keeps flag 4 (moving) set.
     */
    private long nextActionTime = 0L;
    public int unitId;
    public int mode;
    /**
     * Flags read through hasFlag, which reports false for every index while the unit is invisible.
     */
    BitSet flagSet;
    IntMap attributes;
    int[] dirTable;
    /**
     * True when advancePath must start a new segment toward pathBuffer[pathIndex] instead of
     * continuing the current walker.
     */
    boolean moving;
    int viewWidth;
    /**
     * Packed path points. Growth happens only in processPath, when the queue outgrows the buffer.
     */
    public int[] pathBuffer;
    /**
     * Walks the current segment pixel by pixel for advancePath.
     */
    LineWalker pathWalker;
    /**
     * Incoming path points appended by handlePath and drained by processPath.
     */
    IntList pathQueue;
    /**
     * Reused result list. collectCollidingUnits clears and refills it on every checkPathFree call.
     */
    ObjectList neighbors;
    KeyedEntries spriteSet;
    public SmallIntMap effects;
    public ScriptRunner script;
    /**
     * Chaser followers keyed by unitId. They are laid out by updateChildPaths.
     */
    SmallIntMap children;
    /**
     * Makes the next handlePath call trim leading points for mode 2. It is set again by reset.
     */
    private boolean firstUpdate;

    /**
     * Starts in mode 2. The unit id is also stored as attr 41; setAttr has no side effect for that
     * key, so it is only stored.
     */
    public Unit(int unitId) {
        this.unitId = unitId;
        this.mode = 2;
        this.flagSet = new BitSet();
        this.attributes = new IntMap();
        this.dirTable = DIR_OFFSETS;
        this.moving = false;
        this.viewWidth = 320;
        this.pathBuffer = new int[10];
        this.pathWalker = new LineWalker();
        this.pathQueue = new IntList(10);
        this.neighbors = new ObjectList(4);
        this.spriteSet = new KeyedEntries();
        this.effects = new SmallIntMap();
        this.script = new ScriptRunner(this);
        this.children = new SmallIntMap();
        this.firstUpdate = true;
        this.setAttr(41, unitId);
    }

    // The direction is stored in bit 30 and bits 14-15 of a packed path point.
    public static final int decodeDirection(int packed) {
        // Example: bit 30 set and bits 14-15 equal to 2 give (packed >>> 28 & 4) = 4 plus (packed
        // >>> 14 & 3) = 2, so the direction is 6.
        return packed >>> 28 & 4 | packed >>> 14 & 3;
    }

    /**
     * Finds a sideways shift that lets a blocked axis-aligned move go through. For a vertical move
     * (dx 0) it probes along x, and for a horizontal one along y, up to limit pixels each way. At
     * each offset it asks whether (dx, dy) would be clear of both tiles and units, keeping the
     * nearest backward hit and preferring a forward hit only if it is nearer. The answer is
     * clamped to speed. Example with speed 4: back free at 6 and forward at 3 returns 3; back at 2
     * with forward first at 3 returns -2. A diagonal move gets 0.
     */
    private int computeMoveStep(int x, int y, int dx, int dy, int limit) {
        int result = 0;
        int stepX;
        int stepY;
        int maxBack;
        int maxForward;
        if (dx == 0) {
            // The probe toward negative x returns a negative distance, so it is negated to get a
            // positive count of free pixels behind.
            maxBack = -this.findPath(x, y, -limit, 0)[1];
            maxForward = this.findPath(x, y, limit, 0)[1];
            stepX = 1;
            stepY = 0;
        } else if (dy == 0) {
            maxBack = -this.findPath(x, y, 0, -limit)[2];
            maxForward = this.findPath(x, y, 0, limit)[2];
            stepX = 0;
            stepY = 1;
        } else {
            stepX = 0;
            stepY = 0;
            maxBack = 0;
            maxForward = 0;
        }

        if (maxBack > 0) {
            for (int i = 1; i <= maxBack; ++i) {
                int[] hit = this.findPath(x - stepX * i, y - stepY * i, dx, dy);
                // hit[1] and hit[2] are read as arguments before checkPathFree runs, because both
                // calls write into the same shared result array.
                if (hit[0] > 0 && this.checkPathFree(x - stepX * i, y - stepY * i, hit[1], hit[2])[0] > 0) {
                    result = -i;
                    break;
                }
            }
        }

        if (maxForward > 0) {
            for (int i = 1; i <= maxForward; ++i) {
                int[] hit = this.findPath(stepX * i + x, stepY * i + y, dx, dy);
                if (hit[0] > 0 && this.checkPathFree(stepX * i + x, stepY * i + y, hit[1], hit[2])[0] > 0 && (result == 0 || i < Math.abs(result))) {
                    return i > 0 ? Math.min(this.speed, i) : -Math.min(this.speed, -i);
                }
            }
        }

        // When result is 0 this also yields 0, so the caller makes no sideways step.
        return result > 0 ? Math.min(this.speed, result) : -Math.min(this.speed, -result);
    }

    /**
     * Any visible unit other than this one whose box intersects bounds is added. Each value in
     * WorldState.objects is cast to Unit.
     */
    private ObjectList collectCollidingUnits(int[] bounds) {
        this.neighbors.clear();
        int size = WorldState.objects.size();

        for (int i = 0; i < size; ++i) {
            Unit actor = (Unit) WorldState.objects.valueAt(i);
            if (actor.visible && actor != this && actor.isPathClear(bounds)) {
                this.neighbors.add(actor);
            }
        }

        return this.neighbors;
    }

    /**
     * Tests two probe lines against each collected neighbor: a horizontal line at y across the x
     * span and a vertical line at x across the y span. The rectangle runs from (x, y) back by (dx,
     * dy). checkPathFree zeroes one span for axis-aligned moves, so only the leading edge is
     * probed.
     */
    private boolean checkPathBlocked(int x, int y, int dx, int dy) {
        boolean hit = false;
        int[] bounds = Geometry.normalizeRect(x, y, x - dx, y - dy);
        int x0 = bounds[0];
        int x1 = bounds[2];
        int y0 = bounds[1];
        int y1 = bounds[3];

        for (int i = 0; i < this.neighbors.size(); ++i) {
            Unit n = (Unit) this.neighbors.get(i);
            if (n.isPointReachable(x0, y, x1, y) || n.isPointReachable(x, y0, x, y1)) {
                this.blocker = n;
                hit = true;
                break;
            }
        }

        return hit;
    }

    // Moves an in-tile offset by one step and carries over into the tile index.
    private int[] adjustStepAxis(int direction, int distanceA, int distanceB, int tileIndexIO) {
        // distanceA enters as the tile size and returns as the new offset. Example with size 8:
        // direction +1 and offset 7 give d = 8, so the tile index goes up and the offset becomes
        // 0. Direction -1 and offset 1 give d = 0, so the index goes down and the offset is
        // returned as 8. The results go into the shared Geometry.results array.
        int d = distanceB + direction;
        if (direction > 0) {
            if (d >= distanceA) {
                tileIndexIO += direction;
                distanceA = 0;
            } else {
                distanceA = d;
            }
        } else if (d <= 0) {
            tileIndexIO += direction;
        } else {
            distanceA = d;
        }

        Geometry.results[0] = distanceA;
        Geometry.results[1] = tileIndexIO;
        return Geometry.results;
    }

    /**
     * Bits 0-1 of dir go into bits 14-15 of the packed point, and bit 2 into bit 30.
     */
    public static final int encodeDirection(int packed, int dir) {
        // The OR assumes those bits of packed are clear. Example: dir 6 sets bit 30 and puts 2
        // into bits 14-15, which decodeDirection turns back into 6.
        return (dir & 4) << 28 | packed | (dir & 3) << 14;
    }

    /**
     * Places each child using row count-1 of GameConfig.moveOffsets, with one (x, y) pair per
     * child index. With 2 children, child 0 takes entries [1][0] and [1][1], and child 1 takes
     * [1][2] and [1][3]. The table therefore needs a row for every child count, with two entries
     * per child. It is rerun on every add and remove.
     */
    void updateChildPaths() {
        int count = this.children.size();

        for (int i = 0; i < count; ++i) {
            Chaser part = (Chaser) this.children.valueAt(i);
            int offX = GameConfig.moveOffsets[count - 1][i * 2];
            int offY = GameConfig.moveOffsets[count - 1][i * 2 + 1];
            part.setOffset(offX, offY);
        }

    }

    private boolean isHumanControlled() {
        return this.mode == 2 && this.hasRangeToTarget();
    }

    /**
     * True when the script variable table's findIndex returns a non-negative index for this unit's
     * id.
     */
    private boolean hasRangeToTarget() {
        return main.ScriptRunner.variables.findIndex(14, 10, 41, this.unitId) >= 0;
    }

    /**
     * Runs only when points are queued and no path is being followed (flag 5). The queue is
     * drained in a single step: buffer grown if needed, points copied, queue cleared, and
     * Geometry.simplifyPath returns the new point count. If attr 21 gives speed 0 the drained
     * points are never started.
     */
    void processPath() {
        if (this.pathQueue.size() > 0 && !this.hasFlag(5)) {
            int size = this.pathQueue.size();
            if (size > this.pathBuffer.length) {
                this.pathBuffer = new int[size];
            }

            System.arraycopy(this.pathQueue.values, 0, this.pathBuffer, 0, this.pathQueue.size());
            this.pathQueue.clear();
            size = Geometry.simplifyPath(this.pathBuffer, size);
            this.speed = this.getAttr(21);
            if (this.speed > 0) {
                this.setPathRange(0, size);
            }
        }

    }

    public final void stepAlongAngle(int angle) {
        // Trig values are scaled by 1024 and the low 10 bits carry over to the next step. Example:
        // cos 512 with speed 3 gives 1536, so this step moves 1 pixel and keeps 512. The next step
        // gives 1536 + 512 = 2048, so it moves 2 pixels and keeps 0.
        this.moveX = Geometry.cosDegrees(angle) * this.speed + this.subX;
        this.moveY = Geometry.sinDegrees(angle) * this.speed + this.subY;
        this.subX = this.moveX & 1023;
        this.subY = this.moveY & 1023;
        this.moveX >>= 10;
        this.moveY >>= 10;
    }

    @Override
    public int getDirectionCode(int actionId) {
        int result = super.getDirectionCode(actionId);
        if (result == 0) {
            int sex = this.getAttr(34);
            result = super.getDirectionCode(sex << 8 | actionId);
        }

        return result;
    }

    @Override
    public int getStateCode(int stateId) {
        if (this.sprite != null && this.sprite.isReady()) {
            int type;
            if (super.getDirectionCode(stateId) == 0) {
                type = this.sprite.asAnimation().getFrameTypeCount(this.getAttr(34) << 8 | stateId);
            } else {
                type = super.getStateCode(stateId);
            }

            return type;
        } else {
            return 0;
        }
    }

    /**
     * Ends path following and reloads speed from attr 21. A final point with its sign bit set
     * pushes nextActionTime 320 past the current frame time, so updateRecovery keeps flag 4 set
     * for that long. Mode 2 also turns to face the direction packed into the final point.
     */
    public void resetPath() {
        this.setFlag(5, false);
        this.moving = false;
        this.speed = this.getAttr(21);
        if (this.isPathIndexValid()) {
            // isPathIndexValid guarantees 1 <= pathLength <= pathBuffer.length, so this index is
            // in range.
            int sector = this.pathBuffer[this.pathLength - 1];
            if (sector < 0) {
                this.nextActionTime = GameMain.lastFrameTime + 320L;
            } else {
                this.nextActionTime = GameMain.lastFrameTime;
            }

            if (this.mode == 2) {
                this.setDirection(decodeDirection(sector));
            }
        }

    }

    /**
     * Disposes children and sprite-set entities, then removes this id from the viewport. The
     * children map itself is left as it is.
     */
    public final void dispose() {
        int count = this.children.size();

        int i;
        for (i = 0; i < count; ++i) {
            ((Chaser) this.children.valueAt(i)).dispose();
        }

        Spirit[] entities = this.spriteSet.entities;
        if (entities != null) {
            count = entities.length;

            for (i = 0; i < count; ++i) {
                if (entities[i] != null) {
                    entities[i].dispose();
                }
            }
        }

        GameMain.viewport.removeObject(this.unitId);
    }

    public KeyedEntries getSpriteSet() {
        // In mode 2 while GameConfig2.paused, and only if attrs 34 and 74 exist, the sprite set is
        // borrowed from a shared entry. Example: attr 34 = 1 and attr 74 = 2 build the key
        // 0xFF010203.
        if (this.mode == 2 && GameConfig2.paused && this.attributes.containsKey(34) && this.attributes.containsKey(74)) {
            int key = 0 | this.getAttr(34) << 16;
            key |= this.getAttr(74) << 8;
            key |= 3;
            return WorldState.getOrLoad(0xFF000000 | key).spriteSet;
        } else {
            return this.spriteSet;
        }
    }

    /**
     * Modes 2 and 3 may act only while targeted by the focus unit (flag 2, set in update) or while
     * GameConfig2.hintsOn is set. Every other mode can always act.
     */
    public boolean canAct() {
        boolean result = true;
        switch (this.mode) {
            case 2:
            case 3:
                result = this.hasFlag(2) || GameConfig2.hintsOn;
            default:
                return result;
        }
    }

    /**
     * True for hidden units and for actions 8 and 13. canTarget refuses any unit for which this is
     * true.
     */
    public boolean isSelectable() {
        return !this.visible || this.isInState(8) || this.isInState(13);
    }

    /**
     * Moves along the current segment by growing rings: each tick the walker steps pixels until
     * the squared distance from the segment start reaches stepLength squared, and then stepLength
     * grows by speed. Example with speed 3 on a diagonal: squared distances 2 and 8 give costs -7
     * and -1, and 18 gives 9. Since 1 < 9 the last pixel is undone, leaving the unit at squared
     * distance 8. When the walker runs out, pathIndex advances, and the path ends after the last
     * point.
     */
    public final void advancePath() {
        boolean moved = false;
        if (this.moving) {
            int point = this.pathBuffer[this.pathIndex];
            int x = Geometry.unpackX(point);
            int y = Geometry.unpackY(point);
            this.pathWalker.start(this.posX, this.posY, x, y);
            int dx = this.pathWalker.endX - this.pathWalker.startX;
            int dy = this.pathWalker.endY - this.pathWalker.startY;
            this.stepLength = this.speed;
            this.cost = -this.stepLength * this.stepLength;
            this.moving = false;
            // A zero-length segment leaves moved false. That skips commitPosition and, further
            // down, starts the next segment at once within the same tick.
            if (dx != 0 || dy != 0) {
                moved = true;
            }

            this.setFlag(4, moved);
            // In mode 2 this branch moves nothing and only turns to the direction packed into the
            // previous point. Other modes shift by the whole segment delta through moveBy.
            if (this.mode == 2) {
                if (this.pathIndex > 0) {
                    this.setDirection(decodeDirection(this.pathBuffer[this.pathIndex - 1]));
                }
            } else {
                this.moveBy(dx, dy);
            }
        } else {
            moved = true;
        }

        while (this.pathWalker.hasMore()) {
            int prevCost = this.cost;
            this.pathWalker.advance();
            this.cost = Geometry.squaredDistance(this.pathWalker.currentX, this.pathWalker.currentY, this.pathWalker.startX, this.pathWalker.startY) - this.stepLength * this.stepLength;
            if (this.cost < 0) {
                continue;
            }

            this.stepLength += this.speed;
            if (prevCost < 0 && Math.abs(prevCost) < Math.abs(this.cost)) {
                this.pathWalker.undo();
            }
            break;
        }

        // Short-circuit: when moved is false, commitPosition is not called. This class's
        // commitPosition copies the walker position and returns false, so index advancing always
        // follows.
        if (!moved || !this.commitPosition()) {
            if (!this.pathWalker.hasMore()) {
                ++this.pathIndex;
                if (this.pathIndex >= this.pathLength) {
                    this.resetPath();
                } else {
                    this.moving = true;
                    if (!moved) {
                        this.advancePath();
                    }
                }
            }
        }
    }

    /**
     * Applies one step of (moveX, moveY), clipped first by tiles (findPath) and then by units
     * (checkPathFree). A result code of -1 means no progress at all. In that case an axis-aligned
     * move tries a sideways slide of up to 30 pixels, and a diagonal move tries each axis on its
     * own. Results are copied into locals right away because every call overwrites the shared
     * array. Flag 4 records whether the unit moved.
     */
    public final void stepTowardTarget() {
        int[] path = this.findPath(this.posX, this.posY, this.moveX, this.moveY);
        boolean blocked = path[0] < 0;
        int stepX = path[1];
        int stepY = path[2];
        if (blocked) {
            if (this.moveX == 0) {
                stepX = this.computeMoveStep(this.posX, this.posY, this.moveX, this.moveY, 30);
                if (stepX != 0) {
                    path = this.checkPathFree(this.posX, this.posY, stepX, 0);
                    stepX = path[1];
                }
            } else if (this.moveY == 0) {
                stepY = this.computeMoveStep(this.posX, this.posY, this.moveX, this.moveY, 30);
                if (stepY != 0) {
                    path = this.checkPathFree(this.posX, this.posY, 0, stepY);
                    stepY = path[2];
                }
            } else {
                // With a diagonal move blocked by tiles, each axis is tried alone and only the
                // longer free axis is kept, so the slide happens along one axis only.
                path = this.findPath(this.posX, this.posY, this.moveX, 0);
                stepX = path[1];
                path = this.findPath(this.posX, this.posY, 0, this.moveY);
                stepY = path[2];
                if (stepX != 0 && stepY != 0) {
                    if (Math.abs(stepX) > Math.abs(stepY)) {
                        stepY = 0;
                    } else {
                        stepX = 0;
                    }
                }

                if (stepX != 0) {
                    path = this.checkPathFree(this.posX, this.posY, stepX, 0);
                    stepX = path[1];
                } else if (stepY != 0) {
                    path = this.checkPathFree(this.posX, this.posY, 0, stepY);
                    stepY = path[2];
                }
            }
        } else {
            // Tiles allow some movement; now clip that movement against units. freeX and freeY
            // keep the partial unit-clipped step as a fallback.
            path = this.checkPathFree(this.posX, this.posY, stepX, stepY);
            int freeX = path[1];
            int freeY = path[2];
            blocked = path[0] < 0;
            if (blocked) {
                if (this.moveX == 0) {
                    stepX = this.computeMoveStep(this.posX, this.posY, this.moveX, this.moveY, 30);
                    if (stepX != 0) {
                        path = this.checkPathFree(this.posX, this.posY, stepX, 0);
                        stepX = path[1];
                        stepY = freeY;
                    } else {
                        stepY = freeY;
                    }
                } else if (this.moveY == 0) {
                    stepY = this.computeMoveStep(this.posX, this.posY, this.moveX, this.moveY, 30);
                    if (stepY != 0) {
                        path = this.checkPathFree(this.posX, this.posY, 0, stepY);
                        stepY = path[2];
                        stepX = freeX;
                    } else {
                        stepX = freeX;
                    }
                } else {
                    // Diagonal move stopped by units: try x alone, then y alone, and if both fail
                    // keep the partial step.
                    path = this.checkPathFree(this.posX, this.posY, stepX, 0);
                    blocked = path[0] < 0;
                    if (!blocked) {
                        stepX = path[1];
                        stepY = freeY;
                    } else {
                        path = this.checkPathFree(this.posX, this.posY, 0, stepY);
                        blocked = path[0] < 0;
                        if (!blocked) {
                            stepY = path[2];
                            stepX = freeX;
                        } else {
                            stepY = freeY;
                            stepX = freeX;
                        }
                    }
                }
            } else {
                stepX = freeX;
                stepY = freeY;
            }
        }

        this.posX += stepX;
        this.posY += stepY;
        this.setFlag(4, stepX != 0 || stepY != 0);
    }

    protected boolean isPathIndexValid() {
        return this.pathLength > 0 && this.pathLength <= this.pathBuffer.length;
    }

    /**
     * Flag 4 (moved this tick, or still inside a recovery pause) plays state 0. Flag 10 is cleared
     * once without choosing a state. Bit 11 of attr 35 selects state 3, and state 1 is the
     * fallback.
     */
    public void chooseIdleAction() {
        if (this.hasFlag(4)) {
            this.playState(0, true);
        } else if (this.hasFlag(10)) {
            this.setFlag(10, false);
        } else if (this.hasBitFlag(11)) {
            this.playState(3, true);
        } else {
            this.playState(1, true);
        }

    }

    /**
     * Runs each effect once. An effect whose enabled count has dropped to 0 or below is removed,
     * and effects with flag 1 get one more step() as they go. i is stepped back after a removal so
     * the same index is read again.
     */
    public final void tickEffects() {
        for (int i = 0; i < this.effects.size(); ++i) {
            Sprite effect = (Sprite) this.effects.valueAt(i);
            effect.runOnce();
            if (effect.enabled <= 0) {
                if (Geometry.hasFlag(effect.flags, 1)) {
                    effect.step();
                }

                this.effects.removeKey(effect.effectId);
                --i;
            }
        }

    }

    /**
     * Ends every effect the same way natural expiry in tickEffects does (enabled 0 and a final
     * step for flag-1 effects), then empties the map.
     */
    public final void clearEffects() {
        Sprite effect;
        for (int i = 0; i < this.effects.size(); ++i) {
            effect = (Sprite) this.effects.valueAt(i);
            effect.enabled = 0;
            if (Geometry.hasFlag(effect.flags, 1)) {
                effect.step();
            }
        }

        this.effects.clear();
    }

    public boolean hasTarget() {
        return this.canTarget(this.target);
    }

    /**
     * Standing still (same key as last time) clears the history. When Geometry.isSharpTurn holds
     * for the last two keys and the new one, the newest entry is overwritten; otherwise the key is
     * appended and the array grows by 10 when full. Once 320 has passed, the window restarts and
     * the overshoot is kept: frame 1000 with historyTime 600 gives a diff of 80, so historyTime
     * becomes 920.
     */
    protected void recordPathPoint() {
        int key = encodeDirection(Geometry.packXY(this.posX, this.posY), this.direction);
        if (key != this.lastKey) {
            this.lastKey = key;
            if (this.historyCount > 1 && Geometry.isSharpTurn(this.pathHistory[this.historyCount - 2], this.pathHistory[this.historyCount - 1], key)) {
                this.pathHistory[this.historyCount - 1] = key;
            } else {
                this.pathHistory = (int[]) ArrayUtils.ensureCapacity(this.pathHistory, this.historyCount + 1, 10);
                this.pathHistory[this.historyCount++] = key;
            }

            if (GameMain.lastFrameTime - this.historyTime >= 320L) {
                int diff = (int) (GameMain.lastFrameTime - this.historyTime - 320L);
                this.clearPathHistory();
                this.historyTime -= Math.max(0, diff);
            }
        } else {
            this.clearPathHistory();
        }

    }

    /**
     * Builds a list, sorted by oriented distance along the facing direction, of visible on-screen
     * units inside the radius. It uses insertion sort: a unit goes before the first entry that is
     * strictly farther, so ties keep their arrival order. The caller's list is cleared first.
     */
    public final ObjectList collectUnitsNear(ObjectList result, int radius) {
        result.clear();
        int size = WorldState.objects.size();

        for (int i = 0; i < size; ++i) {
            Unit unit = (Unit) WorldState.objects.valueAt(i);
            if (unit.visible && unit != this && unit.isOnScreen() && Geometry.isInCircle(unit.posX, unit.posY, this.posX, this.posY, radius)) {
                int dist = Geometry.approxDistanceOriented(unit.posX - this.posX, unit.posY - this.posY, this.direction);

                int j;
                for (j = 0; j < result.size(); ++j) {
                    Unit ref = (Unit) result.get(j);
                    int refDist = Geometry.approxDistanceOriented(ref.posX - this.posX, ref.posY - this.posY, this.direction);
                    if (dist < refDist) {
                        break;
                    }
                }

                result.insert(j, unit);
            }
        }

        return result;
    }

    public void setFacing(byte facing) {
        this.facing = facing;
    }

    public void setAction(int action) {
        // In action 8, anything other than 13 returns here, before currentAction and attr 14 are
        // changed.
        switch (this.currentAction) {
            case 8:
                // A dead unit only accepts the removal action.
                if (action != 13) {
                    return;
                }
            default:
                switch (action) {
                    case 0:
                        // A unit that is following a path is stopped first. The idle state below
                        // then replaces the state just played.
                        if (this.hasFlag(5)) {
                            this.playState(0, true);
                            this.resetPath();
                        }

                        if (this.hasBitFlag(11)) {
                            this.playState(3, true);
                        } else {
                            this.playState(1, true);
                        }
                        break;
                    case 3:
                        // stateTimer becomes now plus the delay set by setPosition2. The movement
                        // vector and the path are both cleared.
                        this.stateTimer = GameMain.lastFrameTime + this.delayFrames;
                        this.setDirection2(-1);
                        this.resetPath();
                        this.playState(3, true);
                        break;
                    case 8:
                        // Children are hidden and forgotten but not disposed.
                        int count = this.children.size();

                        for (int i = 0; i < count; ++i) {
                            ((Chaser) this.children.valueAt(i)).visible = false;
                        }

                        this.children.clear();
                        break;
                    case 13:
                        if (this.mode == 3) {
                            this.visible = false;
                        }
                        break;
                    default:
                        break;
                }

                this.currentAction = action;
                // The action is written with attributes.put and not through setAttr. setAttr(14)
                // calls setAction, so going through it would recurse.
                this.attributes.put(14, action);
        }
    }

    public final void queueRender(int amount, int style, int color, int size) {
        // The current cooldown staggers stacked numbers. Three hits in one tick get 0, 6 and 12,
        // and update counts the cooldown down by one per tick.
        ObjectPool.getInstance().acquire(ScriptedSprite.createPlayer(this, amount, style, color, size, this.cooldown));
        this.cooldown += 6;
        if (this.extraSlots[0] != null) {
            // Slot 1 must hold an Integer. The byte cast keeps only its low 8 bits.
            ObjectPool.getInstance().acquire(ScriptedSprite.spawn(this, Animator.create((String) this.extraSlots[0], new byte[]{0, (byte) ((Integer) this.extraSlots[1]).intValue()}, 1), SFX_PARAMS, 0, 1));
        }

    }

    public final void setSprite(int effectType, Spirit sprite) {
        this.spriteSet.setEntity(effectType, sprite);
    }

    /**
     * Key 37 swaps the body sprite and releases the old one first. Key 61 starts a popup counter
     * at 100 that render counts down while it shows this text. The string is stored under the id
     * in every case.
     */
    public void setAnimationName(int id, String anim) {
        switch (id) {
            case 37:
                if (this.sprite != null) {
                    this.sprite.release();
                }

                this.sprite = ResourceManager.acquireAnimation(anim);
                break;
            case 61:
                this.setAttr(id, 100);
        }

        this.attributes.putObject(id, anim);
    }

    @Override
    public void draw(Graphics g, int cx, int cy) {
        if (this.sprite != null && this.sprite.isReady() && this.visible) {
            // cx and cy arrive as camera coordinates and become the unit's screen position here.
            cx = this.posX - cx;
            cy = this.posY - cy;
            // Under this setting, mode 2 units are drawn only as shadow.ani, with no body and no
            // overlays.
            if (GameConfig2.soundOn && this.mode == 2) {
                ResourceManager.getAnimation("shadow.ani").draw(g, 0, cx, cy);
            } else {
                if (this.facing == 0) {
                    this.sprite.asAnimation().drawWithLayer(g, this.frame, this.getSpriteSet(), cx, cy, this.mirror, this.frameCounter);
                }

                this.render(g, cx, cy);
            }
        }
    }

    public final void drawSprite(Graphics g, int x, int y, int anchor) {
        if (this.sprite.asAnimation() != null && this.sprite.isReady()) {
            this.drawSpriteAt(g, this.getFrameFor(1, 0), x, y, anchor);
        }
    }

    /**
     * Aligns the frame's bounding box by anchor, then subtracts the box origin so the box itself
     * lands on the aligned spot. Example: an aligned left edge of 50 with bounds[0] = -10 gives a
     * draw origin of 60.
     */
    public final void drawSpriteAt(Graphics g, int frame, int x, int y, int anchor) {
        if (this.sprite.asAnimation() != null && this.sprite.isReady()) {
            short[] frameBounds = this.sprite.asAnimation().getFrameBounds(frame, 0);
            int fw = frameBounds[2] - frameBounds[0];
            int fh = frameBounds[3] - frameBounds[1];
            int centerX = Geometry.alignOffsetByFlags(x, fw, anchor);
            int centerY = Geometry.alignOffsetByFlagsAlt(y, fh, anchor);
            centerX -= frameBounds[0];
            centerY -= frameBounds[1];
            this.sprite.asAnimation().drawSequenceWithLayer(g, frame, this.getSpriteSet(), centerX, centerY, 0, GameMain.frameCount);
        }
    }

    /**
     * Flag-1 effects get one step() when added and one more when removed by tickEffects or
     * clearEffects.
     */
    public final void addEffect(Sprite effect) {
        this.effects.putByKey(effect.effectId, effect);
        if (Geometry.hasFlag(effect.flags, 1)) {
            effect.step();
        }

    }

    /**
     * While SceneManager is the current scene in state 0, the unit jumps straight to the last
     * point. That point is also removed from the caller's list. Otherwise the points are appended
     * to pathQueue for processPath. On the first call, mode 2 drops leading points, and drops all
     * of them if none matches the heading.
     */
    public final void handlePath(IntList path) {
        if (!path.isEmpty()) {
            if (GameMain.getInstance().currentScene == SceneManager.getInstance() && SceneManager.getInstance().state == 0) {
                int last = path.removeLast();
                this.posX = Geometry.unpackX(last);
                this.posY = Geometry.unpackY(last);
            } else {
                // A unit in action 3 goes back to action 0 when it receives a path.
                if (this.isInState(3)) {
                    this.setAction(0);
                }

                int scanStart;
                if (this.firstUpdate) {
                    this.firstUpdate = false;
                    int size = path.size();

                    // Mode 2 skips leading points until one whose direction matches the heading from here.
                    for (scanStart = 0; scanStart < size && this.mode == 2; ++scanStart) {
                        int point = path.get(scanStart);
                        if (this.mode == 2) {
                            int sector = decodeDirection(point);
                            int tileX = Geometry.unpackX(point);
                            int tileY = Geometry.unpackY(point);
                            if (sector == Geometry.angleToSector(Geometry.atan2Degrees(tileX - this.posX, tileY - this.posY))) {
                                break;
                            }
                        }
                    }
                } else {
                    scanStart = 0;
                }

                int count = path.size();

                for (int i = scanStart; i < count; ++i) {
                    this.pathQueue.add(path.get(i));
                }

                if (this.firstUpdate) {
                    this.firstUpdate = false;
                }
            }

        }
    }

    public final void setExtraEffect(String animName, int id) {
        this.extraSlots[0] = animName;
        // queueRender unboxes this value and casts it to a byte.
        this.extraSlots[1] = new Integer(id);
    }

    public void addChild(Chaser chaser) {
        // Children are keyed by unitId, and every change re-runs the layout.
        this.children.putByKey(chaser.unitId, chaser);
        this.updateChildPaths();
    }

    /**
     * An empty script is ignored. Otherwise action 4 follows, and handleWait runs the script each
     * tick until it finishes and then returns to action 0.
     */
    public void sendChat(Unit sender, String script) {
        if (script.length() > 0) {
            this.script.startScript(sender, script);
            this.setAction(4);
        }

    }

    /**
     * Both units must hold the attribute. A missing key never counts as equal.
     */
    public final boolean sameAttrAs(int attr, Unit other) {
        return this.hasAttr(attr) && other.hasAttr(attr) && this.getAttr(attr) == other.getAttr(attr);
    }

    /**
     * True when this unit's box, placed at its position, intersects bounds.
     */
    public final boolean isPathClear(int[] bounds) {
        return Geometry.intersects(bounds, 0, 0, this.dirTable, this.posX, this.posY);
    }

    public void updateIdle() {
        // Action 3 handler: state 3 is replayed whenever script.runOnce() returns false.
        if (!this.script.runOnce()) {
            this.playState(3, true);
        }

    }

    @Override
    public void setPosition(int x, int y) {
        // A teleport: path following and the direction vector are cleared, but queued points stay
        // in pathQueue.
        this.posX = x;
        this.posY = y;
        this.resetPath();
        this.setDirection2(-1);
    }

    public int drawName(Graphics g, int x, int y) {
        // Draws attr 42 and returns the line height so callers can stack the next line above it.
        Painter.drawText(g, this.getStringAttr(42), x, y, 33);
        return BitmapFont.lineHeight;
    }

    public void register() {
        // Mirrors mode into attr 202 and recomputes attr 49. It then releases pooled objects tied
        // to this unit and attaches a fresh copy of the selector animation.
        this.setAttr(202, this.mode);
        this.updateDisplayMode();
        ObjectPool.getInstance().releaseFor(this);
        ObjectPool.getInstance().acquire(GameMain.selectorAnim.copy().withParent(this));
    }

    public void removeChild(int unitId) {
        this.children.removeKey(unitId);
        this.updateChildPaths();
    }

    public final void setEffectName(int effectType, String animName) {
        this.spriteSet.setName(effectType, animName);
    }

    public final void setFlag(int index, boolean value) {
        if (value) {
            this.flagSet.set(index);
        } else {
            this.flagSet.unset(index);
        }

    }

    public void setName(String n) {
        // Width is clamped to 100 and height to 48. A name taller than 48 stays lines*lineHeight +
        // 2*lineHeight frames; with a line height of 12 and a height of 60 that is 5*12+24 = 84
        // frames. Shorter names stay defaultLabelWidth frames.
        this.name = n;
        this.nameWidth = TextCodec.measureMaxWidth(this.name);
        if (this.nameWidth > 100) {
            this.nameWidth = 100;
        }

        this.nameHeight = TextCodec.measureHeight(this.name, this.nameWidth);
        if (this.nameHeight > 48) {
            int maxLines = 48 / BitmapFont.lineHeight;
            int lines = this.nameHeight / BitmapFont.lineHeight;
            this.labelWidth = lines * BitmapFont.lineHeight + BitmapFont.lineHeight * 2 + GameMain.frameCount;
            this.nameHeight = 48;
        } else {
            this.labelWidth = this.defaultLabelWidth + GameMain.frameCount;
        }

    }

    public void sendChatTo(Unit target, String script) {
        if (script.length() > 0 && this.script.runAfterCheck(target, script)) {
            this.setAction(4);
        }

    }

    /**
     * Sweeps the box's leading edge from the current position through the 8-pixel tile grid and
     * stops before a blocked row or column. Result [0] is 1 when the full distance is clear, 0 for
     * a partial move and -1 for no movement or a zero request. [1] and [2] hold the distance
     * moved. The returned array is the shared Geometry.results.
     */
    public final int[] findPath(int currentX, int currentY, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            Geometry.results[0] = -1;
            Geometry.results[1] = 0;
            Geometry.results[2] = 0;
            return Geometry.results;
        } else {
            // Starts from the box edge facing the move: the right edge for dx > 0 and the left
            // edge otherwise, and likewise bottom or top.
            currentX += this.dirTable[dx > 0 ? 2 : 0];
            currentY += this.dirTable[dy > 0 ? 3 : 1];
            LineWalker walker = Painter.primary;
            walker.start(currentX, currentY, currentX + dx, currentY + dy);
            int stepX = walker.stepX;
            int stepY = walker.stepY;
            // The spans are the box size signed by step direction. They locate the trailing edge,
            // so each tile check covers the whole box width or height.
            int spanX = (this.dirTable[2] - this.dirTable[0]) * stepX;
            int spanY = (this.dirTable[3] - this.dirTable[1]) * stepY;
            int tileX = TileMap.tileIndexX(currentX, dx == 0 || stepX > 0);
            int tileY = TileMap.tileIndexY(currentY, dy == 0 || stepY > 0);
            int offsetX = currentX - tileX * 8;
            int offsetY = currentY - tileY * 8;
            int backTileX = TileMap.tileIndexX(currentX - spanX, stepX > 0);
            int backOffsetX = currentX - spanX - backTileX * 8;
            int backTileY = TileMap.tileIndexY(currentY - spanY, stepY > 0);
            int backOffsetY = currentY - spanY - backTileY * 8;
            // Each flag requests one check of the newly entered row or column. It is set again
            // only when adjustStepAxis reports a tile index change on that axis.
            boolean checkRow = dy != 0;
            boolean checkColumn = dx != 0;
            TileMap tiles = WorldState.scene.level;

            while (walker.hasMore()) {
                if (checkRow) {
                    if (tiles.isBlockedY(stepX, backTileX, tileX, tileY)) {
                        break;
                    }
                    checkRow = false;
                }

                if (checkColumn) {
                    if (tiles.isBlockedX(stepY, backTileY, tileY, tileX)) {
                        break;
                    }
                    checkColumn = false;
                }

                walker.advance();
                currentX = walker.currentX;
                currentY = walker.currentY;
                int[] next;
                if (walker.stepMinorX) {
                    next = this.adjustStepAxis(stepX, 8, offsetX, tileX);
                    offsetX = next[0];
                    checkColumn = next[1] != tileX;
                    tileX = next[1];
                    next = this.adjustStepAxis(stepX, 8, backOffsetX, backTileX);
                    backOffsetX = next[0];
                    backTileX = next[1];
                }

                if (walker.stepMinorY) {
                    next = this.adjustStepAxis(stepY, 8, offsetY, tileY);
                    offsetY = next[0];
                    checkRow = next[1] != tileY;
                    tileY = next[1];
                    next = this.adjustStepAxis(stepY, 8, backOffsetY, backTileY);
                    backOffsetY = next[0];
                    backTileY = next[1];
                }
            }

            dx = currentX - walker.startX;
            dy = currentY - walker.startY;
            Geometry.results[0] = walker.hasMore() ? (dx == 0 && dy == 0 ? -1 : 0) : 1;
            Geometry.results[1] = dx;
            Geometry.results[2] = dy;
            return Geometry.results;
        }
    }

    protected void updateDisplayMode() {
        // Sets attr 49 to 1 or 0. drawStatus uses it to choose widget 119 or 120, and
        // drawNameLabel uses it for name colors. The choice depends on the focus unit's attr 132.
        // Without a scene or focus, or when the scene's frameIndex is 1, the result is 1.
        if (WorldState.scene != null && WorldState.focus != null && WorldState.scene.frameIndex != 1) {
            int tx = WorldState.focus.getAttr(132);
            int p2 = WorldState.focus.getAttr(154);
            int p1 = this.getAttr(154);
            switch (tx) {
                case 0:
                    if (this.hasRangeToTarget()) {
                        this.setAttr(49, 1);
                    } else {
                        // Mode 0 compares the focus unit's attr 154 (p2) with this unit's (p1).
                        // For p2 0 or 2, only p1 = 2 gives 0. For p2 1 or 3, p1 1 or 2 gives 0.
                        // Any other p2 leaves attr 49 unchanged.
                        switch (p2) {
                            case 0:
                            case 2:
                                switch (p1) {
                                    case 2:
                                        this.setAttr(49, 0);
                                        break;
                                    default:
                                        this.setAttr(49, 1);
                                }
                                break;
                            case 1:
                            case 3:
                                switch (p1) {
                                    case 1:
                                    case 2:
                                        this.setAttr(49, 0);
                                        break;
                                    default:
                                        this.setAttr(49, 1);
                                }
                        }
                    }
                    break;
                case 1:
                    this.setAttr(49, 0);
                    break;
                case 2:
                default:
                    if (this.hasRangeToTarget()) {
                        this.setAttr(49, 1);
                    } else {
                        this.setAttr(49, 0);
                    }
                    break;
                case 3:
                    if (this.hasRangeToTarget() || this.getStringAttr(138).equals(WorldState.focus.getStringAttr(138))) {
                        this.setAttr(49, 1);
                    } else {
                        this.setAttr(49, 0);
                    }
                    break;
                case 4:
                    if (this.getAttr(144) == 0 || this.sameAttrAs(144, WorldState.focus)) {
                        this.setAttr(49, 1);
                    } else {
                        this.setAttr(49, 0);
                    }
            }
        } else {
            this.setAttr(49, 1);
        }

    }

    /**
     * Shows the unit at a pixel position and runs the full respawn reset.
     */
    public void spawnAt(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.visible = true;
        this.resetState();
    }

    /**
     * Draws overlays upward from the head (getYOffset with mask 16). textOffset grows as each part
     * is drawn so the next one sits above it. The order is status bar, name label, buff icon,
     * stall panel, popup tooltip, then the name bubble. The final height is saved for getYOffset
     * mask 8192.
     */
    public void render(Graphics g, int cx, int cy) {
        this.textOffset = 0;
        if (!this.isInState(67) && (this.isHumanControlled() || this.mode == 1 || this.hasFlag(2) && this.mode != 4)) {
            this.drawStatus(g, cx, cy);
        }

        if (this.canAct()) {
            this.drawNameLabel(g, cx, cy);
        }

        if (this.getAttr(154) == 2) {
            Sprite2 buff = ResourceManager.getAnimation("buf_16.ani");
            if (buff != null && buff.isReady()) {
                buff.draw(g, 1, cx, this.getYOffset(16, cy) - 28);
            }
        }

        if (this.isInState(67)) {
            String stallTitle = this.getStringAttr(150);
            // Without a title, a fixed default is used and stored under attr 150, so later frames
            // find it.
            if (stallTitle.length() <= 0) {
                stallTitle = "摆摊中";
                this.setAnimationName(150, "摆摊中");
            }

            // The unit's attributes are exposed to script variables only while the panel paints,
            // then the slot is trimmed.
            main.ScriptRunner.variables.setList(11, 5, 0, this.attributes);
            Screen2 panel = ScriptManager.scripts.loadScreen(97);
            Widget widget = panel.children[0];
            widget.setCell(3, Painter.parseColor(stallTitle) + 8);
            panel.paintAt(g, cx - widget.thirdArg() / 2, this.getYOffset(16, cy) - this.textOffset - widget.fourthArg());
            this.textOffset += widget.fourthArg();
            main.ScriptRunner.variables.trimSlot(11, 5, 0);
        }

        int popupTimer = this.getAttr(61);
        // Counted down once per render call, so the tooltip stays for about 100 drawn frames after
        // setAnimationName(61, ...).
        if (popupTimer > 0) {
            --popupTimer;
            this.setAttr(61, popupTimer);
            GameMain.uiManager.drawTooltip(g, this.getStringAttr(61), cx, this.getYOffset(16, cy) - 15);
        }

        if (this.labelWidth > GameMain.frameCount) {
            main.ScriptRunner.variables.setValue(1, 10, 0, 61, this.name);
            ScriptManager.scripts.loadScreen(67).children[0].setArgs(0, 0, this.nameWidth + 8, this.nameHeight + 8);
            ScriptManager.scripts.loadScreen(67).paintAt(g, cx - this.nameWidth / 2 - 4, this.getYOffset(16, cy) - 15 - this.nameHeight - 8);
        }

        this.lastHeight = this.textOffset;
    }

    public final void sendSelect(String script) {
        // update keeps running the bubble script while flag 8 is set. handleIdle waits for that
        // flag to clear.
        this.bubble.loadScript(null, script);
        this.setFlag(8, true);
    }

    /**
     * Sweeps the leading edge against other units' boxes. The neighbors are collected once for the
     * whole swept rectangle, and the walk then advances pixel by pixel until checkPathBlocked
     * hits. currentX and currentY hold the last unblocked pixel because they are saved before each
     * advance. Result codes match findPath: 1 full, 0 partial, -1 none.
     */
    public final int[] checkPathFree(int currentX, int currentY, int dx, int dy) {
        currentX += this.dirTable[dx > 0 ? 2 : 0];
        currentY += this.dirTable[dy > 0 ? 3 : 1];
        LineWalker walker = Painter.primary;
        walker.start(currentX, currentY, currentX + dx, currentY + dy);
        int width = this.dirTable[2] - this.dirTable[0];
        int spanX = walker.stepX * width;
        int spanY = (this.dirTable[3] - this.dirTable[1]) * walker.stepY;
        this.neighbors = this.collectCollidingUnits(Geometry.normalizeRect(currentX - spanX, currentY - spanY, currentX + dx, currentY + dy));
        if (this.neighbors.size() == 0) {
            Geometry.results[0] = dx == 0 && dy == 0 ? -1 : 1;
            Geometry.results[1] = dx;
            Geometry.results[2] = dy;
            return Geometry.results;
        } else {
            // For a pure horizontal move the probe becomes the vertical leading edge, and for a
            // pure vertical move the horizontal leading edge. A diagonal move keeps both edges.
            if (dy == 0) {
                spanX = 0;
            }

            if (dx == 0) {
                spanY = 0;
            }

            while (walker.hasMore() && !this.checkPathBlocked(walker.currentX, walker.currentY, spanX, spanY)) {
                currentX = walker.currentX;
                currentY = walker.currentY;
                walker.advance();
            }

            dx = currentX - walker.startX;
            dy = currentY - walker.startY;
            Geometry.results[0] = walker.hasMore() ? (dx == 0 && dy == 0 ? -1 : 0) : 1;
            Geometry.results[1] = dx;
            Geometry.results[2] = dy;
            return Geometry.results;
        }
    }

    /**
     * Returns the range of positions at which other's box would overlap this unit's box. Example:
     * both boxes [-8, -16, 8, 0] give x from posX-16 to posX+16.
     */
    public final int[] getOverlap(Unit other) {
        Geometry.results[0] = this.posX + this.dirTable[0] - other.dirTable[2];
        Geometry.results[2] = this.posX + this.dirTable[2] - other.dirTable[0];
        Geometry.results[1] = this.posY + this.dirTable[1] - other.dirTable[3];
        Geometry.results[3] = this.posY + this.dirTable[3] - other.dirTable[1];
        return Geometry.results;
    }

    /**
     * Applies the side effect for the key, then always stores the value, except when a death
     * request is ignored. getAttr(72) reads the live direction and not the stored copy.
     */
    public void setAttr(int attr, int value) {
        switch (attr) {
            case 0:
                // Only a change to an existing value plays levelup.as, so the first assignment
                // does not.
                if (this.attributes.containsKey(attr) && this.attributes.getInt(attr) != value && GameMain.getInstance().currentScene == SceneManager.getInstance()) {
                    this.sendSelect("levelup.as");
                }
                break;
            case 2:
                // Clamped to 0 through attr 3. With attr 3 = 100, a value of 130 becomes 100 and
                // -5 becomes 0. Attr 4 is clamped against attr 5 in the same way.
                if (value < 0) {
                    value = 0;
                } else {
                    int hpMax = this.getAttr(3);
                    if (value > hpMax) {
                        value = hpMax;
                    }
                }
                break;
            case 4:
                if (value < 0) {
                    value = 0;
                } else {
                    int mpMax = this.getAttr(5);
                    if (value > mpMax) {
                        value = mpMax;
                    }
                }
                break;
            case 14:
                // Death: skipped if already dead (8) or removed (13). Otherwise effects, movement,
                // queued path, flags and target are cleared and a die script plays in the bubble.
                // handleIdle then waits for the script to finish before switching to action 13.
                // Mode 1 also clears its PlayerUnit target and falls through to the hero script.
                if (value == 8) {
                    if (this.currentAction == 13 || this.currentAction == 8) {
                        return;
                    }

                    this.clearEffects();
                    this.setDirection2(-1);
                    this.resetPath();
                    this.pathQueue.clear();
                    this.flagSet.clear();
                    this.target = null;
                    switch (this.mode) {
                        case 1:
                            ((PlayerUnit) this).setTarget(null);
                        case 2:
                            this.sendSelect("die_hero.as");
                            break;
                        default:
                            this.sendSelect("die.as");
                    }
                }

                this.setAction(value);
                break;
            case 15:
                // The value is a tile index and is converted to that tile's center pixel.
                this.posX = TileMap.tileCenterX(value);
                break;
            case 16:
                this.posY = TileMap.tileCenterY(value);
                break;
            case 21:
                this.speed = value;
                break;
            case 72:
                this.setDirection(value);
                break;
            case 120:
                this.posX = value;
                break;
            case 121:
                this.posY = value;
                break;
            case 151:
                this.setAnim(value, true);
        }

        this.attributes.put(attr, value);
    }

    protected void drawStatus(Graphics g, int cx, int cy) {
        main.ScriptRunner.variables.setList(11, 5, 0, this.attributes);
        int offset = this.textOffset;
        // flashWidget returns the drawn height, which is added to the running offset.
        this.textOffset = ScreenArchive.flashWidget(g, this.getAttr(49) == 1 ? 119 : 120, 0, cx, this.getYOffset(16, cy), 33) + offset;
        main.ScriptRunner.variables.trimSlot(11, 5, 0);
    }

    /**
     * Writes its rectangle into the shared Geometry.results, overwriting any result an earlier
     * findPath, checkPathFree or getOverlap call returned.
     */
    public final boolean isPointReachable(int x0, int y0, int x1, int y1) {
        int[] rect = Geometry.results;
        rect[0] = x0;
        rect[1] = y0;
        rect[2] = x1;
        rect[3] = y1;
        return Geometry.intersects(rect, 0, 0, this.dirTable, this.posX, this.posY);
    }

    /**
     * A target must exist, be visible, not be in action 8 or 13, and still be held by the
     * viewport.
     */
    protected boolean canTarget(Unit actor) {
        return actor != null && !actor.isSelectable() && GameMain.viewport.containsObject(actor.unitId);
    }

    public void updateRecovery() {
        // Keeps flag 4 set during the pause that resetPath schedules, so chooseIdleAction keeps
        // playing state 0 until it ends.
        this.setFlag(4, this.nextActionTime > GameMain.lastFrameTime);
    }

    /**
     * Per-tick timer hook, run by update before the path step. PlayerUnit counts its timers down
     * here; other units keep none.
     */
    public void updateSkills() {
    }

    public final void applyAttrDelta(int category, int rawValue) {
        int color = 2;
        int hpColor = 3;
        int style = 1;
        switch (category) {
            case 1:
                // Category 1 and any other category outside 2 and 4 add the raw value unchanged.
                this.setAttr(category, this.getAttr(category) + rawValue);
                break;
            case 2:
            case 4: {
                // Bits 24-27 hold the hit kind, bit 29 the sign, the low 28 bits the amount.
                int kind = rawValue & 0xf000000;
                // Example: 0x21000032 gives kind 0x1000000 and, since bit 29 is set, delta -0x32 =
                // -50. Because the mask clears bits 24-27 first, only bits 0-23 reach the amount.
                int bits = 0xf0ffffff & rawValue;
                int delta;
                if ((0x20000000 & bits) == 0) {
                    delta = bits & 0xfffffff;
                } else {
                    delta = -(bits & 0xfffffff);
                }

                this.setAttr(category, this.getAttr(category) + delta);
                // The change is applied first. Flag 11 then only suppresses the floating number,
                // and kind 0xB000000 returns without showing one.
                if (!this.hasFlag(11)) {
                    if (category == 2) {
                        switch (kind) {
                            case 16777216:
                                if (this.mode != 1) {
                                    style = 0;
                                }
                                break;
                            case 33554432:
                                style = 9;
                                hpColor = 5;
                                break;
                            case 50331648:
                            case 83886080:
                                hpColor = 1;
                                style = 3;
                                break;
                            case 67108864:
                            case 100663296:
                                if (this.mode != 1) {
                                    style = 0;
                                }
                                hpColor = 0;
                                break;
                            case 117440512:
                                style = 9;
                                hpColor = 4;
                                break;
                            case 134217728:
                                style = 3;
                                hpColor = 2;
                                break;
                            case 184549376:
                                return;
                            default:
                                style = 0;
                                hpColor = 0;
                                break;
                        }

                        color = hpColor;
                    } else {
                        switch (kind) {
                            case 16777216:
                            case 100663296:
                                style = 4;
                                color = 0;
                                break;
                            case 83886080:
                                style = 4;
                                color = 1;
                                break;
                            case 134217728:
                                style = 4;
                                break;
                            case 184549376:
                                return;
                            default:
                                style = 0;
                                color = 0;
                                break;
                        }
                    }

                    // With flag 0 and an active scene layer, the number goes to that layer instead
                    // of the unit's own render queue.
                    if (this.hasFlag(0) && GameMain.sceneHandler.activeLayer != null) {
                        GameMain.sceneHandler.activeLayer.setEffect(this.unitId, delta, style, color, 16);
                        break;
                    }

                    this.queueRender(delta, style, color, 16);
                }
                break;
            }
            default:
                this.setAttr(category, this.getAttr(category) + rawValue);
        }

    }

    /**
     * Chooses the name color from mode and attributes. Mode 2 uses attr 49. Mode 3 uses attr 12
     * (32 or 65 gives 64), then focus attr 0 more than 7 above its own (61), then attr 146. Mode 5
     * uses attr 0 + 64, so attr 0 = 1 gives 65. Other modes use attr 49. The lines are drawn
     * upward from the current overlay height, and textOffset grows by the height used.
     */
    public void drawNameLabel(Graphics g, int cx, int cy) {
        int nameColor;
        if (this.mode == 2) {
            if (this.getAttr(49) == 0) {
                nameColor = 63;
            } else {
                nameColor = 62;
            }
        } else if (this.mode == 3) {
            if (this.getAttr(12) != 32 && this.getAttr(12) != 65) {
                if (WorldState.focus.getAttr(0) - this.getAttr(0) > 7) {
                    nameColor = 61;
                } else if (this.getAttr(146) == 0) {
                    nameColor = 63;
                } else {
                    nameColor = 62;
                }
            } else {
                nameColor = 64;
            }
        } else if (this.mode == 5) {
            nameColor = this.getAttr(0) + 65 - 1;
        } else if (this.getAttr(49) == 0) {
            nameColor = 16;
        } else {
            nameColor = 17;
        }

        cy = this.getYOffset(16, cy) - this.textOffset;
        int y;
        // Modes 1 and 2 draw two TextCodec layouts, each returning the y for the next line up.
        // Other modes draw the name and, if there is one, the attr 50 title above it.
        if (this.mode != 2 && this.mode != 1) {
            Painter.resetPalette(nameColor);
            y = cy - this.drawName(g, cx, cy);
            String title = this.getStringAttr(50);
            if (title.length() > 0) {
                Painter.drawText(g, title, cx, y, 33);
                y -= BitmapFont.lineHeight;
            }
        } else {
            int firstLine = TextCodec.instance.drawLayout(g, 0, this, nameColor, cx, cy);
            y = TextCodec.instance.drawLayout(g, 1, this, nameColor, cx, firstLine);
        }

        this.textOffset = this.textOffset + (cy - y);
    }

    /**
     * Shifts a horizontal coordinate to a point on the current frame's bounds chosen by mask. Bit
     * 8 picks the left edge, 32 the center, 128 the right edge, 512 a quarter and 2048 three
     * quarters across; the lowest matching bit wins. Example: bounds -10..30 with 2048 adds (-10 +
     * 90) / 4 = 20. If the sprite is not ready the result is 0.
     */
    public final int applyTerrainBonus(int mask, int value) {
        if (this.sprite != null && this.sprite.isReady()) {
            short[] bounds = this.sprite.asAnimation().getFrameBoundsCached(this.animId);
            if (Geometry.hasFlag(mask, 8)) {
                value += bounds[0];
            } else if (Geometry.hasFlag(mask, 32)) {
                value += (bounds[0] + bounds[2]) / 2;
            } else if (Geometry.hasFlag(mask, 128)) {
                value += bounds[2];
            } else if (Geometry.hasFlag(mask, 512)) {
                value += (bounds[0] * 3 + bounds[2]) / 4;
            } else if (Geometry.hasFlag(mask, 2048)) {
                value += (bounds[0] + bounds[2] * 3) / 4;
            }
        } else {
            value = 0;
        }

        return value;
    }

    @Override
    public void disposeSprite() {
        // The script runner is set to null after being reset, so any later use of this.script
        // would have no runner to call.
        super.disposeSprite();
        if (this.spriteSet != null) {
            this.spriteSet.clear();
        }

        if (this.sprite != null) {
            this.sprite.release();
        }

        if (this.script != null) {
            this.script.reset();
            this.script = null;
        }

    }

    /**
     * Vertical counterpart of applyTerrainBonus. Bit 16 picks the top, 64 the middle, 256 the
     * bottom, 1024 and 4096 the quarter points, and 8192 the top raised by lastHeight. Example:
     * bounds -40..0 with 64 adds -20. Sprite2.updating is raised only around the bounds lookup in
     * action 67 and is cleared right after.
     */
    public final int getYOffset(int mask, int value) {
        if (this.sprite != null && this.sprite.isReady()) {
            if (this.isInState(67)) {
                Sprite2.updating = true;
            }

            short[] bounds = this.sprite.asAnimation().getFrameBoundsCached(this.animId);
            Sprite2.updating = false;
            if (Geometry.hasFlag(mask, 16)) {
                value += bounds[1];
            } else if (Geometry.hasFlag(mask, 64)) {
                value += (bounds[1] + bounds[3]) / 2;
            } else if (Geometry.hasFlag(mask, 256)) {
                value += bounds[3];
            } else if (Geometry.hasFlag(mask, 1024)) {
                value += (bounds[1] * 3 + bounds[3]) / 4;
            } else if (Geometry.hasFlag(mask, 4096)) {
                value += (bounds[1] + bounds[3] * 3) / 4;
            } else if (Geometry.hasFlag(mask, 8192)) {
                value += bounds[1] - this.lastHeight;
            }
        } else {
            value = 0;
        }

        return value;
    }

    /**
     * Nothing happens until the sprite is ready. WorldState.focus is dereferenced unchecked, so a
     * focus unit must exist. Flags 11 and 7 are cleared each tick. Hidden units skip all movement,
     * scripts, action handlers and effects.
     */
    public void update() {
        if (this.sprite != null && this.sprite.isReady()) {
            if (this != WorldState.focus.target) {
                this.setFlag(2, false);
            } else {
                this.setFlag(2, true);
            }

            this.setFlag(11, false);
            this.setFlag(7, false);
            if (this.cooldown > 0) {
                --this.cooldown;
            }

            if (this.visible) {
                this.updateDisplayMode();
                this.updateSkills();
                this.processPath();
                // processPath may have just set flag 5, so a newly received path starts moving on
                // the same tick.
                if (this.hasFlag(5)) {
                    this.advancePath();
                } else {
                    this.updateRecovery();
                }

                if (this.hasFlag(8) && !this.bubble.runOnce()) {
                    this.setFlag(8, false);
                }

                switch (this.currentAction) {
                    case 0:
                        this.chooseIdleAction();
                        break;
                    case 3:
                        this.updateIdle();
                        break;
                    case 4:
                        this.handleWait();
                        break;
                    case 8:
                        this.handleIdle();
                        break;
                    case 13:
                        this.playState(5, true);
                        break;
                    case 67:
                        this.playState(9, true);
                        break;
                    default:
                        break;
                }

                this.tickEffects();
            }
        }

    }

    public final void setPathRange(int start, int end) {
        // Nothing starts while bit 4 of attr 35 is set or speed is 0.
        if (!this.hasBitFlag(4) && this.speed != 0) {
            // Skip path points that lie in the block the unit already occupies.
            for (this.pathIndex = start; this.pathIndex < end; ++this.pathIndex) {
                int column = TileMap.blockX(this.posX);
                int point = this.pathBuffer[this.pathIndex];
                if (column != TileMap.blockX(Geometry.unpackX(point)) || TileMap.blockY(this.posY) != TileMap.blockY(Geometry.unpackY(point))) {
                    break;
                }
            }

            // If every point lies in the block the unit already occupies, nothing starts and flag
            // 5 stays clear.
            if (this.pathIndex < end) {
                this.pathLength = end;
                this.moving = true;
                this.setFlag(5, true);
            }
        }

    }

    /**
     * Sets a step of length speed toward (x, y), normalized to 1024 units with remainders carried
     * over. Example: dx 30, dy 40, distance 50 and speed 5 give unit vector 614 and 819, so moveX
     * = 3070 (2 pixels, remainder 1022) and moveY = 4095 (3 pixels, remainder 1023). Within one
     * step of the point, movement and remainders are zeroed.
     */
    public final void aimAt(int x, int y) {
        int dx = x - this.posX;
        int dy = y - this.posY;
        int dist = Geometry.approxDistance(dx, dy);
        if (dist > this.speed) {
            int unitX = (dx << 10) / dist;
            int unitY = (dy << 10) / dist;
            this.moveX = unitX * this.speed + this.subX;
            this.moveY = this.speed * unitY + this.subY;
            this.subX = this.moveX & 1023;
            this.subY = this.moveY & 1023;
            this.moveX >>= 10;
            this.moveY >>= 10;
        } else {
            this.moveX = 0;
            this.moveY = 0;
            this.subX = 0;
            this.subY = 0;
        }

    }

    public boolean isActive() {
        return this.visible && this.isOnScreen();
    }

    @Override
    protected void reset() {
        this.clearEffects();
        super.reset();
        this.unitId = 0;
        this.moveX = 0;
        this.moveY = 0;
        this.speed = 0;
        this.currentAction = 0;
        this.flagSet.clear();
        this.attributes.clear();
        this.pathIndex = 0;
        this.pathLength = 0;
        this.cost = 0;
        this.stepLength = 0;
        this.moving = false;
        this.pathQueue.clear();
        this.pending = 0;
        this.neighbors.clear();
        this.target = null;
        this.script.clearQueue();
        this.spriteSet.reset();

        for (int i = 0; i < this.extraSlots.length; ++i) {
            this.extraSlots[i] = null;
        }

        this.stateTimer = 0L;
        this.delayFrames = 0;
        this.lastHeight = 0;
        this.textOffset = 0;
        this.bubble.clearQueue();
        this.counter = 0;
        this.historyCount = 0;
        this.historyTime = 0L;
        this.children.clear();
        this.facing = 0;
        this.cooldown = 0;
        this.nextActionTime = 0L;
        this.lastKey = 0;
        this.firstUpdate = true;
    }

    public final Chaser getChild(int unitId) {
        return (Chaser) this.children.getByKey(unitId);
    }

    public final boolean hasAttr(int index) {
        return this.attributes.containsKey(index);
    }

    public final Sprite getEffect(int effectType) {
        return (Sprite) this.effects.getByKey(effectType);
    }

    public final int getAttr(int index) {
        int value;
        switch (index) {
            case 72:
                value = this.direction;
                break;
            default:
                value = this.attributes.getInt(index);
        }

        return value;
    }

    public final String getSpriteName(int effectType) {
        return this.spriteSet.getName(effectType);
    }

    public final String getStringAttr(int index) {
        String attr = (String) this.attributes.getObject(index);
        // Missing or null entries read as an empty string, so callers can call length() and
        // equals() safely.
        return attr == null ? "" : attr;
    }

    /**
     * Respawn. Attr 35 = 128 sets only bit 7, which leaves bits 4 and 11 clear, so setPathRange
     * may run and chooseIdleAction falls to state 1. The HP and MP attrs (2 and 4) are refilled to
     * attrs 3 and 5 through setAttr's clamps.
     */
    public void resetState() {
        this.target = null;
        this.clearEffects();
        this.children.clear();
        this.setAttr(35, 128);
        this.setAttr(32, 100);
        this.flagSet.clear();
        this.pathQueue.clear();
        this.neighbors.clear();
        this.setDirection2(-1);
        this.speed = this.getAttr(21);
        this.resetPath();
        this.setAttr(2, this.getAttr(3));
        this.setAttr(4, this.getAttr(5));
        this.clearPathHistory();
        // currentAction is zeroed before setAction(0), because setAction ignores every action except 13
        // while in state 8.
        this.currentAction = 0;
        this.setAction(0);
    }

    public void clearPathHistory() {
        this.historyCount = 0;
        this.historyTime = GameMain.lastFrameTime;
    }

    public void setPosition2(int delayMs) {
        // Stores a delay that setAction(3) turns into stateTimer.
        this.delayFrames = delayMs;
        this.setAction(3);
    }

    /**
     * Moves to the walker's pixel. Returning false lets advancePath go on to the next point when
     * the segment ends.
     */
    public boolean commitPosition() {
        this.posX = this.pathWalker.currentX;
        this.posY = this.pathWalker.currentY;
        return false;
    }

    public final boolean hasEffect(int effectType) {
        return this.effects.getByKey(effectType) != null;
    }

    @Override
    public String toString() {
        return this.getStringAttr(42) + this.unitId;
    }

    public final boolean hasFlag(int index) {
        // An invisible unit reports every flag as false, whatever the set holds.
        return this.visible && this.flagSet.get(index);
    }

    public final boolean hasBitFlag(int index) {
        // Tests bit index of attr 35, so index 11 checks the value 2048.
        return Geometry.hasFlag(this.getAttr(35), 1 << index);
    }

    public final boolean isInState(int state) {
        return this.currentAction == state;
    }

    public void handleIdle() {
        // Action 8 handler: waits for the bubble script (flag 8) to finish, then switches to
        // action 13.
        if (!this.hasFlag(8)) {
            this.setAction(13);
        }

    }

    /**
     * The vector is set, used for one step and cleared again, so no movement is left over for
     * later steps.
     */
    public final void moveInDirection(int direction) {
        this.setDirection2(direction);
        this.stepTowardTarget();
        this.setDirection2(-1);
    }

    public void handleWait() {
        if (!this.script.runOnce()) {
            this.setAction(0);
            this.chooseIdleAction();
        }

    }

    public final void decrementEffect(int effectType) {
        // tickEffects removes the effect once its enabled count reaches 0.
        if (this.hasEffect(effectType)) {
            --((Sprite) this.effects.getByKey(effectType)).enabled;
        }

    }

    /**
     * Directions 0/4 move +y, 1/5 move -x, 2/6 move -y and 3/7 move +x, each by the current speed,
     * so speed must be set first. Any other value, including -1, stops movement.
     */
    public final void setDirection2(int direction) {
        switch (direction) {
            case 0:
            case 4:
                this.moveX = 0;
                this.moveY = this.speed;
                break;
            case 1:
            case 5:
                this.moveX = -this.speed;
                this.moveY = 0;
                break;
            case 2:
            case 6:
                this.moveX = 0;
                this.moveY = -this.speed;
                break;
            case 3:
            case 7:
                this.moveX = this.speed;
                this.moveY = 0;
                break;
            default:
                this.moveX = 0;
                this.moveY = 0;
        }

    }
}
