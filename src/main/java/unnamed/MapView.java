/*
 * Loads a map resource and draws a scaled overview of it. readFrom reads the level name into a
 * reused or new TileMap and optionally acquires a PNG named after the resource. It then loads a
 * table of animation handles, keeping only some of their parts, and ends with fixed-size sprite
 * records. collectVisibleSprites turns the records that overlap the current scroll area into
 * pooled Tile overlays on GameMain.viewport. drawView scrolls the map image to follow level.view
 * and places markers for WorldState units and signs. reset releases the handles, so readFrom must
 * run again before drawing or collecting.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import main.GameMain;
import main.ScriptRunner;

public class MapView extends Resource {
   public int widthTiles;
   public int heightTiles;
   public int frameCount;
   public int frameIndex;
   public String imageName;
   public CacheHandle image;
   public TileMap level;
   public CacheHandle[] frames;
   public short[] spriteData;
   /**
    * Marker animation for drawView; frames are chosen by index there, and reset does not release
    * this handle.
    */
   public CacheHandle defaultAnim = ResourceManager.acquireAnimation("modle.ani");
   /**
    * Number of pool tiles handed to the viewport by the last collectVisibleSprites call.
    */
   private int activeCount = 0;
   /**
    * When false, readFrom acquires no image, so image must be set some other way before drawView
    * dereferences it.
    */
   public boolean autoLoadImage = true;
   /**
    * Reusable Tile pool for collectVisibleSprites, created by initParticles and grown there ten
    * entries at a time.
    */
   private Tile[] particles;

   public MapView(String fileName) {
      super(fileName);
   }

   /**
    * Each record fills seven shorts: [0] and [1] position, [2] the last argument to Tile.init, [3]
    * an index into frames, [4] and [5] the arguments to getFrameBounds, and [6] a flag tested
    * against GameConfig2.vibrateOn.
    */
   private final void readSprites(DataInputStream in) throws IOException {
      // Masking reads the count as unsigned, so a stored -1 gives 65535 records.
      int count = '\uffff' & in.readShort();
      spriteData = new short[count * 7];

      for (int i = 0; i < count; ++i) {
         int base = i * 7;
         spriteData[base] = IoUtil.readVarShort(in);
         spriteData[base + 1] = IoUtil.readVarShort(in);
         spriteData[base + 2] = IoUtil.readSignedVarShort(in);
         spriteData[base + 3] = (short) (in.readByte() & 255);
         spriteData[base + 4] = (short) (in.readByte() & 255);
         spriteData[base + 5] = (short) (in.readByte() & 255);
         spriteData[base + 6] = (short) (in.readByte() & 255);
      }

   }

   /**
    * readFrom calls this only while the pool is null, so a reloaded map keeps a pool that has
    * already grown.
    */
   public void initParticles() {
      particles = new Tile[64];

      for (int i = 0; i < particles.length; ++i) {
         particles[i] = new Tile();
      }

   }

   public final void draw(Graphics g) {
      level.render(g);
   }

   /**
    * Draws the map image clipped to a width by height box placed by the anchor flags, then draws
    * unit and sign markers over it.
    */
   public final void drawView(Graphics g, int x, int y, int width, int height, int anchor) {
      int left = Geometry.alignOffsetByFlags(x, width, anchor);
      int top = Geometry.alignOffsetByFlagsAlt(y, height, anchor);
      Painter.saveAndSet(g, left, top, width, height);
      // When either image is not ready, nothing is drawn, but the clip set above is still
      // restored.
      if (image.isReady() && defaultAnim.isReady()) {
         BitmapImage map = image.asSprite().getData();
         // posX is scaled against mapHeight*16 and posY against mapWidth*16; for example, with a
         // 160 px wide image and mapHeight 40, posX 320 maps to 320*160/640 = 80.
         int levelPixelsX = level.mapHeight * 16;
         int levelPixelsY = level.mapWidth * 16;
         int mapWidth = map.getWidth();
         int mapHeight = map.getHeight();
         int viewX = level.view.posX * mapWidth / levelPixelsX;
         int viewY = level.view.posY * mapHeight / levelPixelsY;
         // This centres the window on the view: at viewX 80 with width 100, scrollLeft is 30,
         // which is then clamped to 0..59 for a 160 px image.
         int scrollLeft = viewX - (width >> 1);
         int scrollTop = viewY - (height >> 1);
         // A narrower image is centred instead: with mapWidth 80 and width 100, scrollLeft is -10,
         // so the image is drawn 10 px right of left.
         if (mapWidth <= width) {
            scrollLeft = mapWidth - width >> 1;
         } else {
            scrollLeft = Geometry.clamp(scrollLeft, 0, mapWidth - width - 1);
         }

         if (mapHeight <= height) {
            scrollTop = mapHeight - height >> 1;
         } else {
            scrollTop = Geometry.clamp(scrollTop, 0, mapHeight - height - 1);
         }

         g.drawImage(map, left - scrollLeft, top - scrollTop, 20);
         int count = WorldState.objects.size();

         for (int i = 0; i < count; ++i) {
            Unit unit = (Unit) WorldState.objects.get(i);
            if (unit.visible) {
               int unitX = unit.posX * mapWidth / levelPixelsX;
               int unitY = unit.posY * mapHeight / levelPixelsY;
               // Only units whose scaled point lies in the window get a marker, and only modes 1,
               // 2 and 4 draw anything.
               if (Geometry.isInRect(unitX, unitY, scrollLeft, scrollTop, scrollLeft + width, scrollTop + height)) {
                  int drawX = unitX - scrollLeft + left;
                  int drawY = unitY - scrollTop + top;
                  int frame;
                  switch (unit.mode) {
                     case 1:
                        // Directions 0/4, 1/5 and 3/7 share frames 2, 3 and 4; every other
                        // direction uses frame 1.
                        switch (unit.direction) {
                           case 0:
                           case 4:
                              frame = 2;
                              break;
                           case 1:
                           case 5:
                              frame = 3;
                              break;
                           case 3:
                           case 7:
                              frame = 4;
                              break;
                           default:
                              frame = 1;
                        }

                        defaultAnim.asAnimation().draw(g, frame, drawX, drawY);
                        break;
                     case 2:
                        // A mode 2 unit is shown only when the script variable lookup finds its
                        // unitId; its marker is then clamped to the box.
                        if (ScriptRunner.variables.findIndex(14, 10, 41, unit.unitId) >= 0) {
                           drawX = Geometry.clamp(drawX, left, left + width);
                           drawY = Geometry.clamp(drawY, top, top + height);
                           defaultAnim.asAnimation().draw(g, 6, drawX, drawY);
                        }
                        break;
                     case 4:
                        // The frame is chosen from attribute 12: values 2, 4 and 8 give frames 7,
                        // 9 and 10, and anything else gives 5.
                        switch (unit.getAttr(12)) {
                           case 2:
                              frame = 7;
                              break;
                           case 4:
                              frame = 9;
                              break;
                           case 8:
                              frame = 10;
                              break;
                           default:
                              frame = 5;
                        }

                        defaultAnim.asAnimation().draw(g, frame, drawX, drawY);
                  }
               }
            }
         }

         count = WorldState.effects.size();

         // Signs are pinned inside the view; the frame depends on the edge they touch.
         for (int i = 0; i < count; ++i) {
            SignObject sign = (SignObject) WorldState.effects.get(i);
            int signX = sign.posX * mapWidth / levelPixelsX;
            int signY = sign.posY * mapHeight / levelPixelsY;
            int drawX = Geometry.clamp(signX - scrollLeft + left, left, left + width);
            int drawY = Geometry.clamp(signY - scrollTop + top, top, top + height);
            // Left and right are tested first, so a sign pinned to a corner gets frame 14 or 15.
            int frame = drawX == left ? 14 : (drawX == left + width ? 15 : (drawY == top ? 12 : (drawY == top + height ? 13 : 11)));
            defaultAnim.asAnimation().draw(g, frame, drawX, drawY);
         }

         Painter.restore(g);
      } else {
         Painter.restore(g);
      }

   }

   @Override
   public void reset() {
      if (level != null) {
         level.reset();
      }

      spriteData = null;
      if (image != null) {
         image.release();
         image = null;
      }

      int i;
      if (frames != null) {
         for (i = 0; i < frames.length; ++i) {
            frames[i].release();
            frames[i] = null;
         }

         frames = null;
      }

      if (particles != null) {
         for (i = 0; i < particles.length; ++i) {
            if (particles[i] != null) {
               particles[i].disposeSprite();
            }
         }
      }

      state = 0;
   }

   @Override
   public boolean isValid() {
      return level.isReady();
   }

   /**
    * Rebuilds the overlay list from the sprite records on each call, overwriting the pool from
    * index 0; Sprite2.updating stays true throughout.
    */
   public final void collectVisibleSprites() {
      Sprite2.updating = true;
      activeCount = 0;
      // Snaps the scroll origin down to a multiple of 16, so scrollX 37 gives 32.
      int originX = level.scrollX / 16 * 16;
      int originY = level.scrollY / 16 * 16;
      int count = spriteData.length / 7;

      for (int i = 0; i < count; ++i) {
         int base = i * 7;
         // With vibrateOn set, records whose [6] flag is nonzero are skipped.
         if (!GameConfig2.vibrateOn || spriteData[base + 6] == 0) {
            Sprite2 anim = frames[spriteData[base + 3]].asAnimation();
            short[] bounds = anim.getFrameBounds(spriteData[base + 4], spriteData[base + 5]);
            // Single-frame sprites are tested against the tile buffer area at the origin; animated
            // ones are tested against a screen-sized area at the WorldState width and height.
            if (anim.getFrameLength(spriteData[base + 4]) <= 1) {
               if (!Geometry.intersectsRect(bounds, spriteData[base], spriteData[base + 1], originX, originY, TileMap.bufferWidth, TileMap.bufferHeight)) {
                  continue;
               }
            } else if (!Geometry.intersectsRect(bounds, spriteData[base], spriteData[base + 1], WorldState.getWidth(), WorldState.getHeight(), ScreenSize.screenWidth, ScreenSize.screenHeight)) {
               continue;
            }

            // A full pool grows by ten, from 64 to 74, and the new slots are filled with fresh
            // tiles.
            if (activeCount >= particles.length) {
               int oldLength = particles.length;
               Tile[] grown = new Tile[particles.length + 10];
               System.arraycopy(particles, 0, grown, 0, oldLength);
               particles = grown;

               for (int k = oldLength; k < particles.length; ++k) {
                  particles[k] = new Tile();
               }
            }

            particles[activeCount].init(spriteData[base], spriteData[base + 1], frames[spriteData[base + 3]], spriteData[base + 4], spriteData[base + 5], spriteData[base + 2]);
            GameMain.viewport.addOverlay(particles[activeCount]);
            ++activeCount;
         }
      }

      Sprite2.updating = false;
   }

   @Override
   public void readFrom(DataInputStream in) throws IOException {
      if (particles == null) {
         initParticles();
      }

      // The first string is read only to skip past it.
      in.readUTF();
      String levelName = in.readUTF();
      // The existing TileMap is renamed rather than replaced, so references to it stay valid.
      if (level == null) {
         level = new TileMap(levelName);
      } else {
         level.setName(levelName);
      }

      if (autoLoadImage) {
         // The image name is the resource name up to its last '.', plus ".png", so "map1.dat"
         // gives "map1.png"; the name must contain a dot.
         image = ResourceManager.acquireSprite(name.substring(0, name.lastIndexOf(46)) + ".png");
      }

      // Read as unsigned; with zero entries, frames keeps whatever value it had before.
      int frameTotal = in.readShort() & '\uffff';
      if (frameTotal > 0) {
         frames = new CacheHandle[frameTotal];

         for (int i = 0; i < frames.length; ++i) {
            // useAltAnims is set only around this one acquire.
            ResourceManager.animCache.useAltAnims = true;
            frames[i] = ResourceManager.acquireAnimation(in.readUTF());
            ResourceManager.animCache.useAltAnims = false;
            Sprite2 anim = frames[i].asAnimation();
            // All parts are unloaded first, and then only the listed parts are reloaded; with
            // vibrateOn set, flagged parts are left out.
            anim.unloadParts();

            // The part count is a signed short, so a negative count loads no parts.
            for (int parts = in.readShort(); parts > 0; --parts) {
               int part = in.readUnsignedByte();
               boolean flagged = in.readBoolean();
               if (!GameConfig2.vibrateOn || !flagged) {
                  anim.onPartLoaded(part);
               }
            }
         }
      }

      readSprites(in);
   }
}
