/*
 * Shows a navigable menu tree and a page reader on one canvas, with separate back stacks for
 * folders and for followed links. loadMenu turns a tab-separated resource into flat parallel row
 * arrays in which depth marks nesting, and gotoFolder collects a folder's direct children by
 * scanning forward while depth stays deeper. openPage splits a page resource into kind-prefixed
 * records, relayout wraps them into parallel line arrays with y offsets and link ranges, and
 * paintPage draws from firstVisible down. Key and command handlers change the selection, scroll or
 * open pages, and saveState keeps night mode, font size and a resume point in record 1 of a record
 * store.
 */
package ikra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** Menu and page reader UI with a back stack. */
final class Reader
    extends Canvas
    implements CommandListener {

    /**
     * Pixel heights that viewH and paint subtract from the canvas height, so changing either moves
     * the content frame and the scroll range together.
     */
    static final int TB  = 18;  // top bar
    static final int SB  = 16;  // status bar
    static final int PAD = 3;   // padding

    /**
     * Used only to quit and to launch the tool rows whose page code is -100 or lower.
     */
    IkraMidlet app;

    // menu tree
    int nRows;
    /**
     * Parallel arrays indexed by row in file order; a row's descendants are the rows after it with
     * greater depth, up to the next row whose depth is not greater.
     */
    int[] rDepth;
    String[] rTitle;
    /**
     * openItem uses this code to decide: -1 enters the folder, -100 or lower goes to app.launch,
     * and zero or above opens the resource /p/ followed by that number.
     */
    int[] rPage;          // page id; -1 folder; <= -100 tool
    /**
     * Rebuilt by gotoFolder; the -2 entry appears first only at the root and only when lastPage is
     * set.
     */
    int[] items;          // current folder row indices (or -2 = resume)
    int nItems;
    int curFolder = -1;   // folder whose children are shown; -1 = root
    /**
     * sel indexes items for the highlight and top is the first items index drawn; menuKey moves
     * top so sel stays within the rows shown.
     */
    int sel, top;
    /**
     * Folder stack of 24 levels; when it is full enterFolder still descends but saves nothing, so
     * Back from there returns to the last saved level.
     */
    int[] stkFolder = new int[24];
    int[] stkSel = new int[24];
    int[] stkTop = new int[24];
    int sp;

    // state saved across sessions
    boolean night;
    /**
     * loadState resets any stored value outside 0..2 to 0.
     */
    int fsize;            // 0 small, 1 medium, 2 large
    /**
     * -1 means there is nothing to resume, which keeps the resume item out of the root list.
     */
    int lastPage = -1;    // resume: last opened page
    int lastScroll;
    String lastTitle = "";

    // fonts
    Font normalFont, boldFont;
    /**
     * Row step for wrapped page lines: the taller of the plain and bold font heights plus one
     * pixel.
     */
    int lh;
    /**
     * Width caches for character codes below 256, where -1 means not yet measured; setFonts
     * refills them with -1 whenever the fonts change.
     */
    int[] normalWidths = new int[256];
    int[] boldWidths = new int[256];

    // current page
    boolean pageMode;
    int pageId = -1;
    String pageTitle = "";
    /**
     * Record 0 is the page title; every later record starts with one kind character, and 'L'
     * records carry a target page number before a tab.
     */
    String[] recs;
    int nRecs;

    // wrapped lines
    int nLines;
    /**
     * One entry per wrapped line in each of these arrays, valid up to nLines and grown together by
     * ensureLines.
     */
    String[] lineText;
    byte[] lineKind;      // record kind char
    /**
     * 1 only on the first wrapped line of a record, so paintPage draws a 'B' bullet once per
     * record.
     */
    byte[] lineFirst;     // first wrapped line
    int[] lineLink;       // index into linkId or -1
    /**
     * Top of each line in page coordinates before scrolling; the values never decrease, which the
     * binary search in firstVisible depends on.
     */
    int[] lineY;
    int totalH;
    int scrollY;
    /**
     * Canvas width and font size the current lines were wrapped for; wrapW of -1 forces paintPage
     * to rewrap.
     */
    int wrapW = -1, wrapFs = -1;

    /**
     * Per link: target page, and the first and last wrapped line it covers; addLink doubles all
     * three arrays together.
     */
    int[] linkId = new int[16];
    int[] linkFirst = new int[16];
    int[] linkLast = new int[16];
    int nLinks;
    int curLink;
    /**
     * Set by relayout when the page has at least three links besides next and previous; in that
     * mode up and down step through links instead of scrolling.
     */
    boolean linkMode;
    /**
     * Targets of the links relayout recognises by their text prefixes; -1 when the page has none.
     */
    int nextPg = -1, prevPg = -1;

    // page back history
    int[] hPage = new int[40];
    int[] hScroll = new int[40];
    int[] hLink = new int[40];
    int hp;

    /**
     * While non-null, paint shows this message in place of the content and the next ordinary key
     * press clears it.
     */
    String err;

    // commands
    Command cmdBack = new Command("Geri", Command.BACK, 1);
    Command cmdHome = new Command("Ana menü", Command.SCREEN, 2);
    Command cmdNext = new Command("Sonraki konu", Command.SCREEN, 3);
    Command cmdPrev = new Command("Önceki konu", Command.SCREEN, 4);
    Command cmdNight = new Command("Gece / gündüz", Command.SCREEN, 5);
    Command cmdFont = new Command("Yazı boyu", Command.SCREEN, 6);
    Command cmdExit = new Command("Çıkış", Command.EXIT, 9);
    /**
     * Mirrors whether cmdNext and cmdPrev are currently attached, so updateCmds adds or removes
     * each one only on a change.
     */
    boolean hasNextCmd, hasPrevCmd;

    static String cat(String a, String b) {
        StringBuffer sb = new StringBuffer();
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    static String num(int n) {
        return String.valueOf(n);
    }

    /**
     * loadState runs first because setFonts sizes the fonts from the loaded fsize and gotoFolder
     * needs lastPage for the resume item.
     */
    Reader(IkraMidlet a) {
        app = a;
        loadState();
        setFonts();
        addCommand(cmdBack);
        addCommand(cmdHome);
        addCommand(cmdNight);
        addCommand(cmdFont);
        addCommand(cmdExit);
        setCommandListener(this);
        try {
            // If the menu cannot be read, items stays unset, nItems stays 0 and the message is
            // shown instead.
            loadMenu();
            gotoFolder(-1);
        } catch (Throwable t) {
            err = cat("Menü yüklenemedi: ", String.valueOf(t));
        }
    }

    // --- resources -----------------------------------------------------

    byte[] readRes(String name) throws IOException {
        // Returns null when the resource is absent; otherwise copies it in 4096-byte chunks until
        // read returns 0 or -1.
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) return null;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int r;
        while ((r = in.read(b, 0, b.length)) > 0) o.write(b, 0, r);
        in.close();
        return o.toByteArray();
    }

    void setFonts() {
        int sz = fsize == 0 ? Font.SIZE_SMALL
            : (fsize == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sz);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, sz);
        // The same line height serves both fonts, so a bold heading and plain text advance y by
        // the same amount.
        lh = Math.max(normalFont.getHeight(), boldFont.getHeight()) + 1;
        // Cached widths belong to the old fonts, so all 256 entries are marked unmeasured again.
        for (int i = 0; i < 256; i++) {
            normalWidths[i] = -1;
            boldWidths[i] = -1;
        }
    }

    static int cw(Font f, int[] cache, char c) {
        if (c < 256) {
            int w = cache[c];
            if (w < 0) {
                w = f.charWidth(c);
                cache[c] = w;
            }
            return w;
        }
        return f.charWidth(c);
    }

    /**
     * Counts ASCII letters and digits after folding, and any character above 127, so menuKey can
     * skip leading punctuation before comparing a title's first letter.
     */
    static boolean isLet(char c) {
        char l = fold(c);
        return (l >= 'a' && l <= 'z') || (l >= '0' && l <= '9') || c > 127;
    }

    static char fold(char c) {
        char l = Character.toLowerCase(c);
        switch (l) {
            case '\u00e7':
                return 'c'; // ç
            case '\u011f':
                return 'g'; // ğ
            case '\u0131':
                return 'i'; // ı
            case '\u00f6':
                return 'o'; // ö
            case '\u015f':
                return 's'; // ş
            case '\u00fc':
                return 'u'; // ü
            case '\u00e2':
                return 'a'; // â
            case '\u00ee':
                return 'i'; // î
            case '\u00fb':
                return 'u'; // û
            case '\u0130':
                return 'i'; // İ
            default:
                return l;
        }
    }

    /**
     * Returns s unchanged when it fits; otherwise shortens the prefix one character at a time
     * until it plus "..." fits, keeping at least one character, so on very small widths the result
     * can still be wider than w.
     */
    String fit(Font f, String s, int w) {
        if (f.stringWidth(s) <= w) return s;
        int n = s.length();
        while (n > 1 &&
            f.stringWidth(s.substring(0, n)) + f.stringWidth("...") > w) n--;
        return cat(s.substring(0, n), "...");
    }

    // --- persistence ---------------------------------------------------

    void loadState() {
        // Record layout is night byte, fsize byte, lastPage int, lastScroll int, then a UTF title,
        // and must match saveState's write order; any failure keeps the defaults.
        try {
            RecordStore rs = RecordStore.openRecordStore("ikra", true);
            if (rs.getNumRecords() >= 1) {
                byte[] b = rs.getRecord(1);
                DataInputStream d = new DataInputStream(
                    new ByteArrayInputStream(b));
                night = d.readByte() != 0;
                fsize = d.readByte();
                lastPage = d.readInt();
                lastScroll = d.readInt();
                lastTitle = d.readUTF();
                if (fsize < 0 || fsize > 2) fsize = 0;
            }
            rs.closeRecordStore();
        } catch (Throwable ignore) {
        }
    }

    /**
     * While a page is open its id, current scroll and title become the resume point before the
     * record is written.
     */
    void saveState() {
        RecordStore rs = null;
        try {
            if (pageMode && pageId >= 0) {
                lastPage = pageId;
                lastScroll = scrollY;
                lastTitle = pageTitle;
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(o);
            d.writeByte(night ? 1 : 0);
            d.writeByte(fsize);
            d.writeInt(lastPage);
            d.writeInt(lastScroll);
            d.writeUTF(lastTitle == null ? "" : lastTitle);
            d.flush();
            byte[] b = o.toByteArray();
            rs = RecordStore.openRecordStore("ikra", true);
            // Record 1 is overwritten when it exists; otherwise addRecord creates it as the
            // store's first record.
            if (rs.getNumRecords() >= 1) rs.setRecord(1, b, 0, b.length);
            else rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        } catch (Throwable ignore) {
            // A failed write, such as on a full store, still closes the store.
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Throwable again) {
            }
        }
    }

    // --- menu ----------------------------------------------------------

    void loadMenu() throws IOException {
        // Each non-empty line of "/m" holds depth, a tab, the title, a tab and an optional page
        // number; the first pass counts rows so the arrays can be sized exactly.
        byte[] b = readRes("/m");
        String s = new String(b, 0, b.length, "UTF-8");
        int n = 0, len = s.length();
        for (int i = 0; i < len;) {
            int j = s.indexOf('\n', i);
            if (j < 0) j = len;
            // Both passes skip empty lines (j == i), so the count matches the rows filled in the
            // second pass.
            if (j > i) n++;
            i = j + 1;
        }
        rDepth = new int[n];
        rTitle = new String[n];
        rPage = new int[n];
        int r = 0;
        for (int i = 0; i < len;) {
            int j = s.indexOf('\n', i);
            if (j < 0) j = len;
            if (j > i) {
                int t1 = s.indexOf('\t', i);
                int t2 = s.indexOf('\t', t1 + 1);
                rDepth[r] = Integer.parseInt(s.substring(i, t1));
                rTitle[r] = s.substring(t1 + 1, t2);
                String pg = s.substring(t2 + 1, j);
                // E.g. "1\tTitle\t42" gives depth 1 and page 42, while "0\tTitle\t" has an empty
                // page field and becomes a folder (-1).
                rPage[r] = pg.length() == 0 ? -1 : Integer.parseInt(pg);
                r++;
            }
            i = j + 1;
        }
        nRows = n;
        addTools();
    }

    // extra top-level folders built in
    void addTools() {
        String[] t = {
            "Donat\u0131lar", "Oyunlar", "Satran\u00e7 - bota kar\u015f\u0131 oyna",
            "Piksel Sanat", "15x15", "30x30", "45x45", "60x60", "90x90"
        };
        // d and p give each title in t its depth and page code, so the three arrays must keep
        // equal length and matching order.
        int[] d = {0, 1, 2, 1, 2, 2, 2, 2, 2};
        int[] p = {-1, -1, -100, -1, -101, -102, -103, -104, -105};
        int n = nRows + t.length;
        int[] dd = new int[n];
        String[] tt = new String[n];
        int[] pp = new int[n];
        System.arraycopy(rDepth, 0, dd, 0, nRows);
        System.arraycopy(rTitle, 0, tt, 0, nRows);
        System.arraycopy(rPage, 0, pp, 0, nRows);
        for (int i = 0; i < t.length; i++) {
            dd[nRows + i] = d[i];
            tt[nRows + i] = t[i];
            pp[nRows + i] = p[i];
        }
        rDepth = dd;
        rTitle = tt;
        rPage = pp;
        nRows = n;
    }

    /**
     * With row depths [0,1,1,2,0], gotoFolder(0) uses d = 1, scans rows 1 to 3 and stops at row 4
     * (depth 0), keeping rows 1 and 2 but not row 3 (depth 2); for the root, d = 0 and every
     * depth-0 row is kept.
     */
    void gotoFolder(int folder) {
        curFolder = folder;
        int d = folder < 0 ? 0 : rDepth[folder] + 1;
        int n = 0;
        boolean vis = folder < 0 && lastPage >= 0;
        if (vis) n++;
        // The first scan counts and the second fills, so items is exactly nItems long.
        for (int i = folder + 1; i < nRows && rDepth[i] >= d; i++)
            if (rDepth[i] == d) n++;
        items = new int[n];
        int k = 0;
        if (vis) items[k++] = -2;
        for (int i = folder + 1; i < nRows && rDepth[i] >= d; i++)
            if (rDepth[i] == d) items[k++] = i;
        nItems = n;
    }

    /**
     * Saves the current folder, selection and first visible row so leaveFolder can restore them,
     * then shows the new folder from its top.
     */
    void enterFolder(int folder) {
        if (sp < stkFolder.length) {
            stkFolder[sp] = curFolder;
            stkSel[sp] = sel;
            stkTop[sp] = top;
            sp++;
        }
        gotoFolder(folder);
        sel = 0;
        top = 0;
    }

    /**
     * Returns false when nothing is saved; the restored sel falls back to 0 when the rebuilt list
     * is shorter than the saved index.
     */
    boolean leaveFolder() {
        if (sp <= 0) return false;
        sp--;
        gotoFolder(stkFolder[sp]);
        sel = stkSel[sp];
        top = stkTop[sp];
        if (sel >= nItems) sel = 0;
        return true;
    }

    String itemTitle(int i) {
        int id = items[i];
        if (id == -2) return cat("» Devam: ", lastTitle);
        return rTitle[id];
    }

    // --- pages ---------------------------------------------------------

    void openPage(int id, boolean push, int scroll) {
        try {
            if (push && pageMode && pageId >= 0 && hp < hPage.length) {
                hPage[hp] = pageId;
                hScroll[hp] = scrollY;
                hLink[hp] = curLink;
                hp++;
            }
            recs = null;
            lineText = null;
            lineKind = null;
            lineFirst = null;
            lineLink = null;
            lineY = null;
            // Dropping the old page's arrays before reading lets the collector reclaim them while
            // the new resource is loaded.
            System.gc();
            byte[] b = readRes(cat("/p/", num(id)));
            // A missing page leaves page mode, so the error is drawn over the menu view.
            if (b == null) {
                err = "Sayfa bulunamadı";
                pageMode = false;
                updateCmds();
                return;
            }
            String s = new String(b, 0, b.length, "UTF-8");
            b = null;
            int n = 0, len = s.length();
            // Unlike loadMenu, empty lines count as records here; relayout skips them, and a
            // trailing newline adds no extra record.
            for (int i = 0; i < len;) {
                int j = s.indexOf('\n', i);
                if (j < 0) j = len;
                n++;
                i = j + 1;
            }
            recs = new String[n];
            int k = 0;
            for (int i = 0; i < len;) {
                int j = s.indexOf('\n', i);
                if (j < 0) j = len;
                recs[k++] = s.substring(i, j);
                i = j + 1;
            }
            s = null;
            nRecs = k;
            pageTitle = nRecs > 0 ? recs[0] : "";
            pageId = id;
            pageMode = true;
            scrollY = scroll;
            curLink = 0;
            wrapW = -1;
            relayout();
            // Only a restored nonzero offset can exceed the new page's scroll range, so only that
            // case is clamped.
            if (scroll > 0) clampScroll();
            System.gc();
            err = null;
            if (!push) lastPage = id;
            lastScroll = 0;
            lastTitle = pageTitle;
            // saveState sees pageMode set and records this page, its current scroll and its title
            // as the resume point.
            saveState();
        } catch (Throwable t) {
            // Any failure, including a malformed number or running out of memory, shows the
            // message and drops back to the menu view.
            err = cat("Hata: ", String.valueOf(t));
            pageMode = false;
            lineText = null;
        }
        updateCmds();
        repaint();
    }

    /**
     * Allocates 256 entries when the arrays are unset and grows to the larger of need and double
     * the capacity, copying only the nLines used entries; e.g. capacity 256 with need 257 grows to
     * 512.
     */
    void ensureLines(int need) {
        if (lineText == null) {
            lineText = new String[256];
            lineKind = new byte[256];
            lineFirst = new byte[256];
            lineLink = new int[256];
            lineY = new int[256];
        }
        if (need > lineText.length) {
            int cap = Math.max(need, lineText.length * 2);
            String[] a = new String[cap];
            System.arraycopy(lineText, 0, a, 0, nLines);
            lineText = a;
            byte[] b = new byte[cap];
            System.arraycopy(lineKind, 0, b, 0, nLines);
            lineKind = b;
            b = new byte[cap];
            System.arraycopy(lineFirst, 0, b, 0, nLines);
            lineFirst = b;
            int[] c = new int[cap];
            System.arraycopy(lineLink, 0, c, 0, nLines);
            lineLink = c;
            c = new int[cap];
            System.arraycopy(lineY, 0, c, 0, nLines);
            lineY = c;
        }
    }

    /**
     * Pixel indent per record kind; relayout subtracts it from the wrap width and paintPage adds
     * it to x, so wrapped text fits the space it is drawn in.
     */
    static int indentOf(char k) {
        switch (k) {
            case 'A':
                return 10;
            case 'N':
                return 6;
            case 'L':
                return 8;
            case 'T':
                return 2;
            case 'B':
                return 14;
            default:
                return 0;
        }
    }

    /**
     * Extra space above a record; relayout skips it when the previous record was a row record.
     */
    static int gapBefore(char k) {
        switch (k) {
            case 'H':
                return 8;
            case 'h':
                return 5;
            case 'Q':
                return 5;
            case 'F':
                return 3;
            case 'N':
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Extra space below a record; relayout skips it for row records so consecutive rows stack
     * without gaps.
     */
    static int gapAfter(char k) {
        switch (k) {
            case 'H':
                return 2;
            case 'h':
                return 1;
            case 'A':
                return 3;
            case 'N':
                return 3;
            case 'F':
                return 3;
            case 'B':
                return 2;
            case 'P':
                return 4;
            case 'L':
                return 2;
            case 'T':
                return 1;
            default:
                return 0;
        }
    }

    /**
     * linkLast starts at the first line, and relayout extends it as the link's text wraps onto
     * more lines.
     */
    void addLink(int id, int firstLine) {
        if (nLinks >= linkId.length) {
            int[] a = new int[linkId.length * 2];
            System.arraycopy(linkId, 0, a, 0, nLinks);
            linkId = a;
            a = new int[a.length];
            System.arraycopy(linkFirst, 0, a, 0, nLinks);
            linkFirst = a;
            a = new int[a.length];
            System.arraycopy(linkLast, 0, a, 0, nLinks);
            linkLast = a;
        }
        linkId[nLinks] = id;
        linkFirst[nLinks] = firstLine;
        linkLast[nLinks] = firstLine;
        nLinks++;
    }

    /**
     * Width inside the frame: padding on both sides plus 8 pixels for the border and scrollbar.
     */
    int innerW() {
        return getWidth() - PAD * 2 - 8; // border + scrollbar
    }

    int viewH() {
        return getHeight() - TB - SB - 8;
    }

    void relayout() {
        wrapW = getWidth();
        wrapFs = fsize;
        nLines = 0;
        // Clearing lineText makes ensureLines allocate fresh 256-entry arrays, discarding any
        // larger arrays from an earlier layout.
        lineText = null;
        nLinks = 0;
        nextPg = -1;
        prevPg = -1;
        int y = 0;
        int avail = innerW() - 6;
        boolean wasRow = false;
        ensureLines(256);
        // Starts at 1 because record 0 is the title shown in the top bar.
        for (int i = 1; i < nRecs; i++) {
            String rec = recs[i];
            if (rec.length() == 0) continue;
            char k = rec.charAt(0);
            String text;
            int id = -1;
            if (k == 'L') {
                int t = rec.indexOf('\t');
                id = Integer.parseInt(rec.substring(1, t));
                text = rec.substring(t + 1);
            } else {
                text = rec.substring(1);
            }
            // Lowercase kinds other than 'h' are row records: laid out and styled as the uppercase
            // kind, but with no gap after them and none before a record that follows a row.
            boolean row = k >= 'a' && k <= 'z' && k != 'h';
            char kk = row ? Character.toUpperCase(k) : k;
            // This font choice must match paintPage's choice per kind, or measured widths would
            // differ from drawn widths.
            Font f = (kk == 'H' || kk == 'h' || kk == 'Q' || kk == 'F')
                ? boldFont : normalFont;
            int[] cache = f == boldFont ? boldWidths : normalWidths;
            int w = avail - indentOf(kk);
            if (!wasRow) y += gapBefore(kk);
            int lk = -1;
            if (id >= 0) {
                lk = nLinks;
                addLink(id, nLines);
                // The link text's leading word or arrow marks the page's next or previous target;
                // if several links match, the last one wins.
                if (text.startsWith("Sonraki")) nextPg = id;
                else if (text.startsWith("<-")) prevPg = id;
            }
            int p = 0, len = text.length();
            boolean first = true;
            // Each pass emits one line: leading spaces are skipped, characters are measured until
            // the next would exceed w, and the last space seen is remembered as the break point.
            while (p < len) {
                while (p < len && text.charAt(p) == ' ') p++;
                if (p >= len) break;
                int x = 0, bk = p;
                int q = p;
                while (q < len) {
                    char c = text.charAt(q);
                    int cwid = cw(f, cache, c);
                    // q > p lets a line take one character even if it alone is wider than w, so
                    // the loop always advances.
                    if (x + cwid > w && q > p) break;
                    x += cwid;
                    if (c == ' ') bk = q;
                    q++;
                }
                String ln;
                // With w = 50, 6-pixel characters and "ab cdefgh ij": the first pass breaks at the
                // space after "ab", the second fits "cdefgh ij" only up to 'i' and breaks at the
                // space after "cdefgh", and the third takes "ij" because it reaches the end.
                if (q >= len) {
                    ln = text.substring(p, len);
                    p = len;
                } else if (bk > p) {
                    ln = text.substring(p, bk);
                    p = bk + 1;
                } else {
                    ln = text.substring(p, q);
                    p = q;
                }
                ensureLines(nLines + 1);
                lineText[nLines] = ln;
                lineKind[nLines] = (byte) kk;
                lineFirst[nLines] = (byte) (first ? 1 : 0);
                lineLink[nLines] = lk;
                lineY[nLines] = y;
                // Each further wrapped line of a link extends its range, so the whole link is
                // highlighted and showLink can bring all of it into view.
                if (lk >= 0) linkLast[lk] = nLines;
                nLines++;
                y += lh;
                first = false;
            }
            if (!row) y += gapAfter(kk);
            wasRow = row;
        }
        // Four extra pixels at the bottom of the scroll range.
        totalH = y + 4;
        // E.g. four links of which one is next and one is previous leave 2, so linkMode stays off
        // and up and down scroll the text.
        linkMode = nLinks - (nextPg >= 0 ? 1 : 0)
            - (prevPg >= 0 ? 1 : 0) >= 3;
        // A history restore or re-layout can leave curLink past the new link count, so it returns
        // to the first link.
        if (curLink >= nLinks) curLink = 0;
    }

    /**
     * The range is 0 to totalH minus viewH; e.g. totalH 500 and viewH 200 give 0..300, and a page
     * shorter than the view pins scrollY at 0.
     */
    void clampScroll() {
        int m = totalH - viewH();
        if (m < 0) m = 0;
        if (scrollY > m) scrollY = m;
        if (scrollY < 0) scrollY = 0;
    }

    /**
     * If the link's top is above the view, scrolls to one line above it; if its bottom is below,
     * scrolls so the bottom plus one line is visible.
     */
    void showLink() {
        if (nLinks == 0) return;
        int f = lineY[linkFirst[curLink]],
            l = lineY[linkLast[curLink]] + lh;
        int vh = viewH();
        if (f < scrollY) scrollY = Math.max(0, f - lh);
        else if (l > scrollY + vh) scrollY = l - vh + lh;
        clampScroll();
    }

    void updateCmds() {
        boolean n = pageMode && nextPg >= 0;
        boolean p = pageMode && prevPg >= 0;
        if (n && !hasNextCmd) addCommand(cmdNext);
        if (!n && hasNextCmd) removeCommand(cmdNext);
        if (p && !hasPrevCmd) addCommand(cmdPrev);
        if (!p && hasPrevCmd) removeCommand(cmdPrev);
        hasNextCmd = n;
        hasPrevCmd = p;
    }

    // --- events --------------------------------------------------------

    public void commandAction(Command c, Displayable d) {
        // Next and previous open without pushing history, so Back from there returns to the menu
        // or to the history recorded before.
        if (c == cmdBack) goBack();
        else if (c == cmdHome) goHome();
        else if (c == cmdNext) {
            if (nextPg >= 0) openPage(nextPg, false, 0);
        } else if (c == cmdPrev) {
            if (prevPg >= 0) openPage(prevPg, false, 0);
        } else if (c == cmdNight) {
            night = !night;
            saveState();
            repaint();
        } else if (c == cmdFont) {
            // Cycles small, medium, large, then back to small.
            fsize = (fsize + 1) % 3;
            setFonts();
            if (pageMode) {
                // Keeps the relative position across the re-wrap: scrollY 300 of totalH 1200 gives
                // 25, and a new totalH of 1600 restores scrollY 400.
                int pct = scrollY * 100 / Math.max(1, totalH);
                relayout();
                scrollY = totalH * pct / 100;
                clampScroll();
            }
            saveState();
            repaint();
        } else if (c == cmdExit) app.quit();
    }

    /**
     * Pops every saved folder and ends on the one stored at the bottom of the stack, then selects
     * the first item.
     */
    void goHome() {
        if (pageMode) leavePage();
        while (leaveFolder()) {
        }
        sel = 0;
        top = 0;
        repaint();
    }

    /**
     * saveState runs while pageMode is still true, so the page and its scroll are stored as the
     * resume point before the page data is dropped and the history cleared.
     */
    void leavePage() {
        saveState();
        pageMode = false;
        hp = 0;
        recs = null;
        lineText = null;
        lineKind = null;
        lineFirst = null;
        lineLink = null;
        lineY = null;
        updateCmds();
        System.gc();
    }

    /**
     * Pops one history entry and reopens that page at its saved scroll and link; with no history
     * the page closes, and in the menu Back goes up one folder.
     */
    void goBack() {
        if (pageMode) {
            if (hp > 0) {
                hp--;
                int id = hPage[hp], sc = hScroll[hp], lp = hLink[hp];
                int saved = hp;
                openPage(id, false, sc);
                hp = saved;
                // The saved link index is restored only if the reopened page still has that many
                // links.
                curLink = lp < nLinks ? lp : 0;
            } else leavePage();
        } else {
            leaveFolder();
        }
        repaint();
    }

    /**
     * Only up and down auto-repeat, by replaying keyPressed; getGameAction may throw for some
     * codes, which leaves the action at 0.
     */
    protected void keyRepeated(int code) {
        int a = 0;
        try {
            a = getGameAction(code);
        } catch (Throwable t) {
        }
        if (a == UP || a == DOWN) keyPressed(code);
    }

    protected void keyPressed(int code) {
        int a = 0;
        try {
            a = getGameAction(code);
        } catch (Throwable t) {
        }
        // Clear and backspace go back before the error check, so they work even while a message is
        // shown.
        if (code == -8 /* CLEAR */ || code == 8 /* BACKSPACE */) {
            goBack();
            return;
        }
        // With a message shown, any other key only dismisses it.
        if (err != null) {
            err = null;
            repaint();
            return;
        }
        if (pageMode) pageKey(code, a);
        else menuKey(code, a);
        repaint();
    }

    /**
     * Up and down wrap around the list, space moves ahead by one screen less a row, and a letter
     * key jumps to the next item whose first letter or digit folds to the same letter.
     */
    void menuKey(int code, int a) {
        int rows = menuRows();
        if (a == UP) {
            if (sel > 0) sel--;
            else sel = nItems - 1;
        } else if (a == DOWN) {
            if (sel < nItems - 1) sel++;
            else sel = 0;
        } else if (a == LEFT) leaveFolder();
        else if (a == RIGHT || a == FIRE || code == 10 || code == 13) {
            openItem();
        } else if (code == ' ') {
            // rows - 1 keeps the previously bottom row visible at the top after the page move.
            sel = Math.min(nItems - 1, sel + rows - 1);
        } else if (code > 32 && code < 65536) {
            char l = fold((char) code);
            if (l >= 'a' && l <= 'z') {
                // Searches cyclically from the item after sel; with titles Alfa, Beta, Ayna and
                // sel 0, pressing 'a' selects Ayna, and pressing it again wraps to Alfa.
                for (int step = 1; step <= nItems; step++) {
                    int i = (sel + step) % nItems;
                    String t = itemTitle(i);
                    int j = 0;
                    while (j < t.length() && !isLet(t.charAt(j))) j++;
                    if (j < t.length() && fold(t.charAt(j)) == l) {
                        sel = i;
                        break;
                    }
                }
            }
        }
        // Moves top only as far as needed to bring sel into the visible rows.
        if (nItems > 0) {
            if (sel < top) top = sel;
            if (sel >= top + rows) top = sel - rows + 1;
        }
    }

    /**
     * The resume item and page rows clear the link history before opening; tool rows go to the
     * application and folder rows are entered.
     */
    void openItem() {
        if (nItems == 0) return;
        int id = items[sel];
        if (id == -2) {
            hp = 0;
            openPage(lastPage, false, lastScroll);
        } else if (rPage[id] >= 0) {
            hp = 0;
            openPage(rPage[id], false, 0);
        } else if (rPage[id] <= -100) {
            app.launch(rPage[id]);
        } else enterFolder(id);
    }

    /**
     * 'n' toggles night mode and 'f' cycles the font size; the arrows and fire follow links or
     * scroll, and left or right at either end of the page turn to the previous or next page.
     */
    void pageKey(int code, int a) {
        int vh = viewH();
        int step = lh * 3;
        if (code == 'n' || code == 'N') {
            night = !night;
            saveState();
            return;
        }
        if (code == 'f' || code == 'F') {
            commandAction(cmdFont, this);
            return;
        }
        if (a == UP) {
            // In link mode up and down step through links, and scroll by three lines only once the
            // first or last link is reached.
            if (linkMode && curLink > 0) {
                curLink--;
                showLink();
            } else {
                scrollY -= step;
                clampScroll();
            }
        } else if (a == DOWN) {
            if (linkMode && curLink < nLinks - 1) {
                curLink++;
                showLink();
            } else {
                scrollY += step;
                clampScroll();
            }
        } else if (a == LEFT) {
            // Left and right scroll by the view height less one line, so one line of overlap stays
            // visible.
            if (scrollY <= 0 && prevPg >= 0) openPage(prevPg, false, 0);
            else {
                scrollY -= vh - lh;
                clampScroll();
            }
        } else if (a == RIGHT) {
            if (scrollY >= Math.max(0, totalH - vh) && nextPg >= 0)
                openPage(nextPg, false, 0);
            else {
                scrollY += vh - lh;
                clampScroll();
            }
        } else if (a == FIRE && linkMode && nLinks > 0) {
            // Following a link pushes the current page so Back can return to it.
            openPage(linkId[curLink], true, 0);
        } else if (a == FIRE || code == ' ') {
            if (scrollY >= Math.max(0, totalH - vh) && nextPg >= 0)
                openPage(nextPg, false, 0);
            else {
                scrollY += vh - lh;
                clampScroll();
            }
        }
    }

    /**
     * Only marks the layout stale; paintPage rewraps on the next paint with the new width.
     */
    protected void sizeChanged(int w, int h) {
        wrapW = -1;
        repaint();
    }

    /**
     * Storing state when the canvas is hidden keeps the resume point if the application is then
     * stopped.
     */
    protected void hideNotify() {
        saveState();
    }

    // --- painting ------------------------------------------------------

    int menuRows() {
        // Menu rows are at least 17 pixels tall; e.g. a 14-pixel font gives 17 and a viewH of 180
        // gives 10 rows.
        int rh = Math.max(normalFont.getHeight() + 3, 17);
        return Math.max(1, viewH() / rh);
    }

    /**
     * Draws the background, the title bar, a framed content area clipped to its interior, then a
     * status line with a scroll percentage on the right for pages.
     */
    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0xC0C0C0);
        g.fillRect(0, 0, w, h);
        // top bar with page title
        String title = pageMode ? pageTitle
            : (curFolder < 0 ? "ikra blog" : rTitle[curFolder]);
        g.setColor(0x000080);
        g.fillRect(2, 2, w - 4, TB - 2);
        g.setFont(boldFont);
        g.setColor(0xFFFFFF);
        g.drawString(fit(boldFont, title, w - 12), PAD + 2, 3,
            Graphics.LEFT | Graphics.TOP);
        // content frame
        int fx = 2, fy = TB + 2, fw = w - 4,
            fh = h - TB - SB - PAD * 2;
        g.setColor(0x808080);
        g.fillRect(fx, fy, fw, fh);
        g.setColor(0xFFFFFF);
        g.fillRect(fx + 1, fy + 1, fw - 1, fh - 1);
        int paper = night ? 0x101010 : 0xFFFFFF;
        g.setColor(paper);
        g.fillRect(fx + 1, fy + 1, fw - 2, fh - 2);
        // Clipping to the frame interior keeps page and menu drawing off the title and status
        // bars.
        g.setClip(fx + 1, fy + 1, fw - 2, fh - 2);
        String st;
        int pct = -1;
        if (err != null) {
            g.setColor(night ? 0xFF8080 : 0xC00000);
            g.setFont(normalFont);
            g.drawString(fit(normalFont, err, fw - 8), fx + 4, fy + 4,
                Graphics.LEFT | Graphics.TOP);
            st = "Bir tuşa bas";
        } else if (pageMode) {
            paintPage(g, fx + 1, fy + 1, fw - 2, fh - 2, paper);
            int m = Math.max(1, totalH - viewH());
            // E.g. totalH 1000, viewH 200 and scrollY 400 give m 800 and 50 percent; a page that
            // fits the view shows 100.
            pct = totalH <= viewH() ? 100 : scrollY * 100 / m;
            st = linkMode ? "Seç: iz topu  Geri: liste"
                : "Kaydır: iz topu  Geri: menü";
        } else {
            paintMenu(g, fx + 1, fy + 1, fw - 2, fh - 2, paper);
            st = nItems > 0 ? (sel + 1) + "/" + nItems : "";
        }
        g.setClip(0, 0, w, h);
        g.setColor(0x808080);
        g.drawLine(2, h - SB, w - 3, h - SB);
        g.setFont(normalFont);
        g.setColor(0x000000);
        int ty = h - SB + 2;
        String ps = pct >= 0 ? pct + "%" : "";
        int pw = normalFont.stringWidth(ps);
        g.drawString(fit(normalFont, st, w - pw - 14), PAD + 2, ty,
            Graphics.LEFT | Graphics.TOP);
        if (ps.length() > 0) {
            g.drawString(ps, w - PAD - 2 - pw, ty,
                Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws a 7-pixel track at the right edge with a thumb of at least 8 pixels whose size follows
     * shown/total and whose offset follows pos/(total - shown).
     */
    void scrollbar(Graphics g, int x, int y, int w, int h,
        int pos, int total, int shown) {
        g.setColor(night ? 0x303030 : 0xDDDDDD);
        g.fillRect(x + w - 7, y, 7, h);
        if (total > shown) {
            int th = Math.max(8, h * shown / total);
            int ty = y + (h - th) * pos / Math.max(1, total - shown);
            g.setColor(0x808080);
            g.fillRect(x + w - 6, ty, 5, th);
        }
    }

    void paintMenu(Graphics g, int x, int y, int w, int h, int paper) {
        g.setFont(normalFont);
        int rh = Math.max(normalFont.getHeight() + 3, 17);
        int rows = menuRows();
        if (nItems == 0) {
            g.setColor(night ? 0xD0D0D0 : 0x000000);
            g.drawString("(boş)", x + 4, y + 4, Graphics.LEFT | Graphics.TOP);
            return;
        }
        int tw = w - 8 - 22;
        for (int i = 0; i < rows; i++) {
            int idx = top + i;
            if (idx >= nItems) break;
            int ry = y + i * rh;
            boolean s = idx == sel;
            int id = items[idx];
            boolean folder = id >= 0 && rPage[id] == -1;
            if (s) {
                g.setColor(0x000080);
                g.fillRect(x, ry, w - 7, rh);
            }
            int fx = x + 4, fy = ry + (rh - 11) / 2;
            if (folder) {
                g.setColor(0xFFFF00);
                g.fillRect(fx, fy + 2, 14, 9);
                g.setColor(0x808000);
                g.drawRect(fx, fy + 2, 14, 9);
                g.fillRect(fx, fy, 6, 2);
            } else {
                g.setColor(0xFFFFFF);
                g.fillRect(fx + 2, fy, 9, 12);
                g.setColor(0x606060);
                g.drawRect(fx + 2, fy, 9, 12);
                g.drawLine(fx + 4, fy + 4, fx + 9, fy + 4);
                g.drawLine(fx + 4, fy + 7, fx + 9, fy + 7);
            }
            g.setColor(s ? 0xFFFFFF : (night ? 0xD0D0D0 : 0x000000));
            g.drawString(fit(normalFont, itemTitle(idx), tw), x + 22,
                ry + (rh - normalFont.getHeight()) / 2,
                Graphics.LEFT | Graphics.TOP);
        }
        // Passing sel, nItems and 1 puts the thumb at the top for the first item and at the bottom
        // for the last.
        scrollbar(g, x, y, w, h, sel, nItems, 1);
    }

    int firstVisible() {
        int lo = 0, hi = nLines - 1, ans = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            if (lineY[mid] + lh > scrollY) {
                ans = mid;
                hi = mid - 1;
            } else lo = mid + 1;
        }
        return ans;
    }

    void paintPage(Graphics g, int x, int y, int w, int h, int paper) {
        // A width or font change since the last layout rewraps the page here while keeping the
        // same relative scroll position.
        if (wrapW != getWidth() || wrapFs != fsize) {
            int pct = scrollY * 100 / Math.max(1, totalH);
            relayout();
            scrollY = totalH * pct / 100;
            clampScroll();
        }
        if (nLines == 0) return;
        int textC = night ? 0xD0D0D0 : 0x000000;
        int headC = night ? 0x8FB0FF : 0x000080;
        int linkC = night ? 0x80A0FF : 0x0000EE;
        int aC = night ? 0x80E080 : 0x006400;
        int noteBg = night ? 0x3A3820 : 0xFFFFCC;
        int termBg = night ? 0x242424 : 0xEEEEEE;
        int footC = night ? 0xFFA0A0 : 0x800000;
        int tx = x + PAD, tw = w - 8;
        int first = firstVisible();
        for (int i = first; i < nLines; i++) {
            // Lines are shifted 2 pixels down from the frame's top, and the loop stops at the
            // first line that starts below the frame.
            int ly = y + lineY[i] - scrollY + 2 /* top space */;
            if (ly > y + h) break;
            char k = (char) lineKind[i];
            String s = lineText[i];
            int lk = lineLink[i];
            // The selected link's lines get a dark bar with white text, drawn over any note or
            // term background.
            boolean sl = linkMode && lk >= 0 && lk == curLink;
            int ind = indentOf(k);
            if (k == 'N') {
                g.setColor(noteBg);
                g.fillRect(x, ly, tw, lh);
                g.setColor(0xC0A000);
                g.fillRect(x, ly, 2, lh);
            } else if (k == 'T') {
                g.setColor(termBg);
                g.fillRect(x, ly, tw, lh);
            }
            if (sl) {
                g.setColor(0x000080);
                g.fillRect(x, ly, tw, lh);
            }
            Font f = normalFont;
            int c = textC;
            switch (k) {
                case 'H':
                    f = boldFont;
                    c = headC;
                    break;
                case 'h':
                    f = boldFont;
                    c = headC;
                    break;
                case 'Q':
                    f = boldFont;
                    break;
                case 'A':
                    c = aC;
                    break;
                case 'N':
                    c = night ? 0xE8E0B0 : 0x000000;
                    break;
                case 'L':
                    c = linkC;
                    break;
                case 'F':
                    f = boldFont;
                    c = footC;
                    break;
                default:
                    break;
            }
            if (sl) c = 0xFFFFFF;
            g.setFont(f);
            g.setColor(c);
            int tox = tx + ind;
            // 'F' lines are centred in the text width instead of indented.
            if (k == 'F') tox = x + (tw - f.stringWidth(s)) / 2;
            g.drawString(s, tox, ly, Graphics.LEFT | Graphics.TOP);
            if (k == 'L' && !sl) {
                g.drawLine(tox, ly + lh - 1, tox + f.stringWidth(s),
                    ly + lh - 1);
            }
            if (k == 'H') {
                g.setColor(night ? 0x405080 : 0x8080C0);
                g.drawLine(x + 1, ly + lh, x + tw - 2, ly + lh);
            }
            // Only the first wrapped line of a 'B' record gets the bullet square, in the indent to
            // the left of its text.
            if (k == 'B' && lineFirst[i] != 0) {
                g.setColor(textC);
                g.fillRect(tx + 3, ly + lh / 2 - 1, 3, 3);
            }
        }
        // The thumb tracks scrollY within totalH, with the frame height as the shown part.
        scrollbar(g, x, y, w, h, scrollY, totalH, h);
    }
}
