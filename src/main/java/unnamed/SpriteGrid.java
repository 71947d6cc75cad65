/*
 * Buckets sprites into horizontal rows by key, then draws them row by row. add takes a
 * PriorityNode from a reusable pool and insert files it under the row for its key; clear empties
 * the rows and resets the used nodes before the next round. draw paints non-tile sprites and
 * disabled tiles directly and records padded screen rectangles around them. Each enabled tile is
 * then painted only inside the rectangles recorded earlier in that pass, so the traversal order
 * decides which sprites a tile is redrawn over. drawClipped paints only enabled tiles into a
 * viewport.
 */
package unnamed;

public class SpriteGrid {
  private int size;
  private int objectCount;
  private int cellSize;
  private PriorityNode[] cells;
  private PriorityNode[] pool;
  private RectList rects;
  private RectList hitRects;
  public static int visited;
  public static int drawn;

  public SpriteGrid() {
    // Row height grows with screen area: a 240×320 screen gives 76800 / 3840 = 20, so 320 / 20 + 3
    // = 19 rows.
    cellSize = ScreenSize.screenWidth * ScreenSize.screenHeight / 3840;
    cells = new PriorityNode[ScreenSize.screenHeight / cellSize + 3];
    pool = new PriorityNode[40];
    for (int i = 0; i < pool.length; i++) {
      pool[i] = new PriorityNode();
    }
    rects = new RectList(this, 30);
    hitRects = new RectList(this, 8);
  }

  private int cellIndex(int key) {
    // The low 10 bits of the key are dropped, one row is added, and rows out of range clamp to the
    // first or last; with cellSize 20, key 50 << 10 gives (50 + 20) / 20 = row 3.
    int row = ((key >> 10) + cellSize) / cellSize;
    if (row < 0) {
      row = 0;
    } else if (row >= cells.length) {
      row = cells.length - 1;
    }
    return row;
  }

  /**
   * The first node in a row becomes its head; later nodes go through the head's insert, which
   * decides their place in the row.
   */
  private void insert(PriorityNode node) {
    int row = cellIndex(node.key);
    if (cells[row] == null) {
      cells[row] = node;
    } else {
      cells[row].insert(node);
    }
    size++;
  }

  /**
   * Fills hitRects with every recorded rectangle that strictly intersects the hitbox placed in
   * screen space; these become the clips for redrawing a tile.
   */
  private void collectOverlaps(short[] hitbox, int offsetX, int offsetY) {
    int left = hitbox[0] + offsetX;
    int right = hitbox[2] + offsetX;
    int top = hitbox[1] + offsetY;
    int bottom = hitbox[3] + offsetY;
    hitRects.reset();
    int count = rects.size();
    for (int i = 0; i < count; i++) {
      short[] r = rects.get(i);
      if (Geometry.intersectsStrict(r, left, top, right, bottom)) {
        hitRects.add(r[0], r[1], r[2], r[3]);
      }
    }
  }

  /**
   * Pads the hitbox by 8 on each side and unions it into the first recorded rectangle it strictly
   * intersects, or records it as new; merging stops at the first match, so recorded rectangles may
   * still overlap each other.
   */
  private void addOrMergeRect(short[] hitbox, int offsetX, int offsetY) {
    int left = hitbox[0] + offsetX - 8;
    int right = hitbox[2] + offsetX + 8;
    int top = hitbox[1] + offsetY - 8;
    int bottom = hitbox[3] + offsetY + 8;
    int count = rects.size();
    for (int i = 0; i < count; i++) {
      short[] r = rects.get(i);
      if (Geometry.intersectsStrict(r, left, top, right, bottom)) {
        Geometry.unionRect(r, left, top, right, bottom);
        return;
      }
    }
    rects.add(left, top, right, bottom);
  }

  /**
   * Only the nodes used in this round are reset; pool nodes stay allocated for reuse.
   */
  public void clear() {
    for (int i = 0; i < cells.length; i++) {
      cells[i] = null;
    }
    size = 0;
    for (int i = 0; i < objectCount; i++) {
      pool[i].reset();
    }
    objectCount = 0;
  }

  public void draw(Graphics g, int offsetX, int offsetY) {
    visited = 0;
    drawn = 0;
    rects.reset();
    for (int i = 0; i < cells.length; i++) {
      PriorityNode node = cells[i];
      while (node != null) {
        AnimatedSprite2 anim = node.value;
        visited++;
        Sprite2.updating = anim != WorldState.focus;
        short[] hitbox = anim.getHitbox();
        Sprite2.updating = false;
        if (hitbox != null) {
          if (anim instanceof Tile && ((Tile) anim).enabled) {
            // 地块单独裁剪重叠区域后绘制
            if (Geometry.intersectsRects(hitbox, anim.posX - offsetX, anim.posY - offsetY, ScreenSize.screenRect, 0, 0)) {
              collectOverlaps(hitbox, anim.posX - offsetX, anim.posY - offsetY);
              // A tile that overlaps no recorded rectangle is skipped; otherwise it is drawn once
              // per overlapping rectangle, and the clip goes back to the full screen afterwards.
              if (hitRects.size() > 0) {
                int count = hitRects.size();
                for (int r = 0; r < count; r++) {
                  short[] clip = hitRects.get(r);
                  g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
                  anim.draw(g, offsetX, offsetY);
                }
                drawn++;
                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
              }
            }
          } else {
            // The padded area is recorded before drawing, so enabled tiles met later in this pass
            // redraw over it.
            addOrMergeRect(hitbox, anim.posX - offsetX, anim.posY - offsetY);
            anim.draw(g, offsetX, offsetY);
            drawn++;
          }
        }
        node = node.next;
      }
    }
  }

  /**
   * Paints only enabled tiles whose frame bounds meet the scroll window, shifting map positions by
   * viewX - scrollX and viewY - scrollY. The clip is set to the viewport first and reset to the
   * TileMap buffer size at the end, and a zero or negative width or height draws nothing.
   */
  public void drawClipped(Graphics g, int viewX, int viewY, int scrollX, int scrollY, int width, int height) {
    if (width <= 0 || height <= 0) {
      return;
    }
    g.setClip(viewX, viewY, width, height);
    for (int i = 0; i < cells.length; i++) {
      PriorityNode node = cells[i];
      while (node != null) {
        if (node.value instanceof Tile) {
          Tile tile = (Tile) node.value;
          Sprite2 sprite = tile.sprite.asAnimation();
          int frame = tile.animId;
          if (tile.enabled && Geometry.intersectsRect(sprite.getFrameBounds(frame, tile.mirror),
              tile.posX, tile.posY, scrollX, scrollY, width, height)) {
            sprite.drawSequenceWithLayer(g, frame, null,
                tile.posX - scrollX + viewX, tile.posY - scrollY + viewY,
                tile.mirror, 0);
          }
        }
        node = node.next;
      }
    }
    g.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
  }

  public void add(AnimatedSprite2 sprite, int x, int y) {
    // The pool grows by 10 nodes only when a round has more sprites than the pool holds; existing
    // nodes are reused.
    if (objectCount >= pool.length) {
      int oldLength = pool.length;
      PriorityNode[] newPool = new PriorityNode[pool.length + 10];
      System.arraycopy(pool, 0, newPool, 0, pool.length);
      pool = newPool;
      for (int i = oldLength; i < pool.length; i++) {
        pool[i] = new PriorityNode();
      }
    }
    pool[objectCount].init(sprite, x, y);
    insert(pool[objectCount]);
    objectCount++;
  }
}
