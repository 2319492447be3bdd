/*
 * Starts the app on a Reader screen that is built once, and saves its state on pause or destroy.
 * launch swaps in a chess screen or one of five pixel screens. If building a screen throws, it
 * shows the Reader with the error text instead.
 */
package ikra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IkraMidlet extends MIDlet {

    Reader r;

    protected void startApp() {
        if (r == null) r = new Reader(this);
        Display.getDisplay(this).setCurrent(r);
    }

    protected void pauseApp() {
        if (r != null) r.saveState();
    }

    protected void destroyApp(boolean unconditional) {
        if (r != null) r.saveState();
    }

    void showReader() {
        Display.getDisplay(this).setCurrent(r);
    }

    // -100 opens chess, -101..-105 open the pixel screens.
    void launch(int id) {
        Display d = Display.getDisplay(this);
        try {
            if (id == -100) d.setCurrent(new ChessScreen(this));
            else if (id <= -101 && id >= -105) d.setCurrent(new PixelScreen(this, -101 - id));
        } catch (Throwable t) {
            r.err = Reader.cat("Açılamadı: ", String.valueOf(t));
            d.setCurrent(r);
            r.repaint();
        }
    }

    void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
