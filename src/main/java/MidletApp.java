/*
 * Runs one game canvas as a MIDlet. The constructor builds the canvas and starts its thread,
 * startApp shows it and clears the shared hidden flag, pauseApp hides it and sets that flag, and
 * destroyApp stops the game and drops both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MidletApp extends MIDlet {
    public static GameScreen gameCanvas;
    public static Display display;
    
    public final void startApp() {
        if (display.getCurrent() != gameCanvas) {
            display.setCurrent(gameCanvas);
        }
        GameScreen.hidden = false;
    }
    
    public final void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
        notifyPaused();
        GameScreen.hidden = true;
    }
    
    public final void destroyApp(final boolean unconditional) {
        if (gameCanvas != null) {
            GameScreen.stopGame();
        }
        // Clearing the statics after stopping means a repeated destroy or exit call skips stopGame
        // through the null checks.
        gameCanvas = null;
        
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        
        notifyDestroyed();
    }
    
    public final void exit() {
        destroyApp(false);
    }
    
    public MidletApp() {
        display = Display.getDisplay(this);
        try {
            gameCanvas = new GameScreen(this);
            GameScreen.gameThread.start();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
}
