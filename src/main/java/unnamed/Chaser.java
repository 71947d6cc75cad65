/*
 * Follower unit that keeps a slot beside its owner, catches up faster the further it falls behind,
 * and, when its owner is a player unit (mode 1), picks targets and runs skill commands on them.
 * update drives it each frame: it notices a change of attribute 146, records path points, runs the
 * base update and then dispatches on currentAction. In that dispatch, 11 (and 0) chooses a target,
 * 2 walks toward it, 10 plays an arrival animation and 12 engages. setAction moves between these
 * states and reports some transitions to the scene handler. owner must be set before most methods
 * run, because they read its position, facing or attributes.
 */
package unnamed;

import main.GameMain;
import main.ScriptRunner;
import main.SkillInstance;

/**
 * Follower unit that keeps a formation slot beside its owner and picks units in target
 * to run its commands on.
 */
public class Chaser extends Unit
{
    public Unit       owner;
    /**
     * Slot offset from the owner; it is mirrored for the owner's facing before use.
     */
    int               offsetX;
    int               offsetY;
    /**
     * Index 0 holds the fallback command, used when no command from index 1 up is accepted. Every
     * element must be non-null, because advanceCommands and reset touch each one.
     */
    public SkillInstance[]  commands;
    /**
     * One-shot fallback target: it is used once during target selection and then cleared.
     */
    Unit              backupTarget;
    /**
     * Set once the target is more than 60 units away (squared 3600) and cleared at 40 or less
     * (squared 1600). The gap between the two limits stops the chaser from starting and stopping
     * every frame near one distance.
     */
    boolean           retreating = false;
    /**
     * True between the scene message sent on entering action 12 and the one sent on returning to
     * 11, so each message is sent once per engagement.
     */
    boolean           holding = false;
    /**
     * -1 means no command is chosen; action 4 and the walking state read the command at this
     * index.
     */
    int               commandIndex;
    /**
     * Last seen value of attribute 146; update compares it with the attribute each frame to detect
     * a change.
     */
    int               mode6;

    public Chaser(int objectId) {
        super(objectId);
        pathHistory = new int[10];
        // Mode 5 is the value ObjectPool2.release uses to return this object to the Chaser pool.
        mode = 5;
        this.commandIndex = -1;
        setAttr(32, 100);
        this.mode6 = 0;
        setAttr(146, 0);
    }

    /**
     * Starts an accepted command once the chaser is in range. A positive stat 45 becomes a timed
     * wait (action 3, ended by updateIdle); otherwise the chat text from string 38 is sent at
     * once. The scene handler hears about the skill in both cases, after clearPathHistory has
     * flushed any recorded path.
     */
    private void applyCommand(final SkillInstance skill) {
        clearPathHistory();
        if ((this.delayFrames = skill.getStat(45)) > 0) {
            this.setAction(3);
        }
        else {
            this.sendChat(target, skill.getString(38));
        }
        GameMain.sceneHandler.sendUnitPlace(this, skill.id);
    }

    /**
     * Returns 1 when the command is accepted, whether it starts now or after walking into range.
     * Otherwise it returns a negative code: -3 or -4 for blocking bit flags 5 or 6, -5 when the
     * skill is already active, -6 when its requirements fail, and -8 when the script sets flag 1.
     * A selectable chaser returns 0 and does nothing. Flag 1 is cleared first and set on every
     * refusal, so it reflects the last attempt.
     */
    private int processCommand(final SkillInstance skill) {
        int result = 0;
        if (!this.isSelectable()) {
            this.setFlag(1, false);
            if (skill.hasRequirements()) {
                if (this.hasBitFlag(5)) {
                    this.setFlag(1, true);
                    return -3;
                }
            }
            else if (this.hasBitFlag(6)) {
                this.setFlag(1, true);
                return -4;
            }
            if (skill.isActive()) {
                this.setFlag(1, true);
                result = -5;
            }
            else if (!skill.meetsRequirements()) {
                this.setFlag(1, true);
                result = -6;
            }
            else {
                // moveTo only turns to face the target; the position does not change here.
                if (skill.hasCharges() || this.getAttr(19) == 2) {
                    this.moveTo(this.target.posX, this.target.posY);
                }
                final String text = skill.getString(38);
                if (text.length() > 0) {
                    // The script gets the target only for skills with charges; other skills run it
                    // with null.
                    if (skill.hasCharges()) {
                        this.script.runScript(this.target, text);
                    }
                    else {
                        this.script.runScript(null, text);
                    }
                }

                // The script above may set flag 1, which turns an otherwise accepted command into
                // -8.
                if (this.hasFlag(1)) {
                    result = -8;
                }
                else {
                    this.counter = skill.getStat(10);
                    // A range of 0 normally skips the range check; with attribute 19 equal to 2 it
                    // becomes 32. Example: range 32 and a target offset of (30, 20) give squared
                    // distance 1300, above 1024, so the chaser walks first.
                    if (this.getAttr(19) == 2 && this.counter == 0) {
                        this.counter = 32;
                    }
                    // Out of range: walk towards the target first
                    if (this.counter > 0 && Geometry.squaredDistance(this.posX, this.posY, this.target.posX, this.target.posY) > this.counter * this.counter) {
                        this.setAction(2);
                    }
                    else {
                        this.applyCommand(skill);
                    }
                    // The result is 1 in both branches, so callers cannot tell a started command
                    // from one still walking into range.
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * Attribute 19 picks the rule. With 1, only candidates whose attribute 2 is below their
     * attribute 3 qualify. With 2, the chaser itself, its owner, the owner's children and
     * candidates with nonzero attribute 49 are excluded. Any other value rejects every candidate.
     * Candidates must also pass canTarget and be on screen.
     */
    private boolean isValidTarget(final Unit candidate) {
        boolean valid = true;
        if (this.canTarget(candidate) && candidate.isOnScreen()) {
            if (this.getAttr(19) == 1) {
                if (candidate.getAttr(2) >= candidate.getAttr(3)) {
                    valid = false;
                }
            }
            else if (this.getAttr(19) == 2) {
                // owner must be non-null here.
                if (candidate == this || candidate == this.owner || this.owner.getChild(candidate.unitId) != null || candidate.getAttr(49) != 0) {
                    valid = false;
                }
            }
            else {
                valid = false;
            }
        }
        else {
            valid = false;
        }
        return valid;
    }

    /**
     * Moves one step toward (x, y); moveTo only turns the chaser to face the point. Flag 4 marks
     * that the chaser has not yet reached the point. When speed covers the remaining approximate
     * distance, the step lands exactly on the point; otherwise aimAt supplies moveX and moveY. A
     * zero step goes through setPosition, which also resets path history and facing.
     */
    private void stepTowards(final int x, final int y) {
        this.moveTo(x, y);
        this.setFlag(4, x != this.posX || y != this.posY);
        final int dist = Geometry.approxDistance(x - this.posX, y - this.posY);
        if (this.speed >= dist) {
            this.moveX = x - this.posX;
            this.moveY = y - this.posY;
        }
        else {
            this.aimAt(x, y);
        }
        if (this.moveX == 0 && this.moveY == 0) {
            this.setPosition(x, y);
        }
        else {
            this.posX += this.moveX;
            this.posY += this.moveY;
        }
    }

    /**
     * Called every frame for a player-owned chaser to advance each command's progress.
     */
    private void advanceCommands() {
        if (this.commands != null) {
            for (int i = 0; i < this.commands.length; ++i) {
                this.commands[i].updateProgress();
            }
        }
    }

    private boolean hasPlayerOwner() {
        return this.owner != null && this.owner.mode == 1;
    }

    /**
     * Low two bits only, giving 0 to 3; setDirection masks directions the same way.
     */
    private int getFacing() {
        return this.owner.direction & 0x3;
    }

    @Override
    public void setAction(final int action) {
        // Unknown actions fall back to 11. Action 8 returns without recording currentAction.
        switch (action) {
            case 2: {
                // Plans a path to the target unless bit flag 4 is set or speed is 0; the action is
                // recorded either way.
                if (!this.hasBitFlag(4) && this.speed != 0) {
                    PathFinder.planPath(this, this.target.posX, this.target.posY);
                    this.clearPathHistory();
                    break;
                }
                break;
            }
            case 4: {
                // Starts the chosen command, but only for a player-owned chaser that has a command
                // chosen.
                if (this.hasPlayerOwner() && this.commandIndex >= 0) {
                    this.commands[this.commandIndex].begin(this);
                    break;
                }
                break;
            }
            case 8: {
                if (action == 13) {
                    for (int count = this.children.size(), j = 0; j < count; ++j) {
                        ((Chaser)this.children.get(j)).visible = false;
                    }
                    this.children.clear();
                    break;
                }
                return;
            }
            // Jumps straight to the slot and forgets both targets.
            case 10: {
                this.moveToSlot();
                this.target = null;
                this.backupTarget = null;
                break;
            }
            case 3: {
                // The wait is ended by updateIdle once lastFrameTime is more than 4000 ms past
                // stateTimer.
                this.stateTimer = GameMain.lastFrameTime + this.delayFrames;
                this.setDirection2(-1);
                this.playState(3, true);
                break;
            }
            // The engage message goes out once; holding stops repeats when 12 is set again during
            // the same engagement.
            case 12: {
                if (this.hasPlayerOwner() && !this.holding) {
                    GameMain.sceneHandler.sendUnitCell(this, action);
                    this.holding = true;
                    break;
                }
                break;
            }
            case 11: {
                // The release message is sent only if the engage message was sent; the targets are
                // cleared either way.
                if (this.hasPlayerOwner() && this.holding) {
                    this.clearPathHistory();
                    GameMain.sceneHandler.sendUnitCell(this, action);
                    this.holding = false;
                }
                this.target = null;
                this.backupTarget = null;
                break;
            }
            default: {
                this.setAction(11);
                return;
            }
        }
        // Only actions that break out of the switch reach here and get recorded in currentAction and stat
        // 14.
        this.currentAction = action;
        this.attributes.put(14, action);
    }

    /**
     * Assigns owner (the target field is untouched) and copies the owner's attribute 49 through
     * updateDisplayMode, so the argument must be non-null.
     */
    public void setTarget(final Unit target) {
        this.owner = target;
        this.updateDisplayMode();
    }

    @Override
    public final void updateIdle() {
        // Example: a wait started at time T with delay 500 sets stateTimer to T+500; once
        // lastFrameTime passes T+4500, the chaser returns to 11.
        super.updateIdle();
        if (GameMain.lastFrameTime > this.stateTimer + 4000L) {
            this.setAction(11);
        }
    }

    @Override
    public void setPosition(final int x, final int y) {
        super.setPosition(x, y);
        // Needs owner to be set.
        this.setDirection(this.getFacing());
        // A position jump restarts path recording: the history count, its timestamp and the last
        // packed position all restart here.
        this.historyCount = 0;
        this.historyTime = GameMain.lastFrameTime;
        this.lastKey = Geometry.packXY(this.posX, this.posY);
    }

    @Override
    public void register() {
        super.register();
        // Attribute 21 is the base speed that updateRecovery scales and then restores.
        this.setAttr(21, 4);
    }

    public void setOffset(final int offsetX, final int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setBackupTarget(final Unit backup) {
        this.backupTarget = backup;
    }

    @Override
    public void setDirection(final int dir) {
        super.setDirection(dir & 0x3);
    }

    @Override
    public void updateDisplayMode() {
        this.setAttr(49, this.owner.getAttr(49));
    }

    @Override
    public void updateRecovery() {
        // The chaser follows its slot only when idle (state 11) and owned; otherwise the base
        // recovery runs.
        if (!this.isInState(11) || this.owner == null) {
            super.updateRecovery();
            return;
        }
        // The further behind the owner, the faster the follower moves
        final int dist = Geometry.approxDistance(this.owner.posX - this.posX, this.owner.posY - this.posY);
        if (dist <= 90) {
            this.speed = this.getAttr(21);
        }
        else if (dist <= 180) {
            this.speed = this.getAttr(21) * 2;
        }
        else if (dist <= 270) {
            this.speed = this.getAttr(21) * 3;
        }
        else {
            // An unbounded speed makes stepTowards land on the slot in one step. With base 4: dist 100
            // gives speed 8, dist 200 gives 12.
            this.speed = Integer.MAX_VALUE;
        }
        // Slot = owner position + offset mirrored for the owner's facing + a per-facing pair from
        // directionOffsets, with x at facing*2 and y at facing*2+1.
        final int[] offset = Geometry.mirrorPoint(this.offsetX, this.offsetY, Geometry.applyOrientation(this.getFacing()));
        final int x = this.owner.posX + offset[0] + GameConfig.directionOffsets[this.getFacing() * 2];
        final int baseY = this.owner.posY;
        this.stepTowards(x, baseY + offset[1] + GameConfig.directionOffsets[this.getFacing() * 2 + 1]);
        // Speed goes back to the base after the step, so the boosted value never lasts beyond this
        // call.
        this.speed = this.getAttr(21);
    }

    @Override
    public void update() {
        if (this.sprite != null && this.sprite.isReady() && this.visible) {
            // A change of attribute 146 drops the current path and returns to idle, so the new
            // value takes effect from a fresh start.
            if (this.mode6 != this.getAttr(146)) {
                this.mode6 = this.getAttr(146);
                this.resetPath();
                this.setAction(11);
            }
            if (this.hasPlayerOwner()) {
                this.advanceCommands();
                // Path points are recorded while the chaser acts; while idle, only the last packed
                // position is kept.
                if (!this.isInState(11)) {
                    this.recordPathPoint();
                }
                else {
                    this.lastKey = Geometry.packXY(this.posX, this.posY);
                }
            }
            super.update();
            switch (this.currentAction) {
                // Action 0 falls through to 11, so an unset action behaves as idle.
                case 0: {}
                case 11: {
                    this.chooseIdleAction();
                    // Target search runs only when the owner is a player, attribute 146 is not 2
                    // and the owner is within 240 units.
                    if (this.hasPlayerOwner() && this.mode6 != 2 && Geometry.approxDistance(this.owner.posX - this.posX, this.owner.posY - this.posY) <= 240) {
                        final PlayerUnit player = (PlayerUnit)this.owner;
                        if (this.getAttr(19) == 1) {
                            // With a nonzero count from the UI manager, candidates are unit ids
                            // read from script variables by index; otherwise the owner itself is
                            // the only candidate.
                            final int count = GameMain.uiManager.getValue(14, 10);
                            if (count > 0) {
                                // Pick the candidate with the lowest ratio of attribute 2 to attribute 3
                                this.target = null;
                                int best = Integer.MAX_VALUE;
                                for (int i = 0; i < count; ++i) {
                                    final Unit candidate = GameMain.viewport.getObject(ScriptRunner.variables.getInt(14, 10, i, 41));
                                    int score;
                                    if (this.isValidTarget(candidate)) {
                                        // The score is attribute 2 divided by attribute 3, scaled
                                        // by 1024: 50/200 gives 256 and 150/200 gives 768, so the
                                        // lower ratio wins.
                                        score = (candidate.getAttr(2) << 10) / candidate.getAttr(3);
                                        if (best > score) {
                                            this.target = candidate;
                                        }
                                        else {
                                            // best stays unchanged for candidates that are not
                                            // strictly better, so on a tie the earlier candidate
                                            // is kept.
                                            score = best;
                                        }
                                    }
                                    else {
                                        score = best;
                                    }
                                    best = score;
                                }
                                if (this.target != null) {
                                    this.setAction(12);
                                    break;
                                }
                                break;
                            }
                            else {
                                if (this.isValidTarget(player)) {
                                    this.target = player;
                                    this.setAction(12);
                                    break;
                                }
                                break;
                            }
                        }
                        else if (this.getAttr(19) == 2) {
                            // Order of preference: the owner's autoTarget, then its pendingTarget,
                            // then the one-shot backupTarget.
                            if (this.isValidTarget(player.autoTarget)) {
                                this.target = player.autoTarget;
                                this.setAction(12);
                                break;
                            }
                            if (this.isValidTarget(player.pendingTarget)) {
                                this.target = player.pendingTarget;
                                this.setAction(12);
                                break;
                            }
                            if (this.isValidTarget(this.backupTarget)) {
                                this.target = this.backupTarget;
                                this.backupTarget = null;
                                this.setAction(12);
                            }
                            // With attribute 146 equal to 1, the valid object nearest the owner
                            // within 200 units is chosen. target is cleared first, so this scan's
                            // result replaces any earlier pick.
                            if (this.mode6 == 1) {
                                this.target = null;
                                int best = 200;
                                for (int j = 0; j < WorldState.objects.size(); ++j) {
                                    final Unit candidate = (Unit)WorldState.objects.get(j);
                                    if (this.isValidTarget(candidate)) {
                                        final int dist = Geometry.approxDistance(player.posX - candidate.posX, player.posY - candidate.posY);
                                        if (dist < best) {
                                            this.target = candidate;
                                            best = dist;
                                        }
                                    }
                                }
                                if (this.target != null) {
                                    this.setAction(12);
                                }
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 2: {
                    this.chooseIdleAction();
                    // Leaves the walk when the target stops qualifying or the path index is out of
                    // range.
                    if (!this.isValidTarget(this.target) || !this.isPathIndexValid()) {
                        this.resetPath();
                        this.setAction(11);
                        break;
                    }
                    // The last entry of the path is its destination, stored as packed coordinates.
                    // Example: with range 32, the walk ends within squared distance 1024 of that
                    // point. If the target has meanwhile moved out of range, a new path is planned
                    // instead of running the command.
                    final int i = this.pathBuffer[this.pathLength - 1];
                    if (Geometry.squaredDistance(this.posX, this.posY, Geometry.unpackX(i), Geometry.unpackY(i)) <= this.counter * this.counter) {
                        this.resetPath();
                        if (Geometry.squaredDistance(this.posX, this.posY, this.target.posX, this.target.posY) > this.counter * this.counter) {
                            this.setAction(2);
                            break;
                        }
                        this.processCommand(this.commands[this.commandIndex]);
                        break;
                    }
                    break;
                }
                case 10: {
                    // Turns to face the owner once the sprite has loaded.
                    if (this.sprite.asAnimation().isReady()) {
                        this.snapTo(this.owner);
                    }
                    // Plays state 14 without looping; repeated calls do not restart it. Once
                    // frameCounter reaches the sequence length, the chaser goes idle. Because
                    // frameCount is 0 while loading, that happens at once in that case.
                    this.playState(14, false);
                    final int frames = this.frameCount();
                    if (this.frameCounter >= frames) {
                        this.chooseIdleAction();
                        this.setAction(11);
                        break;
                    }
                    break;
                }
                case 12: {
                    // Attribute 146 equal to 2 rules out engaging.
                    if (this.mode6 == 2) {
                        this.setAction(11);
                        break;
                    }
                    this.chooseIdleAction();
                    if (this.hasPlayerOwner()) {
                        // If the owner is more than 320 units away, the chaser jumps back to its
                        // slot and drops the engagement.
                        if (Geometry.approxDistance(this.owner.posX - this.posX, this.owner.posY - this.posY) > 320) {
                            this.moveToSlot();
                            this.setAction(11);
                            break;
                        }
                        if (!this.isValidTarget(this.target)) {
                            this.setAction(11);
                            break;
                        }
                        // Commands from index 1 up are tried in order, and the first accepted one
                        // is kept. If none is accepted, index 0 becomes the fallback, which runs
                        // below after the approach step.
                        this.commandIndex = -1;
                        for (int i = 1; i < this.commands.length; ++i) {
                            if (this.processCommand(this.commands[i]) > 0) {
                                this.commandIndex = i;
                                break;
                            }
                        }
                        if (this.commandIndex <= 0) {
                            this.commandIndex = 0;
                        }
                        // Example: a target 70 units away (squared 4900) starts the approach, and
                        // the chaser keeps stepping until it is within 40 units.
                        if (!this.retreating && Geometry.squaredDistance(this.target.posX, this.target.posY, this.posX, this.posY) > 3600) {
                            this.retreating = true;
                        }
                        if (this.retreating && Geometry.squaredDistance(this.target.posX, this.target.posY, this.posX, this.posY) > 1600) {
                            this.stepTowards(this.target.posX, this.target.posY);
                        }
                        else {
                            this.retreating = false;
                        }
                        // Turns to face the target after moving.
                        this.snapTo(this.target);
                        if (this.commandIndex == 0) {
                            this.processCommand(this.commands[this.commandIndex]);
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean isActive() {
        // Besides the base check, the owner must not be the focused unit, the scene state must not
        // be 1, and findIndex must not find the owner's id in script variables 14/10 under 41.
        return super.isActive() && this.owner.unitId != WorldState.focus.unitId && WorldState.scene.state != 1 && ScriptRunner.variables.findIndex(14, 10, 41, this.owner.unitId) < 0;
    }

    @Override
    public void reset() {
        // commands must be non-null here. commandIndex ends at 0, not the constructor's -1.
        super.reset();
        this.owner = null;
        this.offsetX = 0;
        this.offsetY = 0;
        for (int i = 0; i < this.commands.length; ++i) {
            this.commands[i] = null;
        }
        this.commands = null;
        this.commandIndex = 0;
        this.mode6 = 0;
        this.retreating = false;
        this.holding = false;
    }

    public void updateChildPaths() {
        this.setAction(11);
    }

    public void moveToSlot() {
        // Same slot formula as updateRecovery, applied at once; setPosition then resets path
        // history and facing.
        final int dir = this.getFacing() & 0x3;
        final int[] offset = Geometry.mirrorPoint(this.offsetX, this.offsetY, Geometry.applyOrientation(dir));
        final int x = this.owner.posX + offset[0] + GameConfig.directionOffsets[dir * 2];
        final int baseY = this.owner.posY;
        final int y = offset[1] + baseY;
        this.setPosition(x, GameConfig.directionOffsets[dir * 2 + 1] + y);
    }

    @Override
    public void resetState() {
        super.resetState();
        // Set directly rather than through setAction, so no scene message is sent. The chaser is
        // removed from its owner's children before owner is cleared, so owner must be non-null.
        this.currentAction = 11;
        this.owner.removeChild(this.unitId);
        this.owner = null;
        for (int i = 0; i < this.commands.length; ++i) {
            this.commands[i] = null;
        }
        this.commands = null;
        this.retreating = false;
        this.holding = false;
        this.backupTarget = null;
    }

    @Override
    public void clearPathHistory() {
        // Sends the recorded path points to the scene handler before the base class clears them.
        if (this.historyCount > 0) {
            GameMain.sceneHandler.sendUnitValues(this, this.pathHistory, this.historyCount);
        }
        super.clearPathHistory();
    }

    @Override
    public void handleWait() {
        // When runOnce returns false, the chaser goes back to engaging.
        if (!this.script.runOnce()) {
            this.setAction(12);
            this.chooseIdleAction();
        }
    }
}
