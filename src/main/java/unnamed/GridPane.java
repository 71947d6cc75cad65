/*
 * Shows a scrollable grid of selectable cells drawn through a SelectionGrid from the layer table,
 * and turns keys, taps and drags into a selection index and event codes. loadItems reads the item
 * count and the current selection, either from the widget's own values (indexed) or from
 * uiManager, then resizes the grid according to layoutMode. draw and getEventType both call
 * loadItems first, so they work on current counts. draw also copies the grid's clip rectangle and
 * cell position into bounds and margin, which indexAt and applyOffset read later. getEventType
 * moves the selection on direction flags, scrolls topRow and offsetY on drag, and selects on
 * release.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class GridPane
  extends Widget
{
  /**
   * Edge behaviour in getEventType: kinds 2 and 3 change vertical moves at the top and bottom, and
   * kinds 1 and 3 wrap horizontal moves within the row.
   */
  private int kind;
  private boolean wrap;
  public boolean focused;
  /**
   * True when cell 62 is 0; the selection is then kept in value slot 2 instead of cell 53.
   */
  private boolean indexed;
  private int dataId;
  private int rowCount;
  private int total;
  private int selected;
  private int layoutMode;
  private SelectionGrid grid;
  /**
   * Index of the first visible row; offsetY is the extra pixel shift, which drag handling keeps in
   * the range (-cellHeight, 0].
   */
  private int topRow;
  private int offsetY;
  /**
   * Cell position and clip rectangle (x, y, width, height) recorded by the last draw.
   */
  public int[] margin = new int[2];
  public int[] bounds = new int[4];
  private boolean initialized = false;
  
  /**
   * Resets selection and scroll when selected is outside [0, total), so an empty list always ends
   * at 0. When all rows fit, it resets only the scroll. It then writes selected back to its
   * storage, so it must run after any change to selected.
   */
  private void clampScroll() {
    if ((selected < 0) || (selected >= total))
    {
      selected = 0;
      topRow = 0;
      offsetY = 0;
    }
    else if (rowCount < grid.rows)
    {
      topRow = 0;
      offsetY = 0;
    }
    if (indexed) {
      setValue(2, selected);
    } else {
      setCell(53, selected);
    }
  }
  // Maps a screen point to the cell index under it, or -1 when no cell is hit.
  private int indexAt(int screenX, int screenY) { int relX = screenX - ScriptManager.toScreenX(bounds[0]);
    // Positions are relative to the clip origin recorded by the last draw.
    int relY = screenY - ScriptManager.toScreenY(bounds[1]);
    if (Geometry.isInRect(relX % grid.cellWidth, relY % grid.cellHeight, 0, 0, bounds[2], bounds[3]))
    {
      int col = relX / grid.cellWidth;
      int row = relY / grid.cellHeight;
      // One extra row is accepted while offsetY is negative, because a partly shown row then
      // appears at the bottom.
      if ((col < grid.columns) && (row < grid.rows + (offsetY < 0 ? 1 : 0)))
      {
        // Example: with 3 columns, topRow 2, row 1 and col 0 give item 9, which is returned only
        // if total exceeds 9.
        if ((topRow + row) * grid.columns + col < total) {
          return col + (row + topRow) * grid.columns;
        }
      }
    }
    return -1;
  }
  
  public int loadItems() {
    // Cells 8 and 9 hold the column and row counts; -1 means the grid's own count is used.
    int columns = getCell(8);
    int rows = getCell(9);
    if (indexed)
    {
      selected = getValue2(2);
      total = getCell(52);
      // With no positive count in cell 52, value 1 is used directly when value 0 is -1, and is
      // otherwise looked up with value 0 through uiManager.
      if (total <= 0)
      {
        if (getValue2(0) == -1) {
          total = getValue2(1);
        } else {
          total = main.GameMain.uiManager.getValue(getValue2(0), getValue2(1));
        }
      }
    } else {
      selected = getCell(53);
      total = main.GameMain.uiManager.getCount(getValue2(0), getValue2(1), getValue2(2), dataId);
    }
    this.grid.setArgs(firstArg(), secondArg(), thirdArg(), fourthArg());
    this.grid.setOffsets(columns, rows);
    if (columns == -1) {
      columns = grid.columns;
    }
    if (rows == -1) {
      rows = grid.rows;
    }
    if (indexed)
    {
      // rowCount still holds the value from the previous call here. Example: 10 rows of items with
      // 4 visible allow topRow up to 6, and anything beyond that resets the selection and scroll.
      // selected >= total counts only when total is positive.
      if ((selected < 0) || ((selected >= total) && (total > 0)) || (((rowCount > rows) && (topRow > rowCount - rows)) || ((rowCount <= rows) && (topRow > 0)))) {
        selected = 0;
        setValue(2, selected);
        topRow = 0;
        offsetY = 0;
      }
      else if (rowCount <= rows)
      {
        topRow = 0;
        offsetY = 0;
      }
    }
    // Grow the pane to fit the item count, optionally capped by cell 70.
    int pages;
    // Modes 1 and 3 fit the row count to the items, mode 1 capped and mode 3 not. Modes 2 and 4 do
    // the same for columns.
    switch (layoutMode)
    {
    case 1: 
      // Rows needed, rounded up: 10 items in 3 columns give 4.
      pages = (total + columns - 1) / columns;
      int maxRows = getCell(70);
      // The cap in cell 70 is raised to at least the current row count and stored back.
      if (maxRows < rows) {
        setCell(70, rows);
        maxRows = rows;
      }
      if (pages != rows)
      {
        if (pages <= maxRows) {
          maxRows = pages;
        }
        // Height changes by one cell per added or removed row. Example: height 100, cellHeight 20,
        // 4 rows growing to 6 gives 140. Fewer items than rows shrink the pane.
        int h = fourthArg() + grid.cellHeight * (maxRows - rows);
        setCell(4, h);
        setCell(9, maxRows);
        // The changed cells must be pushed to the grid again so that its geometry matches.
        grid.setArgs(firstArg(), secondArg(), thirdArg(), fourthArg());
        grid.setOffsets(columns, maxRows);
      }
      break;
    case 3: 
      pages = (total + columns - 1) / columns;
      int h = fourthArg() + grid.cellHeight * (pages - rows);
      setCell(4, h);
      setCell(9, pages);
      grid.setArgs(firstArg(), secondArg(), thirdArg(), fourthArg());
      grid.setOffsets(columns, pages);
      break;
    case 2: 
      pages = (total + rows - 1) / rows;
      int maxCols = getCell(70);
      if (maxCols < columns) {
        setCell(70, columns);
        maxCols = columns;
      }
      if (pages != columns)
      {
        if (pages <= maxCols) {
          maxCols = pages;
        }
        // Same as mode 1 on the horizontal axis, with the width changing by cellWidth per column.
        int w = thirdArg() + grid.cellWidth * (maxCols - columns);
        setCell(3, w);
        setCell(8, maxCols);
        grid.setArgs(firstArg(), secondArg(), thirdArg(), fourthArg());
        grid.setOffsets(maxCols, rows);
      }
      break;
    case 4: 
      pages = (total + rows - 1) / rows;
      int w = thirdArg() + grid.cellWidth * (pages - columns);
      setCell(3, w);
      setCell(8, pages);
      grid.setArgs(firstArg(), secondArg(), thirdArg(), fourthArg());
      grid.setOffsets(pages, rows);
    }
    
    // Uses the grid's column count after resizing, rounded up.
    rowCount = ((total + grid.columns - 1) / grid.columns);
    return total;
  }
  
  @Override
  public void update()
  {
    // Returns the view and the selection to the first item.
    topRow = 0;
    if (indexed) {
      setValue(2, 0);
    } else {
      setCell(53, 0);
    }
    offsetY = 0;
  }
  
  @Override
  public void readBody(DataInputStream in) throws IOException
  {
    // A short id selects the grid entry; it must be a SelectionGrid or the cast fails.
    grid = ((SelectionGrid)LayerManager.getInstance().getEntry(in.readShort()));
  }
  
  public void applyOffset(int[] point)
  {
    // point needs at least four elements and receives the bounds from the last draw, shifted by
    // the recorded cell position.
    ArrayUtils.arraycopy(bounds, 0, point, 0, 4);
    point[0] += margin[0];
    point[1] += margin[1];
  }
  
  @Override
  public void draw(Graphics g)
  {
    loadItems();
    focused = false;
    // Cell 30 sets the focus rule: 0 when this is the current script's active child, 1 always, 2
    // when active and non-empty, 3 when non-empty.
    switch (getCell(30))
    {
    case 0: 
      if (ScriptManager.getCurrent().getCurrent().active == this) {
        focused = true;
      }
      break;
    case 1: 
      focused = true;
      break;
    case 2: 
      if ((ScriptManager.getCurrent().getCurrent().active == this) && (total > 0)) {
        focused = true;
      }
      break;
    case 3: 
      if (total > 0) {
        focused = true;
      }
      break;
    }
    grid.setState(focused, selected, total, topRow, offsetY);
    grid.paint(g);
    // Focus is kept only if the grid actually drew its selection.
    focused = (focused) && (grid.selectionDrawn);
    ArrayUtils.arraycopy(SelectionGrid.clipRect, 0, bounds, 0, 4);
    ArrayUtils.arraycopy(SelectionGrid.cellPos, 0, margin, 0, 2);
    for (int i = 0; i < actionCount; i++) {
      // Cell 51 of each child picks its role: 13 is an overlay on the selected cell, 0 is a
      // template drawn once per visible item, 1 is drawn as is or at the cell in cell 100, and 10
      // and 11 draw only while paused or not paused.
      switch (actions[i].getCell(51))
      {
      case 13: 
        // The overlay is drawn only while paused, with items present, and with the selection
        // inside the visible rows.
        if ((ScriptManager.paused) && (selected >= -1) && (selected >= topRow * grid.columns) && (selected < (topRow + 
          grid.rows) * grid.columns) && (total > 0))
        {
          grid.beginClip(g);
          if (selected == -1) {
            actions[i].setOffset(0, 0);
          } else {
            switch (actions[i].kind)
            {
            case 8: 
              if (indexed)
              {
                if (((DisplayNode)actions[i]).getValue2(0) != -1) {
                  ((DisplayNode)actions[i]).setAlpha(selected);
                }
              }
              else {
                ((DisplayNode)actions[i]).setValue(3, 
                  main.GameMain.uiManager.getVariable(getValue2(0), getValue2(1), getValue2(2), dataId, selected));
              }
            }
            // Example: 3 columns, cellWidth 40, cellHeight 20, selected 7 and topRow 1 give x 40
            // and y 20 + offsetY.
            actions[i].setOffset(
              selected % grid.columns * grid.cellWidth, (selected / grid.columns - topRow) * grid.cellHeight + offsetY);
            actions[i].render(g);
          }
          grid.endClip(g);
        }
        break;
      case 0: 
        grid.beginClip(g);
        // paused is saved and then set per cell, true only for the selected cell, so the template
        // can render that cell differently. It is restored after the loop.
        boolean prev = ScriptManager.paused;
        for (int r = 0; r < grid.rows; r++) {
          for (int c = 0; (c < grid.columns) && ((topRow + r) * grid.columns + c < total); c++) {
            if (indexed) {
              // In indexed mode, value slot 2 briefly holds each cell's item index, which the
              // comparison below and the template read. It is set back to the selection after the
              // loop.
              shortValues[2] = ((short)((topRow + r) * grid.columns + c));
            }
            if (prev) {
              ScriptManager.paused = (shortValues[2] == selected);
            }
            switch (actions[i].kind)
            {
            case 8: 
              if (indexed)
              {
                if (((DisplayNode)actions[i]).getValue2(0) != -1) {
                  ((DisplayNode)actions[i]).setAlpha((topRow + r) * grid.columns + c);
                }
              }
              else {
                ((DisplayNode)actions[i]).setValue(3, 
                  main.GameMain.uiManager.getVariable(getValue2(0), getValue2(1), getValue2(2), dataId, (topRow + r) * grid.columns + c));
              }
            }
            actions[i].renderAt(g, c * grid.cellWidth, r * grid.cellHeight + offsetY);
          }
        }
        ScriptManager.paused = prev;
        grid.endClip(g);
        if (indexed) {
          shortValues[2] = ((short)selected);
        }
        break;
      case 1: 
        if ((actions[i].mode != 0) && (actions[i].getCell(99) == 1))
        {
          int relpos = getCell(100);
          // Skipped when the cell in cell 100 is outside the visible rows or the list is empty.
          if ((relpos < topRow * grid.columns) || (relpos >= (topRow + grid.rows) * grid.columns) || (total <= 0)) {
            break;
          }
          actions[i].setOffset(relpos % grid.columns * grid.cellWidth, 
            (relpos / grid.columns - topRow) * grid.cellHeight + 
            offsetY);
        }
        actions[i].render(g);
        break;
      case 10: 
        if (ScriptManager.paused) {
          actions[i].render(g);
        }
        break;
      case 11: 
        if (!ScriptManager.paused) {
          actions[i].render(g);
        }
        break;
      }
    }
    grid.paintSelected(g);
  }
  
  @Override
  public void init() {
    // The mode cells must be read before layoutChanged, because loadItems branches on indexed and
    // layoutMode.
    kind = getCell(50);
    wrap = (getCell(59) == 1);
    indexed = (getCell(62) == 0);
    dataId = getCell(25);
    layoutMode = getCell(95);
    layoutChanged();
  }
  
  @Override
  public boolean tryClick() {
    if (isActive())
    {
      // Children are tried from last to first. Per-cell templates (0 and 13) are left to
      // getEventType. Returns false when a child or focusing consumed the click.
      int i = actionCount;
      while (i-- > 0) {
        switch (actions[i].getCell(51))
        {
        case 0: 
        case 13: 
          break;
        default: 
          if (actions[i].execute()) {
            return false;
          }
          break;
        }
      }
      if ((!suspended) && ((isTap()) || 
        (isRelease()) || 
        (Geometry.isInRect(main.GameMain.getReleaseX(), main.GameMain.getReleaseY(), scaledFirst(), scaledSecond(), thirdArg(), fourthArg()))))
      {
        focusSelf();
        return false;
      }
      return true;
    }
    return true;
  }
  
  @Override
  public int getEventType()
  {
    loadItems();
    // Flag 16384 moves up a row, 32768 down, 4096 left and 8192 right. Moving past an edge returns
    // 4, 5, 6 or 7 unless kind or wrap handles it.
    if (main.GameMain.clearFlag(16384))
    {
      if (selected < grid.columns) {
        switch (kind)
        {
        case 2: 
        case 3: 
          // For kinds 2 and 3 this leaves a top-row selection unchanged instead of leaving the
          // grid.
          selected %= grid.columns;
          break;
        default: 
          return 4;
        }
      } else {
        selected -= grid.columns;
      }
    }
    else if (main.GameMain.clearFlag(32768))
    {
      if (selected / grid.columns >= rowCount - 1) {
        switch (kind)
        {
        case 2: 
        case 3: 
          // Wraps to the same column in the top row.
          selected %= grid.columns;
          break;
        default: 
          return 5;
        }
      } else {
        selected += grid.columns;
      }
    }
    else if (main.GameMain.clearFlag(4096))
    {
      if (selected % grid.columns == 0) {
        if (wrap)
        {
          // Wraps to the first cell of the previous page. Example: 2 rows by 3 columns make pages
          // of 6, and selected 9 becomes 9 - (6 + 3) = 0.
          int screenSize = grid.rows * grid.columns;
          if (selected >= screenSize) {
            selected -= screenSize + selected % screenSize; } else {
            return 6;
          }
        } else {
          switch (kind)
          {
          case 1: 
          case 3: 
            // Kinds 1 and 3 wrap to the row's last column, clamped to the last item. Example: 4
            // columns and selected 8 give 11, or 9 when total is 10.
            selected += grid.columns - 1;
            if (selected >= total) {
              selected = (total - 1);
            }
            break;
          default: 
            return 6;
          }
        }
      }
      else {
        selected -= 1;
      }
    }
    else if (main.GameMain.clearFlag(8192))
    {
      if ((selected % grid.columns != grid.columns - 1) && (selected < total - 1)) {
        selected += 1;
      } else if (wrap)
      {
        int screenSize = grid.rows * grid.columns;
        // Wraps to the next page's first cell unless already on the last page. Example: page 6,
        // total 14, selected 5 gives 5 + 6 - 5 = 6.
        if (selected / screenSize >= (total - 1) / screenSize) {
          return 7;
        }
        selected = (selected + screenSize - selected % screenSize);
      }
      else {
        switch (kind)
        {
        case 1: 
        case 3: 
          // Kinds 1 and 3 wrap to the row's first column.
          selected -= selected % grid.columns;
          break;
        default: 
          return 7;
        }
      }
    } else {
      if (main.GameMain.clearFlag(131072)) {
        return 2;
      }
      if (main.GameMain.clearFlag(262144)) {
        return 3;
      }
      // The confirm flag is consumed only while the selection is valid; otherwise it stays set.
      if ((main.GameMain.isFlagSet(65536)) && (selected < total))
      {
        main.GameMain.clearFlag(65536);
        return 1;
      }
    }
    // Drag scrolling: whole rows move topRow, the remainder stays as a pixel offset.
    if ((rowCount > grid.rows) && 
      (main.GameMain.consumeAnchorHit(scaledFirst(), scaledSecond(), thirdArg(), fourthArg())))
    {
      // Example with cellHeight 20: offsetY -5 and a delta of -30 give -35, which is one row down
      // (topRow + 1) with offsetY -15. A delta of +10 from 0 gives topRow - 1 and offsetY -10.
      offsetY += main.GameMain.takeDeltaY();
      int deltaRows = -offsetY / grid.cellHeight;
      offsetY %= grid.cellHeight;
      if (offsetY > 0)
      {
        topRow -= 1;
        offsetY -= grid.cellHeight;
      }
      topRow += deltaRows;
      // At either limit the pixel offset is cleared, so the last page is never shown partly
      // scrolled.
      if (topRow < 0)
      {
        offsetY = 0;
        topRow = 0;
      }
      else if (topRow >= rowCount - grid.rows)
      {
        offsetY = 0;
        topRow = (rowCount - grid.rows);
      }
    }
    else if (main.GameMain.hasRelease())
    {
      int hit = indexAt(main.GameMain.getReleaseX(), main.GameMain.getReleaseY());
      if (hit != -1)
      {
        // The hit cell becomes the selection and is stored. Per-cell children are then tested at
        // that cell's position, and the first one that executes ends with event 0. The offset is
        // cleared either way.
        int aw = selected;
        selected = hit;
        clampScroll();
        int i = actionCount;
        while (i-- > 0) {
          switch (actions[i].getCell(51))
          {
          case 0: 
          case 13: 
            actions[i].setOffset(selected % grid.columns * grid.cellWidth, 
              (selected / grid.columns - topRow) * grid.cellHeight + 
              offsetY);
            if (actions[i].execute()) {
              actions[i].clearOffset();
              return 0;
            }
            actions[i].clearOffset();
            
            break;
          }
        }
        main.GameMain.resetStage();
        if ((selected >= 0) && (selected < total)) {
          // Tapping the selected item again confirms with 1. If started is set, the result is 1
          // only when bit 0 of cell 30 is set (rules 1 and 3), and 8 otherwise. A different item
          // returns 8.
          if (selected == aw) {
            if (started)
            {
              started = false;
              return (getCell(30) & 0x1) == 1 ? 1 : 8;
            }
            return 1;
          }
          started = false;
          return 8;
        }
      }
      else if (isDrag()) {}
      
    }
    else if (isTap()) {}
    // Paths that reach this point persist the selection and re-check the scroll range.
    clampScroll();
    return 0;
  }
  
  @Override
  public void layoutChanged() {
    loadItems();
  }
  
  @Override
  public void resetActions() {
    // The grid's children are refreshed before the base reset.
    grid.updateChildren();
    super.resetActions();
  }
}
