/*
 * A sprite tile whose reported Y includes a vertical offset; init sets its position, sprite,
 * animation and mirror, and enables it only when that animation is one frame long.
 */
package unnamed;

public final class Tile extends AnimatedSprite2 {
   public int offset;
   public boolean enabled;

   @Override
   public final int getPosY() {
      // The offset shifts only the reported Y, while posY itself is unchanged.
      return this.posY + this.offset;
   }

   public final void init(int x, int y, CacheHandle sprite, int animId, int mirror, int offset) {
      this.posX = x;
      this.posY = y;
      this.sprite = sprite;
      this.setAnim(animId, true);
      this.animId = animId;
      this.mirror = mirror;
      this.offset = offset;
      this.enabled = sprite.asAnimation().getFrameLength(animId) == 1;
   }
}
