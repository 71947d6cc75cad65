/*
 * Static drawing helpers over Graphics: clip save and restore, colour fills with optional alpha,
 * framed boxes, transformed images and text. Text drawing is handed to TextCodec or BitmapFont.
 * Clip state lives on one private IntStack, so each saveAndSet must be matched by one restore, in
 * reverse order. primary and secondary are shared LineWalker instances.
 */
package unnamed;

public final class Painter {
  public static LineWalker primary = new LineWalker();

  public static LineWalker secondary = new LineWalker();

  private static IntStack stack = new IntStack();

  /**
   * Swaps transform codes 1 and 2, 4 and 5, and 6 and 7, keeps 3, and maps any other code to 0
   * before it reaches drawRegion.
   */
  public static final int mapIndex(int index) {
    int result;
    switch (index) {
      case 1 :
        result = 2;
        break;
      case 2 :
        result = 1;
        break;
      case 3 :
        result = 3;
        break;
      case 4 :
        result = 5;
        break;
      case 5 :
        result = 4;
        break;
      case 6 :
        result = 7;
        break;
      case 7 :
        result = 6;
        break;
      default :
        result = 0;
        break;
    }
    return result;
  }

  /**
   * Keeps the RGB bits and puts the percentage, scaled to 0 to 255, in the top byte: 50 percent
   * gives 127, and values past 100 clamp to 255.
   */
  public static int withAlpha(int color, int alphaPercent) {
    return 0xffffff & color
        | Geometry.clamp(alphaPercent * 255 / 100, 0, 255) << 24;
  }

  public static int parseColor(String s) {
    return TextCodec.measureMaxWidth(s);
  }

  public static int parseColorOr(String s, int fallback) {
    return TextCodec.measureWidth(s, fallback);
  }

  /**
   * Arguments are evaluated left to right, so the pops return x, y, width and height, the reverse
   * of the order in which saveAndSet pushed them.
   */
  public static void restore(Graphics graphics) {
    graphics.setClip(stack.pop(), stack.pop(), stack.pop(), stack.pop());
  }

  public static void saveAndSet(Graphics graphics, int x, int y, int width,
      int height) {
    stack.push(graphics.getClipHeight());
    stack.push(graphics.getClipWidth());
    stack.push(graphics.getClipY());
    stack.push(graphics.getClipX());
    graphics.setClip(x, y, width, height);
  }

  public static void fillRectColor(Graphics graphics, int color, int x, int y,
      int width, int height) {
    if (width > 0 && height > 0) {
      // A top byte of 0 or 0xff is drawn with setColor; any other alpha goes through
      // setAlphaColor, and the colour is then reset to 0 so later draws start from colour 0.
      if ((color & (~0xffffff)) == 0
          || (color & (~0xffffff)) == -16777216) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
      } else {
        graphics.setAlphaColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
      }
    }
  }

  public static void drawRect(Graphics graphics, int x, int y, int width,
      int height, int color, int style) {
    FontRenderer.drawText(graphics, x, y, width, height, color, style);
  }

  public static final void drawFrame(Graphics graphics, int x, int y,
      int innerWidth, int width, int height, int flags, int fillColor,
      int innerColor, int borderColor) {
    // Fills the whole box, overdraws its first innerWidth pixels in innerColor, then outlines it
    // in borderColor, all at the position aligned by flags.
    int alignedX = Geometry.alignOffsetByFlags(x, width, flags);
    int alignedY = Geometry.alignOffsetByFlagsAlt(y, height, flags);
    graphics.setColor(fillColor);
    graphics.fillRect(alignedX, alignedY, width, height);
    graphics.setColor(innerColor);
    graphics.fillRect(alignedX, alignedY, innerWidth, height);
    graphics.setColor(borderColor);
    graphics.drawRect(alignedX, alignedY, width, height);
  }

  public static void drawImage(Graphics graphics, BitmapImage image,
      int transform, int x, int y, int anchor) {
    if (image != null) {
      // Transform 0 draws the whole image directly; any other code goes through mapIndex and
      // drawRegion over the full image.
      if (transform == 0)
        graphics.drawImage(image, x, y, anchor);
      else
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
            mapIndex(transform), x, y, anchor);
    }

  }

  public static void drawTransformedImage(Graphics graphics, BitmapImage image,
      int srcX, int srcY, int srcWidth, int srcHeight, int transform, int x,
      int y) {
    if (srcWidth > 0 && srcHeight > 0) {
      graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight,
          mapIndex(transform), x, y, 0);
    }

  }

  public static final void drawText(Graphics graphics, String text, int x,
      int y, int color) {
    // Index -1, an unbounded maximum width and align 0 pass the whole string to drawTextBoxed.
    drawTextBoxed(graphics, text, -1, x, y, Integer.MAX_VALUE, 0, color);
  }

  public static void drawTextAligned(Graphics graphics, String text, int x,
      int y, int width, int align) {
    TextCodec.drawText(graphics, text, x,
        Geometry.alignOffsetByFlags(y, ScreenSize.screenWidth, align), width,
        ScreenSize.screenWidth, 0, align);
  }

  public static void drawStyledText(Graphics graphics, String text, int x,
      int y, int width, int height, int align, int flags) {
    TextCodec.drawText(graphics, text, x, y, width, height, align, flags);
  }

  public static void drawTextWith(Graphics graphics, String text, int x, int y,
      int width, int height, int align, int flags, ValueStore style) {
    // TextCodec.args is static, so it is set only for this call and cleared afterwards; if
    // drawText throws, it stays set.
    TextCodec.args = style;
    TextCodec.drawText(graphics, text, x, y, width, height, align, flags);
    TextCodec.args = null;
  }

  /**
   * Stores the current clip rectangle as x, y, width and height, allocating a four-element array
   * when none is given; setColors applies such an array back to the clip.
   */
  public static int[] getColors(Graphics graphics, int[] colors) {
    if (colors == null)
      colors = new int[4];
    colors[0] = graphics.getClipX();
    colors[1] = graphics.getClipY();
    colors[2] = graphics.getClipWidth();
    colors[3] = graphics.getClipHeight();
    return colors;
  }

  public static int makeOpaque(int color) {
    // A zero top byte counts as opaque: 0x123456 becomes 0xff123456, and colours with any alpha
    // pass through unchanged.
    return (color & (~0xffffff)) == 0 ? color | 0xff000000 : color;
  }

  public static final void setPalette(int color, int alpha) {
    BitmapFont.setColorAlpha(color, alpha);
  }

  public static void drawTextBoxed(Graphics graphics, String text, int index,
      int x, int y, int maxWidth, int align, int color) {
    BitmapFont.drawText(graphics, text, index, x, y, maxWidth, align, color);
  }

  public static void setColors(Graphics graphics, int[] colors) {
    graphics.setClip(colors[0], colors[1], colors[2], colors[3]);
  }

  public static final void resetPalette(int color) {
    BitmapFont.setColor(color);
  }
}
