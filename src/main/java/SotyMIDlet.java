/*
 * Starts the game: the first startApp creates and displays a MainGameCanvas, and later calls go to
 * showNotify. pauseApp calls hideNotify, and destroyApp requests state 3.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SotyMIDlet extends MIDlet {
    private GameBase game;

    @Override public void startApp() {
        if (game == null) {
            game = new MainGameCanvas(this);
            Display.getDisplay(this).setCurrent(game);
        } else {
            game.showNotify();
        }
    }

    @Override public void destroyApp(boolean unconditional) {
        game.requestStateChange(3);
    }

    @Override public void pauseApp() {
        game.hideNotify();
    }
}
