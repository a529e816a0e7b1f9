/*
 * Holds one level's grid, read from a level file, and draws it with sprites from a shared
 * SpriteAnimation array. The calls must come in order: loadMap and setCellSize first, then build,
 * which needs the row and column counts and the cell size; attachSprites must run before either
 * draw call. Both draw methods place each sprite at the cell centre, originX + col * cellWidth +
 * padX, and drawOverlay then shifts walls to the cell's edge.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The grid of a level. A level file ("newmap" + level) holds a byte for the rows, a byte for the
 * columns, then rows x columns bytes of cellTypes and as many of cellBlocks, row by row.
 * cellTypes: 0 floor, 1 goal, 2 stop cell, 3 hole, 4 deadly cell, 5, 6 and 7 coins of 1, 5 and
 * 10. cellBlocks: 0 none, or a wall on the cell's 1 left, 2 top, 3 right or 4 bottom side.
 * The item sprites are drawn by sequence: the floor is 0, a cell's content its cellTypes value,
 * and a wall 7 plus its side (8 to 11).
 */
public final class TileMap {

    // The hint line takes the top of the screen, the HUD its left side and the time bar the
    // strip below the grid.
    private static final int HINT_HEIGHT = 18;

    private static final int HUD_WIDTH = 32;

    private static final int TIME_BAR_HEIGHT = 17;

    private static final int WALL_SEQUENCE = 7;

    private final int screenWidth;

    private final int screenHeight;

    /**
     * The top-left pixel of the grid, set by build.
     */
    public int originX;

    public int originY;

    public int cellWidth;

    public int cellHeight;

    /**
     * Half a cell, added to reach the cell centre where the sprites are drawn.
     */
    public int padX;

    public int padY;

    public int rowCount;

    public int colCount;

    public byte[][] cellTypes;

    public byte[][] cellBlocks;

    public Image[] tileImages;

    /**
     * Indexed by sequence, so it needs at least 12 entries: a wall on side 4 uses sequence 7 + 4 =
     * 11.
     */
    public SpriteAnimation[] spriteCache;

    public TileMap(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public void setCellSize(int width, int height) {
        this.cellWidth = width;
        this.cellHeight = height;
    }

    /**
     * A read error is printed and leaves the map as far as it was read.
     */
    public void loadMap(String name) {
        try {
            DataInputStream in = Resources.openStream(name);
            // The counts are read as signed bytes, so at most 127 rows or columns can be read.
            this.rowCount = in.readByte();
            this.colCount = in.readByte();
            // This must follow the counts, because readCells sizes its arrays from rowCount and
            // colCount.
            this.cellTypes = readCells(in);
            this.cellBlocks = readCells(in);
            in.close();
        } catch (Exception e) {
            System.out.println("loadMap err: " + name + " " + e);
        }
    }

    private byte[][] readCells(DataInputStream in) throws IOException {
        byte[][] cells = new byte[this.rowCount][this.colCount];
        for (int row = 0; row < this.rowCount; row++) {
            // readFully fills the whole row or throws EOFException, so a short file never leaves a
            // row silently half read.
            in.readFully(cells[row]);
        }
        return cells;
    }

    /**
     * Centres the grid in the room that the hint, the HUD and the time bar leave, and sets the
     * pads that put a centred sprite in the middle of its cell.
     */
    public void build() {
        // Example: a 240x320 screen with 6 columns and 7 rows of 32x32 cells gives originX = 32 +
        // (240 - 32 - 192) / 2 = 40 and originY = 18 + (320 - 18 - 17 - 224) / 2 = 48.
        this.originX = HUD_WIDTH
                + (this.screenWidth - HUD_WIDTH - this.colCount * this.cellWidth) / 2;
        this.originY = HINT_HEIGHT + (this.screenHeight - HINT_HEIGHT - TIME_BAR_HEIGHT
                - this.rowCount * this.cellHeight) / 2;
        this.padX = this.cellWidth / 2;
        this.padY = this.cellHeight / 2;
    }

    public void attachSprites(SpriteAnimation[] sprites) {
        this.spriteCache = sprites;
        // The tile images come from sprite 0, which is the floor's sequence.
        this.tileImages = sprites[0].images;
    }

    /**
     * The floor of every cell, then what lies on it.
     */
    public void drawBase(Graphics g) {
        for (int row = 0; row < this.rowCount; row++) {
            for (int col = 0; col < this.colCount; col++) {
                int x = this.originX + this.cellWidth * col + this.padX;
                int y = this.originY + this.cellHeight * row + this.padY;
                drawItem(g, 0, x, y);
                // The floor (type 0) is already drawn, so only the other types add a second
                // sprite.
                if (this.cellTypes[row][col] > 0) {
                    drawItem(g, this.cellTypes[row][col], x, y);
                }
            }
        }
    }

    /**
     * The walls, each centred on the side of the cell it stands on.
     */
    public void drawOverlay(Graphics g) {
        for (int row = 0; row < this.rowCount; row++) {
            for (int col = 0; col < this.colCount; col++) {
                // Math.abs makes a negative side draw the same wall as its positive value.
                int side = Math.abs(this.cellBlocks[row][col]);
                if (side == 0) {
                    continue;
                }
                int x = this.originX + this.cellWidth * col + this.padX;
                int y = this.originY + this.cellHeight * row + this.padY;
                // With 32-pixel cells padX is 16, so a left wall lands at centre - 16, the left
                // edge, and a right wall at centre + 16, the right edge. Side 4 takes the last
                // branch.
                if (side == 1) {
                    x -= this.padX;
                } else if (side == 2) {
                    y -= this.padY;
                } else if (side == 3) {
                    x += this.cellWidth - this.padX;
                } else {
                    y += this.cellHeight - this.padY;
                }
                drawItem(g, WALL_SEQUENCE + side, x, y);
            }
        }
    }

    private void drawItem(Graphics g, int sequence, int x, int y) {
        // There is one sprite per sequence, so its position is set just before each draw and the
        // same sprite is drawn again at the next cell.
        this.spriteCache[sequence].posX = x;
        this.spriteCache[sequence].posY = y;
        this.spriteCache[sequence].drawFrame(g);
    }

    /**
     * The cell becomes floor: nothing on it is drawn or met again.
     */
    public void clearCell(int row, int col) {
        this.cellTypes[row][col] = 0;
    }

    public void takeSmallCoin(int row, int col) {
        clearCell(row, col);
    }

    public void takeMediumCoin(int row, int col) {
        clearCell(row, col);
    }

    public void takeLargeCoin(int row, int col) {
        clearCell(row, col);
    }
}
