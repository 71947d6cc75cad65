/*
 * Shows a vertically scrolling list through a Scroller layout, in a mode read from cell 34. Mode 0
 * lists the runs of a TextLine from the ChannelManager slot named by value 1 and tracks a selected
 * run. Mode 1 shows wrapped text from uiManager that scrolls line by line. layoutChanged binds the
 * source and then calls loadItems, which draw and getEventType also call first. clampCursor stores
 * the cursor in value slot 2, and selectedItem lets the cursor follow its run when the source's
 * contents shift. atEnd keeps the view on the final rows until a drag moves it away.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ScrollList
  extends Widget
{
  /**
   * In mode 0 this is the number of runs and totalItems is the source's total height in rows. In
   * mode 1 both equal the wrapped line count minus the visible rows.
   */
  private int itemCount;
  private int totalItems;
  private byte layoutFlags;
  private byte mode;

  private TextLine source;
  private String text;
  private TextRun selectedItem;
  public int pixelOffset;
  private Scroller layout2;
  private int scrollRow;
  private int cursor;
  public static int lastSelected = -1;
  private boolean atEnd = true;
  private boolean suppressed = false;
  
  private void clampCursor()
  {
    // -1 is allowed and means no entry is selected. Too large a cursor resets the cursor and the
    // scroll to the top. The cursor is always written to value slot 2.
    if ((this.cursor != -1) && (this.cursor >= this.itemCount))
    {
      this.cursor = 0;
      this.scrollRow = 0;
      this.pixelOffset = 0;
    }
    setValue(2, this.cursor);
  }
  
  // Maps a screen point to the entry under it, or -1 when no row is hit.
  private int indexAt(int x, int y)
  {
    int relX = x - ScriptManager.toScreenX(this.layout2.firstArg() + this.layout2.offsetX);
    // pixelOffset is subtracted so the hit follows the dragged content.
    int relY = y - ScriptManager.toScreenY(this.layout2.secondArg() + this.layout2.offsetY) - this.pixelOffset;
    if (Geometry.isInRect(relX % this.layout2.cellWidth, relY % this.layout2.cellHeight, 0, 0, this.layout2.cellWidth, this.layout2.cellHeight))
    {
      int row = relY / this.layout2.cellHeight;
      if ((row < this.layout2.visibleCount) && (this.scrollRow + row < this.totalItems)) {
        // The source converts the visible row number into an entry index; with no source nothing
        // is hit.
        return this.source != null ? this.source.findRunAt(row + this.scrollRow) : -1;
      }
    }
    return -1;
  }
  
  public int loadItems()
  {
    switch (this.mode)
    {
    case 0: 
      this.cursor = getValue2(2);
      this.itemCount = this.source.getCount();
      this.totalItems = this.source.getTotalWidth();
      // With no runs the cursor becomes -1.
      if (this.cursor >= this.itemCount) {
        this.cursor = (this.itemCount - 1);
      }
      break;
    case 1: 
      
      text = main.GameMain.uiManager.getText(getValue2(0), getValue2(1), getValue2(2), getValue2(3));
      // Example: 12 wrapped lines with 5 visible give 7 scroll positions.
      totalItems = (itemCount = TextCodec.measureHeight(text, layout2.cellWidth) - layout2.visibleCount);
    }
    clampCursor();
    return this.itemCount;
  }
  
  @Override
  public void update()
  {
    this.scrollRow = 0;
    setValue(2, 0);
    this.pixelOffset = 0;
  }
  
  @Override
  public void readBody(DataInputStream in)
    throws IOException
  {
    this.layout2 = ((Scroller)LayerManager.getInstance().getEntry(in.readShort()));
  }
  
  @Override
  public void draw(Graphics g)
  {
    loadItems();
    if (selectedItem != null)
    {
      int index = source.indexOf(selectedItem);
      if (index != -1) {
        cursor = index;
      }
    }
    switch (mode)
    {
    case 0: 
      // While atEnd is set, the view shows the last rows; a negative result is clamped to 0 when
      // everything fits.
      if (atEnd)
      {
        pixelOffset = 0;
        scrollRow = (totalItems - layout2.visibleCount);
      }
      if (scrollRow < 0)
      {
        pixelOffset = 0;
        scrollRow = 0;
      }
      // The scroller receives the rows before the cursor's run and the height of that run.
      int remaining = source.widthBefore(cursor);
      int selectedWidth = source.getWidthAt(cursor);
      layout2.setRange(remaining, totalItems, scrollRow, selectedWidth, pixelOffset);
      layout2.setArgs(firstArg(), secondArg(), thirdArg(), fourthArg());
      source.setMode(layout2.cellWidth);
      layout2.paint(g);
      // The clip has a one-pixel margin around the viewport. One extra row is drawn while
      // pixelOffset is nonzero, because a partial row shows at the bottom.
      Painter.saveAndSet(g, layout2.scaledFirst() + layout2.offsetX - 1, layout2.scaledSecond() + layout2.offsetY - 1, layout2.cellWidth + 2, layout2.cellHeight * layout2.visibleCount + 2);
      source.draw(g, scrollRow, layout2.visibleCount + (pixelOffset != 0 ? 1 : 0), layout2.cellHeight, layout2.scaledFirst() + layout2.offsetX, layout2.scaledSecond() + layout2.offsetY + pixelOffset);
      Painter.restore(g);
      break;
    case 1: 
      // In mode 1 the cursor is the first shown line. Line spacing is set so that text lines match
      // the cell height, and it is restored after drawing.
      scrollRow = cursor;
      layout2.setRange(cursor, totalItems, scrollRow, 1, pixelOffset);
      layout2.setArgs(firstArg(), secondArg(), thirdArg(), fourthArg());
      layout2.paint(g);
      BitmapFont.setLineSpacing(layout2.cellHeight - BitmapFont.lineHeight);
      TextCodec
        .drawPlain(g, text, 0, layout2.scaledFirst() + layout2.offsetX, layout2.scaledSecond() + layout2.offsetY + pixelOffset, layout2.cellWidth, scrollRow, scrollRow + layout2.visibleCount + (
        pixelOffset == 0 ? 0 : 1));
      BitmapFont.resetLineHeight();
    }
  }
  
  @Override
  public void init()
  {
    // mode must be set before layoutChanged, because it branches on the mode.
    this.mode = ((byte)getCell(34));
    layout2.setAnchor(this.mode);
    this.layoutFlags = ((byte)getCell(30));
    layoutChanged();
  }
  
  @Override
  public int getEventType()
  {
    loadItems();
    if (selectedItem != null)
    {
      int index = source.indexOf(selectedItem);
      if (index != -1) {
        cursor = index;
      }
    }
    int eventCode = 1;
    if (main.GameMain.clearFlag(16384))
    {
      // Example: from cursor 0 the first up press sets -1 (no selection), and the next returns 4
      // and, in mode 0, drops selectedItem.
      if (cursor <= -1)
      {
        cursor = -1;
        switch (mode)
        {
        case 0: 
          selectedItem = null;
        }
        return 4;
      }
      cursor -= 1;
      clampCursor();
    }
    else if (main.GameMain.clearFlag(32768))
    {
      // Down wraps from the last entry to 0.
      if (cursor >= itemCount - 1) {
        cursor = 0;
      } else {
        cursor += 1;
      }
      clampCursor();
    }
    switch (mode)
    {
    case 0: 
      // The run at the new cursor is kept so that later refreshes can find it again.
      selectedItem = source.getRun(cursor);
    }
    if (main.GameMain.clearFlag(4096))
    {
      eventCode = 6;
    }
    else if (main.GameMain.clearFlag(8192))
    {
      eventCode = 7;
    }
    else if (main.GameMain.clearFlag(131072))
    {
      eventCode = 2;
    }
    else if (main.GameMain.clearFlag(262144))
    {
      eventCode = 3;
    }
    else if ((!main.GameMain.isFlagSet(65536)) || (cursor >= itemCount))
    {
      // Drag scrolling: whole rows move scrollRow, the remainder stays as a pixel offset.
      if ((main.GameMain.consumeAnchorHit(scaledFirst(), scaledSecond(), thirdArg(), fourthArg())) && (totalItems > layout2.visibleCount))
      {
        // Same row and pixel split as GridPane's drag. atEnd follows whether the view has reached
        // the bottom.
        pixelOffset += main.GameMain.takeDeltaY();
        int deltaRows = -pixelOffset / layout2.cellHeight;
        pixelOffset %= layout2.cellHeight;
        if (pixelOffset > 0)
        {
          scrollRow -= 1;
          pixelOffset -= layout2.cellHeight;
        }
        scrollRow += deltaRows;
        if (scrollRow >= totalItems - layout2.visibleCount) {
          atEnd = true;
        } else {
          atEnd = false;
        }
      }
      else if (main.GameMain.hasRelease())
      {
        int hit = indexAt(main.GameMain.getReleaseX(), main.GameMain.getReleaseY());
        if (hit != -1)
        {
          int prev = cursor;
          cursor = hit;
          if ((cursor >= 0) && (cursor < itemCount))
          {
            // lastSelected is reset before the source pass with no Graphics and is then stored,
            // together with the cursor, in ScriptRunner.variables.
            lastSelected = -1;
            int before = source.widthBefore(cursor);
            int after = source.getWidthAt(cursor);
            layout2.setRange(before, totalItems, scrollRow, after, pixelOffset);
            layout2.setArgs(firstArg(), secondArg(), thirdArg(), fourthArg());
            source.setMode(layout2.cellWidth);
            source.draw(null, 
              scrollRow, 
              layout2.visibleCount + (pixelOffset != 0 ? 1 : 0), 
              layout2.cellHeight, 
              layout2.scaledFirst() + layout2.offsetX, 
              layout2.scaledSecond() + layout2.offsetY + pixelOffset);
            main.ScriptRunner.variables.setInt(getValue2(0), getValue2(1), cursor, 41, lastSelected);
            main.GameMain.resetStage();
            clampCursor();
            // Tapping the current entry returns 1, or 8 when started is set. A different entry
            // returns 8.
            if ((cursor == prev) && (!suppressed))
            {
              if (started)
              {
                started = false;
                eventCode = 8;
              }
              return eventCode;
            }
            suppressed = false;
            started = false;
            return 8;
          }
        }
      }
      else if (isTap()) {}
      // Drags, taps and misses report 0.
      eventCode = 0;
    }
    else
    {
      main.GameMain.clearFlag(65536);
    }
    return eventCode;
  }
  
  @Override
  public void layoutChanged()
  {
    switch (mode)
    {
    case 0: 
      TextLine slot = ChannelManager.getInstance().getSlot(getValue2(1));
      // Binding a different slot pins the view to the end again, and the selected run is taken
      // from value slot 2.
      if (source != slot)
      {
        source = slot;
        atEnd = true;
      }
      if (source != null) {
        selectedItem = source.getRun(getValue2(2));
      }
      break;
    }
    loadItems();
  }
  
  @Override
  public void resetActions()
  {
    layout2.updateChildren();
    super.resetActions();
  }
}
