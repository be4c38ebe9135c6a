import static org.junit.Assert.*;

import org.junit.Test;

/** Block's rule for every move: inside the walls, above the floor, off the stack; above the top is free. */
public class BlockTest {
    /**
     * This grid is shared by all tests here, and each test clears the cells it fills so the others
     * see it empty.
     */
    static final int[][] grid = new int[GameCanvas.GridWidth][GameCanvas.GridHeight];

    /**
     * This sets the shape and position in place, while Color keeps the value of the random type.
     */
    static Block place(Block block, int type, int rotate, int x, int y) {
        block.Type = type;
        block.Rotate = rotate;
        block.StartX = x;
        block.StartY = y;
        return block;
    }

    @Test
    public void movesStopAtWallsAndStackButNotAboveTheTop() {
        // T, in columns 0..2 and above the grid
        Block t = place(Block.CreateRandomBlock(), 2, 0, 0, -2);
        t.moveLeft(grid);
        assertEquals(0, t.StartX);
        t.rotate(grid);
        assertEquals(1, t.Rotate);
        t.moveDown(grid);
        assertEquals(-1, t.StartY);

        Block i = place(Block.CreateRandomBlock(), 0, 0, 6, 5); // I, lying in columns 6..9
        i.moveRight(grid);
        assertEquals(6, i.StartX);
        grid[5][6] = 1;
        i.moveLeft(grid);
        assertEquals(6, i.StartX);
        grid[8][7] = 1;
        i.rotate(grid); // standing in column 8, rows 5..8
        assertEquals(0, i.Rotate);
        grid[5][6] = grid[8][7] = 0;
    }

    @Test
    public void newBlockEntersCentredFromAboveTheTop() {
        for (int n = 0; n < 50; n++) {
            Block block = Block.CreateRandomBlock();
            int lowest = -99;
            for (int i = 0; i < 4; i++)
                for (int j = 0; j < 4; j++)
                    if (Block.Patterns[block.Type][block.Rotate][i][j] > 0)
                        lowest = Math.max(lowest, block.StartY + j);
            assertEquals(-1, lowest);
            assertEquals(3, block.StartX);
        }
    }

    @Test
    public void moveBottomCountsRowsToTheStackOrFloor() {
        Block o = place(Block.CreateRandomBlock(), 1, 0, 0, -3); // O, in rows 1 and 2 of its box
        // The lowest cells of O are in row 2 of its box, so StartY goes from -3 to 17: 20 rows.
        assertEquals(20, o.moveBottom(grid));
        assertEquals(17, o.StartY); // on the floor: rows 18 and 19
        assertEquals(0, o.moveBottom(grid));

        grid[1][10] = 1;
        Block again = place(Block.CreateRandomBlock(), 1, 0, 0, -3);
        // Landing on row 10 puts its lower row at 9, so StartY is 7, ten rows below -3.
        assertEquals(10, again.moveBottom(grid));
        grid[1][10] = 0;
    }
}
