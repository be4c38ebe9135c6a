import java.util.Random;

import javax.microedition.lcdui.Graphics;

/*
* A falling block of four cells: its shape, place, rotation and colour.
*/
public class Block {
    /////////////////////////////////////////////////////
    // Cells of each block type in each rotation, indexed [Type][Rotate][i][j]:
    // i is the column and j the row (downwards) in a 4x4 box, a value > 0 is a filled cell.
    public static final int[][][][] Patterns = new int[7][4][4][4];

    // One color for each type. All in RGB (0xRRGGBB).
    private static final int[] Colors = {0x00FFFF, 0xFFFF00, 0xC040FF, 0x00FF00,
                                         0xFF3030, 0x4080FF, 0xFFA500};

    private static final Random random = new Random();

    static {
        // Rotation 0 of I, O, T, S, Z, J and L: the side of the square the block turns in,
        // then the column and row of its four cells.
        int[][] shapes = {{4, 0,1, 1,1, 2,1, 3,1},
                          {4, 1,1, 2,1, 1,2, 2,2},
                          {3, 1,0, 0,1, 1,1, 2,1},
                          {3, 1,0, 2,0, 0,1, 1,1},
                          {3, 0,0, 1,0, 1,1, 2,1},
                          {3, 0,0, 0,1, 1,1, 2,1},
                          {3, 2,0, 0,1, 1,1, 2,1}};
        for (int type = 0; type < shapes.length; type++) {
            int side = shapes[type][0];
            for (int k = 1; k < shapes[type].length; k += 2) {
                int i = shapes[type][k], j = shapes[type][k + 1];
                // Each cell is written, then turned: (i, j) becomes (side - 1 - j, i). So the T
                // cell (1, 0) is at (2, 1) in rotation 1, and after four turns every cell is back
                // where it began.
                for (int rotate = 0; rotate < 4; rotate++) {
                    Patterns[type][rotate][i][j] = 1;
                    // a quarter turn clockwise for the next rotation
                    int column = side - 1 - j;
                    j = i;
                    i = column;
                }
            }
        }
    }

    public int Type, Rotate, StartX, StartY, Color;

    /**
     * A block of a random type, centred above the grid with every cell above row 0.
     */
    public static Block CreateRandomBlock() {
        Block block = new Block();
        block.Type = random.nextInt(Patterns.length);
        block.Color = Colors[block.Type];
        // This is the left edge of the 4-wide box, centred: with 10 columns, (10 - 4) / 2 = 3.
        block.StartX = (GameCanvas.GridWidth - 4) / 2;
        block.StartY = 0;
        // StartY puts the lowest filled row at -1. The I, filled in row 1 of its box, starts at
        // -2, so its first step down brings it into row 0.
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                if (Patterns[block.Type][0][i][j] > 0)
                    block.StartY = Math.min(block.StartY, -(j + 1));
        return block;
    }

    /**
     * Copies every field; all are ints, so moving the copy never moves this block.
     */
    public Block Clone() {
        Block block = new Block();
        block.Type = Type;
        block.Rotate = Rotate;
        block.StartX = StartX;
        block.StartY = StartY;
        block.Color = Color;
        return block;
    }

    /**
     * Refused sideways moves are silent; only moveDown reports the result, since landing depends
     * on it.
     */
    public void moveLeft(int[][] grid) {
        moveTo(grid, StartX - 1, StartY, Rotate);
    }

    public void moveRight(int[][] grid) {
        moveTo(grid, StartX + 1, StartY, Rotate);
    }

    public boolean moveDown(int[][] grid) {
        return moveTo(grid, StartX, StartY + 1, Rotate);
    }

    public void rotate(int[][] grid) {
        // A turn that collides is simply dropped and Rotate keeps its value; the block is not
        // shifted to make room.
        moveTo(grid, StartX, StartY, (Rotate + 1) % 4);
    }

    /**
     * Drops the block as far as it goes and returns the number of rows it moved.
     */
    public int moveBottom(int[][] grid) {
        int rows = 0;
        while (moveDown(grid)) rows++;
        return rows;
    }

    /**
     * Moves the block only when each of its cells would be inside the side walls, above the floor
     * and not on a filled grid cell; a cell above the top of the grid is free.
     */
    private boolean moveTo(int[][] grid, int x, int y, int rotate) {
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++) {
                if (Patterns[Type][rotate][i][j] <= 0) continue;
                int cellX = x + i, cellY = y + j;
                // cellX is checked before grid[cellX], and cellY against the floor and row 0
                // before grid[cellX][cellY], so no index goes out of range. Rows above 0 are never
                // looked up.
                if (cellX < 0 || cellX >= GameCanvas.GridWidth || cellY >= GameCanvas.GridHeight
                    || (cellY >= 0 && grid[cellX][cellY] > 0))
                    return false;
            }
        // The position changes only after every cell passes, so a refused move leaves the block as
        // it was.
        StartX = x;
        StartY = y;
        Rotate = rotate;
        return true;
    }

    public void paintInGameCanvaGrid(Graphics g, int gridXStart, int gridYStart,
                                     int lineWidth, int lineHeight) {
        // Cells still above row 0 are skipped, so nothing is drawn above gridYStart.
        g.setColor(Color);
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                if (Patterns[Type][Rotate][i][j] > 0 && StartY + j >= 0)
                    g.fillRect(gridXStart + (StartX + i) * lineWidth,
                               gridYStart + (StartY + j) * lineHeight, lineWidth, lineHeight);
    }

    public void paint(Graphics g, int x, int y, int width, int height) {
        g.setColor(Color);
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                if (Patterns[Type][Rotate][i][j] > 0)
                    g.fillRect(x + i * (width / 4), y + j * (height / 4), width / 4, height / 4);
    }
}
