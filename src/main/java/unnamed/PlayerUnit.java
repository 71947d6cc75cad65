/*
 * Drives a unit from key and touch input and runs its automatic combat and gathering. update ticks
 * the countdown in attribute 44, refreshes skill-table markers, auto-uses items, reads input, then
 * runs a branch for the current action: the idle skill loop, approach, cast wait, waypoint walk or
 * channel. Most routes end in castSkill, which checks a skill against target, range, conditions
 * and cooldown timers and returns 1 or a negative code that callers branch on. Targeting state is
 * shared: candidates is rebuilt from nearby units and filtered, candidateIndex walks it, and
 * setTarget mirrors the chosen target into the script variable store. Movement goes through
 * PathFinder.planPath, and server traffic goes out through GameMain.sceneHandler.
 */
package unnamed;

import main.GameMain;
import main.LayerGrid;
import main.PointerTracker;
import main.ScriptRunner;
import main.SkillInstance;

public class PlayerUnit extends Unit {
   /**
    * Static, so every instance shares it: the pointer stage found inside the on-screen joystick
    * rectangle. handleTouch refreshes it, and drawCursorAnim reads its saved press and move
    * points.
    */
   public static PointerTracker dragHandle;
   /**
    * handleTouch sets this to true whenever it holds a drag handle; this class does not reset it.
    */
   public static boolean dragActive;
   /**
    * Text of the floating message. showFloatText replaces it only while floatTextTimer is 0, so a
    * second message is dropped until the first has run out.
    */
   private String floatText;
   /**
    * Draw calls left for floatText: showFloatText sets 30 and drawFloatText subtracts one per
    * draw.
    */
   private int floatTextTimer;
   /**
    * Clock time up to which whole seconds have been taken off attribute 44; 0 stops the countdown
    * in updateSkills.
    */
   private long lastTickTime;
   /**
    * Loaded the first time drawCursorAnim runs and kept afterwards; its frames 0, 1 and 2 draw the
    * joystick.
    */
   private CacheHandle floatAnim;
   /**
    * Last target whose attribute 49 was 0, as stored by updateAutoTarget; update passes it through
    * validTarget each pass and drops it when it is off the viewport, selectable or out of range.
    */
   public Unit autoTarget;
   /**
    * Id of the skill being cast or walked toward; 0 means none. setAction(0) and castSkill's entry
    * reset it, and handleAttackState recasts it on arrival.
    */
   public int castingSkill;
   /**
    * Next index into movePath for advanceWaypoint; onPathStepDone sets it to -1 when the route
    * ends.
    */
   int waypointIndex;
   /**
    * Request id from setPath; onPathStepDone ignores completions whose id differs, so a stale path
    * result cannot end a newer walk.
    */
   int pathRequestId;
   /**
    * Ticks of the action-14 channel; passed to drawBusyText, and after more than 100 the channel
    * flag is resent and the count restarts.
    */
   int idleCounter;
   /**
    * Unit id being channelled on, set by startGather and cleared by stopChannel.
    */
   int pendingSpell;
   /**
    * Skill table the automatic loop reads: 20 or 21 from useShortcut, 0 for plain attacks with
    * attribute 20, and -1 after resetFlag.
    */
   public int gatherType;
   /**
    * Row inside gatherType's table; setGatherSlot restarts gatherSlot only when this or gatherType
    * changes.
    */
   public int gatherIndex;
   /**
    * Position inside the combo row; update moves it forward after each successful cast.
    */
   public int gatherSlot;
   /**
    * Target handed in from outside; the idle loop tries it once when it needs a target and then
    * clears it.
    */
   public Unit queuedTarget;
   /**
    * Set through setPendingTarget; update keeps it only while validTarget accepts it, and leaving
    * combat in setAttr clears it.
    */
   public Unit pendingTarget;
   /**
    * Cooldown id to TickTimer, filled by readCooldownTable. An id with no timer counts as ready in
    * canUseSkill and as 100 percent in getCooldown.
    */
   public SmallIntMap skillCooldowns = new SmallIntMap();
   /**
    * Skill queued by shortcuts 0 to 3; resolvePendingSkill casts it once the unit is in action 0,
    * and clears it either way.
    */
   private int pendingSkill = 0;
   private int spareCounter = 0;
   /**
    * 0 when no joystick input this pass, 1 while the joystick anchor is dragged, 2 for a press
    * inside the joystick circle; updateRecovery skips moveBy while it is non-zero.
    */
   private byte touchMode = 0;
   /**
    * World point of a tap made while casting, or -1 pairs for none; handleTouch walks to it once
    * casting ends.
    */
   private short[] lastTouchPos = new short[]{-1, -1};
   /**
    * Time and screen point of the last ground tap, used to spot a second tap within 500 ms and 12
    * pixels.
    */
   private long lastClickTime = 0L;
   private short lastClickX = 0;
   private short lastClickY = 0;
   /**
    * While set, the idle branch ends the automatic loop once no target remains, then clears this.
    */
   public boolean retreatPending = false;
   /**
    * Checked in action 14: when true the channel is stopped on the next update.
    */
   public boolean interrupted = false;
   /**
    * Buffered cast data: a placeholder int, a byte 1, then the bytes read in readSkillPacket.
    * sendCastPacket writes the real packet id into it and feeds it to sceneHandler.
    */
   private ChunkedByteStream skillPacket = new ChunkedByteStream();
   /**
    * Units whose overlap areas are blocked in PathFinder before a replan; resetPath, reset,
    * resetState and stopAll empty it.
    */
   ObjectList pendingEffects;
   /**
    * Units within 240 of this unit, as collected by rebuildCandidates and narrowed by the filter
    * methods; candidateIndex points into it, and -1 means empty.
    */
   ObjectList candidates;
   int candidateIndex;
   /**
    * Skill id to SkillInstance, filled by addSkill; getSkill returns null for an id not held.
    */
   public SmallIntMap skills;
   /**
    * Packed XY waypoints copied in by setPath and visited in order by advanceWaypoint.
    */
   IntList movePath;

   /**
    * The attributes list is created in the script variable store at (11, 1, 0), so scripts and
    * this unit read the same values; attribute 41 holds the unit id.
    */
   public PlayerUnit(int id) {
      super(id);
      this.mode = 1;
      this.pathHistory = new int[10];
      this.pendingEffects = new ObjectList();
      this.candidates = new ObjectList(16);
      this.candidateIndex = -1;
      this.dirTable = new int[]{-8, -8, 8, 8};
      this.skills = new SmallIntMap(24);
      this.attributes = ScriptRunner.variables.ensureList(11, 1, 0);
      this.setAttr(41, id);
      this.movePath = new IntList(10);
   }

   /**
    * Used for slots 7 and 9. The slot must be enabled (field 14), past its next-allowed frame
    * (field 78) and hold an item id (field 41). Below 10 held, a refill of 10 minus the count is
    * requested; at 10 or more the reward row is used instead.
    */
   private void autoUseItem(int slot) {
      LayerGrid grid = GameConfig2.itemStore;
      if(!GameConfig2.itemStore.hasInt(4, 0, slot, 14)) {
         return;
      }

      if(grid.getInt(4, 0, slot, 78) > GameMain.frameCount) {
         return;
      }

      if(!grid.hasFlag(4, 0, slot, 41)) {
         return;
      }

      int itemId = grid.getInt(4, 0, slot, 41);
      if(itemId == 0) {
         return;
      }

      // When the count is under 10, attribute 320 must reach field 118, or with option 11 set,
      // attribute 320 plus attribute 321 may reach it. Example: 3 held, points 50, required 40
      // requests 7 more.
      int itemLevel = GameMain.uiManager.countItems(itemId);
      int required = grid.getInt(4, 0, slot, 118);
      int points = this.getAttr(320);
      int bonusPoints = this.getAttr(321);
      if(itemLevel < 10) {
         if(required > 0 && (points >= required || GameConfig2.isItemSet(11) && points + bonusPoints >= required)) {
            GameMain.sceneHandler.requestNewId(grid.getInt(4, 0, slot, 41), 10 - itemLevel);
            grid.setInt(4, 0, slot, 78, GameMain.frameCount + 62);
         }

      } else {
         // Slot 7 maps to reward row 0 and every other slot to row 1; the request goes ahead only
         // when that row's field 46 is 0 and its own next-allowed frame has passed.
         int rewardSlot;
         if(slot == 7) {
            rewardSlot = 0;
         } else {
            rewardSlot = 1;
         }

         if(ScriptRunner.variables.getInt(13, 12, rewardSlot, 46) != 0) {
            return;
         }

         int nextFrame = grid.getInt(13, 12, rewardSlot, 78);
         if(nextFrame > GameMain.frameCount) {
            return;
         }

         int reward = GameMain.uiManager.findItemQuantity(itemId);
         if(reward == 0) {
            return;
         }

         GameMain.sceneHandler.requestNewIdFor(reward);
         // The next allowed frame is set 62 frames after the current frameCount.
         grid.setInt(13, 12, rewardSlot, 78, GameMain.frameCount + 62);
      }

   }

   /**
    * Called by commitPosition when a step finishes: blocks the areas of every queued unit, then
    * replans to the last point of pathBuffer so the route avoids them.
    */
   private final void followPath() {
      // blocker is added only once, however often the path is followed.
      if(!this.pendingEffects.contains(this.blocker)) {
         this.pendingEffects.add(this.blocker);
      }

      this.applyPendingEffects();
      if(this.isPathIndexValid()) {
         int packed = this.pathBuffer[this.pathLength - 1];
         PathFinder.planPath(this, Geometry.unpackX(packed), Geometry.unpackY(packed));
      }

   }

   /**
    * The size is read once, so units added during the loop are not blocked this pass; null entries
    * are skipped.
    */
   private final void applyPendingEffects() {
      int count = this.pendingEffects.size();

      for(int i = 0; i < count; ++i) {
         Unit unit = (Unit)this.pendingEffects.get(i);
         if(unit != null) {
            PathFinder.blockArea(unit.getOverlap(this));
         }
      }

   }

   // drinks a recovery item when current * 100 <= threshold * max
   private void autoUseRecovery(int slot, int current, int max) {
      // Example: threshold 30, current 25, max 100 gives 2500 <= 3000, so a recovery item is used.
      // The item id and cooldown id come from the row before slot, so slot 8 uses row 7.
      LayerGrid grid = GameConfig2.itemStore;
      if(grid.hasInt(4, 0, slot, 14)) {
         int threshold = grid.getInt(4, 0, slot, 1);
         if(threshold != 0 && current * 100 <= threshold * max && grid.getInt(4, 0, slot, 78) <= GameMain.frameCount) {
            int itemId = grid.getInt(4, 0, slot - 1, 41);
            if(itemId != 0) {
               int cooldownId = grid.getInt(4, 0, slot - 1, 140);
               // Both the cooldown timer and a held count above 0 are required; success restarts
               // the timer and blocks the slot for 62 frames.
               if(this.canUseSkill(cooldownId) && GameMain.uiManager.countItems(itemId) > 0) {
                  this.sendSkillUse(itemId);
                  this.restartCooldown(cooldownId);
                  grid.setInt(4, 0, slot, 78, GameMain.frameCount + 62);
               }
            }
         }
      }

   }

   /**
    * With nothing buffered, the casting skill's text field 38 goes out as chat instead. Otherwise
    * restore pairs with the save taken in readSkillPacket before the placeholder int, and the id
    * written is 5079 when finished or 5015 otherwise.
    */
   private void sendCastPacket(boolean finished) {
      if(!this.skillPacket.hasData()) {
         this.sendChat(this.target, this.getSkill(this.castingSkill).getString(38));
      } else {
         int packetId;
         if(finished) {
            packetId = 5079;
         } else {
            packetId = 5015;
         }

         this.skillPacket.restore();
         this.skillPacket.writeInt(packetId);
         // The buffer is fed to sceneHandler.receive as incoming data, and the handler's reader is
         // then pointed back at ConnectionManager.recvBuffer.
         GameMain.sceneHandler.receive(this.skillPacket);
         GameMain.sceneHandler.reader = ConnectionManager.recvBuffer;
      }

   }

   /**
    * Free means not in state 2 and not running the automatic loop (flag 3); refreshTargets only
    * works when free.
    */
   private boolean isFree() {
      return !this.isInState(2) && !this.hasFlag(3);
   }

   /**
    * Moves onto the target, idles and publishes the target's attributes at (2, 0, 0). Bit 32 of
    * target attribute 12 starts a channel; otherwise, with bit 16 clear, the target id goes to the
    * server and the scene switches to state 3.
    */
   private void interactWithTarget() {
      this.moveTo(this.target.posX, this.target.posY);
      this.setAction(0);
      ScriptRunner.variables.setList(2, 0, 0, this.target.attributes);
      if((this.target.getAttr(12) & 32) != 0) {
         this.startGather(this.target.unitId);
      } else {
         if((this.target.getAttr(12) & 16) == 0) {
            GameMain.sceneHandler.sendFlag(this.target.unitId);
            SceneManager.getInstance().setState(3);
         }

      }
   }

   /**
    * Returns true only when the pending skill was cast. While busy or with nothing pending it
    * returns false, dropping the pending id if that skill is already casting. useShortcut leaves
    * only ids whose skill exists, so skill is not null here.
    */
   private boolean resolvePendingSkill() {
      boolean cast = true;
      if(this.currentAction != 0 || this.pendingSkill <= 0) {
         if(this.castingSkill == this.pendingSkill) {
            this.pendingSkill = 0;
         }

         return false;
      } else {
         SkillInstance skill = this.getSkill(this.pendingSkill);
         if(this.castSkill(this.pendingSkill) != 1) {
            cast = false;
         }

         this.pendingSkill = 0;
         // A successful cast of a flag-2 skill outside the automatic loop starts the table-20
         // combo through shortcut 4.
         if(cast && skill.hasFlag(2) && !this.hasFlag(3)) {
            this.useShortcut(4);
         }

         return cast;
      }
   }

   private void updateAutoTarget() {
      if(this.target != null && this.target.getAttr(49) == 0) {
         this.autoTarget = this.target;
      }

   }

   /**
    * Runs in action 2. It waits until the unit is within counter of its path end, then checks the
    * range to the target itself; counter 48, for example, allows a squared distance of 2304.
    */
   private final void handleAttackState() {
      if(this.hasTarget() && this.isPathIndexValid()) {
         int packed = this.pathBuffer[this.pathLength - 1];
         if(Geometry.squaredDistance(this.posX, this.posY, Geometry.unpackX(packed), Geometry.unpackY(packed)) > this.counter * this.counter) {
            return;
         }

         // In range: mode 4 targets are interacted with, mode-2 targets with attribute 49 of 1 get
         // a chat command while in state 67, and the rest get castingSkill cast again.
         this.resetPath();
         if(Geometry.squaredDistance(this.posX, this.posY, this.target.posX, this.target.posY) > this.counter * this.counter) {
            this.moveToTarget();
         } else if(this.target.mode == 4) {
            this.interactWithTarget();
         } else if(this.target.mode == 2 && this.target.getAttr(49) == 1) {
            if(this.target.isInState(67)) {
               GameMain.sceneHandler.sendChat("0#14@0$" + this.target.unitId);
               SceneManager.getInstance().setState(3);
            }

            this.setAction(0);
         } else {
            this.clearPathHistory();
            if(this.castingSkill != 0) {
               if(this.castSkill(this.castingSkill) == 1 && this.getSkill(this.castingSkill).hasFlag(2) && !this.hasFlag(3)) {
                  this.useShortcut(4);
               }
            } else {
               this.setAction(0);
            }
         }

      } else {
         this.setAction(0);
      }
   }

   /**
    * Does nothing while bit flag 4 is set or speed is 0; otherwise plans to the target and enters
    * action 2 so handleAttackState follows up.
    */
   private final void moveToTarget() {
      if(!this.hasBitFlag(4)) {
         if(this.speed == 0) {
            return;
         }

         PathFinder.planPath(this, this.target.posX, this.target.posY);
         this.setAction(2);
      }

   }

   /**
    * A visible, on-screen target is kept while flag 4 is clear. Otherwise the list is rebuilt,
    * inactive units are removed (i steps back after each removal), and a lost target is cleared
    * without picking a new one.
    */
   private final void refreshTargets() {
      if(this.isFree()) {
         if(!this.hasFlag(4)) {
            if(this.target != null && this.target.visible && this.target.isOnScreen()) {
               return;
            }
         }

         this.rebuildCandidates();

         for(int i = 0; i < this.candidates.size(); ++i) {
            if(!((Unit)this.candidates.get(i)).isActive()) {
               this.candidates.removeAt(i);
               --i;
            }
         }

         if(this.target == null || !this.target.visible || !this.target.isOnScreen()) {
            this.setTarget(null);
         }

      }
   }

   /**
    * Search radius 240; the index starts at the first entry or -1 when nothing is near.
    */
   private void rebuildCandidates() {
      this.collectUnitsNear(this.candidates, 240);
      this.candidateIndex = this.candidates.size() > 0?0:-1;
   }

   /**
    * Items 7 and 9 are tried only once uiManager reports all items done. Recovery uses attributes
    * 2 and 3 for slot 8 and 4 and 5 for slot 10, and runs only while the unit is not selectable.
    */
   private void updateSlots() {
      if(GameMain.uiManager.allItemsDone()) {
         this.autoUseItem(7);
         this.autoUseItem(9);
      }

      if(!this.isSelectable()) {
         this.autoUseRecovery(8, this.getAttr(2), this.getAttr(3));
         this.autoUseRecovery(10, this.getAttr(4), this.getAttr(5));
      }

   }

   /**
    * Keeps a unit only if the viewport holds it, it is not selectable, and its approximate
    * distance is at most GameConfig.frameWidth; otherwise returns null.
    */
   private Unit validTarget(Unit unit) {
      if(unit != null && GameMain.viewport.containsObject(unit.unitId) && !unit.isSelectable() && Geometry.approxDistance(this.posX - unit.posX, this.posY - unit.posY) <= GameConfig.frameWidth) {
         return unit;
      } else {
         return null;
      }
   }

   /**
    * The box is drawn at the y offset plus timer minus 80, so as the timer falls from 30 to 1 the
    * text rises by 29 pixels.
    */
   private void drawFloatText(Graphics canvas, int x, int y) {
      if(this.floatTextTimer > 0) {
         Painter.drawTextBoxed(canvas, this.floatText, 0, this.applyTerrainBonus(2, x), this.getYOffset(256, y) + this.floatTextTimer - 80, 1000, 0, 33);
         --this.floatTextTimer;
      }

   }

   // keeps only visible candidates of the given mode whose attribute 49 equals side
   private final void clearCandidatesByType(int targetMode, int side) {
      // count drops with each removal so the loop stays inside the shrinking list. The index then
      // becomes -1 when empty or 0 when past the end, and the target becomes the current
      // candidate, which may be null.
      this.rebuildCandidates();
      int count = this.candidates.size();

      for(int i = 0; i < count; ++i) {
         Unit unit = (Unit)this.candidates.get(i);
         if(!unit.visible || !unit.isOnScreen() || unit.mode != targetMode || unit.getAttr(49) != side) {
            this.candidates.removeAt(i);
            --i;
            --count;
         }
      }

      if(count <= 0) {
         this.candidateIndex = -1;
      } else if(this.candidateIndex >= count) {
         this.candidateIndex = 0;
      }

      this.setTarget(this.getCurrentCandidate());
   }

   /**
    * Each skill is finished first; only the casting skill gets stat 14 set to 1 in action 3 or 2
    * in action 4. Stat 66 is the cast progress: delayFrames 1000 with 250 ms left gives 75.
    */
   public final void updateSkillStates() {
      int count = this.skills.size();

      for(int i = 0; i < count; ++i) {
         SkillInstance skill = (SkillInstance)this.skills.valueAt(i);
         skill.finish();
         if(skill.id == this.castingSkill) {
            switch(this.currentAction) {
            case 3:
               skill.setStat(14, 1);
               skill.setStat(66, Geometry.clamp((int)(this.delayFrames - (this.stateTimer - GameMain.lastFrameTime)) * 100 / this.delayFrames, 0, 100));
               break;
            case 4:
               skill.setStat(14, 2);
               break;
            default:
               break;
            }
         }
      }

   }

   public void resetTimer() {
      this.lastTickTime = GameMain.lastFrameTime;
   }

   // counts attribute 44 down by one per elapsed second
   public void updateSkills() {
      // Example: 2500 ms elapsed with attribute 44 at 10 gives 2 seconds, a value of 8, and
      // lastTickTime moved on by 2000, so the 500 ms remainder carries over. At 0 the clock stops.
      if(this.lastTickTime != 0L) {
         long now = GameMain.lastFrameTime;
         if(now - this.lastTickTime > 1000L) {
            int remaining = this.getAttr(44);
            int seconds = (int)((now - this.lastTickTime) / 1000L);
            int value = remaining - seconds;
            this.lastTickTime += (long)(seconds * 1000);
            if(value < 0) {
               value = 0;
               this.lastTickTime = 0L;
            }

            // super.setAttr skips this class's override, which would call resetTimer and throw
            // away the carried remainder.
            super.setAttr(44, value);
         }
      }

   }

   /**
    * Each child is moved to its slot, added to the viewport and has its paths updated; the
    * children are assumed to be Chaser instances.
    */
   public void spawnChildren() {
      int count = this.children.size();

      for(int i = 0; i < count; ++i) {
         Chaser child = (Chaser)this.children.valueAt(i);
         child.moveToSlot();
         GameMain.viewport.addObject(child);
         child.updateChildPaths();
      }

   }

   /**
    * Adds the entity in sprite-set slot 12 to the viewport when that slot exists and is filled.
    */
   public void spawnSlotUnit() {
      int index = this.spriteSet.indexOf(12);
      if(index >= 0 && this.spriteSet.entities[index] != null) {
         GameMain.viewport.addObject(this.spriteSet.entities[index]);
      }

   }

   @Override
   public void resetPath() {
      // Also clears flag 4 and the queue of blocked units, so the next path starts with no
      // leftover blocks.
      super.resetPath();
      this.setFlag(4, false);
      this.pendingEffects.clear();
   }

   /**
    * For both quick slots of table (13, 12), field 46 is set to the number held of the item in
    * field 11; rows with item 0 are skipped. update runs this on each visible pass.
    */
   public void restoreCharges() {
      for(int i = 0; i < 2; ++i) {
         int itemId = GameMain.uiManager.getNumber(13, 12, i, 11);
         if(itemId != 0) {
            GameMain.uiManager.setVariableAndNotify(13, 12, i, 46, GameMain.uiManager.countItems(itemId));
         }
      }

   }

   /**
    * Loads caches for the skill in attribute 20, the four quick-slot skills from (22, 7), and
    * every skill in the combo rows of tables 20 and 21; the row is found by matching the id at
    * (22, 8, i) in table (22, i + 5).
    */
   public void refreshEquippedSkills() {
      SkillInstance skill = (SkillInstance)this.skills.getByKey(this.getAttr(20));
      if(skill != null) {
         skill.loadCache();
      }

      for(int i = 0; i < 4; ++i) {
         SkillInstance slotSkill = (SkillInstance)this.skills.getByKey(GameMain.uiManager.getNumber(22, 7, i, 41));
         if(slotSkill != null) {
            slotSkill.loadCache();
         }
      }

      for(int i = 0; i < 2; ++i) {
         int index = ScriptRunner.variables.findIndex(22, i + 5, 41, GameMain.uiManager.getNumber(22, 8, i, 41));
         int count = GameMain.uiManager.getValue(i + 20, index);

         for(int j = 0; j < count; ++j) {
            SkillInstance comboSkill = (SkillInstance)this.skills.getByKey(GameMain.uiManager.getNumber(i + 20, index, j, 41));
            if(comboSkill != null) {
               comboSkill.loadCache();
            }
         }
      }

   }

   // every 64 frames recomputes markers 147/148 of the skill tables from attribute 0
   public void updateEffects() {
      // The mask 0x3f gives 64-frame spacing. An entry is marked in field 147 when attribute 0 is
      // at least its field 68 and its field 0 is below field 60; a marked entry or sub-entry also
      // marks its parents.
      if((GameMain.frameCount & 0x3f) == 0) {
         int level = this.getAttr(0);
         int groupCount = GameMain.uiManager.getValue(22, 7);

         for(int i = 0; i < groupCount; ++i) {
            IntMap group = ScriptRunner.variables.getChild(22, 7, i);
            if(group != null) {
               group.put(147, 0);
               int entryCount = GameMain.uiManager.getValue(22, i + 1);

               for(int j = 0; j < entryCount; ++j) {
                  IntMap entry = ScriptRunner.variables.getChild(22, i + 1, j);
                  if(entry != null) {
                     if(level >= entry.getInt(68) && entry.getInt(0) < entry.getInt(60)) {
                        entry.put(147, 1);
                        group.put(147, 1);
                     } else {
                        entry.put(147, 0);
                     }

                     // For the first table family, field 148 flags an entry that has a marked
                     // sub-entry; these sub-entries need field 0 below 1 rather than below field
                     // 60.
                     entry.put(148, 0);
                     int subCount = GameMain.uiManager.getValue(i + 23, j);

                     for(int k = 0; k < subCount; ++k) {
                        IntMap sub = ScriptRunner.variables.getChild(i + 23, j, k);
                        if(sub != null) {
                           if(level >= sub.getInt(68) && sub.getInt(0) < 1) {
                              sub.put(147, 1);
                              entry.put(147, 1);
                              group.put(147, 1);
                              entry.put(148, 1);
                           } else {
                              sub.put(147, 0);
                           }
                        }
                     }
                  }
               }
            }
         }

         // The combo tables repeat the marking with field 60 as the limit at every level and
         // without field 148.
         int comboGroupCount = GameMain.uiManager.getValue(22, 8);

         for(int i = 0; i < comboGroupCount; ++i) {
            IntMap group = ScriptRunner.variables.getChild(22, 8, i);
            if(group != null) {
               group.put(147, 0);
               int entryCount = GameMain.uiManager.getValue(22, i + 5);

               for(int j = 0; j < entryCount; ++j) {
                  IntMap entry = ScriptRunner.variables.getChild(22, i + 5, j);
                  if(entry != null) {
                     if(level >= entry.getInt(68) && entry.getInt(0) < entry.getInt(60)) {
                        entry.put(147, 1);
                        group.put(147, 1);
                     } else {
                        entry.put(147, 0);
                     }

                     int subCount = GameMain.uiManager.getValue(i + 20, j);

                     for(int k = 0; k < subCount; ++k) {
                        IntMap sub = ScriptRunner.variables.getChild(i + 20, j, k);
                        if(sub != null) {
                           if(level >= sub.getInt(68) && sub.getInt(0) < sub.getInt(60)) {
                              sub.put(147, 1);
                              entry.put(147, 1);
                              group.put(147, 1);
                           } else {
                              sub.put(147, 0);
                           }
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * The joystick centre is (90, screenHeight - 110). Untouched, frames 0 and 1 are drawn there;
    * while touched, frame 2 is drawn at the centre and frame 1 as the knob.
    */
   public void drawCursorAnim(Graphics canvas) {
      if(this.floatAnim == null) {
         this.floatAnim = ResourceManager.acquireAnimation("ui_big1.ani");
      }

      if(this.floatAnim.isReady()) {
         if(this.touchMode != 0 && dragHandle != null) {
            this.floatAnim.asAnimation().draw(canvas, 2, 90, ScreenSize.screenHeight - 80 - 30);
            int pointerX = dragHandle.getSavedMoveX();
            int pointerY = dragHandle.getSavedMoveY();
            // Both modes start from the move point; mode 2 switches to the press point.
            switch(this.touchMode) {
               case 1:
                  pointerX = dragHandle.getSavedMoveX();
                  pointerY = dragHandle.getSavedMoveY();
                  break;
               case 2:
                  pointerX = dragHandle.getSavedPressX();
                  pointerY = dragHandle.getSavedPressY();
               default:
                  break;
            }

            // Inside 48 pixels of the centre the knob follows the pointer. Further out it sits on
            // the 48-pixel circle in the pointer's direction, and the shift by 10 divides the
            // scaled trig product by 1024.
            if(Geometry.approxDistance(pointerX - 60 - 30, pointerY - ScreenSize.screenHeight + 80 + 30) < 48) {
               this.floatAnim.asAnimation().draw(canvas, 1, pointerX, pointerY);
            } else {
               pointerX = pointerX - 60 - 30;
               pointerY = pointerY - ScreenSize.screenHeight + 80 + 30;
               int angle = Geometry.atan2Degrees(pointerX, pointerY);
               int knobX = 90 + (Geometry.cosDegrees(angle) * 48 >> 10);
               int knobY = ScreenSize.screenHeight - 80 - 30 + (Geometry.sinDegrees(angle) * 48 >> 10);
               this.floatAnim.asAnimation().draw(canvas, 1, knobX, knobY);
            }
         } else {
            this.floatAnim.asAnimation().draw(canvas, 0, 90, ScreenSize.screenHeight - 80 - 30);
            this.floatAnim.asAnimation().draw(canvas, 1, 90, ScreenSize.screenHeight - 80 - 30);
         }

      }
   }

   @Override
   public void setAction(int action) {
      // The base action is applied first. Action 0 then drops castingSkill, and action 9 ends the
      // automatic loop and plans the first waypoint.
      super.setAction(action);
      switch(action) {
      case 0:
         this.castingSkill = 0;
         return;
      case 9:
         this.setFlag(3, false);
         // Action 9 starts a waypoint at once, so movePath must hold more than waypointIndex entries.
         this.playState(0, true);
         this.advanceWaypoint();
         return;
      default:
      }
   }

   @Override
   public void draw(Graphics canvas, int offsetX, int offsetY) {
      // Nothing is drawn until the sprite is ready and the unit is visible; x and y are screen
      // coordinates after the camera offset.
      if(this.sprite.isReady() && this.visible) {
         int x = this.posX - offsetX;
         int y = this.posY - offsetY;
         // A non-zero facing hides the body, but render still draws the overlays.
         if(this.facing == 0) {
            this.sprite.asAnimation().drawWithLayer(canvas, this.frame, this.spriteSet, x, y, this.mirror, this.frameCounter);
         }

         this.render(canvas, x, y);
      }
   }

   /**
    * Data still buffered from a previous cast is flushed as 5015 before the buffer is refilled.
    * The new data is sent at once unless the unit is in action 3; in that case update sends it as
    * 5079 when the cast timer runs out.
    */
   public void readSkillPacket(ChunkedByteStream in) {
      if(this.skillPacket.hasData()) {
         this.sendCastPacket(false);
      }

      this.skillPacket.clear();
      this.skillPacket.mark();
      this.skillPacket.save();
      this.skillPacket.writeInt(0);
      this.skillPacket.writeByte(1);

      while(!in.frameEnded()) {
         this.skillPacket.writeByte(in.read());
      }

      this.skillPacket.resetToMark();
      if(this.currentAction != 3) {
         this.sendCastPacket(false);
      }

   }

   /**
    * The path is copied, so the caller's list can change afterwards; setAction(9) plans to
    * movePath[0] and leaves waypointIndex at 1.
    */
   public final void setPath(IntList path, int requestId) {
      this.movePath.copyFrom(path);
      this.waypointIndex = 0;
      this.pathRequestId = requestId;
      this.setAction(9);
   }

   /**
    * Ignored while another message is still counting down.
    */
   public void showFloatText(String text) {
      if(this.floatTextTimer == 0) {
         this.floatText = text;
         this.floatTextTimer = 30;
      }

   }

   @Override
   public final void addChild(Chaser child) {
      // Entries in script list (11, 10) whose unit id (field 41) is no longer in the viewport are
      // removed first; i steps back after each removal so no entry is skipped. The child's
      // attributes are then appended.
      super.addChild(child);
      IntMap list = ScriptRunner.variables.ensureCell(11, 10);

      for(int i = 0; i < list.size(); ++i) {
         int key = list.keyAt(i);
         IntMap entry = (IntMap)list.objectAt(i);
         if(!GameMain.viewport.containsObject(entry.getInt(41))) {
            list.remove(key);
            --i;
         }
      }

      ScriptRunner.variables.insertList(11, 10, -1, child.attributes, true);
   }

   /**
    * A skill with the same id replaces the old one; the owner link lets the skill reach this unit.
    */
   public final void addSkill(SkillInstance skill) {
      this.skills.put(skill.id, skill);
      skill.owner = this;
   }

   /**
    * Only units the viewport knows are accepted; anything else clears the target. The target's
    * attributes are mirrored at (11, 3) or the cell is removed, and the return value says whether
    * the unit was accepted.
    */
   public boolean setTarget(Unit unit) {
      boolean found;
      if(unit != null && GameMain.viewport.getObject(unit.unitId) != null) {
         this.target = unit;
         found = true;
      } else {
         this.target = null;
         found = false;
      }

      if(this.target != null) {
         ScriptRunner.variables.setList(11, 3, 0, this.target.attributes);
      } else {
         ScriptRunner.variables.removeCell(11, 3);
      }

      return found;
   }

   /**
    * Acts only in state 9 and for the id given to setPath; it ends the route and idles.
    */
   public final void onPathStepDone(int requestId) {
      if(this.isInState(9) && requestId == this.pathRequestId) {
         this.movePath.clear();
         this.waypointIndex = -1;
         this.resetPath();
         this.setAction(0);
      }

   }

   @Override
   public final void setPosition(int x, int y) {
      // Teleporting clears the recorded step history and restarts it from the new packed position.
      super.setPosition(x, y);
      this.historyCount = 0;
      this.historyTime = GameMain.lastFrameTime;
      this.lastKey = Geometry.packXY(this.posX, this.posY);
   }

   @Override
   public final void removeChild(int unitId) {
      int index = ScriptRunner.variables.findIndex(11, 10, 41, unitId);
      if(index >= 0) {
         ScriptRunner.variables.removeIndex(11, 10, index, true);
      }

      super.removeChild(unitId);
   }

   /**
    * Re-entering the same table and row keeps the current slot so the combo resumes; flag 3 turns
    * on the automatic loop in update.
    */
   public void setGatherSlot(int type, int index) {
      if(this.gatherIndex != index || type != this.gatherType) {
         this.gatherType = type;
         this.gatherIndex = index;
         this.gatherSlot = 0;
      }

      this.setFlag(3, true);
   }

   public final void drawBusyText(Graphics canvas) {
      GameMain.uiManager.drawLabel(canvas, "采集中。。", this.idleCounter, ScreenSize.halfWidth - ScreenSize.screenWidth / 6, ScreenSize.screenHeight - 80, ScreenSize.screenWidth / 3);
   }

   /**
    * Screen overlay of the focus, drawn by SceneManager after the world: the gathering bar while
    * the unit channels (action 14), whose progress idleCounter counts.
    */
   public final void render(Graphics canvas) {
      if(this.isInState(14)) {
         this.drawBusyText(canvas);
      }
   }

   public void readCooldownTable(ChunkedByteStream in) {
      // A count byte, then that many pairs of ints: cooldown id and the value for a new TickTimer.
      // An id already present is replaced.
      for(int remaining = in.readByte(); remaining-- > 0; this.skillCooldowns.put(in.readInt(), new TickTimer(this, in.readInt()))) {
         ;
      }

   }

   public void setPendingTarget(Unit unit) {
      if(!this.hasFlag(3)) {
         ;
      }

      // Stores the unit, which update then checks each pass through validTarget, and asks the
      // scene to show a hint.
      this.pendingTarget = unit;
      SceneManager.getInstance().showHint();
   }

   /**
    * Only flag-2 skills with charges are checked against the target. No target, mode 1 or mode 4
    * fails; mode 2 fails when attribute 49 is 1; mode 5 needs one of this unit's children. Modes 3
    * and others fall through, refresh autoTarget and pass.
    */
   public boolean canCastSkill(SkillInstance skill) {
      boolean allowed = true;
      boolean denied = false;
      if(skill.hasFlag(2)) {
         if(skill.hasCharges()) {
            if(!this.hasTarget()) {
               return denied;
            }

            switch(this.target.mode) {
            case 1:
            case 4:
               return denied;
            case 2:
               return this.target.getAttr(49) == 1?false:allowed;
            case 3:
            default:
               break;
            case 5:
               return this.children.containsKey(this.target.unitId);
            }
         }

         this.updateAutoTarget();
      }

      return true;
   }

   @Override
   public void updateDisplayMode() {
      // This unit always stores 1 in attribute 49, the value castSkill and canCastSkill compare
      // targets against.
      this.setAttr(49, 1);
   }

   @Override
   public final void spawnAt(int x, int y) {
      // After the base spawn, the level view is attached to this unit and synced, and overlay
      // script s59.s is opened; handleIdle closes it.
      super.spawnAt(x, y);
      WorldState.scene.level.setView(this);
      WorldState.scene.level.syncView();
      GameMain.uiManager.getOverlayScript("s59.s");
   }

   @Override
   public final void render(Graphics canvas, int x, int y) {
      // The text-path label is shown in state 9. In state 3 the cast percentage goes to (10, 3, 0,
      // 32) with an 80 ms lead, for example delayFrames 1000 with 500 ms left gives 58, and screen
      // 61 is drawn centred on half its first child's thirdArg.
      super.render(canvas, x, y);
      this.drawFloatText(canvas, x, y);
      if(this.isInState(9)) {
         Painter.drawTextBoxed(canvas, "寻路中", 1, x, this.getYOffset(16, y) - this.textOffset, 1000, 0, 33);
      } else {
         Screen2 castBar;
         if(this.isInState(3)) {
            int elapsed = (int)((long)this.delayFrames - (this.stateTimer - GameMain.lastFrameTime) + 80L);
            ScriptRunner.variables.setInt(10, 3, 0, 32, Geometry.clamp(elapsed, 0, this.delayFrames) * 100 / this.delayFrames);
            castBar = ScriptManager.scripts.loadScreen(61);
            if(castBar != null) {
               castBar.paintAt(canvas, x - castBar.children[0].thirdArg() / 2, y);
            }
         } else {
            ScriptRunner.variables.setInt(10, 3, 0, 32, 0);
         }
      }

      // The casting skill's label (field 42) is published for scripts, or blanked when idle, which
      // also resets lastHeight to textOffset.
      if(this.isCasting() && this.getSkill(this.castingSkill) != null) {
         ScriptRunner.variables.setValue(10, 3, 0, 42, this.getSkill(this.castingSkill).getString(42));
      } else {
         ScriptRunner.variables.setValue(10, 3, 0, 42, "");
         this.lastHeight = this.textOffset;
      }

   }

   /**
    * Sends the cast with the current direction. Skills with stat 45 above 0 then call setPosition2
    * with that stat; the rest send text field 38 as chat.
    */
   public final void useSkillOnTarget(SkillInstance skill) {
      GameMain.sceneHandler.sendLinkItem(this.target, skill, this.direction);
      if(skill.getStat(45) > 0) {
         this.setPosition2(skill.getStat(45));
      } else {
         this.sendChat(this.target, skill.getString(38));
      }

   }

   /**
    * Keys 0 to 3 queue the quick-slot skill from (22, 7, key) unless it is already casting or not
    * held. Keys 4 and 5 start the combo tables 20 and 21. Keys 6 and 7 use quick slots 0 and 1 of
    * (13, 12).
    */
   public void useShortcut(int key) {
      GameMain.resetState();
      switch(key) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.pendingSkill = GameMain.uiManager.getNumber(22, 7, key, 41);
         if(this.castingSkill == this.pendingSkill) {
            this.pendingSkill = 0;
         } else if(this.getSkill(this.pendingSkill) == null) {
            this.pendingSkill = 0;
         }
         break;
      case 4:
         this.resetPath();
         this.clearPathHistory();
         // The combo row is found by matching the id at (22, 8, 0) in table (22, 5); key 5 uses
         // (22, 8, 1) and (22, 6) in the same way.
         this.setGatherSlot(20, ScriptRunner.variables.findIndex(22, 5, 41, GameMain.uiManager.getNumber(22, 8, 0, 41)));
         break;
      case 5:
         this.resetPath();
         this.clearPathHistory();
         this.setGatherSlot(21, ScriptRunner.variables.findIndex(22, 6, 41, GameMain.uiManager.getNumber(22, 8, 1, 41)));
         break;
      case 6:
      case 7:
         boolean full;
         // Key 6 compares attributes 2 and 3, key 7 attributes 4 and 5. A full value skips the
         // item; otherwise it needs charges (field 46) and a ready cooldown (field 140).
         if(key == 6) {
            full = this.getAttr(2) >= this.getAttr(3);
         } else {
            full = this.getAttr(4) >= this.getAttr(5);
         }

         if(!full) {
            int cooldownId = GameMain.uiManager.getNumber(13, 12, key - 6, 140);
            if(GameMain.uiManager.getNumber(13, 12, key - 6, 46) > 0 && this.canUseSkill(cooldownId)) {
               this.sendSkillUse(GameMain.uiManager.getNumber(13, 12, key - 6, 11));
               this.restartCooldown(cooldownId);
            }
         }
      }

   }

   @Override
   public void setAttr(int key, int value) {
      // For key 35, bit flag 11 is compared with bit 2048 of the incoming value: with the flag set
      // and the bit clear, a message is shown and autoTarget and pendingTarget are dropped; with
      // the flag clear and the bit set, the other message is shown. Key 44 restarts the countdown
      // clock.
      switch(key) {
      case 35:
         if(this.hasBitFlag(11)) {
            if(!Geometry.hasFlag(value, 2048)) {
               this.showFloatText("脱离战斗");
               this.autoTarget = null;
               this.pendingTarget = null;
            }
         } else if(Geometry.hasFlag(value, 2048)) {
            this.showFloatText("进入战斗");
         }
         break;
      case 44:
         this.resetTimer();
      }

      super.setAttr(key, value);
   }

   /**
    * Packet 1027 with subtype 26 carries the item id and a fresh request id from uiManager, and
    * that id is returned.
    */
   public int sendSkillUse(int itemId) {
      ChunkedByteStream packet = GameMain.sceneHandler.newPacket(1027);
      packet.writeByte(26);
      packet.writeInt(itemId);
      int requestId = GameMain.uiManager.getId();
      packet.writeInt(requestId);
      GameMain.sceneHandler.sendPacket(packet);
      return requestId;
   }

   @Override
   public void updateRecovery() {
      // A non-zero move vector is applied only when no joystick mode is active, but
      // stepTowardTarget runs either way. With no movement, or bit flag 4 set, flag 4 is cleared.
      if(!this.hasBitFlag(4) && (this.moveX != 0 || this.moveY != 0)) {
         if(this.touchMode == 0) {
            this.moveBy(this.moveX, this.moveY);
         }

         this.stepTowardTarget();
      } else {
         this.setFlag(4, false);
      }

   }

   public final SkillInstance getSkill(int skillId) {
      return (SkillInstance)this.skills.getByKey(skillId);
   }

   @Override
   public void disposeSprite() {}

   /**
    * Returns 1 on success. Other codes: -1 for a missing skill, side mismatch or failed
    * conditions; -10 while walking into range; 0 for a selectable target; -6, -2, -9, -3, -4, -15,
    * -5, -7 and -8 for the later refusals. Flag 1 is set on most refusals.
    */
   public final int castSkill(int skillId) {
      int result = -1;
      this.setFlag(1, false);
      this.castingSkill = 0;
      SkillInstance skill = this.getSkill(skillId);
      if(skill == null) {
         this.showFloatText("技能为空  " + skillId);
         return result;
      } else {
         // counter becomes the skill's range (stat 10); 0 turns off the range check below.
         this.counter = skill.getStat(10);
         if(skill.hasCharges() && this.target != null) {
            // Flag-2 skills need a target whose attribute 49 is 0, and other skills need one whose
            // attribute 49 is non-zero.
            if(skill.hasFlag(2) != (this.target.getAttr(49) == 0)) {
               return result;
            }

            if(this.counter > 0 && Geometry.squaredDistance(this.posX, this.posY, this.target.posX, this.target.posY) > this.counter * this.counter) {
               // castingSkill is kept so handleAttackState casts again on arrival; update's loop
               // waits on -10 without moving to the next slot.
               this.castingSkill = skill.id;
               this.moveToTarget();
               return -10;
            }
         }

         if(!skill.checkConditions()) {
            if(skill.getStat(0) <= 0) {
               this.showFloatText("技能还未学习");
            } else if(!skill.meetsRequirements()) {
               this.setFlag(1, true);
               this.showFloatText("灵力不足");
               result = -6;
            } else {
               this.showFloatText("技能不可触发");
            }

            return result;
         } else if(skill.hasCharges() && this.target == null) {
            this.clearCandidatesByType(3, 0);
            if(this.target == null) {
               this.clearCandidatesByType(2, 0);
            }

            if(this.hasTarget()) {
               result = this.castSkill(skillId);
            }

            return result;
         } else if(skill.hasCharges() && this.target != null && this.target.isSelectable()) {
            this.showFloatText("目标角色已死亡");
            return 0;
         } else if(this.isCasting()) {
            this.setFlag(1, true);
            this.showFloatText("正在释放其他技能");
            return -2;
         } else if(skill.getStat(45) <= 0 && !this.canUseSkill(skill.getStat(140))) {
            this.setFlag(1, true);
            return -9;
         } else {
            if(skill.hasRequirements()) {
               if(this.hasBitFlag(5)) {
                  this.setFlag(1, true);
                  this.showFloatText("禁魔");
                  return -3;
               }
            } else if(this.hasBitFlag(6)) {
               this.setFlag(1, true);
               this.showFloatText("禁物理攻击");
               return -4;
            }

            // Any skill, stat 45 or not, must have its cooldown timer expired here; -15 makes
            // update return without moving the combo on.
            if(!this.canUseSkill(skill.getStat(140))) {
               this.setFlag(1, true);
               return -15;
            } else if(skill.isActive()) {
               this.setFlag(1, true);
               this.showFloatText("技能未冷却 ");
               return -5;
            } else {
               if(skill.hasCharges()) {
                  if(!this.canCastSkill(skill)) {
                     this.setFlag(1, true);
                     this.showFloatText("目标不可施法");
                     return -7;
                  }

                  this.moveTo(this.target.posX, this.target.posY);
               }

               // A non-empty text field 38 is run as a script, with the target when the skill has
               // charges and with null otherwise.
               String speech = skill.getString(38);
               if(speech.length() > 0) {
                  if(skill.hasCharges()) {
                     this.script.runScript(this.target, speech);
                  } else {
                     this.script.runScript(null, speech);
                  }
               }

               // Flag 1 was cleared on entry and every earlier branch that sets it returns, so
               // finding it set here means one of the calls in between set it.
               if(this.hasFlag(1)) {
                  this.setAction(0);
                  this.showFloatText("预判失败");
                  result = -8;
                  return result;
               } else {
                  this.castingSkill = skill.id;
                  this.resetPath();
                  this.clearPathHistory();
                  this.useSkillOnTarget(skill);
                  this.setFlag(1, false);
                  result = 1;
                  return result;
               }
            }
         }
      }
   }

   @Override
   public void update() {
      // The countdown, skill stats and markers are updated even when the unit is hidden;
      // everything below runs only while visible.
      this.updateSkills();
      this.updateSkillStates();
      this.updateEffects();
      if(this.visible) {
         this.updateSlots();
         super.update();
         this.restoreCharges();
         this.autoTarget = this.validTarget(this.autoTarget);
         this.pendingTarget = this.validTarget(this.pendingTarget);
         // Flag 6 blocks key and touch input but not the action branches.
         if(!this.hasFlag(6)) {
            this.handleKeys();
            this.handleTouch();
         }

         switch(this.currentAction) {
         case 0:
            // A walk by tap, joystick or keys goes to the server as 1007.
            this.recordPathPoint();
            this.refreshTargets();
            if(this.retreatPending && this.hasFlag(3) && !this.hasTarget()) {
               this.resetFlag();
               this.retreatPending = false;
            }

            // The automatic loop runs only when flag 3 is set and no queued shortcut skill was
            // cast this pass.
            if(!this.resolvePendingSkill() && this.hasFlag(3)) {
               boolean needsTarget;
               SkillInstance skill;
               // A combo table with no skill at the current slot ends the loop at once; whether a
               // target is needed depends on the skill having charges.
               if(this.gatherType > 0) {
                  skill = this.getSkill(GameMain.uiManager.getNumber(this.gatherType, this.gatherIndex, this.gatherSlot, 41));
                  if(skill == null) {
                     this.resetFlag();
                     return;
                  }

                  needsTarget = skill.hasCharges();
               } else {
                  skill = null;
                  needsTarget = true;
               }

               // A held target that is not mode 3 ends the loop; otherwise queuedTarget is tried
               // once, and the nearest mode-3 unit is used when that fails or none is queued.
               if(needsTarget && !this.hasTarget()) {
                  if(this.target != null && this.target.mode != 3) {
                     this.resetFlag();
                  } else if(this.queuedTarget != null) {
                     if(!this.setTarget(this.queuedTarget)) {
                        this.filterCandidatesByType(3);
                     }

                     this.queuedTarget = null;
                  } else {
                     this.target = null;
                     this.filterCandidatesByType(3);
                  }
               }

               this.updateAutoTarget();
               if(this.gatherType == 0) {
                  this.castSkill(this.getAttr(20));
                  break;
               }

               int result = -1;
               if(skill != null) {
                  result = this.castSkill(skill.id);
               }

               // -10 means still walking and -15 means the cooldown is running, so the slot stays
               // put for the next pass.
               if(result == -10 || result == -15) {
                  return;
               }

               // On failure, table 20 falls back to the attack in attribute 20. Table 21 restarts
               // table 20 through shortcut 4, unless the failure was a running cooldown (-9 or
               // -5).
               if(result != 1) {
                  switch(this.gatherType) {
                  case 20:
                     this.castSkill(this.getAttr(20));
                     return;
                  case 21:
                     if(result != -9 && result != -5) {
                        this.useShortcut(4);
                     }

                     return;
                  default:
                     return;
                  }
               }

               int slotCount = GameMain.uiManager.getValue(this.gatherType, this.gatherIndex);

               // advance to the next filled slot of the combo
               for(int i = 0; i < slotCount + 1; ++i) {
                  switch(this.gatherType) {
                  case 20:
                     // Example: with 3 slots, slot 2 wraps to 0 in table 20. Table 21 instead
                     // hands over to table 20 after its last slot, and the loop then reads the new
                     // table.
                     this.gatherSlot = ++this.gatherSlot >= slotCount?0:this.gatherSlot;
                     break;
                  case 21:
                     ++this.gatherSlot;
                     if(this.gatherSlot >= slotCount) {
                        this.useShortcut(4);
                     }
                  }

                  int slotValue = GameMain.uiManager.getNumber(this.gatherType, this.gatherIndex, this.gatherSlot, 0);
                  if(slotValue > 0) {
                     break;
                  }
               }
            }
            break;
         case 2:
            this.handleAttackState();
            this.recordPathPoint();
            break;
         case 3:
            // The buffered cast is flushed as 5079 once the cast timer has passed.
            if(this.stateTimer < GameMain.lastFrameTime) {
               this.sendCastPacket(true);
            }
            break;
         case 9:
            // The route command is read from (18, 0, 0, 19). With the "0#" prefix, arrival needs
            // all waypoints used and the unit within approx(16, 16) of its path end. Without it,
            // arrival needs all waypoints used and flag 5 clear.
            String command = GameMain.uiManager.getText(18, 0, 0, 19);
            int arrived = 0;
            if(command.startsWith("0#")) {
               if(this.waypointIndex >= this.movePath.size()) {
                  this.counter = Geometry.approxDistance(16, 16);
                  if(!this.isPathIndexValid()) {
                     this.resetPath();
                     arrived = 1;
                  } else {
                     int packed = this.pathBuffer[this.pathLength - 1];
                     int distance = Geometry.squaredDistance(this.posX, this.posY, Geometry.unpackX(packed), Geometry.unpackY(packed));
                     if(distance <= this.counter * this.counter) {
                        this.resetPath();
                        arrived = 1;
                     }
                  }
               }
            } else if(this.waypointIndex >= this.movePath.size() && !this.hasFlag(5)) {
               arrived = 1;
            }

            // On arrival, "1#" picks the nearest mode-3 unit and starts the combo. Any other
            // non-empty command is sent as packet 1018 with -1 and then cleared, so it is sent
            // once.
            if(arrived != 0) {
               this.setAction(0);
               if(command.equals("1#")) {
                  this.filterCandidatesByType(3);
                  this.useShortcut(4);
               } else if(!command.equals("")) {
                  ChunkedByteStream packet = GameMain.sceneHandler.newPacket(1018);
                  packet.writeString(command);
                  packet.writeInt(-1);
                  GameMain.sceneHandler.sendPacket(packet);
                  GameMain.uiManager.setVariable(18, 0, 0, 19, "");
               }
            }

            this.recordPathPoint();
            break;
         case 14:
            if(this.interrupted) {
               this.stopChannel();
               break;
            }

            // Every 101 channel ticks the channel flag for pendingSpell is sent again and the
            // count starts over.
            ++this.idleCounter;
            if(this.idleCounter > 100) {
               GameMain.sceneHandler.sendFlag(this.pendingSpell);
               this.idleCounter = 0;
            }
         }

         // Position and connection status are published for scripts after every visible pass.
         ScriptRunner.variables.setInt(12, 1, 1, 15, this.posX);
         ScriptRunner.variables.setInt(12, 1, 1, 16, this.posY);
         ScriptRunner.variables.setInt(12, 1, 1, 14, ConnectionManager.connected?1:0);
      }

   }

   /**
    * Same narrowing as clearCandidatesByType but by mode only, ignoring attribute 49.
    */
   public final void filterCandidatesByType(int targetMode) {
      this.rebuildCandidates();
      int count = this.candidates.size();

      for(int i = 0; i < count; ++i) {
         Unit unit = (Unit)this.candidates.get(i);
         if(!unit.visible || !unit.isOnScreen() || unit.mode != targetMode) {
            this.candidates.removeAt(i);
            --i;
            --count;
         }
      }

      if(count <= 0) {
         this.candidateIndex = -1;
      } else if(this.candidateIndex >= count) {
         this.candidateIndex = 0;
      }

      this.setTarget(this.getCurrentCandidate());
   }

   public final void startGather(int unitId) {
      // Units the viewport does not hold are ignored, and the channel starts only when the unit
      // has flag2 32.
      Unit unit = GameMain.viewport.getObject(unitId);
      if(unit != null) {
         if(!((Monster)unit).hasFlag2(32)) {
            return;
         }

         this.interrupted = false;
         this.pendingSpell = unitId;
         this.idleCounter = 0;
         this.setAction(14);
      }

   }

   @Override
   public void reset() {
      // Unlike resetState and stopAll, this leaves candidateIndex at 0 with an empty list;
      // getCurrentCandidate still returns null for that case.
      super.reset();
      this.movePath.clear();
      this.waypointIndex = 0;
      this.autoTarget = null;
      this.pendingEffects.clear();
      this.candidates.clear();
      this.candidateIndex = 0;
      this.skillPacket.clear();
      this.floatText = null;
      this.floatTextTimer = 0;
   }

   /**
    * A cooldown id with no timer is always ready.
    */
   public boolean canUseSkill(int cooldownId) {
      Object timer = this.skillCooldowns.getByKey(cooldownId);
      return timer != null?((TickTimer)timer).isExpired():true;
   }

   public int getCooldown(int cooldownId) {
      Object timer = this.skillCooldowns.getByKey(cooldownId);
      return timer != null?((TickTimer)timer).progressPercent():100;
   }

   public final void advanceWaypoint() {
      // Needs waypointIndex below movePath.size(); plans to the packed point and moves the index
      // on.
      PathFinder.planPath(this, Geometry.unpackX(this.movePath.get(this.waypointIndex)), Geometry.unpackY(this.movePath.get(this.waypointIndex)));
      ++this.waypointIndex;
   }

   /**
    * Input is ignored while the unit is selectable. The direction flags 16384, 32768, 4096 and
    * 8192 give directions 2, 0, 1 and 3, and end the automatic loop. While casting the facing is
    * left unchanged, and with none pressed the direction becomes -1.
    */
   public final void handleKeys() {
      if(!this.isSelectable()) {
         if(!this.hasFlag(5) && this.currentAction != 2 && this.currentAction != 14) {
            if(this.isInState(67)) {
               if(GameMain.isFlagSet(61440)) {
                  SceneManager.getInstance().setState(9);
               }
            } else if(GameMain.isFlagSet(16384)) {
               if(!this.isCasting()) {
                  this.setDirection2(2);
               }

               this.resetFlag();
            } else if(GameMain.isFlagSet(32768)) {
               if(!this.isCasting()) {
                  this.setDirection2(0);
               }

               this.resetFlag();
            } else if(GameMain.isFlagSet(4096)) {
               if(!this.isCasting()) {
                  this.setDirection2(1);
               }

               this.resetFlag();
            } else if(GameMain.isFlagSet(8192)) {
               if(!this.isCasting()) {
                  this.setDirection2(3);
               }

               this.resetFlag();
            } else {
               this.setDirection2(-1);
            }
         } else if(GameMain.isFlagSet(61440)) {
            this.setFlag(5, false);
            this.resetFlag();
            this.stopChannel();
            this.setAction(0);
         }

         switch(this.currentAction) {
         case 0:
         case 3:
         case 4:
         case 9:
            // In actions 0, 3, 4 and 9, flag 262145 cycles targets and 65568 acts on the current
            // one. In combat up to count - 1 further candidates are stepped through to reach a
            // mode-3 unit.
            if(GameMain.clearFlag(262145)) {
               this.nextCandidate();
               if(this.hasBitFlag(11)) {
                  int count = this.candidates.size();

                  // in combat, cycle to the next candidate of mode 3
                  for(int i = 1; i < count; ++i) {
                     Unit candidate = this.getCurrentCandidate();
                     if(candidate != null && candidate.mode == 3) {
                        this.setTarget(this.getCurrentCandidate());
                        break;
                     }

                     this.nextCandidate();
                  }
               } else {
                  this.setTarget(this.getCurrentCandidate());
               }
            } else if(GameMain.isFlagSet(65568)) {
               this.handleTargetAction();
            }

            // Flags 2, 4, 8 and 16 map to shortcuts 0 to 3, and 64 to shortcut 5; only the first
            // set flag counts.
            if(GameMain.isFlagSet(2)) {
               this.useShortcut(0);
            } else if(GameMain.isFlagSet(4)) {
               this.useShortcut(1);
            } else if(GameMain.isFlagSet(8)) {
               this.useShortcut(2);
            } else if(GameMain.isFlagSet(16)) {
               this.useShortcut(3);
            } else if(GameMain.isFlagSet(64)) {
               this.useShortcut(5);
            }

            // Shortcut 6 returns at once, so flag 256 is left for a later pass.
            if(GameMain.clearFlag(128)) {
               this.useShortcut(6);
               return;
            }

            if(GameMain.clearFlag(256)) {
               this.useShortcut(7);
            }
         }
      }

   }

   public void restartCooldown(int cooldownId) {
      // Unknown cooldown ids are ignored.
      Object timer = this.skillCooldowns.getByKey(cooldownId);
      if(timer != null) {
         ((TickTimer)timer).restart();
      }

   }

   public void sendChargeRequest() {
      // Sends charge request 2 and returns to action 0.
      GameMain.sceneHandler.sendCharge(2);
      this.setAction(0);
   }

   /**
    * With no target, the combo starts. In action 0 a mode-4 target is approached or interacted
    * with; other modes fall through to the checks used in actions 3 and 4.
    */
   public void handleTargetAction() {
      if(!this.hasTarget()) {
         this.useShortcut(4);
      } else {
         switch(this.currentAction) {
         case 0:
            switch(this.target.mode) {
            case 4:
               this.counter = Geometry.approxDistance(16, 16);
               if(Geometry.approxDistance(this.target.posX - this.posX, this.target.posY - this.posY) > this.counter) {
                  this.moveToTarget();
               } else {
                  this.interactWithTarget();
               }

               GameMain.clearFlag(65568);
               return;
            }
         case 3:
         case 4:
            switch(this.target.mode) {
            case 2:
               // Mode-2 targets with attribute 49 of 1 are approached, or sent the chat command
               // once within approx(16, 16), but only while in state 67. The other mode-2 targets
               // fall through to the mode-3 rule.
               if(this.target.getAttr(49) == 1) {
                  this.counter = Geometry.approxDistance(16, 16);
                  if(this.target.isInState(67)) {
                     if(Geometry.approxDistance(this.target.posX - this.posX, this.target.posY - this.posY) > this.counter) {
                        this.moveToTarget();
                     } else {
                        GameMain.sceneHandler.sendChat("0#14@0$" + this.target.unitId);
                        SceneManager.getInstance().setState(3);
                     }
                  }

                  GameMain.clearFlag(65568);
                  return;
               }
            case 3:
            case 5:
               // A target with attribute 49 of 0 starts the combo.
               if(this.target.getAttr(49) == 0) {
                  this.useShortcut(4);
               }
            default:
            }
         }
      }
   }

   /**
    * Ends the automatic loop: flag 3 off, gatherType -1, and row and slot back to 0.
    */
   public void resetFlag() {
      this.setFlag(3, false);
      this.gatherType = -1;
      this.gatherIndex = 0;
      this.gatherSlot = 0;
   }

   /**
    * Runs only while the unit is not selectable and the quick bar is inactive. The joystick
    * occupies the 120 by 120 rectangle at (30, screenHeight - 170), centred at (90, screenHeight -
    * 110); a new stage is looked up only when the current handle's press lies outside it.
    */
   public final void handleTouch() {
      if(!this.isSelectable()) {
         this.touchMode = 0;
         if(!QuickBar.active) {
            if(dragHandle == null || !Geometry.isInRect(dragHandle.getSavedPressX(), dragHandle.getSavedPressY(), 30, ScreenSize.screenHeight - 80 - 30 - 60, 120, 120)) {
               dragHandle = GameMain.getInstance().findStageAt(30, ScreenSize.screenHeight - 80 - 30 - 60, 120, 120);
            }

            GameMain.getInstance().switchStage(dragHandle);
            if(dragHandle != null) {
               dragActive = true;
            }

            GameMain.uiManager.updateOverlay("s65.s");
            if(dragHandle != null) {
               // Dragging the anchor (mode 1) first stops a channel or leaves state 67; otherwise,
               // outside a 16-pixel dead zone, it steps toward the drag angle and faces it.
               // Blocked states clear flag 5 and idle.
               if(dragHandle.consumeAnchorHit(30, ScreenSize.screenHeight - 80 - 60 - 30, 120, 120)) {
                  this.resetFlag();
                  this.touchMode = 1;
                  if(!this.isCasting()) {
                     if(this.isInState(14)) {
                        this.stopChannel();
                     } else if(this.isInState(67)) {
                        SceneManager.getInstance().setState(9);
                        this.touchMode = 0;
                     } else if(!this.hasFlag(5) && this.currentAction != 2 && this.currentAction != 9) {
                        if(!Geometry.isInCircle(dragHandle.getSavedMoveX(), dragHandle.getSavedMoveY(), 90, ScreenSize.screenHeight - 80 - 30, 16)) {
                           int angle = Geometry.atan2Degrees(dragHandle.getSavedMoveX() - 60 - 30, dragHandle.getSavedMoveY() - ScreenSize.screenHeight + 80 + 30);
                           this.stepAlongAngle(angle);
                           this.setDirection(Geometry.directionToAngle(angle));
                        }
                     } else {
                        this.setFlag(5, false);
                        this.setAction(0);
                     }
                  }
               } else if(dragHandle.isPressHit(30, ScreenSize.screenHeight - 80 - 30 - 60, 120, 120) && Geometry.isInCircle(dragHandle.getSavedPressX(), dragHandle.getSavedPressY(), 90, ScreenSize.screenHeight - 80 - 30, 120)) {
                  this.resetFlag();
                  this.touchMode = 2;
                  if(!this.isCasting()) {
                     if(this.isInState(14)) {
                        this.stopChannel();
                     } else if(this.isInState(67)) {
                        SceneManager.getInstance().setState(9);
                        this.touchMode = 0;
                     } else if(!this.hasFlag(5) && this.currentAction != 2 && this.currentAction != 9) {
                        this.stepAlongAngle(Geometry.atan2Degrees(dragHandle.getSavedPressX() - 60 - 30, dragHandle.getSavedPressY() - ScreenSize.screenHeight + 80 + 30));
                        this.moveBy(dragHandle.getSavedPressX() - 60 - 30, dragHandle.getSavedPressY() - ScreenSize.screenHeight + 80 + 30);
                     } else {
                        this.setFlag(5, false);
                        this.setAction(0);
                     }
                  }

                  dragHandle.setEnabled(false);
               }
            }

            // A release outside 60 pixels of the joystick centre is a world tap; adding
            // WorldState.getWidth and getHeight gives world coordinates. The first visible unit
            // whose frame bounds hold the point is picked, skipping this unit and mode-6 units.
            if(GameMain.hasRelease() && !Geometry.isInCircle(GameMain.getReleaseX(), GameMain.getReleaseY(), 90, ScreenSize.screenHeight - 80 - 30, 60)) {
               int count = WorldState.objects.size();
               boolean picked = false;

               // pick the first visible unit under the pointer
               for(int i = 0; i < count; ++i) {
                  Unit unit = (Unit)WorldState.objects.valueAt(i);
                  if(unit == this || !unit.visible || !unit.isOnScreen() || unit.mode == 6 || !Geometry.containsPoint(GameMain.getReleaseX() + WorldState.getWidth() - unit.posX, GameMain.getReleaseY() + WorldState.getHeight() - unit.posY, unit.sprite.asAnimation().getFrameBoundsCached(unit.animId))) {
                     continue;
                  }

                  // Tapping mode 4 acts at once. Mode 2 with attribute 49 of 0, and mode 3, act
                  // only on a second tap of the same unit; other mode-2 units fall into the mode-3
                  // rule. Taps while casting only select.
                  boolean newTarget = unit != this.target;
                  this.setTarget(unit);
                  if(!this.isCasting()) {
                     switch(unit.mode) {
                     case 2:
                        if(this.target.getAttr(49) == 0 && !newTarget) {
                           this.handleTargetAction();
                           break;
                        }
                        // falls through
                     case 3:
                        if(newTarget) {
                           break;
                        }

                        this.handleTargetAction();
                        break;
                     case 4:
                        this.handleTargetAction();
                        break;
                     default:
                        break;
                     }
                  }

                  picked = true;
                  break;
               }

               // A ground tap with no handle and no cast cancels the current action, ends the
               // automatic loop and drops the path, then walks to the tapped point unless the
               // action is 67.
               if(!picked && !this.isCasting() && dragHandle == null) {
                  switch(this.currentAction) {
                  case 2:
                     this.setAction(0);
                     break;
                  case 9:
                     this.setAction(0);
                     break;
                  case 14:
                     this.stopChannel();
                     break;
                  case 67:
                     SceneManager.getInstance().setState(9);
                  }

                  this.resetFlag();
                  this.resetPath();
                  // a quick second tap on the same spot clears the target
                  if(this.lastClickTime != 0L && GameMain.lastFrameTime - this.lastClickTime < 500L && Geometry.approxDistance(GameMain.getReleaseX() - this.lastClickX, GameMain.getReleaseY() - this.lastClickY) < 12) {
                     this.setTarget(null);
                  }

                  if(this.currentAction != 67) {
                     PathFinder.planPath(this, GameMain.getReleaseX() + WorldState.getWidth(), GameMain.getReleaseY() + WorldState.getHeight());
                  }

                  this.lastClickTime = GameMain.lastFrameTime;
                  this.lastClickX = (short)GameMain.getReleaseX();
                  this.lastClickY = (short)GameMain.getReleaseY();
               }

               // A ground tap made while casting is saved in lastTouchPos; any other release
               // clears it.
               if(this.isCasting() && !picked) {
                  this.resetFlag();
                  this.lastTouchPos[0] = (short)(GameMain.getReleaseX() + WorldState.getWidth());
                  this.lastTouchPos[1] = (short)(GameMain.getReleaseY() + WorldState.getHeight());
               } else {
                  this.lastTouchPos[0] = -1;
                  this.lastTouchPos[1] = -1;
               }

               GameMain.resetStage();
               GameMain.getInstance().resetPendingTouch();
               return;
            }

            // The saved tap is walked to on the first pass after casting ends, and then cleared.
            if(this.lastTouchPos[0] != -1 && this.lastTouchPos[1] != -1 && !this.isCasting()) {
               this.setAction(0);
               this.resetPath();
               PathFinder.planPath(this, this.lastTouchPos[0], this.lastTouchPos[1]);
               this.lastTouchPos[0] = -1;
               this.lastTouchPos[1] = -1;
            }
         }
      }
   }

   /**
    * Drops path, loop, channel, history, facing, blocked units, candidates and target without
    * going through setTarget, so the mirrored cell at (11, 3) is left in place.
    */
   public final void stopAll() {
      this.resetPath();
      this.resetFlag();
      this.stopChannel();
      this.clearPathHistory();
      this.setDirection2(-1);
      this.pendingEffects.clear();
      this.candidates.clear();
      this.target = null;
      this.candidateIndex = -1;
   }

   @Override
   public final void resetState() {
      // After the base reset, clears targeting, route and step history.
      super.resetState();
      this.autoTarget = null;
      this.queuedTarget = null;
      this.pendingEffects.clear();
      this.candidates.clear();
      this.candidateIndex = -1;
      this.historyCount = 0;
      this.historyTime = 0L;
      this.movePath.clear();
      this.waypointIndex = 0;
   }

   @Override
   public final void clearPathHistory() {
      // Recorded step ids are sent to the server before the base class clears them.
      if(this.historyCount > 0) {
         GameMain.sceneHandler.sendIdArray(this.pathHistory, this.historyCount);
      } else if(this.historyCount > 0) {
         ;
      }

      super.clearPathHistory();
   }

   @Override
   public final boolean commitPosition() {
      boolean finished = true;
      // Moves by the part of the step that checkPathFree allows, taken from step[1] and step[2]; a
      // positive step[0] means the step is not finished.
      int[] step = this.checkPathFree(this.posX, this.posY, this.pathWalker.currentX - this.posX, this.pathWalker.currentY - this.posY);
      this.posX += step[1];
      this.posY += step[2];
      if(step[0] > 0) {
         finished = false;
      }

      // On finishing with a negative step[0] at path index 0 while units are queued, the path is
      // dropped; any other finish replans around the queued units through followPath.
      if(finished) {
         if(this.pathIndex == 0 && step[0] != 0 && this.pendingEffects.size() > 0) {
            this.resetPath();
         } else {
            this.followPath();
         }
      }

      return finished;
   }

   public final Unit getCurrentCandidate() {
      // An out-of-range index is reset to 0; an empty list gives null.
      if(this.candidateIndex >= this.candidates.size() || this.candidateIndex < 0) {
         this.candidateIndex = 0;
      }

      return this.candidateIndex < this.candidates.size()?(Unit)this.candidates.get(this.candidateIndex):null;
   }

   public final boolean isCasting() {
      // States 3 and 4 both count as casting.
      return this.isInState(3) || this.isInState(4);
   }

   public void nextCandidate() {
      // count is read before any rebuild, so after a rebuild from an empty list the index stays
      // where rebuildCandidates set it. Otherwise it moves on and wraps to 0 at count.
      int count = this.candidates.size();
      if(this.candidateIndex == count || count == 0) {
         this.rebuildCandidates();
      }

      if(count > 0) {
         ++this.candidateIndex;
         this.candidateIndex = this.candidateIndex < count?this.candidateIndex:0;
      }

   }

   @Override
   public void handleIdle() {
      // Unless flag 8 is set, this enters action 13, closes the s59.s overlay opened by spawnAt
      // and switches the scene to state 2.
      if(!this.hasFlag(8)) {
         this.setAction(13);
         GameMain.uiManager.closeScript("s59.s");
         SceneManager.getInstance().setState(2);
      }

   }

   @Override
   public final void handleWait() {
      // When the script has no further step, the cooldown of the skill being cast (stat 140) is
      // restarted and the unit idles.
      if(!this.script.runOnce()) {
         this.recordPathPoint();
         if(this.castingSkill != 0) {
            this.restartCooldown(this.getSkill(this.castingSkill).getStat(140));
         }

         this.setAction(0);
      }

   }

   public final void stopChannel() {
      // Clears channel state in any action, but only action 14 is switched back to 0.
      this.interrupted = false;
      this.idleCounter = 0;
      this.pendingSpell = 0;
      if(this.isInState(14)) {
         this.setAction(0);
      }

   }
}
