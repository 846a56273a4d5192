/*
 * Holds a walkability grid of 20-pixel cells read from a packed bit resource, plus two coarser
 * copies where a cell is set if any cell of its 2x2 or 3x3 block is set. findPath looks at the
 * start cell's eight neighbours, trying the 60-pixel grid first, then 40, then 20, and stores in
 * path the centre of the unmarked neighbour nearest the target if it is nearer than the start.
 * searchLevel carries the level within a call and is reset to 0 before every return. loadGrid must
 * run first, since the level grids are only built there.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class PathGrid implements KeyHandler {
    private int width;
    private int height;
    private int searchLevel;

    /**
     * Sizes start as the pixel extent in 20-pixel cells, e.g. 640 pixels gives 32; loadGrid
     * replaces them with the stored dimensions.
     */
    PathGrid(int pixelWidth, int pixelHeight) {
        width = pixelWidth / 20;
        height = pixelHeight / 20;
        searchLevel = 0;
    }

    final void loadGrid(String res) {
        try {
            InputStream stream = Spore2.canvas.midlet.getClass().getResourceAsStream(res);
            DataInputStream dstream = new DataInputStream(stream);
            // The resource starts with width and height as unsigned 16-bit values, followed by the
            // cell bits.
            width = dstream.readUnsignedShort();
            height = dstream.readUnsignedShort();
            System.out.println(new StringBuffer().append("loaded grid : ").append(res).append(" ").append(width).append(",").append(height).toString());
            sourceGrid = new Slot[width][];

            int cx, cy;
            Slot cell;
            // Each byte packs eight cells of a column, highest bit first
            for (cx = 0; cx < width; ++cx) {
                sourceGrid[cx] = new Slot[height];

                // Each column reads one byte per started group of eight rows, e.g. height 12 takes
                // two bytes with only the top four bits of the second used; the cy + bit < height
                // check stops at the last row.
                for (cy = 0; cy < height; cy += 8) {
                    byte bits = dstream.readByte();

                    for (int bit = 0; bit < 8 && cy + bit < height; ++bit) {
                        cell = new Slot();
                        // A set bit gives an enabled cell with index 2, which the neighbour scan
                        // in findPath never takes; a clear bit gives index 0.
                        if ((bits & 1 << 7 - bit) != 0) {
                            cell.enabled = true;
                            cell.index = 2;
                        } else {
                            cell.enabled = false;
                            cell.index = 0;
                        }

                        sourceGrid[cx][cy + bit] = cell;
                    }
                }
            }
            dstream.close();

            // The half grid merges 2x2 blocks by OR of enabled; an odd width or height leaves out
            // the last column or row, e.g. width 31 gives 15.
            int halfWidth = width >> 1;
            int halfHeight = height >> 1;
            halfGrid = new Slot[halfWidth][halfHeight];

            for (int hx = 0; hx < halfWidth; ++hx) {
                halfGrid[hx] = new Slot[halfHeight];

                for (int hy = 0; hy < halfHeight; ++hy) {
                    cell = new Slot();
                    if (sourceGrid[hx << 1][hy << 1].enabled || sourceGrid[(hx << 1) + 1][hy << 1].enabled || sourceGrid[hx << 1][(hy << 1) + 1].enabled || sourceGrid[(hx << 1) + 1][(hy << 1) + 1].enabled) {
                        cell.enabled = true;
                    }

                    halfGrid[hx][hy] = cell;
                }
            }

            // The coarse grid merges 3x3 blocks the same way; integer division drops up to two
            // trailing columns or rows.
            int coarseWidth = width / 3;
            int coarseHeight = height / 3;
            coarseGrid = new Slot[coarseWidth][coarseHeight];

            for (int gx = 0; gx < coarseWidth; ++gx) {
                coarseGrid[gx] = new Slot[coarseHeight];

                for (int gy = 0; gy < coarseHeight; ++gy) {
                    cell = new Slot();
                    if (sourceGrid[gx * 3][gy * 3].enabled || sourceGrid[gx * 3 + 1][gy * 3].enabled || sourceGrid[gx * 3 + 2][gy * 3].enabled || sourceGrid[gx * 3][gy * 3 + 1].enabled || sourceGrid[gx * 3 + 1][gy * 3 + 1].enabled || sourceGrid[gx * 3 + 2][gy * 3 + 1].enabled || sourceGrid[gx * 3][gy * 3 + 2].enabled || sourceGrid[gx * 3 + 1][gy * 3 + 2].enabled || sourceGrid[gx * 3 + 2][gy * 3 + 2].enabled) {
                        cell.enabled = true;
                    }

                    coarseGrid[gx][gy] = cell;
                }
            }

            // grid starts as a copy of the coarse grid's cell references, so it shares Slot
            // objects with coarseGrid.
            grid = new Slot[coarseWidth][coarseHeight];

            for (int gx = 0; gx < coarseWidth; ++gx) {
                grid[gx] = new Slot[coarseHeight];

                for (int gy = 0; gy < coarseHeight; ++gy) {
                    cell = coarseGrid[gx][gy];
                    grid[gx][gy] = cell;
                }
            }
        } catch (Exception e) {
            // Any failure while reading or building is only printed; the grids keep whatever was
            // assigned before it.
            System.out.println(new StringBuffer().append("error when loading grid from file : ").append(e.toString()).toString());
        }

    }

    // Searches from the coarsest to the finest grid; path receives the free
    // neighbour of the start cell that lies closest to the target
    final void findPath(Mover from, Mover to, boolean partial) {
        // Each pass handles one level; a pass with no improving neighbour moves to the next finer
        // level, and after level 2 the counter reaches 3 and the method returns with path empty.
        while (true) {
            if (searchLevel > 2) {
                searchLevel = 0;
                return;
            }

            // Level 0 divides by 3, level 1 by 2 and level 2 by 1, matching the coarse, half and
            // source grids; cellSize below scales the same way to 60, 40 and 20 pixels.
            int levelWidth = width / (2 - searchLevel + 1);
            int levelHeight = height / (2 - searchLevel + 1);
            int column;
            switch (searchLevel) {
                case 0:
                    grid = new Slot[levelWidth][levelHeight];

                    for (column = 0; column < levelWidth; ++column) {
                        grid[column] = new Slot[levelHeight];
                        // System.arraycopy copies Slot references, so grid shares its cells with
                        // the level grid it was built from.
                        System.arraycopy(coarseGrid[column], 0, grid[column], 0, levelHeight);
                    }
                    break;
                case 1:
                    grid = new Slot[levelWidth][levelHeight];

                    for (column = 0; column < levelWidth; ++column) {
                        grid[column] = new Slot[levelHeight];
                        System.arraycopy(halfGrid[column], 0, grid[column], 0, levelHeight);
                    }
                    break;
                case 2:
                    grid = new Slot[levelWidth][levelHeight];

                    for (column = 0; column < levelWidth; ++column) {
                        grid[column] = new Slot[levelHeight];
                        System.arraycopy(sourceGrid[column], 0, grid[column], 0, levelHeight);
                    }
            }

            int gridWidth = width / (2 - searchLevel + 1);
            int gridHeight = height / (2 - searchLevel + 1);

            int col;
            int row;
            Slot cell;
            // Index is rebuilt from enabled on every pass because marking candidates below writes
            // index 2 into those shared Slots; without it, cells marked in an earlier call would
            // stay unavailable.
            for (col = 0; col < gridWidth; ++col) {
                for (row = 0; row < gridHeight; ++row) {
                    cell = grid[col][row];
                    if (cell.enabled) {
                        cell.index = 2;
                    } else {
                        cell.index = 0;
                    }

                    grid[col][row] = cell;
                }
            }

            // path is created on first use and emptied on every pass, so an early return leaves it
            // empty.
            if (path == null) {
                path = new Vector();
            } else {
                path.removeAllElements();
            }

            int cellSize = (2 - searchLevel + 1) * 20;
            // Positions are 8-bit fixed point: >> 8 gives pixels, then division by cellSize gives
            // cells, e.g. pixel 130 on the 60-pixel level is cell 2.
            int fromX = from.curX >> 8;
            int fromY = from.curY >> 8;
            int toX = to.curX >> 8;
            int toY = to.curY >> 8;
            int startY = fromY / cellSize;
            int startX = fromX / cellSize;
            int endY = toY / cellSize;
            int endX = toX / cellSize;
            // Start and target in the same cell end the search at once with an empty path.
            if (endX == startX && endY == startY) {
                searchLevel = 0;
                return;
            }

            Vector candidates = new Vector();

            Mover neighbour;
            // Each loop takes the first neighbour not at index 2 in the order left, right,
            // upper-left, up, upper-right, lower-left, down, lower-right, marks it 2 so the next
            // loop skips it and adds it as a candidate; the loop ends when none is left, giving at
            // most eight candidates.
            do {
                int cellX = startX;
                int cellY = startY;
                if (cellX - 1 >= 0 && grid[cellX - 1][cellY].index != 2) {
                    neighbour = new Mover(cellX - 1, cellY);
                } else if (cellX + 1 < levelWidth && grid[cellX + 1][cellY].index != 2) {
                    neighbour = new Mover(cellX + 1, cellY);
                } else if (cellY - 1 >= 0 && cellX - 1 >= 0 && grid[cellX - 1][cellY - 1].index != 2) {
                    neighbour = new Mover(cellX - 1, cellY - 1);
                } else if (cellY - 1 >= 0 && grid[cellX][cellY - 1].index != 2) {
                    neighbour = new Mover(cellX, cellY - 1);
                } else if (cellY - 1 >= 0 && cellX + 1 < levelWidth && grid[cellX + 1][cellY - 1].index != 2) {
                    neighbour = new Mover(cellX + 1, cellY - 1);
                } else if (cellY + 1 < levelHeight && cellX - 1 >= 0 && grid[cellX - 1][cellY + 1].index != 2) {
                    neighbour = new Mover(cellX - 1, cellY + 1);
                } else if (cellY + 1 < levelHeight && grid[cellX][cellY + 1].index != 2) {
                    neighbour = new Mover(cellX, cellY + 1);
                } else if (cellY + 1 < levelHeight && cellX + 1 < levelWidth && grid[cellX + 1][cellY + 1].index != 2) {
                    neighbour = new Mover(cellX + 1, cellY + 1);
                } else {
                    neighbour = null;
                }

                if (neighbour != null) {
                    int x = neighbour.curX >> 8;
                    int y = neighbour.curY >> 8;
                    grid[x][y].index = 2;
                    // Cell centre in pixels shifted left by 8, e.g. cell 2 at size 60 gives pixel
                    // 150; + binds before <<.
                    neighbour.curX = (x * cellSize + (cellSize >> 1) << 8);
                    neighbour.curY = (y * cellSize + (cellSize >> 1) << 8);
                    candidates.addElement(neighbour);
                }
            } while (neighbour != null);

            // Only neighbours strictly nearer the target than the start count; each new nearest
            // one replaces the previous, so path ends with one point at most.
            int bestDistance = GameScreen.pointDistance(from, to);

            int i;
            Mover p;
            int dist;
            for (i = 0; i < candidates.size(); ++i) {
                p = (Mover) candidates.elementAt(i);
                dist = GameScreen.pointDistance(p, to);
                if (dist < bestDistance) {
                    if (path.size() > 0) {
                        path.removeAllElements();
                    }

                    bestDistance = dist;
                    path.addElement(p);
                }
            }

            // With partial set and nothing nearer even on the finest level, the first candidate
            // found is used.
            if (partial && path.size() == 0 && candidates.size() > 0 && searchLevel == 2) {
                neighbour = (Mover) candidates.elementAt(0);
                path.addElement(neighbour);
            }

            // An empty path moves on to the next finer level; a found point resets the level and
            // returns.
            if (path.isEmpty()) {
                ++searchLevel;
            } else {
                searchLevel = 0;
                return;
            }
        }
    }

    /**
     * Result of the last findPath: empty, or one cell-centre point in fixed-point pixels.
     */
    Vector path;
    /**
     * Working grid for the current level; it shares Slot objects with the level it was copied
     * from.
     */
    private Slot[][] grid;
    private Slot[][] sourceGrid;
    private Slot[][] halfGrid;
    private Slot[][] coarseGrid;
}
