/*
 * Tests the pixel-art screen through the emulator, pressing keys and commands as a user would and
 * checking the screen's canvas bytes, colour, tool, undo history, zoom, export scale and canvas
 * size. Before each test the emulator starts, the stored canvases are removed, and `reopen` walks
 * the reader's menu to a fresh `PixelScreen` held in `ps`. Helpers read cells row by row from
 * `ps.data`. Save tests wait for the background save to finish, then read the PNG back from the
 * emulator's SD card folder with ImageIO.
 */
package ikra;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class PixelTest {

    IkraMidlet m;
    PixelScreen ps;

    /** Donatılar › Piksel Sanat › 15x15 in the reader, with no saved canvases. */
    @Before
    public void open() throws Exception {
        m = Emu.start();
        Emu.run(() -> m.showReader());
        Emu.showing(m.r);
        // the screen hidden just now has saved its canvas: that goes too
        try {
            // The store may not exist yet, so any exception from the delete is ignored.
            RecordStore.deleteRecordStore("ikrapx");
        } catch (Exception none) {
        }
        ps = reopen(0);
    }

    /**
     * Goes to the reader's root, jumps to Donatılar with 'd', opens two folder levels and moves
     * down `size` rows before opening; 0 gives 15x15, 1 gives 30x30 and 4 gives 90x90 in these
     * tests.
     */
    PixelScreen reopen(int size) throws Exception {
        Emu.run(() -> m.showReader());
        Emu.showing(m.r);
        Emu.run(() -> m.r.goHome());
        Emu.key('d');
        Emu.game(Canvas.RIGHT);
        Emu.game(Canvas.DOWN);
        Emu.game(Canvas.RIGHT);
        Emu.game(Canvas.DOWN, size);
        Emu.game(Canvas.FIRE);
        return (PixelScreen) Emu.shown(PixelScreen.class);
    }

    /**
     * Cells are stored row-major, so (x, y) sits at y * size + x.
     */
    int at(int x, int y) {
        return ps.data[y * ps.size + x];
    }

    int count(int c) {
        int n = 0;
        for (int i = 0; i < ps.data.length; i++) if (ps.data[i] == c) n++;
        return n;
    }

    @Test
    public void drawWithEachTool() throws Exception {
        assertEquals(15, ps.size);
        // The cursor starts at the centre, (7,7) on a 15x15 canvas, and colour 1 is the starting
        // colour.
        Emu.game(Canvas.FIRE);
        assertEquals(1, at(7, 7));
        Emu.game(Canvas.RIGHT);
        Emu.key(' ');
        assertEquals(1, at(8, 7));
        Emu.key('t');
        Emu.game(Canvas.FIRE);
        assertEquals(0, at(8, 7));
        Emu.key('t');
        ps.color = 2;
        Emu.game(Canvas.FIRE);
        // The fill starts at the blank (8,7), which connects to every cell except the one painted
        // at (7,7): 225 - 1 = 224.
        assertEquals(224, count(2));
        Emu.key('t');
        assertEquals("Damlalık", PixelScreen.TN[ps.tool]);
        Emu.game(Canvas.LEFT);
        Emu.game(Canvas.FIRE);
        assertEquals(1, ps.color);
        assertEquals(0, ps.tool);
        // With 'p' on, each move paints. (7,7) plus the three cells passed makes 4 of colour 1.
        // The move after the second 'p' leaves (7,11) in fill colour 2.
        Emu.key('p');
        Emu.game(Canvas.DOWN, 3);
        Emu.key('p');
        Emu.game(Canvas.DOWN);
        assertEquals(4, count(1));
        assertEquals(2, at(7, 11));
    }

    @Test
    public void paletteChoosesTheColour() throws Exception {
        Emu.key('c');
        assertTrue(ps.palMode);
        // The palette has four columns. From 1, RIGHT gives 2, DOWN twice gives 10, LEFT twice
        // gives 8, and UP three times passes row 0.
        Emu.game(Canvas.RIGHT);
        Emu.game(Canvas.DOWN, 2);
        Emu.game(Canvas.LEFT, 2);
        Emu.game(Canvas.UP, 3);
        assertEquals(28, ps.color); // wraps: column 0, row 7
        Emu.key('c');
        assertFalse(ps.palMode);
        Emu.game(Canvas.FIRE);
        assertEquals(28, at(7, 7));
        Emu.cmd(ps.cmdColor);
        Emu.game(Canvas.RIGHT);
        Emu.game(Canvas.FIRE);
        // When the palette is opened by command, FIRE both picks the colour and closes it.
        assertFalse(ps.palMode);
        assertEquals(29, ps.color);
    }

    @Test
    public void undoTakesBackStrokesAndClear() throws Exception {
        Emu.game(Canvas.FIRE);
        Emu.key('p');
        Emu.game(Canvas.RIGHT, 4);
        Emu.key('p');
        assertEquals(5, count(1));
        // The single dot and the whole pen stroke each make one entry.
        assertEquals(2, ps.undo.size());
        Emu.key('z');
        assertEquals(1, count(1));
        Emu.cmd(ps.cmdClear);
        assertEquals(0, count(1));
        Emu.cmd(ps.cmdUndo);
        assertEquals(1, count(1));
        // Alternating colours makes each press change the cell. The history stops at 25 entries,
        // not 30.
        for (int i = 0; i < 30; i++) {
            ps.color = 2 + i % 2;
            Emu.game(Canvas.FIRE);
        }
        assertEquals(25, ps.undo.size());
    }

    @Test
    public void zoomSizeAndScale() throws Exception {
        assertEquals(14, ps.zoom);
        Emu.key('o');
        assertEquals(10, ps.zoom);
        Emu.cmd(ps.cmdZoom);
        assertEquals(8, ps.zoom);
        Emu.cmd(ps.cmdScale);
        // One step from the starting scale index gives 16, and the next wraps to index 0, which is
        // 1.
        assertEquals(16, PixelScreen.OS[ps.scaleIndex]);
        Emu.cmd(ps.cmdScale);
        assertEquals(1, PixelScreen.OS[ps.scaleIndex]);
        Emu.cmd(ps.cmdSize);
        assertEquals(30, ps.size);
        assertEquals(6, ps.zoom);
        assertEquals(900, ps.data.length);
        // a held arrow goes one cell at first, then four
        int code = ps.getKeyCode(Canvas.DOWN);
        Emu.key(code);
        for (int i = 0; i < 4; i++) Emu.run(() -> ps.keyRepeated(code));
        assertEquals(15 + 1 + 3 + 4, ps.cy);
        // Four more size steps cycle back to 15, and the zoom returns to its 15x15 value.
        for (int i = 0; i < 4; i++) Emu.cmd(ps.cmdSize);
        assertEquals(15, ps.size);
        assertEquals(14, ps.zoom);
    }

    @Test
    public void canvasesAndSettingsComeBack() throws Exception {
        Emu.game(Canvas.FIRE);
        Emu.cmd(ps.cmdScale);
        ps.color = 5;
        Emu.cmd(ps.cmdSize);
        Emu.game(Canvas.FIRE);
        assertEquals(5, at(15, 15));
        // Key 8 leaves for the reader. Reopening the 30x30 entry must restore that canvas, the
        // colour and the scale index, which is 3 after one step.
        Emu.key(8);
        Emu.showing(m.r);
        ps = reopen(1);
        assertEquals(30, ps.size);
        assertEquals(5, at(15, 15));
        assertEquals(1, count(5));
        assertEquals(5, ps.color);
        assertEquals(3, ps.scaleIndex);
        Emu.cmd(ps.cmdSize);
        Emu.cmd(ps.cmdSize);
        Emu.cmd(ps.cmdSize);
        Emu.cmd(ps.cmdSize);
        assertEquals(15, ps.size);
        // Each size has its own canvas: back at 15x15 only the first dot is there.
        assertEquals(1, at(7, 7));
        assertEquals(1, count(1));
    }

    File save() throws Exception {
        Emu.key('k');
        // The save runs while `saving` is true. The wait is up to about ten seconds before the
        // test requires it to be done.
        for (int i = 0; i < 1000 && ps.saving; i++) Thread.sleep(10);
        assertFalse(ps.saving);
        assertTrue(ps.msg, ps.msg.startsWith("Kaydedildi: "));
        // "Kaydedildi: " is 12 characters, so the rest of the message is the file name.
        File f = new File(Emu.home, ".microemulator/filesystem/SDCard/BlackBerry/pictures/" + ps.msg.substring(12));
        assertTrue(f.getPath(), f.isFile());
        return f;
    }

    @Test
    public void savedPngHasTheCanvasAtTheChosenScale() throws Exception {
        Emu.game(Canvas.FIRE);
        ps.color = 10;
        Emu.game(Canvas.RIGHT);
        Emu.game(Canvas.FIRE);
        Emu.cmd(ps.cmdScale);
        Emu.cmd(ps.cmdScale);
        // Three steps from index 2 wrap to index 1, a scale of 4. So 15 cells become 60 pixels,
        // and pixel (x, y) shows cell (x/4, y/4).
        Emu.cmd(ps.cmdScale);
        File f = save();
        assertTrue(f.getName(), f.getName().startsWith("piksel_15x15_x4_"));
        BufferedImage im = ImageIO.read(f);
        assertEquals(60, im.getWidth());
        assertEquals(60, im.getHeight());
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 60; x++)
                assertEquals(x + "," + y, PixelScreen.PAL[at(x / 4, y / 4)], im.getRGB(x, y) & 0xFFFFFF);
    }

    @Test
    public void scaleIsHalvedPast1024Pixels() throws Exception {
        ps = reopen(4);
        assertEquals(90, ps.size);
        Emu.game(Canvas.FIRE);
        // 90 cells at scale 16 would be 1440 pixels. The file is halved to scale 8, which gives
        // 720.
        Emu.cmd(ps.cmdScale);
        assertEquals(16, PixelScreen.OS[ps.scaleIndex]);
        File f = save();
        assertTrue(f.getName(), f.getName().startsWith("piksel_90x90_x8_"));
        BufferedImage im = ImageIO.read(f);
        assertEquals(720, im.getWidth());
        // The painted centre cell (45,45) covers pixels 360 to 367. Pixel 368 already belongs to
        // the blank cell 46.
        assertEquals(0, im.getRGB(45 * 8 + 7, 45 * 8 + 7) & 0xFFFFFF);
        assertEquals(0xFFFFFF, im.getRGB(45 * 8 + 8, 45 * 8) & 0xFFFFFF);
    }

    @Test
    public void saveReportsWhenNoFolderCanBeWritten() throws Exception {
        File fs = new File(Emu.home, ".microemulator/filesystem");
        String[] roots = {"SDCard", "store"};
        // Both storage roots are moved out so the save has nowhere to write. The finally block
        // puts them back for the other tests.
        for (int i = 0; i < 2; i++) assertTrue(new File(fs, roots[i]).renameTo(new File(Emu.home, roots[i])));
        try {
            Emu.key('k');
            for (int i = 0; i < 1000 && ps.saving; i++) Thread.sleep(10);
            assertTrue(ps.msg, ps.msg.startsWith("Kaydedilemedi: "));
        } finally {
            for (int i = 0; i < 2; i++) assertTrue(new File(Emu.home, roots[i]).renameTo(new File(fs, roots[i])));
        }
    }

    @Test
    public void fillStaysInsideFourWayBounds() {
        // a ring of colour 1 around (2,2)..(4,4) with a diagonal gap at its corner
        for (int i = 1; i <= 5; i++) {
            ps.data[1 * 15 + i] = 1;
            ps.data[5 * 15 + i] = 1;
            ps.data[i * 15 + 1] = 1;
            ps.data[i * 15 + 5] = 1;
        }
        // Opening the corner (5,5) leaves only a diagonal gap. (5,4) and (4,5) stay 1, so a
        // four-way fill from inside reaches just the nine cells (2..4, 2..4).
        ps.data[5 * 15 + 5] = 0;
        ps.data[4 * 15 + 5] = 1;
        ps.fill(3, 3, 7);
        assertEquals(9, count(7));
        ps.fill(0, 0, 8);
        // The outside fill reaches every cell that is neither ring nor inside, including the open
        // corner.
        assertEquals(225 - 9 - count(1), count(8));
        ps.fill(14, 14, 8);
        // Filling a region that is already colour 8 with 8 must leave the count unchanged.
        assertEquals(225 - 9 - count(1), count(8));
    }

    @Test
    public void runLengthRecordRoundTripsAndDamageGivesBlank() throws Exception {
        for (int i = 0; i < 225; i += 7) ps.data[i] = (byte) (i % 32);
        byte[] d = ps.data;
        ps.persist();
        // The array read back must match the canvas that was persisted.
        assertArrayEquals(d, ps.loadData(15));
        byte[][] bad = {{1, 100, 0}, {1, (byte) 225, 40, 0}, {1, 100, 0, 100}, {}};
        for (int i = 0; i < bad.length; i++) {
            RecordStore rs = RecordStore.openRecordStore("ikrapx", true);
            // Each damaged record is written over record 2. Loading must then give a blank
            // 225-byte canvas rather than fail.
            rs.setRecord(2, bad[i], 0, bad[i].length);
            rs.closeRecordStore();
            assertArrayEquals(new byte[225], ps.loadData(15));
        }
    }
}
