package ikra;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts IkraMidlet in MicroEmulator, headless, as the start does, and drives its screens. */
final class Emu {

    static IkraMidlet app;
    static File home;

    static IkraMidlet start() throws Exception {
        // a MIDlet that the last test ended is started anew
        if (app == null || MIDletBridge.getMIDletContext(app) == null) {
            home = new File("target/phone-" + System.nanoTime());
            new File(home, ".microemulator/filesystem/SDCard/BlackBerry").mkdirs();
            new File(home, ".microemulator/filesystem/store/home/user").mkdirs();
            System.setProperty("user.home", home.getAbsolutePath());
            Headless.main(new String[] {"--appclassloader", "system", "--device", "ikra/device.xml",
                "--impl", "org.microemu.cldc.file.FileSystem", "ikra.IkraMidlet"});
            app = (IkraMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return app;
    }

    static Displayable current() {
        return Display.getDisplay(app).getCurrent();
    }

    /** Waits until d is shown, as setCurrent takes effect on the event thread. */
    static void showing(Displayable d) throws InterruptedException {
        for (int i = 0; i < 500 && current() != d; i++) Thread.sleep(10);
        assertTrue(current() == d);
        sync();
    }

    /** Waits until the screen shown is of class k. */
    static Displayable shown(Class k) throws InterruptedException {
        for (int i = 0; i < 500 && !k.isInstance(current()); i++) Thread.sleep(10);
        assertTrue(k.getName(), k.isInstance(current()));
        return current();
    }

    static DisplayAccess da() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    /** Presses a key on the current screen, as the phone's keypad does. */
    static void key(int code) throws InterruptedException {
        da().keyPressed(code);
        sync();
    }

    /** Waits until the event thread has handled what was queued before. */
    static void sync() throws InterruptedException {
        run(() -> { });
    }

    /** Presses the key of a game action (Canvas.UP ...) on the current screen, times times. */
    static void game(int action, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) key(((Canvas) current()).getKeyCode(action));
    }

    static void game(int action) throws InterruptedException {
        game(action, 1);
    }

    /** Picks a command from the current screen's soft-key menu. */
    static void cmd(Command c) throws InterruptedException {
        final Displayable d = current();
        run(() -> ((CommandListener) d).commandAction(c, d));
    }

    /** Runs r on the event thread, where the phone delivers keys and commands, and waits. */
    static void run(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(app).callSerially(() -> {
            r.run();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Sets record 1 of record store name to b. */
    static void record(String name, byte[] b) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() >= 1) rs.setRecord(1, b, 0, b.length);
        else rs.addRecord(b, 0, b.length);
        rs.closeRecordStore();
    }
}
