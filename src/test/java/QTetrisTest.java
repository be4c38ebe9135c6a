/*
 * Drives the game end to end in a headless MicroEmulator: startMIDlet launches QTetrisApp and
 * waits for its GameCanvas, then each test feeds raw key codes to keyPressed and reads or writes
 * the canvas's private fields by reflection. One canvas and its state carry over from test to
 * test, so most tests first return to the main menu through toMainMenu or startGame. startGame
 * cancels the block timer and empties the grid, so landings, line clears and scores come only from
 * the cells and blocks a test places.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game's jobs, through QTetrisApp as MicroEmulator runs it, driven with the phone's raw keys.
 * The tests run in name order, so the splash is seen first and exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QTetrisTest {
    /**
     * Key codes as keyPressed receives them; the status values are compared with the canvas's
     * private status field.
     */
    static final int OK = -6, CANCEL = -7, CENTER = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int SPLASH = 0, MENU = 1, GAMING = 2, PAUSE = 3, COMPLETED = 4;

    static QTetrisApp app;
    static GameCanvas canvas;

    @BeforeClass
    public static void startMIDlet() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "QTetrisApp"});
        app = (QTetrisApp) MIDletBridge.getCurrentMIDlet();
        // Polls for the display's current screen at most 100 times, sleeping 50 ms between tries,
        // so a canvas that never appears fails after about five seconds.
        for (int i = 0; i < 100 && canvas == null; i++, Thread.sleep(50))
            canvas = (GameCanvas) Display.getDisplay(app).getCurrent();
        assertNotNull(canvas);
    }

    /**
     * Keys go straight to keyPressed on the test thread, one after another, so each has been
     * handled before the next is sent.
     */
    static void key(int... codes) {
        for (int code : codes) canvas.keyPressed(code);
    }

    /**
     * getDeclaredField finds the field whatever its access, and setAccessible lets it be read; a
     * wrong name throws NoSuchFieldException.
     */
    static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }

    /**
     * The casts require the status, score and level fields to hold the boxed types named here.
     */
    static int status() throws Exception { return (Integer) get("status"); }
    static int[][] grid() throws Exception { return (int[][]) get("grid"); }
    static Block block() throws Exception { return (Block) get("currentBlock"); }
    static long score() throws Exception { return (Long) get("score"); }

    /**
     * Paints the whole canvas into a fresh off-screen image on every call and masks off alpha, so
     * the result compares with 0xRRGGBB colours.
     */
    static int pixel(int x, int y) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Waits out a running drop on the timer's own thread, then stops the drops. */
    static void stopDrops() throws Exception {
        final Timer timer = (Timer) get("blockTimer");
        final CountDownLatch stopped = new CountDownLatch(1);
        // A Timer runs its tasks one at a time, so this task starts only after any drop in
        // progress ends; cancelling from inside it stops every later drop.
        timer.schedule(new TimerTask() {
            public void run() { timer.cancel(); stopped.countDown(); }
        }, 0);
        stopped.await();
    }

    static void toMainMenu() throws Exception {
        // Each step moves one state nearer the menu: a pause is cancelled back into the game, a
        // game leaves through the third entry of its pause menu, and any other screen takes OK.
        if (status() == PAUSE) key(CANCEL);
        if (status() == GAMING) key(CANCEL, DOWN, DOWN, OK);
        if (status() != MENU) key(OK);
        assertEquals(MENU, status());
    }

    /** A game at the level chosen in the main menu, its drops stopped and its grid empty. */
    static void startGame(int level) throws Exception {
        toMainMenu();
        // Assumes the menu shows level 1, as job5 checks after returning to it; each RIGHT adds
        // one level.
        for (int i = 1; i < level; i++) key(RIGHT);
        key(OK);
        stopDrops();
        // The grid is indexed [x][y], so each inner array is one column.
        for (int[] column : grid()) java.util.Arrays.fill(column, 0);
    }

    @Test
    public void job1StartShowsSplashThenMainMenu() throws Exception {
        assertEquals(SPLASH, status());
        assertEquals(0xFFC0CB, pixel(1, 1));
        key(OK);
        assertEquals(MENU, status());
        assertEquals(GameCanvas.MenuBackgroundColor, pixel(1, 1));
    }

    @Test
    public void job2GameStartsAtChosenLevel() throws Exception {
        toMainMenu();
        // From level 1, three RIGHTs reach 4 and LEFT brings it back to 3; CENTER starts the game
        // as OK does.
        key(RIGHT, RIGHT, RIGHT, LEFT);
        key(CENTER);
        assertEquals(GAMING, status());
        assertEquals(3, get("level"));
    }

    @Test
    public void job2MenusWrapBothWays() throws Exception {
        toMainMenu();
        // Levels wrap within 1..10: LEFT from 1 gives 10 and RIGHT from 10 gives 1.
        key(LEFT);
        assertEquals(10, get("level"));
        key(RIGHT);
        assertEquals(1, get("level"));
        startGame(1);
        // The pause menu has four entries, 0..3, and UP from entry 0 wraps to 3.
        key(CANCEL, UP);
        assertEquals(3, get("menuSelection"));
        key(DOWN);
        assertEquals(0, get("menuSelection"));
    }

    @Test
    public void job3PlayMovesRotatesAndDrops() throws Exception {
        startGame(1);
        Block block = BlockTest.place(block(), 2, 0, 3, 0); // T
        // A tick waits while a key is handled (keyPressed holds the canvas), then drops the block.
        Thread tick = new Thread() { public void run() { canvas.onBlockTimer(); } };
        // Holding the canvas lock keeps onBlockTimer waiting, so the block stays at row 0 until
        // the 300 ms join times out and the lock is released.
        synchronized (canvas) {
            tick.start();
            tick.join(300);
            assertEquals(0, block.StartY);
        }
        tick.join();
        assertEquals(1, block.StartY);
        key(LEFT);
        assertEquals(2, block.StartX);
        key(UP);
        assertEquals(1, block.Rotate);
        key(DOWN);
        assertEquals(2, block.StartY);
        assertEquals(1, score());

        // The shadow stands where the block would land: rotation 1 fills column 1 of its box.
        int lineWidth = (canvas.getWidth() - 110) / GameCanvas.GridWidth,
            lineHeight = (canvas.getHeight() - 60) / GameCanvas.GridHeight;
        assertEquals(GameCanvas.BlockDownTipsColor,
                pixel(55 + 3 * lineWidth + 2, 20 + 19 * lineHeight + 2));

        key(CENTER);
        // A hard drop from StartY 2 to 17 adds one point for each of the 15 rows, lands the block
        // and brings in a new one.
        assertEquals(1 + 15, score());
        assertNotSame(block, block());
        assertEquals(1, get("passedBlockCount"));
        int[][] grid = grid();
        assertTrue(grid[3][17] > 0 && grid[3][18] > 0 && grid[3][19] > 0 && grid[4][18] > 0);
    }

    @Test
    public void job4LandedBlockClearsFullLine() throws Exception {
        startGame(2);
        int[][] grid = grid();
        for (int x = 0; x < 6; x++) grid[x][19] = 1;
        grid[0][18] = 1;
        ((int[][]) get("gridColors"))[0][18] = 0x123456;
        BlockTest.place(block(), 0, 0, 6, 0); // I, lying in row 1 of its box
        key(CENTER);
        assertEquals(18 + 10 * 2, score());
        assertTrue(grid[0][19] > 0);
        assertEquals(0x123456, ((int[][]) get("gridColors"))[0][19]);
        assertEquals(0, grid[0][18]);
        assertEquals(0, grid[1][19]);
        assertEquals(1, get("passedBlockCount"));
    }

    @Test
    public void job4OneBlockClearsTwoLines() throws Exception {
        startGame(1);
        int[][] grid = grid();
        for (int x = 0; x < 8; x++) grid[x][18] = grid[x][19] = 1;
        grid[0][17] = 1;
        BlockTest.place(block(), 1, 0, 7, 0); // O, in rows 1 and 2 of its box
        key(CENTER);
        // The O fills columns 8 and 9 of rows 18 and 19 after 17 rows, and the two cleared lines
        // add 10 each at level 1.
        assertEquals(17 + 2 * 10, score());
        assertTrue(grid[0][19] > 0);
        for (int x = 1; x < GameCanvas.GridWidth; x++) assertEquals(0, grid[x][19]);
    }

    @Test
    public void job4LevelRisesEvery30BlocksAndEndsAfterLevel10() throws Exception {
        startGame(1);
        set("passedBlockCount", new Integer(29));
        key(CENTER);
        assertEquals(2, get("level"));
        stopDrops();

        set("level", new Integer(10));
        set("passedBlockCount", new Integer(299));
        key(CENTER);
        assertEquals(COMPLETED, status());
    }

    @Test
    public void job5PauseStopsDropsAndMenuRuns() throws Exception {
        toMainMenu();
        key(LEFT, OK); // level 10: a drop every 50 ms
        key(CANCEL);
        assertEquals(PAUSE, status());
        Block block = block();
        int y = block.StartY;
        // At 50 ms a drop, 300 ms would move the block several rows if the pause let drops run.
        Thread.sleep(300);
        assertSame(block, block());
        assertEquals(y, block.StartY);

        key(OK); // RESTORE
        assertEquals(GAMING, status());
        Thread.sleep(300);
        assertTrue(block != block() || block.StartY != y);

        key(CANCEL, DOWN, OK); // END
        assertEquals(COMPLETED, status());
        key(OK, OK, CANCEL, DOWN, DOWN, CENTER); // MAIN MENU
        assertEquals(MENU, status());
        assertEquals(1, get("level"));
    }

    @Test
    public void job6StackAtTheTopEndsGame() throws Exception {
        startGame(1);
        int[][] grid = grid();
        // Every column but the last is full, so the T above the grid cannot move down and the tick
        // ends the game.
        for (int x = 0; x < GameCanvas.GridWidth - 1; x++)
            for (int y = 0; y < GameCanvas.GridHeight; y++) grid[x][y] = 1;
        BlockTest.place(block(), 2, 0, 3, -2); // T, all above the grid as it enters
        set("score", new Long(500));
        canvas.highestScore = 100;
        canvas.onBlockTimer();
        assertEquals(COMPLETED, status());
        // highestScore is read only after this paint of the completed screen.
        pixel(0, 0);
        assertEquals(500, canvas.highestScore);
    }

    @Test
    public void job7HighScoreKeptInRecordStore() throws Exception {
        toMainMenu();
        // The score is kept as eight big-endian bytes in record 1 of the store named QTetris; a
        // fresh GameCanvas reads the same value back.
        long high = 0x0123456789ABCDEFL;
        canvas.highestScore = high;
        key(CANCEL);

        RecordStore store = RecordStore.openRecordStore("QTetris", false);
        assertArrayEquals(new byte[] {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD,
                (byte) 0xEF}, store.getRecord(1));
        store.closeRecordStore();
        assertEquals(high, new GameCanvas(app).highestScore);
    }
}
