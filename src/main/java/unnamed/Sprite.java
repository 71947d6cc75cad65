/*
 * A script runner tied to a unit and an effect id, holding two animation resources: a single-image
 * primary sprite and a multi-frame secondary animation. The enabled counter gates side effects.
 * When it is zero or below, the added opcodes 0x25, 0x3a and 0x3b, startAction and runPending
 * still advance the program counter, but their effects are skipped or neutralised. step and
 * setLevel advance the script, falling back to labels 0 and 1. computeBounds, drawFrame and
 * drawImage place the image according to anchor flags.
 */
package unnamed;

public class Sprite extends ScriptRunner {

   /**
    * computeBounds tests this against mask 112 to choose the secondary animation over the primary
    * sprite.
    */
   public int flags;

   public CacheHandle primaryAnim, secondaryAnim;

   /**
    * Incremented on each drawFrame call and passed along as the animation time.
    */
   public int frameCounter;

   /**
    * Sequence id drawn from the secondary animation; setSecondaryAnim sets it.
    */
   public int animId;

   /**
    * Effects run only while this is greater than 0.
    */
   public int enabled = 1;

   /**
    * This buffer is shared by every Sprite, so the array returned by computeBounds is overwritten
    * by the next call.
    */
   private static short[] rectBuffer = new short[4];

   public Sprite(Unit unit, int effectId) {
      super(unit);

      this.effectId = effectId;
   }

   /**
    * When disabled, an entry is still added with a null message, so the op is recorded either way.
    */
   private final void sendMessage(String message, byte op) {
      if (enabled > 0) {
         values.add(message, op);
      } else {
         values.add(null, op);
      }

      advancePc();
   }

   /**
    * Restores the effect of every unit in the queue that setLevel installed.
    */
   private final void executeOp(byte op) {
      if (enabled > 0) {
         int count = queue.size();

         for (int i = 0; i < count; i++) {
            restoreEffect(((Unit) queue.get(i)).unitId);
         }
      }

      advancePc();
   }

   private final void sendEnabledFlag() {
      if (enabled > 0) {
         values.writeByte((byte) 1);
      } else {
         values.writeByte((byte) 0);
      }

      advancePc();
   }

   @Override
   public void reset() {
      if (secondaryAnim != null) {
         secondaryAnim.release();
      }

      if (primaryAnim != null) {
         primaryAnim.release();
      }
   }

   @Override
   public void onUnknownOpcode(byte op) {
      // Operands are read from the script in order; for 0x3b, Java evaluates the string reference
      // before the byte.
      switch (op) {
         case 0x25: // '%'
            executeOp(readByte());
            break;

         case 0x3a: // ':'
            sendEnabledFlag();
            break;

         case 0x3b: // ';'
            sendMessage(readStringRef(), readByte());
            break;

         default:
            super.onUnknownOpcode(op);
            break;
      }
   }

   @Override
   public void startAction(byte op, byte arg) {
      if (enabled > 0) {
         super.startAction(op, arg);
      } else {
         advancePc();
      }
   }

   public final void drawFrame(Graphics g, int x, int y, int anchor) {
      // Draws only when the animation's state equals 2; otherwise nothing is drawn and
      // frameCounter does not advance.
      if (this.secondaryAnim.asAnimation().state == 2) {
         short[] frameRect = this.secondaryAnim.asAnimation().getFrameBoundsCached(animId);

         int x2 = Geometry.alignOffsetByFlags(x, frameRect[2] - frameRect[0], anchor);

         int y2 = Geometry.alignOffsetByFlagsAlt(y, frameRect[3] - frameRect[1], anchor);

         // offset from the frame's top-left corner to the drawing origin
         int dx = x2 - frameRect[0];
         int dy = y2 - frameRect[1];

         this.secondaryAnim.asAnimation().drawSequenceWithLayer(g, animId, null, dx, dy, 0, frameCounter++);
      }
   }

   /**
    * The queue stored here is the one executeOp walks.
    */
   public final void setLevel(ObjectList queue) {
      this.queue = queue;

      // runOnce is called only when no further step executed and label 1 is found. step() does the
      // same for label 0.
      if (! executeNext()) {
         if (jumpToLabel(1)) {
            runOnce();
         }
      }
   }

   public final void setPrimaryAnim(String fileName) {
      if (primaryAnim != null) {
         primaryAnim.release();
      }

      // The old handle is released before a new one is acquired.
      primaryAnim = ResourceManager.acquireSprite(fileName);
   }

   public final void setSecondaryAnim(String fileName, int frameId) {
      this.animId = frameId;

      if (secondaryAnim != null) {
         secondaryAnim.release();
      }

      secondaryAnim = ResourceManager.acquireAnimation(fileName);
   }

   // For sprite recalculates and stores bounding rectangle
   public short[] computeBounds(int anchor) {
      int top;
      int left;

      if (Geometry.hasFlag(flags, 112)) {
         // Returns null until the chosen resource is ready.
         if (secondaryAnim == null || ! secondaryAnim.isReady()) {
            return null;
         }

         short[] frameRect = secondaryAnim.asAnimation().getFrameBoundsCached(animId);

         // Works on a copy so that the offset below does not change the cached frame bounds.
         ArrayUtils.arraycopy(frameRect, 0, rectBuffer, 0, 4);

         left = Geometry.alignOffsetByFlags(0, frameRect[2] - frameRect[0], anchor);

         top = Geometry.alignOffsetByFlagsAlt(0, frameRect[3] - frameRect[1], anchor);

         int dx = left - frameRect[0];
         int dy = top - frameRect[1];

         // Example: cached bounds (-10,-20,10,0) with left 0 and top 0 give dx 10 and dy 20, so
         // the result is (0,0,20,20).
         Geometry.offsetRect(rectBuffer, dx, dy);

         return rectBuffer;
      } else if (primaryAnim == null || ! primaryAnim.isReady()) {
         return null;
      } else {
         BitmapImage image = primaryAnim.asSprite().getData();

         left = Geometry.alignOffsetByFlags(0, image.getWidth(), anchor);
         top = Geometry.alignOffsetByFlagsAlt(0, image.getHeight(), anchor);

         // Example: a 32 by 16 image with left 0 and top 0 gives (0,0,32,16). The casts keep only
         // 16 bits.
         rectBuffer[0] = (short) left;
         rectBuffer[1] = (short) top;
         rectBuffer[2] = (short) (left + image.getWidth());
         rectBuffer[3] = (short) (image.getHeight() + top);

         return rectBuffer;
      }
   }

   /**
    * Runs the next instruction; when none executes, jumps to label 0 and runs once.
    */
   public final void step() {
      if (! executeNext()) {
         if (jumpToLabel(0)) {
            runOnce();
         }
      }
   }

   public final void drawImage(Graphics g, int x, int y, int anchor) {
      // Draws only when the sprite's state equals 2.
      if (this.primaryAnim.asSprite().state == 2) {
         g.drawImage(primaryAnim.asSprite().getData(), x, y, anchor);
      }
   }

   @Override
   public void runPending() {
      // When disabled, the pending work is skipped and only the program counter moves.
      if (enabled > 0) {
         super.runPending();
      } else {
         advancePc();
      }
   }
}
