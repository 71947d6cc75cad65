/*
 * A single shared state machine that drives the top-level screen: loading, main play, an overlay,
 * a timed wait, a world-map query, a scene switch with a timeout, and a state opened with a yes/no
 * dialog. setState runs an exit action for the old state and an entry action for the new one,
 * stores the new state, then calls GameMain.resetStage. update advances the current state once per
 * frame, and render draws that state's layers. STATE_LOAD runs as a sequence of steps spread over
 * several frames and ends by entering STATE_MAIN. reset forces a full reload through the -1 state.
 */
package unnamed;

import main.GameMain;
import main.ScriptRunner;

public class SceneManager implements Scene {

   /**
    * Values kept in state. Before the first setState call, and after reset, state is -1; leaving
    * -1 stops the focus.
    */
   private static final int STATE_LOAD = 0;
   private static final int STATE_MAIN = 1;
   private static final int STATE_OVERLAY = 2;
   private static final int STATE_WAIT = 3;
   private static final int STATE_PHASE = 4;
   private static final int STATE_QUERY = 6;
   private static final int STATE_SWITCH_SCENE = 8;
   private static final int STATE_UTIL_SCRIPT = 9;

   /**
    * Created on the first getInstance call and shared after that.
    */
   private static SceneManager instance;
   /**
    * Absolute frame time at which STATE_WAIT hands back to nextState. It is set to 6000 past the
    * frame time at which the wait was entered.
    */
   private long deadline;
   /**
    * The state that was active when STATE_WAIT was entered, and the one it returns to.
    */
   private int nextState;
   /**
    * Frame time after which STATE_SWITCH_SCENE gives up. It is set to 10000 past the frame time at
    * entry.
    */
   private long switchDeadline;
   /**
    * Frames left in which the overlay draws its hint screen. showHint sets it to 25, and leaving
    * STATE_OVERLAY clears it.
    */
   private int hintFrames;

   public int state = -1;
   /**
    * Current step of the load sequence, from 0 to 4. update increments it after every step has
    * run.
    */
   private int subStep = 0;

   // remembers whether focus flag 9 was set before loading, so it can be restored afterwards
   private boolean exitPromptPending = false;

   // singleton pattern

   private SceneManager() {
   }

   public static SceneManager getInstance() {
      if (instance == null) {
         instance = new SceneManager();
      }
      return instance;
   }

   /**
    * Does nothing when newState equals the current state. Example: entering STATE_WAIT from
    * STATE_MAIN at frame time 1000 stores nextState 1 and deadline 7000.
    */
   public void setState(int newState) {
      if (this.state != newState) {
         switch (this.state) {
            case -1:
               // Runs only on the first state entered after construction or after reset.
               WorldState.focus.stopAll();
               break;

            case STATE_OVERLAY:
               hintFrames = 0;
               break;

            default:
               break;

         }

         switch (newState) {
            case STATE_LOAD:
               // Entering STATE_LOAD restarts the step sequence at 0, so a reload always begins
               // with a new batch.
               ResourceManager.clearSetting();
               subStep = 0;
               GameMain.uiManager.loadScript("s63.s");
               break;

            case STATE_WAIT:
               // Reads this.state before the assignment below, so it captures the state being
               // left.
               nextState = this.state;
               deadline = GameMain.lastFrameTime + 6000L;
               break;

            case STATE_PHASE:
               // STATE_PHASE is never stored. The nested call stores STATE_MAIN and resets the
               // stage, and the return skips the assignment below. When the current state is
               // already STATE_MAIN, the nested call does nothing, so the stage is not reset.
               WorldState.focus.setFlag(0, true);
               setState(STATE_MAIN);
               return;

            case STATE_QUERY:
               WorldMapPanel.open(WorldState.scene.widthTiles);
               break;

            case STATE_SWITCH_SCENE:
               // Example: entering at frame time 5000 gives up after 15000.
               switchDeadline = GameMain.lastFrameTime + 10000L;
               break;

            case STATE_UTIL_SCRIPT:
               // update leaves this state when ScriptRunner reports a flag or infoScript stops
               // being active.
               GameMain.uiManager.openDialog("摆摊中。。", "退出摆摊?", "是", "否");
               break;

            default:
               break;
         }

         // Assigned only after the entry actions, because STATE_WAIT needs the old value.
         this.state = newState;
         GameMain.resetStage();
      }
   }

   @Override
   public void render(Graphics g) {
      switch (this.state) {
         case STATE_LOAD:
            // While loading, only the active script and the title text 30 px above the bottom edge
            // are drawn.
            GameMain.uiManager.activeScript.render(g);

            Painter.drawText(g, GameMain.uiManager.titleText, ScreenSize.halfWidth, ScreenSize.screenHeight - 30, 3);

            break;

         case STATE_WAIT:
            // STATE_WAIT sets dialog type 1, then draws the same layers as the main play states.
            GameMain.getInstance().setDialogType(1);
            // fall through
         case STATE_MAIN:
         case STATE_PHASE:
         case STATE_UTIL_SCRIPT:
            // The world and the focus are skipped while QuickBar.active is set; the UI layers
            // below are still drawn.
            if (! QuickBar.active) {
               GameMain.viewport.render(g);
               WorldState.focus.render(g);
            }

            // Widens the clip so the UI layers are not cut to any clip left behind by the
            // viewport.
            g.setClip(0, 0, 10000, 10000);

            GameMain.uiManager.tickHint(g, 4, ScreenSize.screenHeight - 100);

            GameMain.uiManager.drawPopup(g, ScreenSize.screenWidth - 90, ScreenSize.screenHeight - 40, 90);

            GameMain.uiManager.drawMessages(g);

            // Main scripts are drawn exactly once per frame: below the quick bar normally, above
            // it when needsRefresh is set.
            if (! ScriptRunner.needsRefresh) {
               GameMain.uiManager.drawMainScripts(g);
            }

            ScriptManager.quickBar.draw(g);

            if (ScriptRunner.needsRefresh) {
               GameMain.uiManager.drawMainScripts(g);
            }

            GameMain.uiManager.drawEffectScripts(g);

            // The cursor animation is drawn only while focus flag 14 is set.
            if (WorldState.focus.hasFlag(14)) {
               WorldState.focus.drawCursorAnim(g);
            }

            break;

         case STATE_OVERLAY:
            // The overlay draws the world without the focus, the queue, and a hint that counts
            // down.
            GameMain.viewport.render(g);

            GameMain.uiManager.drawQueue(g);

            // draw hint
            if (hintFrames > 0) {
               // Counts down once per rendered frame, so showHint keeps the hint up for 25 frames.
               hintFrames--;

               ScriptManager.scripts.loadScreen(56).paint(g);
            }

            GameMain.uiManager.tickHint(g, 4, ScreenSize.screenHeight - 100);

            GameMain.uiManager.drawPopup(g, ScreenSize.screenWidth - 90, ScreenSize.screenHeight - 40, 90);

            GameMain.uiManager.drawEffectScripts(g);

            break;

         case STATE_QUERY:
            WorldMapPanel.instance.render(g);

            GameMain.uiManager.drawExtra(g);

            break;

         case STATE_SWITCH_SCENE:
            GameMain.viewport.render(g);
            GameMain.uiManager.drawQueue(g);

            // draw "Loading Scene" message

            Painter.resetPalette(0);

            // Sizes the first child of screen 48 to an 80 by 40 box centred on screen. On a 240 by
            // 320 screen that is x 80, y 140.
            ScriptManager.scripts.loadScreen(48).children[0].setArgs(ScreenSize.screenWidth / 2 - 40, ScreenSize.screenHeight / 2 - 20, 80, 40);

            ScriptManager.setCurrent(null);

            // The message text is stored before screen 48 is painted so that the paint can show
            // it.
            ScriptRunner.variables.setValue(1, 0, 0, 57, "切换场景中");

            ScriptManager.scripts.loadScreen(48).paint(g);

            break;

         default:
            break;
      }
   }

   /**
    * Has an effect only in STATE_OVERLAY; in any other state the call is ignored.
    */
   public void showHint() {
      if (this.state == STATE_OVERLAY) {
         hintFrames = 25;
      }
   }

   @Override
   public void update() {
      int i;
      switch (this.state) {
         // One step runs per frame. A step that must wait decrements subStep, and the shared
         // increment at the end brings it back, so the same step repeats on the next frame.
         case STATE_LOAD:
            switch (subStep) {
               case 0:
                  // Step 0 opens a resource batch and notes focus flag 9, which step 4 restores.
                  ResourceManager.getInstance().beginBatch();

                  if (WorldState.focus.hasFlag(9)) {
                     exitPromptPending = true;
                  }

                  break;

               case 1:
                  // Waits for the viewport. Progress is shown at six tenths of its value with
                  // integer maths, so a progress of 55 shows 33.
                  if (! GameMain.viewport.isReady()) {
                     subStep--;
                  }

                  ResourceManager.setPercentage(ResourceManager.getInstance().getProgress() * 6 / 10);

                  break;

               case 2:
                  // Once resources are idle, the batch is flushed and closed, the quick bar is
                  // reset, and every script listed in ResourceFiles.scriptFiles is closed before
                  // s28.s is updated.
                  if (ResourceManager.getInstance().isIdle()) {
                     ResourceManager.getInstance().flushPending();

                     ResourceManager.getInstance().endBatch();

                     ScriptManager.quickBar.reset();

                     for (i = 0; i < ResourceFiles.scriptFiles.length; i++) {
                        GameMain.uiManager.closeScript(ResourceFiles.scriptFiles[i]);
                     }

                     GameMain.uiManager.getMainScript("s28.s").update();

                  } else {
                     subStep--;
                  }

                  ResourceManager.setPercentage(ResourceManager.getInstance().getProgress() * 6 / 10);

                  break;

               case 3:
                  // Waits for the resource manager to be quiescent. From this step on, progress is
                  // shown at full value.
                  if (ResourceManager.getInstance().isQuiescent()) {
                     ObjectPool.getInstance().releaseAll();

                     ResourceManager.setPercentage(ResourceManager.getInstance().getProgress());

                     GameMain.sceneHandler.reset();

                  } else {
                     ResourceManager.setPercentage(ResourceManager.getInstance().getProgress());

                     subStep--;
                  }

                  break;

               case 4:
                  // Step 4 points the level's view at the focus and invalidates it, then tidies
                  // the UI, the connection, the object pool and memory.
                  TileMap tileMap = WorldState.scene.level;

                  tileMap.setView(WorldState.focus);

                  tileMap.invalidate();

                  GameMain.requestReset();

                  // Restores focus flag 9 only after the tile map has been marked for a redraw.
                  if (exitPromptPending)
                  {
                     exitPromptPending = false;

                     WorldState.focus.setFlag(9, true);
                  }

                  GameMain.uiManager.activeScript.reset();
                  GameMain.uiManager.activeScript.canvas.clear();

                  ConnectionManager.getInstance().flushOutput();

                  ObjectPool.getInstance().compact();

                  GameMain.collectGarbage();

                  // Switches to STATE_MAIN before the resource mode is set. The later subStep++
                  // leaves 5, which is harmless because entering STATE_LOAD resets subStep to 0.
                  setState(STATE_MAIN);

                  ResourceManager.setMode((byte) 2);

                  // Text waiting in variable 18/0/0/58 is sent as packet 1018, followed by -1. The
                  // text is then cleared both in the focus and in the variable, so it is sent only
                  // once.
                  String pending = GameMain.uiManager.getText(18, 0, 0, 58);

                  if (! pending.equals("")) {
                     ChunkedByteStream packet = GameMain.sceneHandler.newPacket(1018);

                     packet.writeString(pending);

                     packet.writeInt(-1);

                     GameMain.sceneHandler.sendPacket(packet);

                     WorldState.focus.setAnimationName(58, "");

                     GameMain.uiManager.setVariable(18, 0, 0, 58, "");
                  }

                  break;

               default:
                  break;
            }

            subStep++;

            break;

         case STATE_MAIN:
            // Held key mask 131072 opens the overlay script, but only while no dialog is open. It is
            // checked before the scripts tick, whose active controls take the soft keys.
            if (GameMain.uiManager.effectScripts.size() == 0 && GameMain.isKeyHeld(131072)) {

               GameMain.uiManager.loadScript("s4.s");

               setState(STATE_OVERLAY);

            } else if (GameMain.isKeyHeld(1)) {
            }

            // tickMain runs once per frame: before quick-bar compaction when needsRefresh is set,
            // after it otherwise.
            if (ScriptRunner.needsRefresh) {
               GameMain.uiManager.tickMain();
            }

            // compact reports whether the script state is active, and that result drives the
            // player loops and the focus reset below.
            boolean active = ScriptManager.quickBar.compact();

            // While the script state is inactive, idle players resume. Once it is active, running
            // players drop their script and the stage is hidden.
            if (! active) {
               for (i = 0; i < GameMain.uiManager.mainScripts.size(); i++) {
                  ScriptPlayer player = (ScriptPlayer) GameMain.uiManager.mainScripts.valueAt(i);

                  if (player != null && ! player.isActive()) {
                     player.resume();
                  }
               }
            } else {
               for (i = 0; i < GameMain.uiManager.mainScripts.size(); i++) {
                  ScriptPlayer player = (ScriptPlayer) GameMain.uiManager.mainScripts.valueAt(i);

                  if (player != null && player.isActive()) {
                     player.popScript();
                  }
               }

               // Hides the stage whenever the script state is active.
               GameMain.setStageVisible(false);
            }

            if (! ScriptRunner.needsRefresh) {
               GameMain.uiManager.tickMain();
            }

            GameMain.uiManager.tickOverlay();

            GameMain.uiManager.updateEffectScripts();

            // Viewport focus is reset only while the script state is inactive.
            if (! active) {
               GameMain.viewport.resetFocus();
            }

            GameMain.viewport.update();

            break;

         case STATE_OVERLAY:
            GameMain.viewport.update();

            GameMain.uiManager.tickMain();

            GameMain.uiManager.tickOverlay();

            GameMain.uiManager.tickEffects();

            // The overlay returns to STATE_MAIN as soon as the active script stops being idle.
            if (! GameMain.uiManager.activeScript.isIdle()) {
               setState(STATE_MAIN);
            }

            break;

         case STATE_WAIT:
            GameMain.viewport.update();

            // The strict comparison ends the wait on the first frame after the deadline, not on
            // the deadline frame itself.
            if (GameMain.lastFrameTime > deadline) {
               setState(nextState);
            }

            break;

         case STATE_PHASE:
         case STATE_UTIL_SCRIPT:
            // Flag one is checked first. It idles the focus in STATE_UTIL_SCRIPT and sets focus
            // flag 0 in STATE_PHASE.
            if (ScriptRunner.takeFlagOne()) {
               if (this.state == STATE_UTIL_SCRIPT) {
                  WorldState.focus.setAction(0);
               } else {
                  WorldState.focus.setFlag(0, true);
               }

               setState(STATE_MAIN);

            } else if (ScriptRunner.takeFlagTwo()) {
               setState(STATE_MAIN);

            } else if (! ScriptRunner.infoScript.isActive()) {
               setState(STATE_MAIN);
            }

            // The viewport still updates on the frame that leaves this state.
            GameMain.viewport.update();

            break;

         case STATE_QUERY:
            // The world is not updated under the map: its player would take the map's taps, and
            // its display list would replace the map's.
            WorldMapPanel.instance.update();

            GameMain.uiManager.tickEffects();

            break;

         case STATE_SWITCH_SCENE:
            // Once 10 seconds have passed, returns to STATE_MAIN and shows a failure message.
            if (switchDeadline < GameMain.lastFrameTime) {
               setState(STATE_MAIN);

               GameMain.getInstance().addMessage("切换场景失败!");
            }

            break;

         default:
            break;
      }
   }

   @Override
   public void reset() {
      // Forcing -1 makes setState(STATE_LOAD) always run, even when already loading. It also runs
      // the -1 exit action, which stops the focus.
      state = -1;

      setState(STATE_LOAD);
   }

   @Override
   public void cleanup() {
      GameMain.uiManager.clearText();

      GameMain.viewport.release();

      ResourceManager.getInstance().flushPending();
   }
}
