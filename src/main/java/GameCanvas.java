/*
 * Runs a falling-block puzzle game on a full-screen canvas, switching among splash, main menu,
 * play, pause and game-over screens through the status field. Key events drive state changes and
 * block moves through keyPressed. A java.util.Timer calls onBlockTimer on its own thread at an
 * interval set by the level. Both entry points are synchronized on the canvas and both call
 * checkAndReduce, which lands the current block, advances the preview queue, clears full rows and
 * raises the level. paint dispatches on status to one painter per screen, and the best score is
 * loaded from a record store in the constructor and written back by exit.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/*
* QTetris game main canvas.
*/
public class GameCanvas extends FullCanvas {
    ///////////////////////////
    // Nokia S40 raw constants
    private static final int KeyOK = -6,
                             KeyCancel = -7,
                             KeyCenter = -5,
                             KeyUp = -1,
                             KeyDown = -2,
                             KeyLeft = -3,
                             KeyRight = -4;
    
    ////////////
    // App states
    private static final int ShowSplash = 0,
                             ShowMainMenu = 1,
                             Gaming = 2,
                             GamePause = 3,
                             GameCompleted = 4;
    
    /////////////////////////////////
    // Resource Colors. All in RGB (0xRRGGBB).
    public static final int BackgroundColor = 0x000000,
                            MenuBackgroundColor = 0x252525,
                            BlockDownTipsColor = 0x404040, // Tips while blocks down                            
                            MenuTitleColor = 0x752323,
                            MenuNormalColor = 0x668B8B,
                            MenuHighlightColor = 0x87CEFA,
                            GridColor = 0x303030,
                            GridFrameColor = 0x999999,
                            SoftBottonColor = 0x8B8B66,
                            GamingTextColor = 0xCAE1FF,
                            CurrentBlockBackgroundColor = 0x303030;
                            
    // app refence
    private QTetrisApp theApp;
    
    /////////////////////////////////////////////////////
    // Grid width and height (in cells).
    public static final int GridWidth = 10, GridHeight = 20;

    /////////////////////////////////////////////////////
    // Game relative values
    private static final int maxLevel = 10, // Max level in a game.
                             BlockCountPerLevel = 30; // Block count to move to next level.
    
    /**
     * Occupancy grid indexed [column][row], with row 0 at the top; a cell counts as filled when
     * its value is above zero, and checkAndReduce writes 1 for each landed block cell.
     */
    private final int[][] grid = new int[GridWidth][GridHeight];
    /**
     * Colour of each landed cell, shifted together with grid when rows are cleared; paintGaming
     * reads it only where grid is filled.
     */
    private final int[][] gridColors = new int[GridWidth][GridHeight];

    /**
     * Drives the automatic drop; a cancelled java.util.Timer cannot be rescheduled, so every
     * start, resume or level change cancels it and builds a new one.
     */
    private Timer blockTimer;
    private int level = 1;
    private long score = 0;
    public long highestScore = 0; // will be read from the record store
    /**
     * Holds one of the five app-state constants; paint and keyPressed both branch on it, and
     * onBlockTimer does nothing unless it is Gaming.
     */
    private int status = ShowSplash;

    private Block currentBlock; // the on-dropping block
    /**
     * Preview queue: when a block lands, index 0 becomes the current block, the rest shift
     * forward, and a new random block fills the last slot.
     */
    private Block[] nextBlocks = new Block[4];
    
    /**
     * Number of blocks landed in this game; checkAndReduce divides it by BlockCountPerLevel to
     * decide when the level rises.
     */
    private int passedBlockCount = 0;
    
    /**
     * Pixel bounds of the playing field, fixed in the constructor from the canvas size; cell size
     * is derived from them at paint time.
     */
    private int gridXStart, 
                gridXEnd, 
                gridYStart, 
                gridYEnd;
    
    /**
     * Highlighted pause-menu entry: 0 RESTORE, 1 END, 2 MAIN MENU, 3 EXIT, wrapping within 0..3.
     */
    private int menuSelection = 0;

    
    public GameCanvas(QTetrisApp app) {
        theApp = app;
        
        // Leaves a 55-pixel column on each side for the score panel and preview boxes, and 40
        // pixels below the field for the soft-key labels.
        gridXStart = 55;
        gridXEnd = getWidth() - 55;
        gridYStart = 20;
        gridYEnd = getHeight() - 40;
        status = ShowSplash;
        
        // read history high score
        readHighestScore();
    }

    /**
     * Decodes the stored best score as eight big-endian bytes, most significant first. When the
     * store or record 1 does not exist yet, the exception is swallowed and highestScore keeps its
     * initial 0.
     */
    private void readHighestScore() {
        /// Read the highest score here
        int recordId = 1; // only one record if any
        RecordStore rs = null;
        try {
            
            // Passing false means the store is not created here, so on a first run this call
            // throws and control goes straight to the catch.
            rs = RecordStore.openRecordStore("QTetris", false);
            byte[] bytes = rs.getRecord(recordId);
            this.highestScore = (0xFFL & bytes[0]) << 56 |
                    (0xFFL & bytes[1]) << 48 |
                    (0xFFL & bytes[2]) << 40 |
                    (0xFFL & bytes[3]) << 32 |
                    (0xFFL & bytes[4]) << 24 |
                    (0xFFL & bytes[5]) << 16 |
                    (0xFFL & bytes[6]) << 8  |
                    (0xFFL & bytes[7]) << 0 ;
            rs.closeRecordStore();
        } catch (Exception ex) {
            // rs is still null when opening failed, so close is attempted only for a store that
            // was actually opened.
            if (rs != null) {
                try { rs.closeRecordStore(); } 
                // At first run, the exception can be ignored
                catch (Exception e) {}
            }
        }
    }
    
    /**
     * Writes highestScore into record 1 of the same store in the byte order readHighestScore
     * expects, creating the store if needed; errors are ignored so exit still proceeds.
     */
    private void saveHighestScore() {
        /// Then write the highest score
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("QTetris", true);
            byte[] bytes = new byte[]{(byte)((this.highestScore >> 56) & 0xFF),
                (byte)((this.highestScore >> 48) & 0xFF),
                (byte)((this.highestScore >> 40) & 0xFF),
                (byte)((this.highestScore >> 32) & 0xFF),
                (byte)((this.highestScore >> 24) & 0xFF),
                (byte)((this.highestScore >> 16) & 0xFF),
                (byte)((this.highestScore >> 8) & 0xFF),
                (byte)((this.highestScore >> 0) & 0xFF)};
            // In a newly created store the first added record gets id 1, the id that setRecord
            // here and readHighestScore both use.
            if (rs.getNumRecords() == 0) rs.addRecord(bytes, 0, bytes.length);
            else rs.setRecord(1, bytes, 0, bytes.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            if (rs != null) {
                try { rs.closeRecordStore(); } 
                catch (Exception ex1) {}
            }
        }
    }
    
    /**
     * Saves the best score before tearing down, since highestScore is raised only in memory while
     * the game-over screen is painted.
     */
    public void exit() {
        saveHighestScore();
        
        // quit
        try{
            // Clears the display, runs the MIDlet's destroy hook, then reports the MIDlet as
            // finished; destroyApp is declared to throw MIDletStateChangeException, hence the
            // catch.
            Display.getDisplay(theApp).setCurrent(null);
            theApp.destroyApp(false);
            theApp.notifyDestroyed();
        } catch (MIDletStateChangeException ex) {}
    }
    
    /**
     * Drop interval in milliseconds: 905 at level 1, falling by 95 per level to 50 at level 10,
     * the highest level the menu and level-up logic allow.
     */
    private int getBlockTimerTicksByLevel() {
        return 1000 - 95 * this.level;
    } 
    
    /**
     * Resets score, count and the grid, deals a fresh current block and four preview blocks, then
     * starts the drop timer at the selected level with no initial delay, so the first step comes
     * at once.
     */
    private void startNewGame() {
        this.passedBlockCount = 0;
        this.score = 0;
        for (int i = 0; i < GridWidth; i++)
            for(int j = 0; j < GridHeight; j++)
                grid[i][j] = 0;
        
        currentBlock = Block.CreateRandomBlock();
        for (int i = 0; i < this.nextBlocks.length; i++)
            nextBlocks[i] = Block.CreateRandomBlock();
        
        if (this.blockTimer != null) this.blockTimer.cancel();
        this.blockTimer = new Timer();
        this.blockTimer.scheduleAtFixedRate(new BlockTimerTask(this), 0, getBlockTimerTicksByLevel());
        
        status = Gaming;
    }
    
    /**
     * Cancelling the timer stops automatic drops; the block and grid are left as they are so
     * restoreGame can continue from them.
     */
    private void pauseGame() {
        if (this.blockTimer != null) this.blockTimer.cancel();
        status = GamePause;
    }
    
    /**
     * Builds a new Timer because the cancelled one cannot be reused; the zero delay makes the
     * block drop one row as soon as play resumes.
     */
    private void restoreGame() {
        if (this.blockTimer != null) this.blockTimer.cancel();         
        this.blockTimer = new Timer();
        this.blockTimer.scheduleAtFixedRate(new BlockTimerTask(this), 0, getBlockTimerTicksByLevel());
        
        status = Gaming;
    }
    
    /**
     * Stops the drop timer and switches to the game-over screen; the final score stays in score
     * for paintGameCompleted to compare with highestScore.
     */
    private void endGame() {
        if (this.blockTimer != null) this.blockTimer.cancel();
        status = GameCompleted;
    }
    
    /////////////////////////////
    // Event Processors
    protected synchronized void keyPressed(int keyCode) {
        // Each branch handles only the keys that matter in the current state and ignores the rest,
        // and every call ends with a repaint. The method is synchronized so it cannot interleave
        // with onBlockTimer changing the grid on the timer thread.
        if (status == ShowSplash) {
            if (keyCode == KeyCancel) {
                exit();                
            } else if (keyCode == KeyOK || keyCode == KeyCenter) {
                // Level goes back to 1 whenever the main menu is entered, so the level selector
                // always starts there.
                status = ShowMainMenu;
                level = 1;
            }
        } else if (status == Gaming) {
            // For Down, checkAndReduce runs before moveDown: if the block is already resting, it
            // is landed and the next block becomes current, so moveDown then acts on the new
            // block, and the point is added either way. Center drops the block with moveBottom,
            // adds the value it returns, and lands it at once instead of waiting for the next
            // tick.
            if (keyCode == KeyCancel) {
                pauseGame();  
                menuSelection = 0;
            } else if (keyCode == KeyLeft) {
                currentBlock.moveLeft(grid);
            } else if (keyCode == KeyRight) {
                currentBlock.moveRight(grid);
            } else if (keyCode == KeyUp) {
                currentBlock.rotate(grid);
            } else if (keyCode == KeyDown) {
                // check first to see if we can move down currentBlock
                checkAndReduce();
                // then move the block down no matter if we hit any
                currentBlock.moveDown(grid);
                
                // one more score for one line of down moving with default
                score += 1;
            } else if (keyCode == KeyCenter) {
                // move bottom and the score adding will be made in the method and returned.
                score += currentBlock.moveBottom(grid);
                // land the block right away
                checkAndReduce();
            }
        } else if (status == GamePause) {
            if (keyCode == KeyUp) {
                // Adding 4 before subtracting 1 keeps the value non-negative, so moving up from 0
                // wraps to 3 (EXIT).
                menuSelection = (menuSelection + 4 - 1) % 4;
            } else if (keyCode == KeyDown) {
                menuSelection = (menuSelection + 1) % 4;
            } else if (keyCode == KeyCancel) {
                restoreGame();                
            } else if (keyCode == KeyOK || keyCode == KeyCenter) {
                // Confirming acts on menuSelection; any value other than 0, 1 or 2 exits.
                if (menuSelection == 0) {
                    restoreGame();
                } else if (menuSelection == 1) {
                    endGame();
                } else if (menuSelection == 2) {
                    // endGame cancels the timer, then status is overwritten, so play goes straight
                    // to the main menu without showing the game-over screen.
                    endGame();
                    status = ShowMainMenu;
                    level = 1;
                } else {
                    exit();
                }
            }
        } else if (status == GameCompleted) {
            // On the game-over screen, OK returns to the main menu and Cancel quits, saving any
            // best score raised while that screen was painted.
            if (keyCode == KeyOK || keyCode == KeyCenter) {
                status = ShowMainMenu;
                level = 1;
            } else if (keyCode == KeyCancel) {
                exit();
            }
        } else if (status == ShowMainMenu) {
            // Left and Right cycle the level through 1..maxLevel. Left from 1 gives (1+8)%10+1 =
            // 10 and from 5 gives 4; Right from 10 gives 10%10+1 = 1.
            if (keyCode == KeyCancel) {
                exit();
            } else if (keyCode == KeyLeft) {
                // Circularly decrease
                this.level = (this.level + maxLevel - 2) % maxLevel + 1;
            } else if (keyCode == KeyRight) {
                // Circularly increase
                this.level = this.level % maxLevel + 1;
            } else if (keyCode == KeyOK || keyCode == KeyCenter) {
                // Play starts at whatever level was selected; later level-ups happen only once the
                // landed count implies a level above it.
                startNewGame();
            }
        }
        this.repaint();
    }
    
    /**
     * Only Down, Left and Right auto-repeat while held, by replaying keyPressed, so rotation and
     * hard drop need separate presses. Java locks are reentrant, so calling the synchronized
     * keyPressed from here is allowed.
     */
    protected synchronized void keyRepeated(int keyCode) {        
        if (status == Gaming && (keyCode == KeyDown || keyCode == KeyLeft 
                                    || keyCode == KeyRight)) {
            keyPressed(keyCode);
        }
    }
    
    /**
     * Chooses the painter from status; each painter draws its whole screen or overlay from the
     * current fields.
     */
    protected void paint(Graphics g) {
        if (status == ShowSplash) {
            paintSplash(g);
        } else if (status == Gaming) {
            paintGaming(g);
        } else if (status == GamePause) {
            paintGamePause(g);
        } else if (status == GameCompleted) {
            paintGameCompleted(g);
        } else if (status == ShowMainMenu) {
            paintMainMenu(g);
        } else {
            // Reached only if status holds a value outside the five states.
            paintConfution(g);
        }
    }
    
    /**
     * Draws the main menu: title, the level being chosen, the stored best score, and soft-key
     * labels for starting and exiting.
     */
    private void paintMainMenu(Graphics g) {  
        // background
        g.setColor(MenuBackgroundColor);
        g.fillRect (0, 0, getWidth(), getHeight());
        
        // title
        g.setColor(MenuTitleColor);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString("MAIN MENU", getWidth() / 2, 10, 
                Graphics.HCENTER | Graphics.TOP);
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        // draw show level field
        g.setColor(MenuHighlightColor);        
        String strLevel = new StringBuffer("SELECT LEVEL: <").append(this.level).append(">").toString();
        g.drawString(strLevel, getWidth() / 2, 40, Graphics.HCENTER | Graphics.TOP);
        
        // draw highest score
        g.setColor(MenuNormalColor);
        String strScore = new StringBuffer("HIGHEST SCORE: ").append(this.highestScore).toString();
        g.drawString(strScore, getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
        
        paintSoftMenu(g, "START NEW GAME", "EXIT");
    }
    
    /**
     * Painting this screen also raises highestScore when this game beat it, so the label then
     * reads NEW HIGHEST SCORE and the separate best-score line is left out.
     */
    private void paintGameCompleted(Graphics g) {
        // background
        g.setColor(MenuBackgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        // title
        g.setColor(MenuTitleColor);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString("GAME END", getWidth() / 2, 10,
                Graphics.HCENTER | Graphics.TOP);
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        g.setColor(MenuNormalColor);
        g.drawString(new StringBuffer().append("LEVEL: ").append(level).toString(), 
                getWidth() / 2, 40, Graphics.HCENTER | Graphics.TOP);
        
        // draw score
        String strScore = new StringBuffer().append("SCORE: ").append(this.score).toString();
        boolean bNewHighestScore = this.score > this.highestScore;
        if (bNewHighestScore) {
            // After this update, later repaints of the screen find score equal to highestScore, so
            // bNewHighestScore is false and the screen shows plain SCORE plus a HIGHEST SCORE line
            // with the same value.
            this.highestScore = this.score;
            strScore = new StringBuffer("NEW HIGHEST ").append(strScore).toString();
        }
        g.drawString(strScore, getWidth() / 2, 60, Graphics.HCENTER | Graphics.TOP);
        
        if (!bNewHighestScore) {
            g.drawString(
                new StringBuffer().append("HIGHEST SCORE: ")
                                    .append(this.highestScore).toString(), 
                getWidth() / 2, 80, Graphics.HCENTER | Graphics.TOP
            );
        }
        
        paintSoftMenu(g, "BACK TO MENU", "EXIT");
    }
    
    /**
     * Pause overlay: repaints only the field rectangle and the strip below it, listing the four
     * menu entries with the selected one highlighted.
     */
    private void paintGamePause(Graphics g) {        
        // grid background
        g.setColor(MenuBackgroundColor);
        // The +1 makes the fill also cover the frame lines that paintGaming draws at gridXEnd and
        // gridYEnd.
        g.fillRect(gridXStart, gridYStart, gridXEnd - gridXStart + 1,
                        gridYEnd - gridYStart + 1);
        
        // title
        g.setColor(MenuTitleColor);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString("PAUSED", (gridXEnd + gridXStart) / 2, gridYStart + 10,
                Graphics.HCENTER | Graphics.TOP);
        
        // menu items
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(menuSelection > 0 ? MenuNormalColor : MenuHighlightColor);
        g.drawString("RESTORE", (gridXEnd + gridXStart) / 2, gridYStart + 40,  
                Graphics.HCENTER | Graphics.TOP);
        g.setColor(menuSelection == 1 ? MenuHighlightColor : MenuNormalColor);
        g.drawString("END", (gridXEnd + gridXStart) / 2, gridYStart + 60,  
                Graphics.HCENTER | Graphics.TOP);
        g.setColor(menuSelection == 2 ? MenuHighlightColor : MenuNormalColor);
        g.drawString("MAIN MENU", (gridXEnd + gridXStart) / 2, gridYStart + 80,  
                Graphics.HCENTER | Graphics.TOP);
        g.setColor(menuSelection >= 3 ? MenuHighlightColor : MenuNormalColor);
        g.drawString("EXIT", (gridXEnd + gridXStart) / 2, gridYStart + 100,  
                Graphics.HCENTER | Graphics.TOP);
        
        // Blanks from 5 pixels below the field to the bottom edge so the soft-key labels are drawn
        // on a clean strip.
        g.setColor(BackgroundColor);
        g.fillRect(0, gridYEnd + 5, getWidth(), getHeight() - gridYEnd - 5);

        paintSoftMenu(g, "OK", "CANCEL");
    }
    
    private void paintConfution(Graphics g){
        g.setColor(BackgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(MenuHighlightColor);
        g.drawString("Unimplemented content!", getWidth() / 2, 
                getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
    
    /**
     * Draws, in order, landed cells, the landing preview, the falling block, grid lines, the
     * frame, the score panel on the left, and the current and queued blocks on the right, so later
     * items paint over earlier ones.
     */
    private void paintGaming(Graphics g) {
        // background
        g.setColor(BackgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        // Integer division truncates: on a 176-pixel-wide canvas the span is 66, so each cell is 6
        // pixels and ten cells cover 60 of them.
        int lineWidth = (gridXEnd - gridXStart) / GridWidth;
        int lineHeight = (gridYEnd - gridYStart) / GridHeight;

        // previous blocks
        for (int i = 0; i < GridWidth; i++)
            for (int j = 0; j < GridHeight; j++)
                if (grid[i][j] > 0) {
                    // fill with color
                    int x = gridXStart + i * lineWidth,
                        y = gridYStart + j * lineHeight;
                    g.setColor(gridColors[i][j]);
                    g.fillRect(x, y, lineWidth, lineHeight);
                }
        
        // shadow current block
        Block shadowBlock = currentBlock.Clone();
        // The copy from Clone is dropped to the bottom in a dim colour to show where a hard drop
        // would land; its moveBottom return value is discarded, so no score is added while
        // painting.
        shadowBlock.Color = BlockDownTipsColor;
        shadowBlock.moveBottom(grid);
        shadowBlock.paintInGameCanvaGrid(g, gridXStart, gridYStart, lineWidth, lineHeight);
        
        // current dropping block
        currentBlock.paintInGameCanvaGrid(g, gridXStart, gridYStart, lineWidth, lineHeight);
        
        // vertical lines of grid
        g.setColor(GridColor);
        // i runs up to GridWidth inclusive because ten columns need eleven vertical lines; the
        // horizontal loop likewise draws 21.
        for (int i = 0; i <= GridWidth; i++) {
            g.drawLine(gridXStart + i * lineWidth, gridYStart, 
                            gridXStart + i * lineWidth, gridYEnd);
        }
        
        // horizontal lines of grid
        for (int j = 0; j <= GridHeight; j++) {
            g.drawLine(gridXStart, gridYStart + j * lineHeight, 
                            gridXEnd, gridYStart + j * lineHeight);
        }
        
        // grid border
        g.setColor(GridFrameColor);
        g.drawLine(gridXStart, gridYStart, gridXEnd, gridYStart);
        g.drawLine(gridXEnd, gridYStart, gridXEnd, gridYEnd);
        g.drawLine(gridXEnd, gridYEnd, gridXStart, gridYEnd);
        g.drawLine(gridXStart, gridYEnd, gridXStart, gridYStart);
        
        // level, score
        g.setColor(GamingTextColor);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("LEVEL:", 0, gridYStart, Graphics.TOP | Graphics.LEFT);
        // Each value is centred in the 55-pixel left column at gridXStart / 2, below its label.
        g.drawString(Integer.toString(level), gridXStart / 2, gridYStart + 20, Graphics.HCENTER | Graphics.TOP);
        
        // SCORE:
        g.drawString("SCORE:", 0, gridYStart + 60, Graphics.TOP | Graphics.LEFT);
        g.drawString(Long.toString(score), gridXStart / 2, gridYStart + 80, Graphics.HCENTER | Graphics.TOP);
        
        // COUNT:
        g.drawString("COUNT:", 0, gridYStart + 120, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(passedBlockCount), gridXStart / 2, gridYStart + 140, Graphics.HCENTER | Graphics.TOP);
        
        // current and upcoming blocks        
        currentBlock.paint(g, gridXEnd + 6, gridYStart, 48, 48);
        // Only the current block's 48-pixel box is outlined; the four queued blocks follow below
        // it in 50-pixel steps, starting 52 pixels down.
        g.setColor(GridColor);
        g.drawRect(gridXEnd + 6, gridYStart, 48, 48);
        
        for (int i = 0; i < this.nextBlocks.length; i++)
            nextBlocks[i].paint(g, gridXEnd + 6, gridYStart + (i + 1) * 50 + 2, 48, 48);
        
        // The left label is empty during play because the Gaming branch of keyPressed gives KeyOK
        // no action.
        paintSoftMenu(g, "", "PAUSE");
    }
    
    /**
     * Stacks the splash text downward from y = 12, with 30 pixels from the title to the first line
     * and 22 between lines.
     */
    private void paintSplash(Graphics g) {
        // background
        g.setColor(0xFFC0CB);
        g.fillRect(0, 0,  getWidth(), getHeight());
        
        g.setColor(0x000000);
        int lineGap = 22, paraGap = 26;        
        int titleGap = 30;
        
        int start = 12;
        // title
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("Tetris", getWidth() / 2, start, Graphics.HCENTER | Graphics.TOP);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        start += titleGap;
        // text
        g.drawString("Just a little game.", getWidth() / 2, start, Graphics.HCENTER | Graphics.TOP);
        start += lineGap;
        g.drawString("Hope you like it!", getWidth() / 2, start, Graphics.HCENTER | Graphics.TOP);
        start += lineGap;
    }

    /**
     * Draws the labels at the bottom-left and bottom-right corners; on every screen the left one
     * names the KeyOK action and the right one the KeyCancel action in keyPressed.
     */
    private void paintSoftMenu(Graphics g, String left, String right) {
        g.setColor(SoftBottonColor);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        g.drawString(left, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    // 
    // A timer task for block timer
    static class BlockTimerTask extends TimerTask
    {
        /**
         * Holds the canvas so the timer thread can call back into it; the task carries no other
         * state.
         */
        private GameCanvas gameCanvas;
        public BlockTimerTask(GameCanvas gameCanvas)
        {
            this.gameCanvas = gameCanvas;         
        }

        public void run()
        {
            // Runs on the Timer's background thread, not the UI event thread, which is why
            // onBlockTimer is synchronized.
            this.gameCanvas.onBlockTimer();
        }
    }
    
    /**
     * This method should be called by block timer
     */
    public synchronized void onBlockTimer() {
        // Guards against a tick that runs while the state is not Gaming, for example one already
        // in progress when the timer was cancelled.
        if (status != Gaming) return;
        
        // Uses the same land-then-move order as the Down key, so a resting block lands and the new
        // block takes this tick's step.
        checkAndReduce();
        
        // move down current block no matter if we hit the ground
        currentBlock.moveDown(grid);
        
        // repaint only queues a paint request; the drawing happens later on the UI thread.
        repaint();
    }
    
    /**
     * Lands the current block if any of its cells rests on the floor, a side edge or a filled
     * cell; otherwise it returns without changes. Landing copies the block into the grid, advances
     * the preview queue, counts the block, clears full rows, and may raise the level or end the
     * game. Both callers hold the canvas lock.
     */
    public void checkAndReduce() {
        // 
        // check first if any grid position 
        // under the currentBlock is taken
        boolean touchedBottom = false;
        // i is the column offset and j the row offset within the 4x4 pattern, matching how StartX
        // and StartY are added below.
        for (int i = 0; i < 4; i++) {
            boolean foundTouch = false;
            for (int j = 0; j < 4; j++) {
                if (Block.Patterns[currentBlock.Type][currentBlock.Rotate][i][j]
                        <= 0) continue;

                // check if any point underneath is taken
                int x = currentBlock.StartX + i, 
                    y = currentBlock.StartY + j + 1;
                // The cell one row below is blocked if it lies outside the columns, below the last
                // row, or is filled; grid is read only for y >= 0, so cells of a block still above
                // the top cause no out-of-range access.
                if (x < 0 || x >= GridWidth || y >= GridHeight 
                    || (y >= 0 && grid[x][y] > 0)) {
                    foundTouch = true;
                    break;
                } 
            }
            
            // find blocks in grid to stop downing by one line
            if (foundTouch) {
                touchedBottom = true;
                break;
            }
        }

        if (!touchedBottom) return;
        
        //
        // Get the full line(s) to clear and update the score and other values.
        
        // Fill the parts of currentBlock into grid if touchedBottom == true
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (Block.Patterns[currentBlock.Type][currentBlock.Rotate][i][j] > 0) {
                            int x = currentBlock.StartX + i, 
                                y = currentBlock.StartY + j;
                            
                            // game end
                            if (y < 0) {
                                // A landed cell above row 0 means the stack has reached the top,
                                // so the game ends here, before the queue advances or any row is
                                // cleared.
                                endGame();
                                return;
                            }
                            else {
                                grid[x][y] = 1;
                                gridColors[x][y] = currentBlock.Color;
                            }
                        }
            }
        }
        
        //
        // Move to next
        
        currentBlock = nextBlocks[0];
        // Shifts the queue forward by one, so nextBlocks[1] becomes nextBlocks[0], and so on.
        for (int i = 0; i < nextBlocks.length - 1; i++) {
            nextBlocks[i] = nextBlocks[i + 1];
        }
        nextBlocks[nextBlocks.length - 1] = Block.CreateRandomBlock();
        
        // up count
        passedBlockCount++;
        
        // Clear the full lines
        // check from bottom to top
        for (int i = GridHeight - 1; i >= 0; ) {
            // Rows are scanned from the bottom, and i is decremented only when the row is not
            // full: after a full row is removed, the row above drops into index i and must be
            // checked again.
            boolean line_full = true;
            for (int j = 0; j < GridWidth; j++) {
                if (grid[j][i] <= 0) {
                    line_full = false;
                    break;
                }
            }

            // Each cleared row adds 10 points per level; for example, two rows at level 3 add 60.
            if (line_full) {
                // update the score
                score += (10 * level);

                // move down the upper lines to fill the line
                for (int k = i; k >= 1; k--) {
                    // Copies every row above i down by one, colours included, so the rows above
                    // the cleared one fall into place.
                    for (int l = 0; l < GridWidth; l++) {
                        grid[l][k] = grid[l][k-1];
                        gridColors[l][k] = gridColors[l][k-1];
                    }
                }
                
                // Row 0 has nothing above it to copy from, so it is emptied explicitly.
                for (int k = 0; k < GridWidth; k++)  
                    grid[k][0] = 0;
            } else {
                i--;
            }
        }
        
        // move to the next level once enough blocks have passed
        if ( (passedBlockCount / BlockCountPerLevel + 1) > level) {
            // The level rises once every BlockCountPerLevel landings counted from 0: at level 1
            // the 30th block gives 30/30+1 = 2 > 1. From a higher menu level it waits for the
            // count to catch up, so level 5 needs 150. Reaching the threshold at maxLevel, such as
            // 300 blocks at level 10, ends the game instead.
            if (level >= maxLevel) { 
                // end game
                endGame();
                
                return;
            } else {
                level++;
                
                this.blockTimer.cancel();
                this.blockTimer = new Timer();
                // The new timer's first tick waits one full period at the faster interval, unlike
                // startNewGame and restoreGame, whose first tick is immediate.
                this.blockTimer.scheduleAtFixedRate(new BlockTimerTask(this), getBlockTimerTicksByLevel(), getBlockTimerTicksByLevel());
            }
        }
    }
    
}
