/*
 * Reusable list of rectangles for SpriteGrid, each a short[4] of left, top, right, bottom; reset
 * keeps the arrays so later add calls refill them in place.
 */
package unnamed;

class RectList {
  short[][] rects;
  int count;
  final SpriteGrid owner;

  RectList(SpriteGrid grid, int capacity) {
    this.owner = grid;
    this.rects = new short[capacity][];
    for (int i = 0; i < rects.length; i++) {
      this.rects[i] = new short[4];
    }
  }

  int size() {
    return count;
  }

  void add(int left, int top, int right, int bottom) {
    // grow is given count >> 1, and any null slot it leaves gets a fresh short[4] below.
    if (count >= rects.length) {
      this.rects = ArrayUtils.grow(this.rects, count >> 1);
    }
    if (rects[count] == null) {
      rects[count] = new short[4];
    }
    short[] r = rects[count];
    r[0] = (short) left;
    r[2] = (short) right;
    r[1] = (short) top;
    r[3] = (short) bottom;
    count++;
  }

  short[] get(int i) {
    return rects[i];
  }

  void reset() {
    count = 0;
  }
}
