/*
 * Extends the interpreter with game opcodes handled in onUnknownOpcode: gathering targets, timed
 * animations and moves, screen shake, spawning scripted sprites and setting facings. Many opcodes
 * run over several cycles: the mode-0 branch sets delay and locals, and the other branches count
 * delay down and call advancePc when it runs out. Targets are chosen by a filter (0 owner, 1
 * target, 2 queue, 3 none) through shared static lists. Opcode 0x1E fills queue, and effects holds
 * per-unit value pairs that restoreEffect replays. Scripts are copied by name from ready resources
 * and started at label 0, 1 or 2.
 */
package unnamed;

import main.GameMain;
import main.SkillInstance;

/**
 * ScriptRunners execute scripts.
 */
public class ScriptRunner extends Interpreter {
    /**
     * Units gathered by applyEffect. Only runScript, loadScript and clearQueue empty it, so
     * repeated gathers add up.
     */
    public ObjectList queue;
    private String scriptName;
    /**
     * Maps a unit id to an IntList of (times, packed) pairs; setEffect adds them and restoreEffect
     * consumes them two at a time.
     */
    private SmallIntMap effects;
    public Unit target;
    public int counterV;
    public int counterW;
    public Unit owner;
    public int effectId;
    /**
     * Sprite made by opcode 0x3D, then read, written and launched by 0x3E, 0x3F and 0x40.
     */
    public ScriptedSprite activeWindow;

    public ScriptRunner(Unit owner) {
        queue = new ObjectList();
        effects = new SmallIntMap();
        this.owner = owner;
    }

    /**
     * Mode 0 plays animID on every target not flagged 7 and not already showing it, sets its flag
     * 10, and sets delay to frame count times endDelay, e.g. 6 frames and endDelay 2 give 12. With
     * several targets, only the last one's unit, delay and state tagged 0x27 are kept, and mode 0
     * advances at once. Later modes count down while holding that unit's flag 10, and end early if
     * the unit left the viewport or changed animation.
     */
    private void applyToTargets(byte targetType, byte animID, byte endDelay) {
        switch (mode) {
            case 0x0:
                ObjectList targets = this.collectTargets(targetType);
                for (int i = 0; i < targets.size(); i++) {
                    Unit o = (Unit) targets.get(i);
                    if (o.hasFlag(7) || o.animId == o.getDirectionCode(animID)) continue;
                    o.playState(animID, true);
                    o.setFlag(10, true);
                    this.delay = o.frameCount() * endDelay;
                    this.locals[0] = o.unitId;
                    this.locals[1] = animID;
                    saveState((byte)0x27, delay, this.locals);
                }
                advancePc();
                break;
            default:
                delay--;
                Unit unit = GameMain.viewport.getObject(locals[0]);
                if(unit == null || unit.animId != unit.getDirectionCode(locals[1])) {
                    delay = 0; //skip
                }
                if(delay <= 0) {
                    //Resume.
                    advancePc();
                }else{
                    unit.setFlag(10, true);
                }
                break;
        }

    }

    /**
     * Fills queue with units near the owner (0), or with units near a valid target plus the target
     * itself (1); 2 adds nothing. Units already in queue also count. The script continues only if
     * queue holds any unit, otherwise it halts, and owner flag 1 records the empty case.
     */
    private final void applyEffect(byte fxID, short range, byte chainF) {
        switch (fxID) {
            case 0:
                owner.collectUnitsNear(queue, range);
                break;
            case 1:
                if (this.isValidTarget(this.target)) {
                    this.target.collectUnitsNear(queue, range);
                    this.queue.add(this.target);
                }
                break;
            case 2:
                break;
        }
        if (this.queue.size() > 0) {
            //Continue as long as we find targets.
            advancePc();
        } else {
            halt();
            //Stop.
        }
        owner.setFlag(1, this.queue.size() <= 0);
    }

    /**
     * When the owner is in mode 1, every skill of the focus unit is reset before moving on.
     */
    private final void step() {
        if (owner.mode == 1) {
            int max = WorldState.focus.skills.size();
            for (int i = 0; i < max; i++) {
                SkillInstance si = (SkillInstance) WorldState.focus.skills.valueAt(i);
                si.reset();
            }
        }
        advancePc();
    }

    /**
     * With several targets, mode 0 restores the first target's effects and stays on this opcode.
     * Later modes move to the next target every six cycles: locals[1] counts 1..6 and resets, then
     * locals[0] indexes the target, so the second target is handled on the sixth cycle after the
     * first. A single target is restored and passed at once; with no target the opcode just
     * passes.
     */
    private final void executeOp(byte targets) {
        ObjectList filterQueue = this.collectTargets(targets);
        switch (this.mode) {
            case 0:
                if (filterQueue.size() > 1) {
                    this.restoreEffect(((Unit) filterQueue.get(0)).unitId);
                    this.locals[0] = 0;
                    this.locals[1] = 0;
                    this.emitCurrent();
                    break;
                }
                else if (filterQueue.size() == 1) {
                    restoreEffect(((Unit) filterQueue.get(0)).unitId);
                }
                //pass unhandled!
                advancePc();
                break;
            default:
                this.locals[1]++;
                if (this.locals[1] > 5) {
                    this.locals[1] = 0;
                    this.locals[0]++;
                    if (this.locals[0] < filterQueue.size()) {
                        restoreEffect(((Unit) filterQueue.get(this.locals[0])).unitId);
                    } else {
                        advancePc();
                    }
                }
                break;
        }
    }

    /**
     * Continues when having effect flagID matches onoff being nonzero, and clears owner flag 1;
     * otherwise halts and sets that flag.
     */
    private final void toggleState(byte flagID, byte onoff) {
        if (this.owner.hasEffect(flagID) == (onoff != 0)) {
            advancePc();
            this.owner.setFlag(1, false);
        } else {
            halt();
            owner.setFlag(1, true);
        }

    }

    /**
     * Mode 0 keeps the filter in locals[1], the speed in locals[0] and pathTime as the countdown.
     * A -1 speed or time is derived from Geometry.approxDistance to the first target less 16, e.g.
     * distance 116 with pathTime 10 gives speed 10. The result is cast to byte, and a zero divisor
     * throws ArithmeticException.
     */
    private final void moveTowardTarget(byte targetType, byte moveSpeed, byte pathTime) {
        //Move object.
        switch (this.mode) {
            case 0x0:
                this.locals[1] = targetType;
                //Collect based on target type.
                ObjectList filterQueue = this.collectTargets(this.locals[1]);
                if (filterQueue.size() > 0) {
                    if (moveSpeed == -1) {
                        //Speed not given.
                        moveSpeed = (byte) ((Geometry.approxDistance((((Unit) filterQueue.get(0)).posX - owner.posX), (((Unit) filterQueue.get(0)).posY - owner.posY)) - 16) / pathTime);
                    }else if(pathTime == -1) {
                        //Time not given.
                        pathTime = (byte) ((Geometry.approxDistance((((Unit) filterQueue.get(0)).posX - owner.posX), (((Unit) filterQueue.get(0)).posY - owner.posY)) - 16) / moveSpeed);
                    }
                }
                // With no target a -1 time stays -1, so the next cycle ends the move at once.
                delay = pathTime;
                locals[0] = moveSpeed;
                emitCurrent();
                break;
            default:
                // On the last cycle, speed is restored from owner attribute 21 and the direction
                // override is cleared. Until then, each cycle re-aims at the first target and
                // steps once; an invalid target sets delay to 0, so the move ends on the following
                // cycle.
                delay--;
                if (delay <= 0) {
                    owner.speed = owner.getAttr(21);
                    owner.setDirection2(-1);
                    if (owner.mode == 1) {
                        WorldState.focus.setFlag(6, false);
                    }
                    advancePc();
                } else {
                    //Get objects again, etc.
                    owner.speed = locals[0];
                    //Collect based on target type.
                    filterQueue = this.collectTargets(locals[1]);
                    if (filterQueue.size() > 0) {
                        Unit targeted = (Unit) filterQueue.get(0);
                        if (this.isValidTarget(targeted)) {
                            owner.aimAt(targeted.posX, targeted.posY);
                        } else {
                            delay = 0;
                        }
                    } else {
                        owner.setDirection2(owner.direction);
                    }
                    // For a mode-1 owner, the focus unit's path history is cleared and its flag 6
                    // is held on while the move lasts; flag 6 is cleared at the end.
                    if (owner.mode == 1) {
                        WorldState.focus.clearPathHistory();
                        WorldState.focus.setFlag(6, true);
                    }
                    owner.stepTowardTarget();
                    owner.setDirection2(-1);
                }
                break;
        }
    }

    private final void setTargetsState(byte targetType, byte state) {
        ObjectList qual = this.collectTargets(targetType);
        for (int i = 0; i < qual.size(); i++) {
            Unit unit = (Unit) qual.get(i);
            // State 1 gives facing 0 and every other value gives 2; callers that pass a value cast
            // to byte get facing 0 only when that byte is exactly 1. This helper calls emitCurrent
            // itself.
            unit.setFacing(state == 1 ? (byte) 0 : (byte) 2);
        }
        emitCurrent();
    }

    /**
     * Shakes the level view for endTime cycles. Each cycle picks a random distance between minDist
     * and maxDist and a random angle from 0 to 360, sets the tile map offset to that vector and
     * subtracts it from the map target. The last cycle zeroes the offset.
     */
    private final void moveProjectile(byte minDist, byte maxDist, byte endTime) {
        switch (this.mode) {
            case 0x0:
                this.delay = endTime;
                locals[0] = minDist;
                locals[1] = maxDist;
                this.emitCurrent();
                break;
            default:
                this.delay--;
                TileMap tm = WorldState.scene.level;
                if (this.delay <= 0) {
                    //End motion.
                    tm.offsetX = 0;
                    tm.offsetY = 0;
                    advancePc();
                } else {
                    //Change offset.
                    int dist = Geometry.randomBetween(this.locals[0], this.locals[1]);
                    int angle = Geometry.randomBetween(0, 0x168);
                    // The >>10 shift divides by 1024, e.g. a trig result of 512 with dist 8 gives
                    // 4.
                    tm.offsetX = (Geometry.cosDegrees(angle) * dist) >> 10;
                    tm.offsetY = (dist * Geometry.sinDegrees(angle)) >> 10;
                    tm.targetX -= tm.offsetX;
                    tm.targetY -= tm.offsetY;
                }
                break;
        }
    }

    /**
     * Operands are read in a fixed order: three frame shorts; the motion byte, followed by two
     * bytes for kinds 0 and 1 or one byte for 2 and 3; the attacker filter; move A as a kind byte
     * plus two shorts, or three when the kind is nonzero; the target filter; move B read the same
     * way; the loop kind, plus a short unless it is 2 or 3; an aim byte and short; and optionally
     * two script bytes. Changing any read shifts every later operand.
     */
    public void runPending() {
        //Use the attack-pooler here.
        ScriptedSprite action = ObjectPool.getInstance().nextFree();
        action.setParent(owner);
        //Set up the action with the given values.
        action.setFrames(readShort(), readShort(), readShort());
        byte motionType = readByte();
        switch (motionType) {
            case 0x0:
                //fix to attacker
                action.setMotion((byte) 0, readByte(), readByte());
                break;
            case 0x1:
                //fix to victim
                action.setMotion((byte) 1, readByte(), readByte());
                break;
            case 0x2:
                //fly to victim
                action.setMotion((byte) 2, readByte(), -1);
                break;
            case 0x3:
                //fly from victim
                action.setMotion((byte) 3, readByte(), -1);
                break;
        }

        ObjectList attList = this.collectTargets(readByte());

        byte phys = readByte();
        switch (phys) {
            case 0x0:
                action.setMoveA(phys, readShort(), readShort(), -1);
                break;
            default:
                action.setMoveA(phys, readShort(), readShort(), readShort());
                break;
        }

        // Filter values above 100 lose 100, e.g. 102 selects the queue.
        ObjectList tgList = this.collectTargets(
                (phys = readByte()) > 100 ? (byte) (phys - 100) : (byte) phys
        );

        phys = readByte();
        switch (phys) {
            case 0x0:
                action.setMoveB(phys, readShort(), readShort(), -1);
                break;
            default:
                action.setMoveB(phys, readShort(), readShort(), readShort());
                break;
        }

        //Check for loops
        phys = readByte();
        switch (phys) {
            case 0x2:
            case 0x3:
                //Set counted with variable.
                action.setLoop(phys, this.effectId);
                break;
            default:
                action.setLoop(phys, readShort());
                break;
        }
        action.setAim(readByte(), readShort());

        // The hit and commit bytes are optional and are read only when operands remain.
        if (!atEnd()) {
            //Hit and Commit scripts!
            action.attach(this, readByte(), readByte());
        }

        // Motion 2 sends one sprite from the first attacker to the first target and gives it the
        // remaining targets as its queue. Otherwise, if there is more than one attacker or target,
        // or a null first attacker while loop2[0] isn't 3, one sprite is launched per
        // attacker-target pair, the first reusing action. For example, 2 attackers and 3 targets
        // launch 6 sprites.
        switch (motionType) {
            case 0x2:
                //Single target.
                action.setAnchors((Unit) attList.get(0), (Unit) tgList.get(0));
                if (tgList.size() > 1) {
                    tgList.removeFirst();
                    action.setQueue(tgList /*Not first*/);
                }
                ObjectPool.getInstance().acquireWith(action, this);
                break;
            default:
                if (attList.size() > 1 || tgList.size() > 1 || attList.get(0) == null && action.loop2[0] != 0x3) {
                    //Multiple targetable.
                    int targetRows = attList.size();
                    // An empty list still counts as one row or column, so at least one sprite is
                    // launched.
                    if (attList.size() <= 0) {
                        targetRows = 1;
                    }
                    int targetCols = tgList.size();
                    if (targetCols <= 0) {
                        targetCols = 1;
                    }

                    for (int y = 0; y < targetRows; y++) {
                        for (int x = 0; x < targetCols; x++) {
                            ScriptedSprite ss = (y == 0) && (x == 0) ? action : action.copy();
                            ss.setAnchors((Unit) attList.get(y), (Unit) tgList.get(x));
                            ObjectPool.getInstance().acquireWith(ss, this);
                        }
                    }

                } else {
                    //Single target
                    action.setAnchors((Unit) attList.get(0), (Unit) tgList.get(0));
                    ObjectPool.getInstance().acquireWith(action, this);
                    break;
                }
        }

        advancePc();
    }

    /**
     * Runs label 1 of the named script once; returns false when the script isn't ready or has no
     * such label.
     */
    public final boolean startScript(Unit targeted, String scrName) {
        this.target = targeted;
        if(this.parseScript(scrName) && this.jumpToLabel(1)) {
            this.runOnce();
            return true;
        }
        return false;
    }

    public boolean isValidTarget(Unit u) {
        //Target is valid.
        return (u != null && GameMain.viewport.getObject(u.unitId) != null);
    }
    /***
     * Loads a Script instead of doing an execute cycle.
     * @param obj - target object.
     * @param scrName - script name.
     */
    public boolean loadScript(Unit obj, String scrName) {
        this.target = obj;
        queue.clear();
        return this.parseScript(scrName) && this.jumpToLabel(0);
    }

    @Override
	public void reset() {
        // Queue is null afterwards, so runScript, loadScript and clearQueue throw
        // NullPointerException until it is set again.
        super.reset();
        this.queue.clear();
        queue = null;
    }

    /***
     * Sets up the effects map. To later be called up.
     * @param eid
     * @param times, str, term
     */
    public void setEffect(
            int eid, int times, int str, int term, int type) {
        // Each call appends one (times, packed) pair for eid, taking a pooled list the first time.
        IntList list = (IntList) effects.getByKey(eid);
        if (list == null) {
            list = IntListPool.obtain();
            effects.putByKey(eid, list);
        }
        list.add(times);
        list.add(DataUtil.pack3(str, term, type));
    }

    /***
     * Parses a Script into the engine.
     * @param scrName
     * @return
     */
    public boolean parseScript(String scrName) {
        // The name is stored first, so a null or empty name makes executeNext true and the method
        // returns false without loading. Otherwise the resource's prepared runner is copied in
        // only if it is ready.
        this.scriptName = scrName;
        if (!this.executeNext()) {
            //Load script from ResourceManager.
            Resource scEntry = ResourceManager.getResource(scrName);
            if (scEntry.isReady()) {
                //Ready to use.
                this.copyFrom(((TypedResource) scEntry).getScriptRunner());
                return true;
            }
        }
        return false;
    }

    /***
     * Runs Main of the Script.
     * @param obj
     * @param scrName
     * @return
     */
    public boolean runScript(Unit obj, String scrName) {
        this.target = obj;
        this.queue.clear();
        if (this.parseScript(scrName) && this.jumpToLabel(0)) {
            this.runOnce();
            return true;
        }
        return false;
    }

    //Copies.
    @Override
    public Object clone() {
        return this.copy();
    }

    /**
     * jumpToLabel(2) is tried on the resource's own runner first, so a script without label 2 is
     * rejected before anything is copied.
     */
    public final boolean runAfterCheck(Unit obj, String scrName) {
        this.target = obj;
        Resource entry = ResourceManager.getResource(scrName);
        if (entry.isReady()
                && ((TypedResource) entry).getScriptRunner().jumpToLabel(2)) {
            this.copyFrom(((TypedResource) entry).getScriptRunner());
            this.jumpToLabel(2);
            this.runOnce();
            return true;
        }
        return false;
    }

    @Override
	public synchronized boolean runOnce() {
        if (this.executeNext()) {
            return true;
        }
        if (!super.runOnce()) {
            this.allocSaved();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Pops one pair per call: times, then the packed value split into three bytes, e.g. 0x010203
     * gives 1, 2 and 3. A missing or off-screen unit, or an empty list, releases the list and its
     * key instead.
     */
    public void restoreEffect(int dID) {
        IntList list = (IntList) effects.getByKey(dID);
        if (list != null) {
            Unit unit = GameMain.viewport.getObject(dID);
            if (unit == null || !unit.isOnScreen() || list.size() == 0) {
                //Release right away.
                IntListPool.recycle(list);
                effects.removeKey(dID);
                return;
            }
            //Set up again.
            int truTime = list.removeFirst();
            //Unpack the three packed bytes.
            int packed = list.removeFirst();
            int tx = (packed >> 16) & 0xFF;
            int sy = (packed >> 8) & 0xFF;
            int bt = packed & 0xFF;
            unit.queueRender(truTime, (byte) tx, (byte) sy, (byte) bt);
        }
    }

    public boolean executeNext() {
        //Is an execute-run.
        return this.scriptName == null
                || this.scriptName.length() <= 0;
    }

    public void allocSaved() {
        // The loop ends because each call either pops a pair or, once the list is empty or its
        // unit is gone, removes the key.
        while (effects.size() > 0) {
            this.restoreEffect(effects.keyAt(0));
        }
    }

    public ObjectList getQueue() {
        return queue;
    }

    public ScriptRunner copy() {
        ScriptRunner copy = new ScriptRunner(owner);
        copy.scriptName = this.scriptName;
        copy.copyFrom(this);
        return copy;
    }

    public void clearQueue() {
        queue.clear();
    }

    /**
     * Static and shared by every runner: one list per filter 0..3, cleared on each collectTargets
     * call, so a list returned earlier changes when the same filter is collected again. Filters
     * outside 0..3 throw ArrayIndexOutOfBoundsException.
     */
    private static ObjectList[] scriptPool = new ObjectList[4];

    private final ObjectList collectTargets(int filter) {
        if (scriptPool[filter] == null) {
            scriptPool[filter] = new ObjectList();
        } else {
            scriptPool[filter].clear();
        }

        switch (filter) {
            case 0x0:
                scriptPool[filter].add(this.owner);
                //Owner.
                break;
            case 0x1:
                //Target.
                if (this.isValidTarget(target)) {
                    scriptPool[filter].add(this.target);
                }
                break;
            case 0x2:
                //Queue.
                int qSize = this.queue.size();
                for (int i = 0; i < qSize; i++) {
                    if (this.isValidTarget((Unit) this.queue.get(i))) {
                        scriptPool[filter].add(this.queue.get(i));
                    }
                }
                break;
            case 0x3:
                //Nothing
                break;
        }

        return scriptPool[filter];
    }

    /**
     * Each case reads its operand bytes in the order shown before acting; opcodes not listed here
     * just advance.
     */
    @Override
    public void onUnknownOpcode(byte opCode) {
        switch (opCode) {
            case 0x1E:
                byte idParam = this.readByte();
                short extreme = this.readShort();
                byte chainID = this.readByte();
                this.applyEffect(idParam, extreme, chainID);
                break;
            /***
             * MINOR ACTION COMMANDS
             */
            case 0x1F:
                //Toggle state.
                byte effectStateE = this.readByte();
                byte onoff = this.readByte();
                this.toggleState(effectStateE, onoff);
                break;

            case 0x22:
                //Step.
                //Steps all skills
                step();
                break;

            case 35:
            //move toward par1 objects param2 at param3 fps
            {
                byte tg = this.readByte();
                byte speed = this.readByte();
                byte length = this.readByte();
                this.moveTowardTarget(tg, speed, length);
            }
            break;

            case 0x24:
            {
                //Custom motion. Sprite-based.
                byte mode = this.readByte();
                byte ttime = this.readByte();
                this.startAction(mode, ttime);
            }
            break;

            case 0x25:
                //Custom execution. Target-based.
                this.executeOp(this.readByte());
                break;

            case 0x26:
            {
                //End Move with X frames linger*/
                byte x1 = this.readByte();
                byte y1 = this.readByte();
                byte lin = this.readByte();
                this.moveProjectile(x1, y1, lin);
            }
            break;
            case 0x27:
            {
                //Set key frame
                byte phase = this.readByte();
                byte type = this.readByte();
                byte lin = this.readByte();
                this.applyToTargets(phase, type, lin);
            }
            break;
            case 0x3A:
            {
                //Set facing
                byte set = this.readByte();
                byte type = this.readByte();
                this.setTargetsState(set, type);
            }
            break;
            case 0x3C:
            {
                //Run a pending script.
                runPending();
            }
            break;

            case 0x3D:
            {
                //New action script
                short aID = this.readShort();
                this.activeWindow = ScriptedSprite.createIdle(aID);
                advancePc();
            }
            break;

            case 0x3E:
            {
                //Get ss value. Set Facing.
                if (this.activeWindow != null) {
                    // Operands are read only when a window exists.
                    int vd1 = this.activeWindow.getAttribute(this.readByte());
                    byte ID = this.readByte();
                    this.setTargetsState(ID, (byte) vd1);
                }
                advancePc();
            }
            break;
            case 0x3F:
            {
                //Set ss value.
                if (this.activeWindow != null) {
                    byte id = this.readByte();
                    this.activeWindow.setAttribute(id, this.readValue());
                }
                advancePc();
            }
            break;
            case 0x40:
            {
                //Launch script.
                ScriptedSprite action = this.activeWindow;
                ObjectPool.getInstance().acquireFixed(
                        action
                );
                advancePc();
            }
            break;

            case 0x41:
            {
                //Run dist check. Set Facing.
                if (this.isValidTarget(this.target)) {
                    // The distance is cast to byte for setTargetsState; an invalid target passes
                    // -1, which gives facing 2.
                    int dist = Geometry.approxDistance(owner.posX - target.posX, owner.posY - target.posY);
                    this.setTargetsState(this.readByte(), (byte) dist);
                } else {
                    this.setTargetsState(this.readByte(), (byte) -1);
                }
                advancePc();
            }
            break;

            case 0x42: {
                //Run set SS. Set ss animation.
                byte ssID = this.readByte();
                String activeName = null;
                // The animation-mode byte is read only when the chosen unit exists. Source 3 reads
                // nothing more, and a null name also skips the sprite id and key bytes.
                switch (ssID) {
                    case 0:
                    {
                        //Owner.
                        byte animMode = this.readByte();
                        activeName = owner.getSpriteName(animMode);
                    }
                    break;
                    case 1:
                    {
                        //Target
                        if(target != null) {
                            byte animMode = this.readByte();
                            activeName = target.getSpriteName(animMode);
                        }
                    }
                    break;
                    case 2: {
                        //Queue.
                        if (queue != null && queue.size() > 0) {
                            byte animMode = this.readByte();
                            activeName = ((Unit) queue.get(0)).getSpriteName(animMode);
                        }
                    }
                    break;
                    case 3:
                    {
                        //Nothing!
                    }
                    break;
                }
                if(activeName != null) {
                    int ssid = this.readShort();
                    CacheHandle handle = ResourceLoader.getEntry(ssid).sprite;
                    // The key byte is read only for a ready handle.
                    if(handle.isReady()) {
                        int baseID = this.readByte();
                        handle.asAnimation().layer.setName(baseID, activeName);
                    }
                }
                this.advancePc();
            }
            break;

            case 0x43:
            {
                //Get some attribute. Set facing.
                byte objID = this.readByte();
                int type = this.readByte();
                int attrValue = this.owner.getAttr(type);
                this.setTargetsState(objID, (byte) attrValue);
                advancePc();
            }
            break;
            default:
            {
                advancePc();
            }
            break;
        }
    }

    /**
     * Flag 7 is set and the state replayed on every call. Mode 0 waits frame count times time
     * cycles, e.g. 8 frames and time 3 give 24; the last cycle clears flag 7 and advances.
     */
    public void startAction(byte typeID, byte time) {
        owner.setFlag(7, true);
        this.owner.playState(typeID, true);

        switch (this.mode) {
            case 0:
                //Set up a delay.
                delay = owner.frameCount() * time;
                this.emitCurrent();
                break;
            default:
            {
                owner.setFlag(7, true);
                //Wait for owner to finish animation.
                delay--;
                if (delay <= 0) {
                    //Stop animation and proceed.
                    owner.setFlag(7, false);
                    advancePc();
                }
            }
            break;
        }
    }

}
