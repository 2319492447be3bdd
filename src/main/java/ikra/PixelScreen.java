/*
 * Runs a pixel-art editor on a canvas: a square grid of palette indices (data) is edited with a
 * key-driven cursor and tools, drawn as a zoomed, scrolled slice, and kept in a record store. Keys
 * go through keyPressed and keyRepeated into handle, which moves the cursor, calls apply or routes
 * to commandAction. Edits call snap first so doUndo can restore an earlier grid. Settings and one
 * run-length-encoded grid per canvas size are written by persist and read back by loadSettings and
 * loadData. Saving as PNG copies the grid, then run builds the scaled image on its own thread and
 * reports through msg.
 */
package ikra;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** Büyük renk tuvaliyle piksel sanatı editörü (ayrı ekran). */
final class PixelScreen extends Canvas implements CommandListener, Runnable {

    /**
     * Thirty-two colours; every cell byte indexes this table, which is why loadData and
     * loadSettings accept only 0 to 31 and the palette panel draws a 4 by 8 grid.
     */
    static final int[] PAL = {
        0xFFFFFF,0x000000,0x7F7F7F,0xC3C3C3,0x880015,0xED1C24,0xFF7F27,0xFFF200,
        0x22B14C,0xB5E61D,0x00A2E8,0x99D9EA,0x3F48CC,0x7092BE,0xA349A4,0xC8BFE7,
        0xB97A57,0xFFAEC9,0xFFC90E,0xEFE4B0,0x5C3317,0x9C5A3C,0xF5D0A9,0xE8A87C,
        0x0B3D0B,0x4B8B3B,0x0A2A6B,0x5DADE2,0x4A235A,0x8E44AD,0xC0392B,0x1ABC9C };

    /**
     * Canvas edge lengths in cells; sizeIndex picks one, and each size keeps its own grid in
     * record 2 + sizeIndex.
     */
    static final int[] NS = {15, 30, 45, 60, 90};          // boyutlar
    static final int[] ZS = {14, 10, 8, 6, 5, 4, 3, 2};    // izin verilen kare boyları
    static final int[] OS = {1, 4, 8, 16};                 // dışa aktarma büyütmesi
    /**
     * Tool codes index this array: code 1 writes index 0, code 2 flood-fills, code 3 picks up the
     * cell's colour; apply and handle test these numbers directly.
     */
    static final String[] TN = {"Kalem", "Silgi", "Kova", "Damlalık"};

    /**
     * Screen rectangle for the grid in pixels; setSize picks a zoom from AW, and setupView derives
     * how many cells fit in AW by AH.
     */
    static final int AX = 2, AY = 18, AW = 224, AH = 220;  // tuval alanı

    IkraMidlet app;
    Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    int sizeIndex, size;
    /**
     * zoomIndex indexes ZS and scaleIndex indexes OS; both, together with color, are stored as
     * record 1.
     */
    int zoomIndex, scaleIndex = 2;
    int color = 1;
    int tool;
    int cx, cy;          // imleç (tam boyutlu tuval üzerinde)
    int ox, oy;          // kaydırma ofseti (görünür alan)
    int vw, vh;          // görünür dilim boyutu (hücre)
    int zoom;
    byte[] data;
    boolean pen, palMode;
    /**
     * Snapshots of data taken before edits, newest last, capped at 25 by snap.
     */
    Vector undo = new Vector();
    /**
     * True when the next pen or eraser change must take a snapshot first; it is cleared after that
     * snapshot, so a pen-down drag becomes a single undo step.
     */
    boolean needSnap = true;
    String msg = "";
    /**
     * Counts keyRepeated calls since the last keyPressed, so held arrows can speed up.
     */
    int repeat;
    /**
     * Set while run is exporting; a further save command is ignored until run clears it.
     */
    boolean saving;
    // the canvas and its size as they were when the export began
    byte[] expData;
    int expSize;

    Command cmdBack = new Command("Geri (menü)", Command.BACK, 1);
    Command cmdTool = new Command("Araç değiştir", Command.SCREEN, 2);
    Command cmdPen = new Command("Kalem basılı/kalkık", Command.SCREEN, 3);
    Command cmdColor = new Command("Renk seç", Command.SCREEN, 4);
    Command cmdUndo = new Command("Geri al", Command.SCREEN, 5);
    Command cmdSave = new Command("Kaydet (PNG)", Command.SCREEN, 6);
    Command cmdZoom = new Command("Kare boyu", Command.SCREEN, 7);
    Command cmdScale = new Command("Çıktı ölçeği", Command.SCREEN, 8);
    Command cmdSize = new Command("Tuval boyutu", Command.SCREEN, 9);
    Command cmdClear = new Command("Temizle", Command.SCREEN, 10);

    PixelScreen(IkraMidlet a, int sizeIdx) {
        app = a;
        sizeIndex = sizeIdx;
        int[] s = loadSettings();
        if (s != null) {
            zoomIndex = s[0];
            scaleIndex = s[1];
            color = s[2];
        }
        addCommand(cmdBack);
        addCommand(cmdTool);
        addCommand(cmdPen);
        addCommand(cmdColor);
        addCommand(cmdUndo);
        addCommand(cmdSave);
        addCommand(cmdZoom);
        addCommand(cmdScale);
        addCommand(cmdSize);
        addCommand(cmdClear);
        setCommandListener(this);
        // With first set, setSize skips persist because no grid is loaded yet; it loads the stored
        // grid and fits the zoom to the canvas.
        setSize(sizeIndex, true);
    }

    // --- kalıcı durum -----------------------------------------------------

    int[] loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("ikrapx", true);
            int[] r = null;
            // Record 1 holds zoomIndex, scaleIndex and color; one out-of-range byte discards all
            // three, and the field defaults stay.
            if (rs.getNumRecords() >= 1) {
                byte[] b = rs.getRecord(1);
                if (b.length >= 3 && b[0] >= 0 && b[0] < ZS.length
                        && b[1] >= 0 && b[1] < OS.length && b[2] >= 0 && b[2] < 32) {
                    r = new int[] { b[0], b[1], b[2] };
                }
            }
            rs.closeRecordStore();
            return r;
        } catch (Throwable e) {
            // Any failure while opening or reading the store leaves the field defaults in place.
            return null;
        }
    }

    void persist() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("ikrapx", true);
            // Pads the store with empty records until record 1 and the per-size records 2 through
            // 1 + NS.length exist, so the setRecord calls below have a target.
            while (rs.getNumRecords() < 1 + NS.length) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(1, new byte[] { (byte) zoomIndex, (byte) scaleIndex, (byte) color }, 0, 3);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            int i = 0;
            // Run-length encodes the grid as byte pairs (colour index, run length), with runs
            // capped at 255 so a length fits in one byte. An empty 90 by 90 grid of 8100 zeros
            // becomes 31 runs of 255 plus one of 195, which is 64 bytes.
            while (i < data.length) {
                int r = i;
                while (r < data.length && data[r] == data[i] && r - i < 255) {
                    r++;
                }
                o.write(data[i]);
                o.write(r - i);
                i = r;
            }
            byte[] b = o.toByteArray();
            rs.setRecord(2 + sizeIndex, b, 0, b.length);
            rs.closeRecordStore();
        } catch (Throwable e) {
            // A failed write, such as on a full store, still closes the store.
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Throwable again) {
            }
        }
    }

    /**
     * Decodes the pairs written by persist for the current sizeIndex into an n by n grid; the
     * caller passes the size that belongs to that record.
     */
    byte[] loadData(int n) {
        byte[] d = new byte[n * n];
        try {
            RecordStore rs = RecordStore.openRecordStore("ikrapx", true);
            int id = 2 + sizeIndex;
            if (rs.getNumRecords() >= id) {
                byte[] b = rs.getRecord(id);
                int p = 0;
                // An empty record reads as null.
                boolean ok = (b != null && b.length >= 2 && b.length % 2 == 0);
                for (int k = 0; ok && k < b.length; k += 2) {
                    int v = b[k], r = b[k + 1] & 0xFF;
                    // Rejects colour values outside the palette and runs that would overrun the
                    // grid.
                    if (v < 0 || v > 31 || p + r > d.length) {
                        ok = false;
                        break;
                    }
                    for (int z = 0; z < r; z++) {
                        d[p++] = (byte) v;
                    }
                }
                // Bad data, or a total short of n*n, gives an all-zero grid rather than a partly
                // filled one.
                if (!ok || p != d.length) {
                    d = new byte[n * n];
                }
            }
            rs.closeRecordStore();
        } catch (Throwable e) {
            d = new byte[n * n];
        }
        return d;
    }

    /**
     * Switches to canvas size NS[idx]. Unless first is set, the current grid is stored before data
     * is replaced, because each size keeps its own record. Undo history is dropped because its
     * snapshots have the old length.
     */
    void setSize(int idx, boolean first) {
        if (!first) {
            persist();
        }
        sizeIndex = idx;
        size = NS[sizeIndex];
        data = loadData(size);
        undo = new Vector();
        needSnap = true;
        cx = size / 2;
        cy = size / 2;
        // tüm tuvalin sığacağı en büyük kare boyunu seç
        zoomIndex = ZS.length - 1;
        // Takes the first, and so largest, ZS entry whose grid width fits AW: a 30-cell canvas
        // skips 14, 10 and 8 (420, 300 and 240 pixels) and gets 6 (180).
        for (int i = 0; i < ZS.length; i++) {
            if (size * ZS[i] <= AW) {
                zoomIndex = i;
                break;
            }
        }
        setupView();
    }

    void setupView() {
        zoom = ZS[zoomIndex];
        // The view shows at most the whole canvas; 90 cells at zoom 14 give a view of 16 by 15
        // cells.
        vw = Math.min(size, AW / zoom);
        vh = Math.min(size, AH / zoom);
        clampView();
        redrawView();
    }

    /**
     * First scrolls just enough to keep the cursor inside the view, then pulls the view back
     * inside the canvas; with size 90, vw 16, ox 0 and cx 45, ox becomes 30.
     */
    void clampView() {
        if (cx < ox) ox = cx;
        else if (cx > ox + vw - 1) ox = cx - vw + 1;
        if (cy < oy) oy = cy;
        else if (cy > oy + vh - 1) oy = cy - vh + 1;
        if (ox > size - vw) ox = size - vw;
        if (oy > size - vh) oy = size - vh;
        if (ox < 0) ox = 0;
        if (oy < 0) oy = 0;
    }

    /**
     * Repaints one cell's screen square; the cell must lie inside the view, which holds for the
     * cursor after clampView.
     */
    void drawCell(int tx, int ty) {
        repaint(AX + (tx - ox) * zoom, AY + (ty - oy) * zoom, zoom, zoom);
    }

    void redrawView() {
        repaint(AX - 1, AY - 1, AW + 2, AH + 2);
    }

    // --- düzenleme --------------------------------------------------------

    void snap() {
        // Stores a copy, so later edits to data don't alter the snapshot.
        byte[] c = new byte[data.length];
        System.arraycopy(data, 0, c, 0, data.length);
        undo.addElement(c);
        // Drops the oldest snapshot, so at most 25 are kept.
        if (undo.size() > 25) {
            undo.removeElementAt(0);
        }
    }

    /** Dört yönlü taşma dolgusu (kova aracı). */
    void fill(int sx, int sy, int newC) {
        byte old = data[sy * size + sx];
        // Returning when the colour already matches also keeps the loop below from ending:
        // recoloured cells would still equal old and would be pushed again.
        if (old == newC) {
            return;
        }
        // Each cell is recoloured as it is pushed, and only cells still equal to old are pushed,
        // so no cell enters twice and size*size slots are enough.
        int[] st = new int[size * size];
        int sp = 0;
        st[sp++] = sy * size + sx;
        data[sy * size + sx] = (byte) newC;
        while (sp > 0) {
            int idx = st[--sp];
            int x = idx % size, y = idx / size;
            // The x and y bounds keep a neighbour from wrapping onto the adjacent row or falling
            // outside the grid.
            if (x > 0 && data[idx - 1] == old) {
                data[idx - 1] = (byte) newC;
                st[sp++] = idx - 1;
            }
            if (x < size - 1 && data[idx + 1] == old) {
                data[idx + 1] = (byte) newC;
                st[sp++] = idx + 1;
            }
            if (y > 0 && data[idx - size] == old) {
                data[idx - size] = (byte) newC;
                st[sp++] = idx - size;
            }
            if (y < size - 1 && data[idx + size] == old) {
                data[idx + size] = (byte) newC;
                st[sp++] = idx + size;
            }
        }
    }

    void apply(boolean newStroke) {
        int idx = cy * size + cx;
        // The dropper takes the cell's colour and returns to the pen without changing the grid.
        if (tool == 3) {
            color = data[idx];
            tool = 0;
            return;
        }
        // The eraser paints index 0, the same value that a cleared grid or a failed load holds.
        int newC = (tool == 1) ? 0 : color;
        if (tool < 2) {
            if (data[idx] == newC) {
                return;
            }
            // A snapshot is taken only before the first change of a stroke; later cells of a
            // pen-down drag arrive with newStroke false and needSnap false.
            if (newStroke || needSnap) {
                snap();
                needSnap = false;
            }
            data[idx] = (byte) newC;
            drawCell(cx, cy);
        } else {
            if (data[idx] == newC) {
                return;
            }
            // A fill can change many cells, so it always takes a snapshot and repaints the whole
            // view.
            snap();
            fill(cx, cy, newC);
            redrawView();
        }
        // After a single press, the next change starts a new undo step.
        if (newStroke) {
            needSnap = true;
        }
    }

    void moveCursor(int dx, int dy) {
        int nx = cx + dx, ny = cy + dy;
        if (nx < 0) nx = 0;
        if (ny < 0) ny = 0;
        if (nx > size - 1) nx = size - 1;
        if (ny > size - 1) ny = size - 1;
        cx = nx;
        cy = ny;
        // The whole view is repainted only if the cursor move scrolled it.
        int ox2 = ox, oy2 = oy;
        clampView();
        if (ox2 != ox || oy2 != oy) {
            redrawView();
        }
        // With the pen down, the pen and eraser paint each cell the cursor reaches; the bucket and
        // dropper need a press.
        if (pen && tool < 2) {
            apply(false);
        }
    }

    void doUndo() {
        if (undo.size() == 0) {
            return;
        }
        // The snapshot array itself becomes data; it is removed from the stack, so no copy is
        // needed.
        data = (byte[]) undo.elementAt(undo.size() - 1);
        undo.removeElementAt(undo.size() - 1);
        needSnap = true;
        redrawView();
    }

    // --- komutlar / dışa aktarma --------------------------------------------

    public void commandAction(Command c, Displayable d) {
        msg = "";
        if (c == cmdBack) {
            // Stores the grid before leaving for the reader screen.
            persist();
            app.showReader();
            return;
        }
        if (c == cmdTool) {
            tool = (tool + 1) % TN.length;
        } else if (c == cmdPen) {
            pen = !pen;
            if (pen) {
                // Lowering the pen starts a new undo step.
                needSnap = true;
            }
        } else if (c == cmdColor) {
            palMode = !palMode;
        } else if (c == cmdUndo) {
            doUndo();
        } else if (c == cmdZoom) {
            zoomIndex = (zoomIndex + 1) % ZS.length;
            // Cycles through every zoom, including zooms at which the canvas no longer fits and
            // the view has to scroll.
            setupView();
        } else if (c == cmdScale) {
            scaleIndex = (scaleIndex + 1) % OS.length;
        } else if (c == cmdSize) {
            setSize((sizeIndex + 1) % NS.length, false);
        } else if (c == cmdClear) {
            // Clearing can be undone because the old grid is saved first.
            snap();
            data = new byte[size * size];
            needSnap = true;
            redrawView();
        } else if (c == cmdSave && !saving) {
            persist();
            // The export works on a copy, so edits and size changes meanwhile don't reach it.
            expSize = size;
            expData = new byte[data.length];
            System.arraycopy(data, 0, expData, 0, data.length);
            saving = true;
            msg = "Kaydediliyor...";
            new Thread(this).start();
        }
        repaint();
    }

    public void run() {
        String result;
        try {
            int s = OS[scaleIndex];
            // For example, 90 cells at 16x would be 1440 pixels, so the scale drops to 8 and the
            // image is 720 by 720.
            while (expSize * s > 1024) { // çıktı kenarı 1024 pikseli geçene dek ölçeği yarıla
                s /= 2;
            }
            int w = expSize * s, h = expSize * s;
            byte[] out = new byte[w * h];
            int r, cc;
            // For each source row, writes s copies of each cell into the first output row, then
            // copies that output row s - 1 times below it.
            for (r = 0; r < expSize; r++) {
                for (cc = 0; cc < expSize; cc++) {
                    byte v = expData[r * expSize + cc];
                    int base = (r * s) * w + cc * s;
                    for (int z = 0; z < s; z++) {
                        out[base + z] = v;
                    }
                }
                for (cc = 1; cc < s; cc++) {
                    System.arraycopy(out, (r * s) * w, out, (r * s + cc) * w, w);
                }
            }
            byte[] png = Png.encode(out, w, h, PAL);
            // The name carries the size, the scale actually used and the current seconds modulo
            // one million.
            StringBuffer nm = new StringBuffer();
            nm.append("piksel_").append(expSize).append('x').append(expSize)
              .append("_x").append(s).append('_')
              .append((System.currentTimeMillis() / 1000L) % 1000000L).append(".png");
            String name = nm.toString();
            try {
                Saver.save(png, name);
                result = Reader.cat("Kaydedildi: ", name);
            } catch (Throwable e) {
                // A save failure and an encoding failure both end up as text in msg instead of
                // escaping the thread.
                result = Reader.cat("Kaydedilemedi: ", String.valueOf(e));
            }
        } catch (Throwable e) {
            result = Reader.cat("Hata: ", String.valueOf(e));
        }
        msg = result;
        // saving is cleared only after msg is set, and from then on the next save can start.
        saving = false;
        repaint();
    }

    // --- giriş ------------------------------------------------------------

    protected void keyPressed(int code) {
        repeat = 0;
        handle(code, 1);
    }

    protected void keyRepeated(int code) {
        repeat++;
        int ga = 0;
        try {
            ga = getGameAction(code);
        } catch (Throwable e) {
        }
        if (ga == UP || ga == DOWN || ga == LEFT || ga == RIGHT) {
            // Held arrows move one cell for the first three repeats, then four cells per repeat.
            handle(code, repeat < 4 ? 1 : 4);
        }
    }

    void handle(int code, int step) {
        int ga = 0;
        try {
            ga = getGameAction(code);
        } catch (Throwable e) {
        }
        // Key codes -8 and 8 act as the back command, even in palette mode.
        if (code == -8 || code == 8) {
            commandAction(cmdBack, this);
            return;
        }
        msg = "";
        if (palMode) {
            // In palette mode the arrows move the selection over a grid of 4 columns and 8 rows
            // with wrap-around; colour 5 is column 1, row 1, and LEFT turns it into 4.
            int cx2 = color % 4, cy2 = color / 4;
            if (ga == LEFT) cx2 = (cx2 + 3) % 4;
            else if (ga == RIGHT) cx2 = (cx2 + 1) % 4;
            else if (ga == UP) cy2 = (cy2 + 7) % 8;
            else if (ga == DOWN) cy2 = (cy2 + 1) % 8;
            else if (ga == Canvas.FIRE || code == 'c' || code == 'C') {
                palMode = false;
                // Leaving the palette switches the eraser and the dropper to the pen, so the
                // chosen colour is the one painted next.
                if (tool == 1 || tool == 3) tool = 0;
            }
            color = cy2 * 4 + cx2;
        } else if (ga == LEFT) {
            moveCursor(-step, 0);
        } else if (ga == RIGHT) {
            moveCursor(step, 0);
        } else if (ga == UP) {
            moveCursor(0, -step);
        } else if (ga == DOWN) {
            moveCursor(0, step);
        } else if (ga == Canvas.FIRE || code == ' ') {
            apply(true);
        } else if (code == 'p' || code == 'P') {
            // Returns right away because commandAction already clears msg and repaints.
            commandAction(cmdPen, this);
            return;
        } else if (code == 't' || code == 'T') {
            commandAction(cmdTool, this);
            return;
        } else if (code == 'z' || code == 'Z') {
            doUndo();
        } else if (code == 'c' || code == 'C') {
            palMode = true;
        } else if (code == 'o' || code == 'O') {
            commandAction(cmdZoom, this);
            return;
        } else if (code == 'k' || code == 'K') {
            commandAction(cmdSave, this);
            return;
        }
        repaint();
    }

    protected void hideNotify() {
        // Stores the grid whenever the canvas leaves the screen.
        persist();
    }

    // --- çizim ------------------------------------------------------------

    protected void paint(Graphics g) {
        try {
            paintAll(g);
        } catch (Throwable e) {
            // A drawing exception is shown as text on a cleared screen instead of leaving the
            // canvas half drawn.
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFF0000);
            g.setFont(fontSmall);
            g.drawString(Reader.cat("Çizim hatası: ", String.valueOf(e)), 4, 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    void paintAll(Graphics g) {
        int W = getWidth(), H = getHeight();
        g.setClip(0, 0, W, H);
        g.setColor(0xC0C0C0);
        g.fillRect(0, 0, W, H);

        // durum çubuğu
        g.setColor(0x000080);
        g.fillRect(0, 0, W, 16);
        g.setFont(fontBold);
        g.setColor(0xFFFFFF);
        g.drawString(msg.length() > 0 ? msg
                : Reader.cat(Reader.cat("Piksel Sanat ", Reader.num(size)), Reader.cat("x", Reader.num(size))),
                4, 1, Graphics.TOP | Graphics.LEFT);

        // tuval (yalnızca görünür dilim)
        int px = vw * zoom, py = vh * zoom;
        g.setColor(0x808080);
        g.fillRect(AX - 1, AY - 1, px + 2, py + 2);
        // Draws only the vh by vw cells that start at ox, oy.
        for (int r = 0; r < vh; r++) {
            for (int cc = 0; cc < vw; cc++) {
                int xs = AX + cc * zoom, ys = AY + r * zoom;
                int col = PAL[data[(oy + r) * size + (ox + cc)]];
                // From zoom 6 up, each cell leaves a one-pixel grey edge that acts as a grid line.
                if (zoom >= 6) {
                    g.setColor(0xA0A0A0);
                    g.fillRect(xs, ys, zoom, zoom);
                    g.setColor(col);
                    g.fillRect(xs, ys, zoom - 1, zoom - 1);
                } else {
                    g.setColor(col);
                    g.fillRect(xs, ys, zoom, zoom);
                }
            }
        }
        // imleç
        int ix = AX + (cx - ox) * zoom, iy = AY + (cy - oy) * zoom;
        g.setColor(0);
        g.drawRect(ix, iy, zoom - 1, zoom - 1);
        // The inner white outline needs room, so it is drawn only from zoom 5 up.
        if (zoom >= 5) {
            g.setColor(0xFFFFFF);
            g.drawRect(ix + 1, iy + 1, zoom - 3, zoom - 3);
        }

        // renk paleti paneli
        int panx = 232, cw = 21, chh = 16;
        // Palette panel to the right of the grid: 4 columns of 21 by 16 pixel swatches in 8 rows,
        // starting at y 17.
        for (int i = 0; i < 32; i++) {
            int xs = panx + (i % 4) * cw, ys = 17 + (i / 4) * chh;
            g.setColor(PAL[i]);
            g.fillRect(xs, ys, cw - 1, chh - 1);
            if (i == color) {
                // The selected swatch gets a red frame in palette mode and a black one otherwise.
                g.setColor(palMode ? 0xFF0000 : 0);
                g.drawRect(xs, ys, cw - 2, chh - 2);
                g.drawRect(xs + 1, ys + 1, cw - 4, chh - 4);
                g.setColor(0xFFFFFF);
                g.drawRect(xs + 2, ys + 2, cw - 6, chh - 6);
            }
        }
        // ipuçları
        g.setFont(fontSmall);
        g.setColor(0);
        // Hints start below the palette: 18 + 128 + 2 = 148.
        int hy = 18 + 8 * chh + 2;
        g.drawString(Reader.cat("Araç: ", TN[tool]), panx, hy, Graphics.TOP | Graphics.LEFT);
        g.drawString(pen && tool < 2 ? "Kalem: basılı" : "Kalem: kalkık", panx, hy + 13, Graphics.TOP | Graphics.LEFT);
        // Shows the cursor position counted from 1.
        g.drawString(Reader.cat(Reader.cat(Reader.num(cx + 1), ","), Reader.num(cy + 1)),
                panx, hy + 26, Graphics.TOP | Graphics.LEFT);
        // Shows the chosen scale, not the halved scale that run may use.
        g.drawString(Reader.cat(Reader.cat("Çıktı: ", Reader.num(OS[scaleIndex])), "x"),
                panx, hy + 39, Graphics.TOP | Graphics.LEFT);
        if (palMode) {
            g.setColor(0xFF0000);
            g.drawString("Renk seç", panx, hy + 52, Graphics.TOP | Graphics.LEFT);
        }
    }
}
