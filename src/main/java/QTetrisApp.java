/*
 * Creates the game canvas once when the MIDlet is constructed and shows it whenever the platform
 * starts or resumes the app; pausing and destroying do nothing here.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class QTetrisApp extends MIDlet {
    
    // the gaming canvas
    private GameCanvas gameCanvas;
    
    public QTetrisApp() {
        gameCanvas = new GameCanvas(this);
    }
    
    // Must implement abstract methods
    protected void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(gameCanvas);
    }
    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {}
    
}
