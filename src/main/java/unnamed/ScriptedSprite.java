/*
 * A pooled, script-driven sprite that plays up to three animation stages (start, loop, end) while
 * it moves relative to one or two anchor units. A factory method or init fills in the motion,
 * offset, aim and loop settings. start() then places the sprite, sizes its tick countdown and
 * fixes its heading. On each tick, advance() moves it, and update() counts down, switches stage,
 * fires an attached script label, and returns false when the sprite should end. Scripts read and
 * write the same counters through numeric codes in getAttribute and setAttribute, and
 * disposeSprite clears the object for reuse from ObjectPool.
 */
package unnamed;

import main.GameMain;

public class ScriptedSprite extends AnimatedSprite2 {
   /**
    * Shared offset table of two zeros, passed to Animator.create when setFrames builds the loop
    * animation from the host's sprite name.
    */
   public static byte[] zeroPair = new byte[]{0, 0};
   /**
    * Current stage, also the index into animations: 0 is start, 1 is loop, 2 is end.
    */
   public byte state2;
   /**
    * Owning unit. Its direction sets the heading for aim mode 0, and setFrames casts it to Spirit
    * when the loop id is -2.
    */
   public Unit parent;
   /**
    * Anchor paired with moveA. It gives the start point, is followed in motion mode 3 with
    * phase[1] 0, and is the source of frames for table-driven animations and the receiver of mode
    * 4 effects.
    */
   public Unit anchorA;
   /**
    * Anchor paired with moveB. Its offset point is the travel target, and the end stage follows
    * it.
    */
   public Unit anchorB;
   /**
    * Angle in degrees, normalised at the end of start(). It drives movement, the choice of
    * animation frame and drawing.
    */
   public int heading;
   /**
    * Ticks left in the current countdown. Elapsed ticks are always computed as totalTicks -
    * remaining.
    */
   public int remaining;
   /**
    * Script runner that update() points at this sprite and jumps to eventId every eventInterval
    * ticks.
    */
   public ScriptRunner trigger;
   /**
    * Fallback position source (counterV, counterW) for refreshAnchor when the chosen anchor is
    * null.
    */
   public ScriptRunner container;
   /**
    * Start, loop and end animators, indexed by state2. Any of them may be null, and then that
    * stage draws nothing.
    */
   private Animator[] animations = new Animator[3];
   /**
    * Motion settings: [0] motion mode, [1] base speed (or style or follow choice, depending on the
    * mode), [2] acceleration (or the delay in mode 5).
    */
   public short[] phase = new short[3];
   /**
    * Offset rule for anchor A: [0] is the offset mode read by refreshAnchor, and [1] to [3] are
    * its values.
    */
   public short[] moveA = new short[4];
   public short[] moveB = new short[4];
   /**
    * [0] aim mode and [1] angle offset or fixed angle. In motion mode 5 both are passed to Painter
    * and FontRenderer instead.
    */
   public short[] aim = new short[2];
   /**
    * [0] loop mode and [1] its value, which is a repeat count, a tick count, an effect id or a
    * sprite id depending on the mode. A value of -1 makes start() use 5000 ticks.
    */
   public short[] loop2 = new short[2];
   /**
    * Bounds cached by getHitbox for motion modes 4 and 5. Only disposeSprite clears the cache.
    */
   private short[] cachedShape = null;
   /**
    * A label of -1 turns event firing off.
    */
   private byte eventId = -1;
   private byte eventInterval = 1;
   /**
    * Target point that refreshAnchor(1) computes from anchor B.
    */
   private int targetX;
   private int targetY;
   /**
    * Start point that refreshAnchor(0) computes from anchor A. Motion towards a target
    * interpolates from here.
    */
   private int savedX;
   private int savedY;
   private int totalTicks;
   /**
    * Launch angle for arc motion (mode 1) when there is no target.
    */
   private int angleDeg;
   /**
    * Units still to visit in a mode 2 chain. Each finished link spawns a copy aimed at the next
    * unit.
    */
   private ObjectList queue;
   /**
    * Sprite carried by motion mode 4. It is drawn in flight and handed to anchor A at the end.
    */
   private Sprite drawable;

   public ScriptedSprite() {
   }

   /**
    * Pooled sprite that only plays the given loop animation. Its motion mode is -1, so start() and
    * advance() take their default branches and advance() leaves it in place.
    */
   public static ScriptedSprite createIdle(int animationId) {
      ScriptedSprite sprite = ObjectPool.getInstance().nextFree();
      sprite.setFrames(-1, animationId, -1);
      sprite.setMotion((byte) -1, 0, 0);
      return sprite;
   }

   /**
    * Pooled motion mode 5 sprite that draws aimValue through Painter with aimMode. style goes into
    * phase[1] and picks the layout and drift, delay goes into phase[2] and is spent in stage 0,
    * and duration is the fixed length of the loop stage.
    */
   public static ScriptedSprite createPlayer(Unit unit, int aimValue, int aimMode, int style, int duration, int delay) {
      ScriptedSprite sprite = ObjectPool.getInstance().nextFree();
      sprite.setParent(unit);
      sprite.setAnchors(unit, null);
      sprite.setMotion((byte) 5, style, delay);
      sprite.setMoveA((byte) 2, 66, 0, 10);
      sprite.setLoop(1, duration);
      sprite.setAim(aimMode, aimValue);
      return sprite;
   }

   /**
    * Pooled motion mode 4 sprite that carries the effect from the unit's offset point and, at the
    * end of its end stage, hands it to the same unit. Speed 20 and acceleration 30 also act as the
    * bounce threshold and the end-stage length in advance() and update().
    */
   public static ScriptedSprite createDrawn(Unit unit, Sprite effect) {
      ScriptedSprite sprite = ObjectPool.getInstance().nextFree();
      sprite.setParent(unit);
      sprite.setAnchors(unit, unit);
      sprite.drawable = effect;
      sprite.setMotion((byte) 4, 20, 30);
      sprite.setMoveA((byte) 2, 18, 0, 0);
      sprite.setMoveB((byte) 2, 18, 0, -20);
      sprite.setLoop(1, 10);
      return sprite;
   }

   public static ScriptedSprite spawn(Unit unit, Animator animator, short[] offsets, int loopMode, int loopValue) {
      return ObjectPool.getInstance().nextFree().init(unit, animator, offsets, loopMode, loopValue);
   }

   /**
    * Switches stage and rewinds that stage's animation to the frame for heading. Entering stage 2
    * switches to follow mode 3 tracking anchor B (phase[1] = 1) unless the mode is already 3. It
    * then sets remaining to one less than the end animation's frame count, so callers pass 2 only
    * when animations[2] is non-null.
    */
   private void setState(byte state) {
      this.state2 = state;
      if (this.animations[state] != null) {
         this.animations[state].setStart(this.animations[state].frameFor(this.heading));
      }

      switch (state) {
         case 2:
            if (this.phase[0] != 3) {
               this.phase[0] = 3;
               this.phase[1] = 1;
            }

            this.remaining = this.animations[2].getFrameCount() - 1;
            break;
         default:
            return;
      }

   }

   /**
    * Puts the sprite at an anchor plus an offset and stores the result as the start point (which
    * 0) or the target point (which 1). which must be 0 or 1, because the offsets array is read
    * without a check. With no anchor the base position comes from container, or stays unchanged if
    * container is also null.
    */
   private void refreshAnchor(int which) {
      short[] offsets = null;
      Unit anchor = null;
      switch (which) {
         case 0:
            offsets = this.moveA;
            anchor = this.anchorA;
            break;
         case 1:
            offsets = this.moveB;
            anchor = this.anchorB;
            break;
         default:
            offsets = null;
            anchor = null;
      }

      if (anchor != null) {
         this.posX = anchor.posX;
         this.posY = anchor.posY;
      } else if (this.container != null) {
         this.posX = this.container.counterV;
         this.posY = this.container.counterW;
      }

      // Offset mode 0 adds [1] and [2]. Mode 1 adds [3] to Y and turns ([1], [2]) a quarter turn
      // per anchor direction, treating d and d+4 alike. Mode 2 asks the anchor for an adjusted
      // point using [1] and adds [2] and [3]. Mode 3 pushes [1] along the anchor's direction and
      // then adds [2] and [3]. Modes 2 and 3 do nothing without an anchor.
      switch (offsets[0]) {
         case 0:
            this.posX += offsets[1];
            this.posY += offsets[2];
            break;
         case 1:
            this.posY += offsets[3];
            if (anchor != null) {
               // Example: offsets {1, 10, 5, 0} with anchor direction 1 give -10 in X and -5 in Y
               // from the anchor. Direction 3 falls to the default branch and gives +10 and +5.
               switch (anchor.direction) {
                  case 0:
                  case 4:
                     this.posX -= offsets[2];
                     this.posY += offsets[1];
                     break;
                  case 1:
                  case 5:
                     this.posX -= offsets[1];
                     this.posY -= offsets[2];
                     break;
                  case 2:
                  case 6:
                     this.posX += offsets[2];
                     this.posY -= offsets[1];
                     break;
                  default:
                     this.posX += offsets[1];
                     this.posY += offsets[2];
               }
            }
            break;
         case 2:
            if (anchor != null) {
               this.posX = anchor.applyTerrainBonus(offsets[1], anchor.posX) + offsets[2];
               this.posY = anchor.getYOffset(offsets[1], anchor.posY) + offsets[3];
            }
            break;
         case 3:
            if (anchor != null) {
               // Direction 0 pushes +Y, 1 pushes -X, 2 pushes -Y, and any other direction pushes
               // +X.
               switch (anchor.direction) {
                  case 0:
                     this.posY += offsets[1];
                     break;
                  case 1:
                     this.posX -= offsets[1];
                     break;
                  case 2:
                     this.posY -= offsets[1];
                     break;
                  default:
                     this.posX += offsets[1];
               }

               this.posX += offsets[2];
               this.posY += offsets[3];
            }
      }

      // Saving the result as the start or target point is what advance() interpolates between.
      switch (which) {
         case 0:
            this.savedX = this.posX;
            this.savedY = this.posY;
            break;
         case 1:
            this.targetX = this.posX;
            this.targetY = this.posY;
      }

   }

   /**
    * Same setup as spawn, but on a new object created outside the pool.
    */
   public static ScriptedSprite create(Unit unit, Animator animator, short[] offsets, int loopMode, int loopValue) {
      return (new ScriptedSprite()).init(unit, animator, offsets, loopMode, loopValue);
   }

   // Updates the target point from the secondary anchor without moving this sprite.
   private void refreshSecondary() {
      if (this.anchorB != null) {
         int x = this.posX;
         int y = this.posY;
         this.refreshAnchor(1);
         this.posX = x;
         this.posY = y;
      }

   }

   /**
    * Returns a Y value that differs from posY. When anchor A uses offset mode 2, bit 1 of moveA[1]
    * adds +150 for anchor directions 0 and 4 and -150 for 2 and 6. Bit 16384 instead returns one
    * more than the anchor's own getPosY. Mode 5 then adds 1000, and other modes add the current
    * animation's rotation. Example: bit 1 set, direction 2, posY 200 and mode 5 give -150 + 200 +
    * 1000 = 1050.
    */
   @Override
   public int getPosY() {
      int result = 0;
      if (this.anchorA != null && this.moveA[0] == 2) {
         if ((this.moveA[1] & 1) != 0) {
            switch (this.anchorA.direction) {
               case 0:
               case 4:
                  result = 150;
                  break;
               case 2:
               case 6:
                  result = -150;
                  break;
               default:
                  result = 0;
            }
         } else {
            if ((this.moveA[1] & 16384) != 0) {
               return this.anchorA.getPosY() + 1;
            }

            result = 0;
         }
      }

      result += this.posY;
      if (this.phase[0] == 5) {
         result += 1000;
      } else if (this.animations[this.state2] != null) {
         result += this.animations[this.state2].rotation;
      }

      return result;
   }

   /**
    * Attribute codes shared with setAttribute: 1 and 2 position, 3 current speed, 4 acceleration,
    * 5 heading, 6 motion mode, 7 elapsed ticks, 8 event label, 9 interval, 10 remaining. Any other
    * code reads 0. Code 3 is base speed plus acceleration times elapsed ticks, so speed 4,
    * acceleration 2 and 3 elapsed ticks give 10.
    */
   public int getAttribute(byte attribute) {
      int value = 0;
      switch (attribute) {
         case 1:
            value = this.posX;
            break;
         case 2:
            value = this.posY;
            break;
         case 3:
            value = (this.totalTicks - this.remaining) * this.phase[2] + this.phase[1];
            break;
         case 4:
            value = this.phase[2];
            break;
         case 5:
            value = this.heading;
            break;
         case 6:
            value = this.phase[0];
            break;
         case 7:
            value = this.totalTicks - this.remaining;
            break;
         case 8:
            value = this.eventId;
            break;
         case 9:
            value = this.eventInterval;
            break;
         case 10:
            value = this.remaining;
      }

      return value;
   }

   /**
    * Sets up motion mode 3 following anchor A (phase[1] 0) with the given loop animation. offsets
    * becomes moveA itself rather than a copy, so a later write through either reference is seen
    * through both.
    */
   public ScriptedSprite init(Unit unit, Animator animator, short[] offsets, int loopMode, int loopValue) {
      this.setParent(unit);
      this.setAnchors(unit, null);
      this.animations[1] = animator;
      this.setMotion((byte) 3, 0, 0);
      this.moveA = offsets;
      this.setLoop(loopMode, loopValue);
      this.setAim(1, 0);
      return this;
   }

   /**
    * Values are narrowed to short on storage.
    */
   public void setMotion(byte mode, int speed, int acceleration) {
      this.phase[0] = mode;
      this.phase[1] = (short) speed;
      this.phase[2] = (short) acceleration;
   }

   public void setMoveB(byte mode, int first, int second, int third) {
      this.moveB[0] = mode;
      this.moveB[1] = (short) first;
      this.moveB[2] = (short) second;
      this.moveB[3] = (short) third;
   }

   public void setAim(int mode, int value) {
      this.aim[0] = (short) mode;
      this.aim[1] = (short) value;
   }

   /**
    * Looks up the three stage animations by id. Loop id -2 instead builds an animation from the
    * parent's host sprite name, so the parent must already be set to a Spirit before that id is
    * used.
    */
   public void setFrames(int startId, int loopId, int endId) {
      this.animations[0] = ResourceLoader.getEntry(startId);
      if (loopId == -2) {
         Unit host = ((Spirit) this.parent).host;
         this.animations[1] = Animator.create(host.getSpriteName(12), zeroPair, 1);
      } else {
         this.animations[1] = ResourceLoader.getEntry(loopId);
      }

      this.animations[2] = ResourceLoader.getEntry(endId);
   }

   /**
    * Mode 4 draws the carried sprite, choosing drawFrame or drawImage by its flags. Mode 5 draws
    * only in the loop stage and passes aim to Painter with a layout picked by phase[1]. Styles 2
    * and 3 draw twice, 15 pixels to the left, first with a fixed value and then with aim[1] made
    * non-negative in place. Other modes draw the current stage's animation.
    */
   @Override
   public void draw(Graphics graphics, int offsetX, int offsetY) {
      switch (this.phase[0]) {
         case 4:
            if (Geometry.hasFlag(this.drawable.flags, 112)) {
               this.drawable.drawFrame(graphics, this.posX - offsetX, this.posY - offsetY, 3);
               break;
            }
            this.drawable.drawImage(graphics, this.posX - offsetX, this.posY - offsetY, 3);
            break;
         case 5:
            switch (this.state2) {
               case 1:
                  switch (this.phase[1]) {
                     case 2:
                     case 3:
                        Painter.drawRect(graphics, this.aim[0], 2, 26292, this.posX - offsetX - 15, this.posY - offsetY, 10);
                        if (this.aim[1] < 0) {
                           this.aim[1] = (short) (-this.aim[1]);
                        }

                        Painter.drawRect(graphics, this.aim[0], 0, this.aim[1], this.posX - offsetX - 15, this.posY - offsetY, 6);
                        break;
                     case 4:
                        Painter.drawRect(graphics, this.aim[0], 2, 38378, this.posX - offsetX, this.posY - offsetY, 3);
                        break;
                     case 5:
                        Painter.drawRect(graphics, this.aim[0], 2, 25239, this.posX - offsetX, this.posY - offsetY, 3);
                        break;
                     default:
                        switch (this.aim[0]) {
                           case 0:
                           case 1:
                              Painter.drawRect(graphics, this.aim[0], 3, this.aim[1], this.posX - offsetX, this.posY - offsetY, 3);
                              break;
                           default:
                              Painter.drawRect(graphics, this.aim[0], 1, this.aim[1], this.posX - offsetX, this.posY - offsetY, 3);
                        }
                  }
                  break;
               default:
                  break;
            }
            break;
         default:
            if (this.animations[this.state2] != null) {
               switch (this.animations[this.state2].table[0]) {
                  case 11:
                     // Animations whose table starts with 11 draw only while anchor A is visible
                     // and on screen and, when table[1] is not negative, has that flag. Their
                     // frame comes from anchor A's attribute table[2] instead of from heading.
                     if (this.anchorA.visible && this.anchorA.isOnScreen() && (this.animations[this.state2].table[1] < 0 || this.anchorA.hasFlag(this.animations[this.state2].table[1]))) {
                        this.animations[this.state2].draw(graphics, this.posX - offsetX, this.posY - offsetY, this.anchorA.getAttr(this.animations[this.state2].table[2]));
                     }
                     break;
                  default:
                     this.animations[this.state2].draw(graphics, this.posX - offsetX, this.posY - offsetY, this.heading);
               }
            }
            break;
      }
   }

   /**
    * An interval of 0 becomes 1, because update() uses the interval as a modulus.
    */
   public void attach(ScriptRunner runner, byte eventId, byte interval) {
      this.trigger = runner.copy();
      this.eventId = eventId;
      this.eventInterval = interval == 0 ? 1 : interval;
   }

   /**
    * Appends to the chain queue and creates it on first use. The list survives pooled reuse,
    * because disposeSprite only empties it.
    */
   public void setQueue(ObjectList list) {
      if (this.queue == null) {
         this.queue = new ObjectList();
      }

      this.queue.addAll(list);
   }

   public void setParent(Unit unit) {
      this.parent = unit;
   }

   public void setAnchors(Unit first, Unit second) {
      this.anchorA = first;
      this.anchorB = second;
   }

   /**
    * Sets the parent and anchor A to the unit, clears anchor B, and returns this so calls can be
    * chained.
    */
   public ScriptedSprite withParent(Unit unit) {
      this.setParent(unit);
      this.setAnchors(unit, null);
      return this;
   }

   public void setMoveA(byte mode, int first, int second, int third) {
      this.moveA[0] = mode;
      this.moveA[1] = (short) first;
      this.moveA[2] = (short) second;
      this.moveA[3] = (short) third;
   }

   public void setLoop(int mode, int value) {
      this.loop2[0] = (short) mode;
      this.loop2[1] = (short) value;
   }

   /**
    * Runs one tick of the stage machine and then the loop countdown. It returns false when the
    * sprite has finished: no next stage, an anchor gone from the viewport, or the end stage done.
    * Otherwise it returns visible. Stage 0 hands over to stage 1 when its animation or countdown
    * runs out, stage 1 handles the mode-specific end of its countdown, and stage 2 ends the sprite
    * when it reaches zero.
    */
   public boolean update() {
      outer:
      switch (this.state2) {
         case 0:
            switch (this.phase[0]) {
               case 5:
                  // Mode 5 waits out the delay in phase[2] and then restarts both counters at the
                  // loop length. Example with delay 10 and duration 30: start() sets 40 ticks, and
                  // after 10 elapsed ticks both counters become 30 in stage 1.
                  if (this.totalTicks - this.remaining >= this.phase[2]) {
                     this.totalTicks = this.remaining = this.loop2[1];
                     this.setState((byte) 1);
                  }
                  break;
               default:
                  if (this.animations[0] != null && this.totalTicks - this.remaining < this.animations[0].getFrameCount()) {
                     // The runner is pointed at this sprite and run once from the label on elapsed
                     // ticks interval-1, 2*interval-1 and so on. With interval 3 it fires at
                     // elapsed 2, 5 and 8, because Java's % keeps the sign and elapsed 0 and 1
                     // give -2 and -1.
                     if (this.trigger != null && this.eventId != -1 && (this.totalTicks - this.remaining - this.eventInterval + 1) % this.eventInterval == 0) {
                        this.trigger.activeWindow = this;
                        this.trigger.jumpToLabel(this.eventId);
                        this.trigger.runOnce();
                     }
                  } else {
                     this.setState((byte) 1);
                  }

                  // Entering stage 1 and recursing runs the loop stage's first tick in this same
                  // call, so that tick is not lost.
                  if (this.remaining <= 0) {
                     this.setState((byte) 1);
                     this.update();
                  }
                  break;
            }
            break;
         case 1:
            // The loop countdown is over. Mode 2 spawns the next chain link. Mode 4 enters stage 2
            // for phase[2] ticks without rewinding any animation. Other modes go to the end
            // animation or finish, except loop modes 2 and 3, which the checks further down
            // decide.
            if (this.remaining <= 0) {
               switch (this.phase[0]) {
                  case 2:
                     if (this.queue != null) {
                        // The copy starts at anchor B (the unit just reached), aims at the next
                        // queued unit and keeps the rest of the queue. It is started and then
                        // moved to this sprite's position before being passed to
                        // ObjectPool.acquire.
                        ScriptedSprite next = this.copy();
                        next.setAnchors(this.anchorB, (Unit) this.queue.removeFirst());
                        if (this.queue.size() == 0) {
                           next.setQueue((ObjectList) null);
                        } else {
                           next.setQueue(this.queue);
                        }

                        next.start();
                        next.posX = this.posX;
                        next.posY = this.posY;
                        ObjectPool.getInstance().acquire(next);
                     }
                     break;
                  case 4:
                     this.state2 = 2;
                     this.remaining = this.phase[2];
                     break;
                  default:
                     switch (this.loop2[0]) {
                        case 2:
                        case 3:
                           break;
                        default:
                           if (this.animations[2] != null) {
                              this.setState((byte) 2);
                              break;
                           }

                           return false;
                     }
                     break;
               }
               break;
            }

            // Follow mode zeroes the countdown when its anchor is null or outside the viewport, so
            // the sprite ends on a later tick. Modes 4 and 5 skip animation and events and go
            // straight to the countdown.
            switch (this.phase[0]) {
               case 3:
                  switch (this.phase[1]) {
                     case 0:
                        if (this.anchorA == null || !GameMain.viewport.containsObject(this.anchorA.unitId)) {
                           this.remaining = 0;
                        }
                        break;
                     case 1:
                        if (this.anchorB == null || !GameMain.viewport.containsObject(this.anchorB.unitId)) {
                           this.remaining = 0;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 4:
               case 5:
                  break outer;
               default:
                  break;
            }

            if (this.animations[this.state2] != null) {
               switch (this.animations[this.state2].table[0]) {
                  // Table-driven animations take heading from anchor A and end the sprite once
                  // that anchor leaves the viewport.
                  case 11:
                     if (GameMain.viewport != null && GameMain.viewport.containsObject(this.anchorA.unitId)) {
                        this.heading = this.anchorA.getAttr(this.animations[this.state2].table[2]);
                        break;
                     }

                     return false;
                  default:
                     break;
               }

               this.animations[this.state2].seekTo(this.heading);
            }

            if (this.trigger != null && this.eventId != -1 && (this.totalTicks - this.remaining - this.eventInterval + 1) % this.eventInterval == 0) {
               this.trigger.activeWindow = this;
               this.trigger.jumpToLabel(this.eventId);
               this.trigger.runOnce();
            }
            break;
         case 2:
            if (this.remaining <= 0) {
               switch (this.phase[0]) {
                  case 4:
                     // A mode 4 sprite ends by handing its carried sprite to anchor A as an
                     // effect. It sets flag 2 if flag 8 was set and flag 32 otherwise, and clears
                     // flag 8 in both cases.
                     if (Geometry.hasFlag(this.drawable.flags, 8)) {
                        this.drawable.flags |= 2;
                     } else {
                        this.drawable.flags |= 32;
                     }

                     this.drawable.flags &= ~8;
                     this.anchorA.addEffect(this.drawable);
                     break;
                  default:
                     break;
               }

               return false;
            }
            break;
         default:
            break;
      }

      // Loop mode 2 holds remaining at 1 through the loop stage while anchor A is in the viewport
      // and has effect loop2[1]. When that fails it goes to the end animation, or finishes if
      // there is none. Other loop modes count down only while remaining is below 10000, so larger
      // counts never run out.
      switch (this.loop2[0]) {
         case 2:
            switch (this.state2) {
               case 0:
               case 2:
                  --this.remaining;
                  break;
               case 1:
                  if (GameMain.viewport != null && GameMain.viewport.containsObject(this.anchorA.unitId) && this.anchorA.hasEffect(this.loop2[1])) {
                     this.remaining = 1;
                     break;
                  }

                  if (this.animations[2] != null) {
                     this.setState((byte) 2);
                     break;
                  }

                  return false;
               default:
                  break;
            }
            break;
         case 3:
            switch (this.state2) {
               case 0:
               case 2:
                  --this.remaining;
                  break;
               case 1:
                  // Mode 3 works the same way but is driven by a viewport sprite.
                  if (GameMain.viewport.containsSprite(this.loop2[1])) {
                     this.remaining = 1;
                     break;
                  }

                  if (this.animations[2] != null) {
                     this.setState((byte) 2);
                     break;
                  }

                  return false;
               default:
                  break;
            }
            break;
         default:
            if (this.remaining < 10000) {
               --this.remaining;
            }
            break;
      }

      return this.visible;
   }

   /**
    * Builds a pooled sibling with the same parent, settings, anchors, trigger and container, plus
    * a copy of each animation. Position, heading, counters, queue and the carried sprite are not
    * copied, so callers must set them and call start(), as update() does for chain links.
    */
   public ScriptedSprite copy() {
      ScriptedSprite sprite = ObjectPool.getInstance().nextFree();
      sprite.setParent(this.parent);
      ArrayUtils.arraycopy(this.phase, 0, sprite.phase, 0, 3);

      for (byte index = 0; index < this.animations.length; ++index) {
         if (this.animations[index] != null) {
            sprite.animations[index] = this.animations[index].copy();
         }
      }

      ArrayUtils.arraycopy(this.loop2, 0, sprite.loop2, 0, 2);
      ArrayUtils.arraycopy(this.moveA, 0, sprite.moveA, 0, 4);
      ArrayUtils.arraycopy(this.moveB, 0, sprite.moveB, 0, 4);
      ArrayUtils.arraycopy(this.aim, 0, sprite.aim, 0, 2);
      sprite.eventId = this.eventId;
      sprite.eventInterval = this.eventInterval;
      sprite.trigger = this.trigger;
      sprite.container = this.container;
      sprite.setAnchors(this.anchorA, this.anchorB);
      sprite.visible = true;
      return sprite;
   }

   public void setAttribute(int attribute, int value) {
      switch (attribute) {
         case 1:
            this.posX = value;
            break;
         case 2:
            this.posY = value;
            break;
         case 3:
            this.phase[1] = (short) value;
            break;
         case 4:
            this.phase[2] = (short) value;
            break;
         case 5:
            this.heading = value;
            break;
         case 6:
            this.phase[0] = (short) value;
            break;
         case 7:
         default:
            break;
         case 8:
            this.eventId = (byte) value;
            break;
         case 9:
            this.eventInterval = (byte) value;
            break;
         case 10:
            this.remaining = value;
            this.totalTicks = value;
            break;
         case 11:
            this.totalTicks = this.remaining = this.animations[1].getFrameCount() * value;
      }

   }

   /**
    * Returns a pooled copy rather than the field-by-field copy that Object.clone makes.
    */
   @Override
   public Object clone() {
      return this.copy();
   }

   /**
    * Mode 4 caches the carried sprite's bounds but still returns the current animation's bounds
    * when there is one. Mode 5 measures once in the loop stage, with the same choices as draw
    * including the 15-pixel shift, and returns the cache in every stage. Because only
    * disposeSprite clears the cache, later aim changes do not move the box. Other modes return the
    * animation's bounds, gated the same way as draw for table type 11.
    */
   @Override
   public short[] getHitbox() {
      switch (this.phase[0]) {
         case 4:
            if (this.cachedShape == null) {
               short[] bounds = this.drawable.computeBounds(3);
               if (bounds != null) {
                  this.cachedShape = new short[4];
                  ArrayUtils.arraycopy(bounds, 0, this.cachedShape, 0, 4);
               }
            }
            break;
         case 5:
            switch (this.state2) {
               case 1:
                  if (this.cachedShape == null) {
                     short[] shape;
                     switch (this.phase[1]) {
                        case 2:
                        case 3:
                           if (this.aim[1] < 0) {
                              this.aim[1] = (short) (-this.aim[1]);
                           }

                           shape = FontRenderer.measureText(this.aim[0], 0, this.aim[1], 6);
                           if (shape != null) {
                              Geometry.offsetRect(shape, -15, 0);
                              shape[0] -= FontRenderer.charWidth(this.aim[0], '\u66b4');
                           }
                           break;
                        case 4:
                           shape = FontRenderer.measureText(this.aim[0], 2, 38378, 3);
                           break;
                        case 5:
                           shape = FontRenderer.measureText(this.aim[0], 2, 25239, 3);
                           break;
                        default:
                           switch (this.aim[0]) {
                              case 0:
                              case 1:
                                 shape = FontRenderer.measureText(this.aim[0], 3, this.aim[1], 3);
                                 break;
                              default:
                                 shape = FontRenderer.measureText(this.aim[0], 1, this.aim[1], 3);
                           }
                     }

                     if (shape != null) {
                        this.cachedShape = new short[4];
                        ArrayUtils.arraycopy(shape, 0, this.cachedShape, 0, 4);
                     }
                  }

                  return this.cachedShape;
               default:
                  return this.cachedShape;
            }
         default:
            break;
      }

      if (this.animations[this.state2] != null) {
         switch (this.animations[this.state2].table[0]) {
            case 11:
               if (this.anchorA.visible && this.anchorA.isOnScreen() && (this.animations[this.state2].table[1] < 0 || this.anchorA.hasFlag(this.animations[this.state2].table[1]))) {
                  return this.animations[this.state2].getBounds();
               }
               break;
            default:
               return this.animations[this.state2].getBounds();
         }
      }

      return this.cachedShape;
   }

   /**
    * Steps the current stage's animation through its advance method, and does nothing when that
    * stage has no animation.
    */
   public void resetFrame() {
      if (this.animations[this.state2] != null) {
         this.animations[this.state2].advance();
      }

   }

   /**
    * Prepares the object for reuse. It releases and drops every animation, empties the queue but
    * keeps the list, zeroes the counters and the loop and motion settings, and drops the unit and
    * script references. moveA, moveB, aim, heading, position, eventId, eventInterval and the
    * carried sprite keep their values.
    */
   @Override
   public void disposeSprite() {
      this.remaining = 0;
      this.totalTicks = 0;
      this.loop2[0] = 0;
      this.loop2[1] = 0;
      this.parent = null;
      this.state2 = 0;
      if (this.animations != null) {
         for (byte index = 0; index < this.animations.length; ++index) {
            if (this.animations[index] != null) {
               this.animations[index].release();
               this.animations[index] = null;
            }
         }
      }

      this.anchorA = null;
      this.anchorB = null;
      if (this.queue != null) {
         this.queue.clear();
      }

      for (int index = 0; index < this.phase.length; ++index) {
         this.phase[index] = 0;
      }

      this.trigger = null;
      this.container = null;
      this.cachedShape = null;
   }

   /**
    * Runs once the settings are filled in. It places the sprite at anchor A's start point and
    * picks stage 0, or stage 1 when there is no start animation. It then sizes the countdown from
    * the loop and motion settings, sets heading, and runs the first update.
    */
   public void start() {
      int steps = 0;
      this.refreshAnchor(0);
      if (this.animations[0] == null) {
         this.setState((byte) 1);
      } else {
         this.setState((byte) 0);
         this.remaining = this.animations[0].getFrameCount();
      }

      // Loop value -1 means a fixed 5000 ticks. Loop mode 0 adds value repeats of the current
      // stage's animation, or value ticks when there is none. Mode 1 replaces the count with
      // value. Modes 2 and 3 add one tick, so the loop stage begins with remaining 1 and update()
      // then holds it there. Example: no start animation, a 6-frame loop animation and loop2 {0,
      // 3} give 18 ticks.
      if (this.loop2[1] == -1) {
         this.remaining = 5000;
      } else {
         switch (this.loop2[0]) {
            case 0:
               if (this.animations[this.state2] == null) {
                  this.remaining += this.loop2[1];
               } else {
                  this.remaining += this.animations[this.state2].getFrameCount() * this.loop2[1];
               }
               break;
            case 1:
               this.remaining = this.loop2[1];
               break;
            case 2:
            case 3:
               ++this.remaining;
         }
      }

      // Mode 5 spends phase[2] ticks as a delay in stage 0 before the loop length. With no delay
      // it goes straight to stage 1.
      if (this.phase[0] == 5) {
         if (this.phase[2] > 0) {
            this.remaining = this.phase[2] + this.loop2[1];
            this.setState((byte) 0);
         } else {
            this.remaining = this.loop2[1];
            this.setState((byte) 1);
         }
      }

      this.refreshSecondary();
      // Straight motion (modes 0 and 2). Without anchor B, heading follows the parent (aim 0) or
      // anchor A (aim 2). With anchor B, heading points at the target, and either the tick count
      // comes from the speed or, when speed is -1, the speed comes from the tick count.
      switch (this.phase[0]) {
         case 0:
         case 2:
            switch (this.aim[0]) {
               case 0:
               case 2:
                  if (this.anchorB == null) {
                     switch (this.aim[0]) {
                        case 0:
                           if (this.parent != null) {
                              this.heading = Geometry.directionToAngle(this.parent.direction);
                           }
                           break;
                        case 2:
                           if (this.anchorA != null) {
                              this.heading = Geometry.directionToAngle(this.anchorA.direction);
                           }
                           break;
                        case 3:
                           this.heading = Geometry.atan2Degrees(this.targetX - this.posX, this.targetY - this.posY);
                           break;
                        default:
                           break;
                     }

                     this.totalTicks = this.remaining;
                  } else {
                     this.heading = Geometry.atan2Degrees(this.targetX - this.posX, this.targetY - this.posY);
                     if (this.phase[1] == 0 && this.phase[1] == 0) {
                        this.totalTicks = this.remaining;
                     } else if (this.phase[1] != -1) {
                        // Example: distance 100, speed 10 and acceleration 2. Six steps cover 60 +
                        // 36 = 96 and seven cover 70 + 49 = 119, so the trip takes 7 ticks.
                        int distance = Geometry.approxDistance(this.targetX - this.posX, this.targetY - this.posY);

                        // Count the ticks needed to cover the distance at the given speed and acceleration.
                        for (; this.phase[1] * steps + this.phase[2] * steps * steps / 2 < distance; ++steps) {
                        }

                        this.remaining = steps;
                        this.totalTicks = steps;
                     } else {
                        this.totalTicks = this.remaining;
                        if (this.remaining != 0) {
                           // Solves distance = v*t + a*t*t/2 for v. Example: distance 100 over 10
                           // ticks with acceleration 0 gives speed 10. Zero ticks gives speed 0.
                           this.phase[1] = (short) ((Geometry.approxDistance(this.targetX - this.posX, this.targetY - this.posY) - this.phase[2] * this.remaining * this.remaining / 2) / this.remaining);
                        } else {
                           this.phase[1] = 0;
                        }
                     }
                  }

                  // aim[1] then turns the heading by a fixed number of degrees.
                  this.heading += this.aim[1];
                  break;
               case 1:
                  this.heading = this.aim[1];
                  this.totalTicks = this.remaining;
                  break;
               default:
                  break;
            }
            break;
         // Arc motion (mode 1). With no target, the launch angle is the parent's or anchor A's
         // direction plus aim[1], wrapped with % 360. With a target, speed -1 sets the speed from
         // the tick count, and any other speed sets the tick count from the distance. Aim mode 1
         // drops anchor B and uses aim[1] as the angle.
         case 1:
            switch (this.aim[0]) {
               case 0:
               case 2:
                  if (this.anchorB == null && this.parent != null) {
                     this.angleDeg = (Geometry.directionToAngle(this.aim[0] == 0 ? this.parent.direction : this.anchorA.direction) + this.aim[1] + 360) % 360;
                     break;
                  }

                  if (this.phase[1] != -1) {
                     this.remaining = Geometry.approxDistance(this.targetX - this.posX, this.targetY - this.posY) / this.phase[1];
                     break;
                  }

                  this.phase[1] = (short) (this.remaining != 0 ? Geometry.approxDistance(this.targetX - this.posX, this.targetY - this.posY) / this.remaining : 0);
                  break;
               case 1:
                  this.anchorB = null;
                  this.angleDeg = this.aim[1];
                  break;
               default:
                  break;
            }

            this.totalTicks = this.remaining;
            break;
         // Follow mode snaps to anchor A (phase[1] 0) or anchor B (phase[1] 1). A missing anchor
         // leaves no ticks.
         case 3:
            switch (this.phase[1]) {
               case 0:
                  if (this.anchorA != null) {
                     this.heading = Geometry.directionToAngle(this.anchorA.direction);
                     this.refreshAnchor(0);
                     break;
                  }

                  this.remaining = 0;
                  break;
               case 1:
                  if (this.anchorB != null) {
                     this.heading = Geometry.directionToAngle(this.anchorB.direction);
                     this.refreshAnchor(1);
                     break;
                  }

                  this.remaining = 0;
                  break;
               default:
                  break;
            }
            break;
         default:
            this.totalTicks = this.remaining;
      }

      // start() runs update() itself so that the first tick is counted straight away.
      this.heading = Geometry.normalizeDegrees(this.heading);
      this.update();
   }

   /**
    * Tests the hitbox against the screen rectangle, with the box placed at the position minus
    * WorldState's width and height. No hitbox means not on screen.
    */
   @Override
   public boolean isOnScreen() {
      short[] shape = this.getHitbox();
      return shape != null ? Geometry.intersectsRects(shape, this.posX - WorldState.getWidth(), this.posY - WorldState.getHeight(), ScreenSize.screenRect, 0, 0) : false;
   }

   /**
    * Moves the sprite one tick according to its motion mode, after refreshing the target from
    * anchor B so that a moving unit is tracked. It reads elapsed ticks from the counters that
    * update() keeps but never changes those counters.
    */
   public void advance() {
      int factor = 0;
      this.refreshSecondary();
      switch (this.phase[0]) {
         case 0:
         case 2: {
            if (this.anchorB != null && this.aim[0] != 3) {
               this.heading = Geometry.atan2Degrees(this.targetX - this.posX, this.targetY - this.posY);
               // Progress is the fraction of the path covered under constant acceleration,
               // elapsed*(2v + a*elapsed) divided by T*(2v + a*T), scaled by 1024. Example: v 10,
               // a 0, T 10 and 5 elapsed give 100*1024/200 = 512, halfway between start and
               // target. A zero denominator sets progress to 1 out of 1024.
               int total = this.totalTicks * (this.phase[1] * 2 + this.phase[2] * this.totalTicks);
               int progress;
               if (total == 0) {
                  progress = 1;
               } else {
                  int elapsed = this.totalTicks - this.remaining;
                  progress = ((this.phase[1] * 2 + this.phase[2] * (this.totalTicks - this.remaining)) * elapsed << 10) / total;
               }

               this.posX = this.savedX + ((this.targetX - this.savedX) * progress >> 10);
               this.posY = (progress * (this.targetY - this.savedY) >> 10) + this.savedY;
               break;
            }

            // Without a target the sprite moves along heading by speed plus acceleration times
            // elapsed ticks, and the trig product is shifted down 10 bits.
            int speed = (this.totalTicks - this.remaining) * this.phase[2] + this.phase[1];
            this.posX += Geometry.cosDegrees(this.heading) * speed >> 10;
            this.posY += speed * Geometry.sinDegrees(this.heading) >> 10;
            break;
         }
         case 1: {
            // drop is a parabolic Y offset that is 0 on the first and last tick and most negative
            // midway. Example: T 20, acceleration 2 and 10 elapsed give -10*10*2/20 = -10.
            int drop = -(this.totalTicks - this.remaining) * this.remaining * this.phase[2] / 20;
            // With no target the sprite travels in a straight line from the start point at
            // angleDeg with speed phase[1], plus the drop, and heading tilts with the current
            // drop.
            if (this.anchorB == null) {
               this.heading = Geometry.atan2Degrees(this.phase[1] * this.totalTicks * Geometry.cosDegrees(this.angleDeg) >> 10, (this.phase[1] * this.totalTicks * Geometry.sinDegrees(this.angleDeg) >> 10) + drop);
               this.posX = this.savedX + ((this.totalTicks - this.remaining) * this.phase[1] * Geometry.cosDegrees(this.angleDeg) >> 10);
               this.posY = drop + (this.savedY + ((this.totalTicks - this.remaining) * this.phase[1] * Geometry.sinDegrees(this.angleDeg) >> 10));
               break;
            }

            // A non-zero aim[1] swings the target around the start point by that many degrees
            // while keeping its distance.
            if (this.aim[1] != 0) {
               this.heading = Geometry.atan2Degrees(this.targetX - this.savedX, this.targetY - this.savedY) + this.aim[1];
               drop = Geometry.approxDistance(this.targetX - this.savedX, this.targetY - this.savedY);
               this.targetX = this.savedX + (Geometry.cosDegrees(this.heading) * drop >> 10);
               this.targetY = this.savedY + (Geometry.sinDegrees(this.heading) * drop >> 10);
            }

            this.heading = Geometry.atan2Degrees(this.targetX - this.savedX, this.targetY - this.savedY + drop);
            this.posX = this.savedX + (this.totalTicks - this.remaining) * (this.targetX - this.savedX) / this.totalTicks;
            this.posY = drop + (this.savedY + (this.totalTicks - this.remaining) * (this.targetY - this.savedY) / this.totalTicks);
            break;
         }
         case 3:
            switch (this.phase[1]) {
               case 0:
                  if (this.anchorA != null) {
                     this.heading = Geometry.directionToAngle(this.anchorA.direction);
                     this.refreshAnchor(0);
                  }
                  break;
               case 1:
                  if (this.anchorB != null) {
                     this.heading = Geometry.directionToAngle(this.anchorB.direction);
                     this.refreshAnchor(1);
                  }
                  break;
               default:
                  break;
            }
            break;
         // In the loop stage the sprite sits on anchor A's point, and its Y eases toward the
         // target Y using the straight-motion progress formula. In the end stage it sits on anchor
         // B's point and, on even remaining ticks, offsets Y by remaining - phase[1] until
         // remaining falls below phase[1], because factor stays 0. With createDrawn's values 20
         // and 30 that gives 10, 8, ..., 2, 0.
         case 4:
            switch (this.state2) {
               case 1: {
                  this.refreshAnchor(0);
                  int scaled = (this.totalTicks - this.remaining) * (this.phase[1] * 2 + this.phase[2] * (this.totalTicks - this.remaining)) << 10;
                  int progress = scaled / ((this.phase[1] * 2 + this.phase[2] * this.totalTicks) * this.totalTicks);
                  this.posY = (progress * (this.targetY - this.savedY) >> 10) + this.posY;
                  break;
               }
               case 2: {
                  this.refreshAnchor(1);
                  int offset = this.remaining - this.phase[1];
                  this.posY = ((this.remaining & 1) == 0 ? 1 : 0) * offset * (this.remaining >= this.phase[1] ? 1 : factor) + this.posY;
                  break;
               }
               default:
                  break;
            }
            break;
         // Only the loop stage moves. Styles 0 to 3 rise by remaining/3 + 2 per tick, so they slow
         // as the countdown drops, and styles 1 and 2 also drift +X. Styles 4, 5 and all others
         // stop moving once 6 or fewer ticks remain.
         case 5:
            switch (this.state2) {
               case 1:
                  switch (this.phase[1]) {
                     case 0:
                     case 3:
                        this.posY -= this.remaining / 3 + 2;
                        break;
                     case 1:
                     case 2:
                        this.posY -= this.remaining / 3 + 2;
                        ++this.posX;
                        break;
                     case 4:
                     case 5:
                        if (this.totalTicks - this.remaining < this.totalTicks - 6) {
                           this.posY -= this.remaining / 3 + 2;
                           --this.posX;
                        }
                        break;
                     default:
                        if (this.totalTicks - this.remaining < this.totalTicks - 6) {
                           this.posX += 4;
                           this.posY -= 12;
                        }
                  }
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }
}
