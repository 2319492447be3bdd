/*
 * Tests the book reader through the emulator: the root menu and folder keys, page wrapping and
 * scrolling, links with back, next and previous topics, night mode, font size, and state kept
 * across restarts. Setup clears `m.r` so `startApp` builds a fresh `Reader`, and it deletes the
 * "ikra" store both before and after, because hiding the old reader saves its state again.
 * `restart` destroys and restarts the MIDlet so saved state is read back. Other tests build a
 * `Reader` directly to check how it loads a missing menu or damaged state.
 */
package ikra;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class ReaderTest {

    IkraMidlet m;
    Reader r;

    /** A first start: no saved state, the reader that startApp creates. */
    @Before
    public void start() throws Exception {
        m = Emu.start();
        m.r = null;
        clear();
        m.startApp();
        // the reader shown before is hidden now, and saves its state: that goes too
        r = m.r;
        Emu.showing(r);
        clear();
    }

    /** Deletes the reader's record store, closing it as often as a failed load left it open. */
    static void clear() throws Exception {
        // Opening raises the store's open count. It is closed until closing throws, because the
        // store can only be deleted once fully closed.
        RecordStore rs = RecordStore.openRecordStore("ikra", true);
        try {
            while (true) rs.closeRecordStore();
        } catch (Exception closed) {
        }
        RecordStore.deleteRecordStore("ikra");
    }

    Reader restart() throws Exception {
        m.destroyApp(true);
        m.r = null;
        m.startApp();
        Emu.showing(m.r);
        return m.r;
    }

    /** Root › Notlar › "Java ME ile program", page 6. */
    void openJava() throws Exception {
        Emu.key('n');
        Emu.game(Canvas.RIGHT);
        Emu.game(Canvas.FIRE);
        assertEquals(6, r.pageId);
    }

    @Test
    public void startListsRootRowsThenTools() {
        // -1 marks the root. Its rows are the menu's top entries followed by the Donatılar tools
        // row.
        assertEquals(-1, r.curFolder);
        String[] t = {"Başlangıç", "Şiirler", "Notlar", "Çorba tarifi", "Özet", "Donatılar"};
        assertEquals(t.length, r.nItems);
        for (int i = 0; i < t.length; i++) assertEquals(t[i], r.itemTitle(i));
        assertEquals(0, r.sel);
        assertEquals(320, r.getWidth());
        assertEquals(240, r.getHeight());
    }

    @Test
    public void menuKeysWrapOpenLeaveAndJump() throws Exception {
        // Selection wraps both ways: UP from the first row goes to the last, and DOWN from the
        // last goes back to the first.
        Emu.game(Canvas.UP);
        assertEquals(5, r.sel);
        Emu.game(Canvas.DOWN);
        assertEquals(0, r.sel);
        Emu.key('\u015f'); // ş
        assertEquals("Şiirler", r.itemTitle(r.sel));
        Emu.key(10);
        assertEquals("Şiirler", r.rTitle[r.curFolder]);
        Emu.game(Canvas.DOWN);
        Emu.game(Canvas.RIGHT);
        assertEquals("Kısa şiirler", r.rTitle[r.curFolder]);
        assertEquals(2, r.nItems);
        // LEFT returns to the parent with the folder just left selected. Back at the root, the
        // selection is row 1, Şiirler.
        Emu.game(Canvas.LEFT);
        assertEquals("Kısa şiirler", r.itemTitle(r.sel));
        Emu.cmd(r.cmdBack);
        assertEquals(-1, r.curFolder);
        assertEquals(1, r.sel);
        // Plain 'c' reaches Çorba tarifi, and the key Ö reaches Özet.
        Emu.key('c');
        assertEquals("Çorba tarifi", r.itemTitle(r.sel));
        Emu.key('\u00d6'); // Ö
        assertEquals("Özet", r.itemTitle(r.sel));
        Emu.key(' ');
        assertEquals(5, r.sel);
    }

    @Test
    public void pageIsWrappedToTheWidthAndScrolls() throws Exception {
        openJava();
        assertTrue(r.pageMode);
        assertEquals("Java ME ile program", r.pageTitle);
        assertEquals("Java ME ile program", r.lineText[0]);
        assertEquals('H', r.lineKind[0]);
        // every wrapped line fits, and the lines of a record give back its text
        for (int i = 0; i < r.nLines; i++) {
            // Heading kinds 'H' and 'h' use the bold font. Each line must fit the inner width less
            // 6 and its kind's indent.
            char k = (char) r.lineKind[i];
            Font f = k == 'H' || k == 'h' ? r.boldFont : r.normalFont;
            assertTrue(r.lineText[i], f.stringWidth(r.lineText[i]) <= r.innerW() - 6 - Reader.indentOf(k));
        }
        StringBuffer rec = new StringBuffer(r.lineText[1]);
        // A lineFirst of 0 marks a line that continues the record above. Joining them with spaces
        // must give back the record's text after its first character.
        for (int i = 2; r.lineFirst[i] == 0; i++) rec.append(' ').append(r.lineText[i]);
        assertEquals(0, r.lineFirst[2]);
        assertEquals(r.recs[2].substring(1), rec.toString());
        assertTrue(r.totalH > r.viewH());
        Emu.game(Canvas.DOWN);
        // One DOWN scrolls three line heights. Space then scrolls a view height less one line, and
        // fifty UPs stop at 0.
        assertEquals(3 * r.lh, r.scrollY);
        Emu.key(' ');
        assertEquals(3 * r.lh + r.viewH() - r.lh, r.scrollY);
        Emu.game(Canvas.UP, 50);
        assertEquals(0, r.scrollY);
    }

    @Test
    public void missingPageShowsErrorThatAnyKeyDismisses() throws Exception {
        Emu.run(() -> r.openPage(999, false, 0));
        assertEquals("Sayfa bulunamadı", r.err);
        assertFalse(r.pageMode);
        Emu.key('x');
        assertNull(r.err);
    }

    @Test
    public void linksAreChosenOpenedAndBackReturnsToScrollAndLink() throws Exception {
        Emu.key('o');
        Emu.game(Canvas.FIRE);
        assertEquals("Özet", r.pageTitle);
        assertTrue(r.linkMode);
        assertEquals(5, r.nLinks);
        // Moving to the last of five links scrolls the page. Back from the linked page must
        // restore both that scroll and that link.
        Emu.game(Canvas.DOWN, 4);
        assertEquals(4, r.curLink);
        int sc = r.scrollY;
        assertTrue(sc > 0);
        Emu.game(Canvas.FIRE);
        assertEquals(9, r.pageId);
        assertFalse(r.linkMode);
        Emu.cmd(r.cmdBack);
        assertEquals(10, r.pageId);
        assertEquals(sc, r.scrollY);
        assertEquals(4, r.curLink);
        Emu.key(8);
        assertFalse(r.pageMode);
    }

    @Test
    public void nextAndPreviousTopics() throws Exception {
        openJava();
        assertFalse(r.linkMode);
        assertTrue(r.hasNextCmd);
        assertFalse(r.hasPrevCmd);
        // RIGHT is pressed until the page changes, at most 30 times. Page 6 has no previous topic
        // and page 8 has no next.
        for (int i = 0; i < 30 && r.pageId == 6; i++) Emu.game(Canvas.RIGHT);
        assertEquals(7, r.pageId);
        assertTrue(r.hasPrevCmd);
        Emu.game(Canvas.LEFT);
        assertEquals(6, r.pageId);
        Emu.cmd(r.cmdNext);
        Emu.cmd(r.cmdNext);
        assertEquals(8, r.pageId);
        assertFalse(r.hasNextCmd);
        Emu.cmd(r.cmdPrev);
        assertEquals(7, r.pageId);
    }

    @Test
    public void nightModeByKeyAndCommand() throws Exception {
        openJava();
        Emu.key('n');
        assertTrue(r.night);
        Emu.cmd(r.cmdNight);
        assertFalse(r.night);
    }

    @Test
    public void fontSizeRewrapsAtTheSameRelativePlace() throws Exception {
        openJava();
        Emu.game(Canvas.DOWN, 5);
        int pct = r.scrollY * 100 / r.totalH, lines = r.nLines, lh = r.lh;
        Emu.key('f');
        assertEquals(1, r.fsize);
        assertTrue(r.lh > lh);
        assertTrue(r.nLines > lines);
        // The scroll position as a percentage of the total height must stay within one point after
        // rewrapping.
        assertEquals(pct, r.scrollY * 100 / r.totalH, 1);
        Emu.cmd(r.cmdFont);
        // Two more steps wrap the font size back to 0.
        Emu.cmd(r.cmdFont);
        assertEquals(0, r.fsize);
    }

    @Test
    public void stateIsKeptAndTheNextStartOffersResume() throws Exception {
        openJava();
        Emu.key('n');
        Emu.key('f');
        Emu.game(Canvas.DOWN, 2);
        int sc = r.scrollY;
        r = restart();
        assertTrue(r.night);
        assertEquals(1, r.fsize);
        assertEquals("» Devam: Java ME ile program", r.itemTitle(0));
        // After a restart the resume row is added in front, making seven root rows. Choosing it
        // reopens page 6 at the saved scroll.
        assertEquals(7, r.nItems);
        Emu.game(Canvas.FIRE);
        assertEquals(6, r.pageId);
        assertEquals(sc, r.scrollY);
    }

    @Test
    public void homeGoesToRootAndExitSaves() throws Exception {
        openJava();
        Emu.cmd(r.cmdHome);
        assertFalse(r.pageMode);
        assertEquals(-1, r.curFolder);
        // Home empties the back stack (sp 0) and returns to the root.
        assertEquals(0, r.sp);
        assertEquals("» Devam: Java ME ile program", r.itemTitle(0));
        Emu.game(Canvas.FIRE);
        Emu.game(Canvas.DOWN);
        int sc = r.scrollY;
        Emu.cmd(r.cmdExit);
        // Exit saves the state, so a new Reader reads back the last page and scroll.
        Reader again = new Reader(m);
        assertEquals(6, again.lastPage);
        assertEquals(sc, again.lastScroll);
    }

    @Test
    public void brokenOrMissingMenuIsReported() throws Exception {
        // The menu resource is renamed away, and then replaced by a line holding only one tab.
        // Both cases must report an error, and the second must leave no rows. The finally block
        // restores the original file.
        File m0 = new File("target/classes/m"), keep = new File("target/classes/m.keep");
        assertTrue(m0.renameTo(keep));
        try {
            assertTrue(new Reader(m).err.startsWith("Menü yüklenemedi: "));
            FileOutputStream o = new FileOutputStream(m0);
            o.write("0\tyalnız bir sekme\n".getBytes("UTF-8"));
            o.close();
            Reader bad = new Reader(m);
            assertTrue(bad.err.startsWith("Menü yüklenemedi: "));
            assertEquals(0, bad.nItems);
        } finally {
            m0.delete();
            assertTrue(keep.renameTo(m0));
        }
    }

    @Test
    public void damagedOrOutOfRangeStateFallsBackToDefaults() throws Exception {
        Emu.record("ikra", new byte[] {1, 7, 0, 0, 0, 4, 0, 0, 0, 9, 0, 1, 'X'});
        Reader a = new Reader(m);
        // The first record loads with night on, font size 0 and "X" as the resume title. A
        // one-byte record gives no last page and the six plain root rows.
        assertTrue(a.night);
        assertEquals(0, a.fsize);
        assertEquals("» Devam: X", a.itemTitle(0));
        Emu.record("ikra", new byte[] {1});
        a = new Reader(m);
        assertEquals(-1, a.lastPage);
        assertEquals(6, a.nItems);
    }
}
