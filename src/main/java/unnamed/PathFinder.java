/*
 * Grid path search over the static tileFlags array, indexed through WorldState.scene.level.
 * planPath and findPath first move the goal, then the start, to the nearest unblocked tile.
 * runSearch then runs a cost-ordered search that jumps along clear lines of sight, reparentNodes
 * links path nodes to farther visible ancestors, buildPath packs tile centres from end to start,
 * and smoothPath re-searches between alternate points and drops points it can see past. Every
 * piece of state is static and shared, so one search runs at a time, and resetSearch and
 * clearFlags must follow each one. blockArea marks a rectangle that the next search avoids.
 */
package unnamed;

import java.util.Vector;

public class PathFinder {
   // Tile flag bits: 32 marks a queued node and 64 a visited one; both are cleared after every search.
   static short[] tileFlags;
   static int pathLength = 0;
   static int startX = 0;
   static int startY = 0;
   static int goalX = 0;
   static int goalY = 0;
   static int nearX = 0;
   static int nearY = 0;
   static int bestCost = 0;
   static int endNode;
   private static final int[] emptyPath = new int[0];
   /**
    * Each node's packed coordinates and costs; parents are in nodeParent at the same index, with
    * -1 marking a root.
    */
   static long[] nodeData = new long[50];
   static int[] nodeParent = new int[50];
   /**
    * One-based binary min-heap of node indices, ordered by total cost; slot 0 is never used.
    */
   static int[] openHeap = new int[50];
   static int heapSize = 0;
   static int nodeCount = 0;
   static boolean searching = true;
   static boolean smoothing = true;

   // Packs x, y, path cost and estimated total cost into the 16-bit fields of one long.
   private static final int addNode(int x, int y, int cost, int heuristic, int parent) {
      // All four values must stay below 65536, because the fields are added rather than masked.
      // For example, x 3, y 5, cost 14 and heuristic 60 read back as 3, 5, 14 and 74.
      nodeData = ArrayUtils.ensureCapacity(nodeData, nodeCount + 1, 5);
      nodeParent = ArrayUtils.ensureCapacity(nodeParent, nodeCount + 1, 5);
      nodeData[nodeCount] = ((long) x << 48) + ((long) y << 32) + ((long) cost << 16) + ((long) (cost + heuristic) << 0);
      nodeParent[nodeCount] = parent;
      return nodeCount++;
   }

   /**
    * -385 is the bitwise complement of 384, so every tile loses bits 128 and 256. Marks made by
    * blockArea therefore last only until the end of the next search.
    */
   private static final void clearFlags() {
      for (int i = 0; i < tileFlags.length; ++i) {
         tileFlags[i] &= -385;
      }

   }

   private static final void pushOpen(int node) {
      // Capacity heapSize+2 is needed because the new element is written at index heapSize+1.
      openHeap = ArrayUtils.ensureCapacity(openHeap, heapSize + 2, 5);
      siftUp(++heapSize, node);
   }

   private static final void applyPath(Unit unit) {
      unit.pathBuffer = buildPath(unit.pathBuffer);
      // The range starts at 1 when startX/startY, as they stand after buildPath, name the unit's
      // own tile, so that entry is skipped.
      unit.setPathRange(startX == TileMap.blockX(unit.posY) && startY == TileMap.blockY(unit.posX) ? 1 : 0, pathLength);
   }

   public static final void planPath(Unit unit, int targetX, int targetY) {
      // Grid x comes from the world y coordinate and grid y from world x; buildPath swaps them
      // back.
      startX = TileMap.blockX(unit.posY);
      startY = TileMap.blockY(unit.posX);
      goalX = TileMap.blockX(targetY);
      goalY = TileMap.blockY(targetX);
      if (!isOutOfBounds(startX, startY) && !isOutOfBounds(goalX, goalY)) {
         runSearch();
         reparentNodes();
         applyPath(unit);
         resetSearch();
         clearFlags();
      }

   }

   /**
    * Converts the pixel bounds to block indices in place, marks the inside tiles with 128, and
    * marks the free tiles of the surrounding ring with 256, which isPassable accepts even without
    * bit 16.
    */
   public static final void blockArea(int[] bounds) {
      bounds = clampBounds(bounds);

      int i;
      for (i = bounds[0]; i <= bounds[2]; ++i) {
         for (int j = bounds[1]; j <= bounds[3]; ++j) {
            if (!isOutOfBounds(j, i)) {
               clearFlag(j, i, 256);
               setFlag(j, i, 128);
            }
         }
      }

      for (i = bounds[0]; i <= bounds[2]; ++i) {
         markFrontier(bounds[1] - 1, i);
         markFrontier(bounds[3] + 1, i);
      }

      for (i = bounds[1]; i <= bounds[3]; ++i) {
         markFrontier(i, bounds[0] - 1);
         markFrontier(i, bounds[2] + 1);
      }

   }

   public static final void setTileFlags(short[] flags) {
      tileFlags = flags;
   }

   public static final boolean isPassable(int x, int y) {
      boolean passable = false;
      // Queued or visited tiles (96) are never passable, so each tile enters the open heap at most
      // once per search.
      if (!isOutOfBounds(x, y) && !hasFlag(x, y, 96)) {
         if (hasFlag(x, y, 256)) {
            passable = true;
         } else if (hasFlag(x, y, 16) && !hasFlag(x, y, 128)) {
            passable = true;
         }
      }

      return passable;
   }

   public static final boolean hasFlag(int x, int y, int flags) {
      // Off-map positions count as having every flag, so the map edge blocks line checks like a
      // wall.
      return isOutOfBounds(x, y) || (tileFlags[WorldState.scene.level.index(x, y)] & flags) != 0;
   }

   public static final int[] findPath(int fromX, int fromY, int toX, int toY) {
      int[] path;
      if (!isOutOfBounds(fromX, fromY) && !isOutOfBounds(toX, toY)) {
         startX = fromX;
         startY = fromY;
         goalX = toX;
         goalY = toY;
         runSearch();
         reparentNodes();
         path = buildPath(null);
         resetSearch();
         clearFlags();
      } else {
         // The shared zero-length array is returned when either endpoint lies off the grid.
         path = emptyPath;
      }

      return path;
   }

   private static final int[] smoothPath(int[] path, int length) {
      // Paths of three points or fewer are returned unchanged.
      if (!smoothing || length <= 3) {
         return path;
      } else {
         // The finished search is cleared first, because each segment search below reuses the same
         // node arrays and flags.
         resetSearch();
         clearFlags();
         boolean wasSmoothing = smoothing;
         // Turning smoothing off keeps the findPath calls below from smoothing their own results
         // recursively.
         smoothing = false;
         int i = 0;

         Vector points;
         // Segments run between every second point. With length 6, segments 0→2 and 2→4 are
         // searched and path[5] is appended after the loop.
         for (points = new Vector<>(); i < length - 2; i += 2) {
            int fromX = Geometry.unpackX(path[i]);
            int fromY = Geometry.unpackY(path[i]);
            int toX = Geometry.unpackX(path[i + 2]);
            int toY = Geometry.unpackY(path[i + 2]);
            int[] segment = findPath(
                  TileMap.blockX(fromY), TileMap.blockY(fromX), 
                  TileMap.blockX(toY), TileMap.blockY(toX));
            
            int first = 0;
            // Consecutive segments share an endpoint, so a point equal to the last one collected
            // is not added twice.
            if (!points.isEmpty() && ((Integer) points.lastElement()).intValue() == segment[0]) {
               first = 1;
            }

            for (int k = first; k < segment.length; ++k) {
               points.addElement(new Integer(segment[k]));
            }
         }

         for (int k = i + 1; k < length; ++k) {
            points.addElement(new Integer(path[k]));
         }

         // Drop intermediate points that are skipped by a clear line of sight.
         for (int k = 0; k < points.size() - 2; ++k) {
            int point = ((Integer) points.elementAt(k)).intValue();
            int x = TileMap.blockX(Geometry.unpackY(point));
            int y = TileMap.blockY(Geometry.unpackX(point));

            for (int m = k + 2; m < points.size(); ++m) {
               int other = ((Integer) points.elementAt(m)).intValue();
               if (compareToGoal(x, y, 
                     TileMap.blockX(Geometry.unpackY(other)), 
                     TileMap.blockY(Geometry.unpackX(other))) > 0) {
                  // This removes indices m-1 down to k+2, so point k+1 is kept. With k 0 and m 4
                  // clear, points 3 and 2 go, and the scan continues at index 3.
                  while (m > k + 2) {
                     --m;
                     points.removeElementAt(m);
                  }
               }
            }
         }

         path = new int[points.size()];

         for (int k = 0; k < points.size(); ++k) {
            path[k] = ((Integer) points.elementAt(k)).intValue();
         }

         pathLength = path.length;
         smoothing = wasSmoothing;
         return path;
      }
   }

   // Returns the nearest tile, starting from the given one, that is not blocked.
   private static final int searchCost(int x, int y) {
      int result = -1;
      // 143 is the mask of blocking bits. A tile with none of them is returned at once, without
      // any search.
      if (hasFlag(x, y, 143)) {
         pushOpen(addNode(x, y, 0, 0, -1));
         setFlag(x, y, 32);

         // A uniform-cost flood with heuristic 0 over the eight neighbours, in which only bounds
         // and visited tiles limit expansion. It gives -1 if no free tile is reached.
         while (heapSize > 0) {
            int node = popOpen();
            int nodeX = getNodeX(node);
            int nodeY = getNodeY(node);
            setFlag(nodeX, nodeY, 64);
            if (!hasFlag(nodeX, nodeY, 143)) {
               // The flood's nodes are cleared before returning, so the main search starts with an
               // empty node table.
               resetSearch();
               return Geometry.packXY(nodeX, nodeY);
            }

            for (int dx = -1; dx < 2; ++dx) {
               int nx = getNodeX(node) + dx;

               for (int dy = -1; dy < 2; ++dy) {
                  int ny = getNodeY(node) + dy;
                  if ((dx != 0 || dy != 0) && !isOutOfBounds(nx, ny) && !hasFlag(nx, ny, 64)) {
                     int cost = stepCost(dx, dy) + getPathCost(node);
                     if (hasFlag(nx, ny, 32)) {
                        int queued = findOpenNode(nx, ny);
                        if (getPathCost(queued) > cost) {
                           updateNodeCost(queued, cost);
                           nodeParent[queued] = node;
                        }
                     } else {
                        pushOpen(addNode(nx, ny, cost, 0, node));
                        setFlag(nx, ny, 32);
                     }
                  }
               }
            }
         }

         resetSearch();
      } else {
         result = Geometry.packXY(x, y);
      }

      return result;
   }

   private static final int manhattan(int x1, int y1, int x2, int y2) {
      return (Math.abs(x1 - x2) + Math.abs(y1 - y2)) * 10;
   }

   private static final void runSearch() {
      // The goal is snapped before the start. Each call resets the node table, so neither snap
      // disturbs the other.
      int goal = searchCost(goalX, goalY);
      goalX = Geometry.unpackX(goal);
      goalY = Geometry.unpackY(goal);
      int start = searchCost(startX, startY);
      startX = Geometry.unpackX(start);
      startY = Geometry.unpackY(start);
      // If the heap empties without reaching the goal, endNode still names this start node and the
      // path has a single point.
      endNode = addNode(startX, startY, 0, goalHeuristic(startX, startY), -1);
      pushOpen(endNode);
      setFlag(startX, startY, 32);

      while (heapSize > 0 && searching) {
         int node = popOpen();
         int x = getNodeX(node);
         int y = getNodeY(node);
         setFlag(x, y, 64);
         int sight = compareToGoal(x, y, goalX, goalY);
         // A clear line ends the search with a goal node costing the current path cost plus the
         // Manhattan distance held in bestCost.
         if (sight > 0) {
            searching = false;
            endNode = addNode(goalX, goalY, bestCost + getPathCost(node), 0, node);
         } else if (sight != 0 || hasFlag(nearX, nearY, 96) || !hasOpenNeighbor(nearX, nearY)) {
            expandNode(node);
         } else {
            pushOpen(addNode(nearX, nearY, bestCost + getPathCost(node), goalHeuristic(nearX, nearY), node));
            setFlag(nearX, nearY, 32);
            // Tiles with bit 16 are also expanded after the jump, so their neighbours are still
            // queued.
            if (hasFlag(x, y, 16)) {
               expandNode(node);
            }
         }
      }

   }

   /**
    * For each passable neighbour, when the node's parent is more than two steps away and can see
    * the neighbour, the neighbour is linked to that parent at the parent's cost plus the
    * straight-line Manhattan cost. This skips the corner at the current node.
    */
   private static final void expandNode(int node) {
      int parent = nodeParent[node];

      for (int dx = -1; dx < 2; ++dx) {
         int nx = getNodeX(node) + dx;

         for (int dy = -1; dy < 2; ++dy) {
            int ny = getNodeY(node) + dy;
            if ((dx != 0 || dy != 0) && isPassable(nx, ny)) {
               int cost = stepCost(dx, dy) + getPathCost(node);
               int added;
               if (parent >= 0 && !isNear(node, parent) && compareToGoal(getNodeX(parent), getNodeY(parent), nx, ny) > 0) {
                  added = addNode(nx, ny, bestCost + getPathCost(parent), goalHeuristic(nx, ny), parent);
               } else {
                  added = addNode(nx, ny, cost, goalHeuristic(nx, ny), node);
               }

               pushOpen(added);
               setFlag(nx, ny, 32);
               // The search stops as soon as the goal is queued, without popping it.
               if (nx == goalX && ny == goalY) {
                  endNode = added;
                  searching = false;
                  return;
               }
            }
         }
      }

   }

   private static final void clearFlag(int x, int y, int flags) {
      if (!isOutOfBounds(x, y)) {
         tileFlags[WorldState.scene.level.index(x, y)] = (short) (tileFlags[WorldState.scene.level.index(x, y)] & ~flags);
      }

   }

   private static int[] buildPath(int[] buffer) {
      int[] path;
      if (buffer == null) {
         path = new int[pathLength];
      } else {
         // buildPath fills from the end backwards, so path[0] is the root (start) and
         // path[pathLength-1] is endNode.
         path = ArrayUtils.ensureCapacity(buffer, pathLength, 5);
      }

      int node = endNode;

      for (int i = pathLength - 1; i >= 0; --i) {
         // Converts grid positions back to world tile centres, with the axes swapped back as in
         // planPath.
         path[i] = Geometry.packXY(TileMap.tileCenterX(getNodeY(node)), TileMap.tileCenterY(getNodeX(node)));
         node = nodeParent[node];
      }

      return smoothPath(path, pathLength);
   }

   private static final int getNodeCost(int node) {
      return (int) nodeData[node] & '\uffff';
   }

   // 1: clear line to the target; 0: blocked on the way, nearX/nearY hold the last free tile; -1: blocked at the start.
   private static final int compareToGoal(int fromX, int fromY, int toX, int toY) {
      // Uses the shared Painter.primary walker. Each call also overwrites bestCost and, on a
      // block, nearX/nearY, which runSearch reads straight afterwards.
      LineWalker walker = Painter.primary;
      walker.start(fromX, fromY, toX, toY);

      while (walker.hasMore()) {
         if (hasFlag(walker.currentX, walker.currentY, 143)) {
            // Steps back off the blocking tile, so currentX/currentY hold the last free tile.
            walker.undo();
            break;
         }

         walker.advance();
      }

      if (walker.hasMore()) {
         if (walker.currentX == walker.startX && walker.currentY == walker.startY) {
            return -1;
         } else {
            nearX = walker.currentX;
            nearY = walker.currentY;
            bestCost = manhattan(fromX, fromY, nearX, nearY);
            return 0;
         }
      } else {
         bestCost = manhattan(fromX, fromY, toX, toY);
         return 1;
      }
   }

   // Links each path node to the farthest ancestor in direct line of sight and counts the path length.
   private static final void reparentNodes() {
      // pathLength counts the points from endNode back to the root.
      int node = endNode;
      pathLength = 1;

      while (node >= 0) {
         int parent = nodeParent[node];
         if (parent < 0) {
            break;
         }

         // Ancestors are tried from nearest to root and each visible one overwrites the parent, so
         // the farthest visible ancestor wins. With end→a→b→c and c in view, end links to c and
         // pathLength ends at 2.
         for (int ancestor = nodeParent[parent]; ancestor >= 0; ancestor = nodeParent[ancestor]) {
            if (compareToGoal(getNodeX(ancestor), getNodeY(ancestor), getNodeX(node), getNodeY(node)) > 0) {
               nodeParent[node] = ancestor;
            }
         }

         node = nodeParent[node];
         ++pathLength;
      }

   }

   private static final void siftUp(int index, int node) {
      openHeap[index] = node;

      while (index > 1) {
         int parent = index >> 1;
         if (compareNodes(openHeap[parent], openHeap[index]) <= 0) {
            break;
         }

         swapNodes(parent, index);
         index = parent;
      }

   }

   private static final void setFlag(int x, int y, int flags) {
      if (!isOutOfBounds(x, y)) {
         tileFlags[WorldState.scene.level.index(x, y)] =  (short) (tileFlags[WorldState.scene.level.index(x, y)] | flags);
      }

   }

   private static final int[] clampBounds(int[] bounds) {
      // The true and false arguments distinguish the minimum edge from the maximum edge. Entries 0
      // and 2 become row indices and entries 1 and 3 column indices, written back into the
      // caller's array.
      bounds[0] = TileMap.blockIndexY(bounds[0], true);
      bounds[2] = TileMap.blockIndexY(bounds[2], false);
      bounds[1] = TileMap.blockIndexX(bounds[1], true);
      bounds[3] = TileMap.blockIndexX(bounds[3], false);
      return bounds;
   }

   private static final int popOpen() {
      int top = openHeap[1];
      // The last heap element replaces the root and sifts down, after which heapSize shrinks by
      // one.
      siftDown(1, openHeap[heapSize--]);
      return top;
   }

   private static final int getPathCost(int node) {
      return (int) (nodeData[node] >>> 16) & '\uffff';
   }

   private static final int stepCost(int dx, int dy) {
      // Diagonal steps cost 14 and straight steps cost 10, the same scale as manhattan's factor of
      // 10.
      return dx != 0 && dy != 0 ? 14 : 10;
   }

   private static final int getNodeX(int node) {
      return (int) (nodeData[node] >>> 48) & '\uffff';
   }

   private static final int goalHeuristic(int x, int y) {
      return manhattan(x, y, goalX, goalY);
   }

   private static final void resetSearch() {
      // Only tiles that got a node lose bits 32 and 64, which avoids a full-grid pass here.
      for (int i = 0; i < nodeCount; ++i) {
         clearFlag(getNodeX(i), getNodeY(i), 96);
      }

      heapSize = 0;
      nodeCount = 0;
      searching = true;
   }

   private static final int getNodeY(int node) {
      return (int) (nodeData[node] >>> 32) & '\uffff';
   }

   private static final boolean hasOpenNeighbor(int x, int y) {
      for (int dx = -1; dx < 2; ++dx) {
         int nx = x + dx;

         for (int dy = -1; dy < 2; ++dy) {
            if ((dx != 0 || dy != 0) && isPassable(nx, y + dy)) {
               return true;
            }
         }
      }

      return false;
   }

   private static final int compareNodes(int first, int second) {
      int firstCost = getNodeCost(first);
      int secondCost = getNodeCost(second);
      return firstCost > secondCost ? 1 : (firstCost < secondCost ? -1 : 0);
   }

   private static final boolean isOutOfBounds(int x, int y) {
      return x < 0 || x >= WorldState.scene.level.mapWidth || y < 0 || y >= WorldState.scene.level.mapHeight;
   }

   private static final void siftDown(int index, int node) {
      openHeap[index] = node;

      while (true) {
         int child = index << 1;
         if (child > heapSize) {
            return;
         }

         // When a right child exists, the smaller of the two children is chosen.
         if (child <= heapSize - 1 && compareNodes(openHeap[child], openHeap[child + 1]) > 0) {
            ++child;
         }

         if (compareNodes(openHeap[index], openHeap[child]) <= 0) {
            break;
         }

         swapNodes(index, child);
         index = child;
      }

   }

   /**
    * Linear scan of the heap for the queued node at x,y; returns -1 if there is none.
    */
   private static final int findOpenNode(int x, int y) {
      int i;
      int node;
      for (i = 1; i <= heapSize; ++i) {
         node = openHeap[i];
         if (getNodeX(node) == x && getNodeY(node) == y) {
            return node;
         }
      }

      node = -1;
      return node;
   }

   private static final void setNodeCost(int node, int cost) {
      // -65536L keeps every bit except the low 16-bit total-cost field.
      nodeData[node] &= -65536L;
      nodeData[node] |= cost;
   }

   /**
    * Keeps the heuristic part: a node with path cost 30 and total 80 has heuristic 50, so a new
    * path cost of 24 gives a total of 74. The cost must be below 32768, because it is shifted as
    * an int.
    */
   private static final void updateNodeCost(int node, int cost) {
      int heuristic = getNodeCost(node) - getPathCost(node);
      nodeData[node] &= -4294901761L;
      nodeData[node] |= (long) (cost << 16);
      setNodeCost(node, heuristic + cost);
   }

   private static final void markFrontier(int x, int y) {
      // Tiles with any blocking bit stay as they are; only free tiles are marked 256.
      if (!isOutOfBounds(x, y) && !hasFlag(x, y, 143)) {
         setFlag(x, y, 256);
      }

   }

   private static final void swapNodes(int first, int second) {
      int tmp = openHeap[first];
      openHeap[first] = openHeap[second];
      openHeap[second] = tmp;
   }

   private static final boolean isNear(int first, int second) {
      return Math.abs(getNodeX(first) - getNodeX(second)) + Math.abs(getNodeY(first) - Math.abs(getNodeY(second))) <= 2;
   }
}
