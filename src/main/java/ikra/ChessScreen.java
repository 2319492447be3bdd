/*
 * Runs a chess game between the user and a bot on a MIDP canvas: it draws the board, side panel
 * and promotion picker, and turns key presses into cursor moves, square selection and moves. Work
 * is split between the UI thread and a search thread started per bot turn; both touch the game
 * only while holding lock. The search runs as many short rootStep calls, and gen is bumped
 * whenever a game is reset or the screen is left, so a stale search sees the change and quits
 * without moving. Painting reads the shown copy and checkSq taken by snapshot after each position
 * change.
 */
package ikra;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ChessScreen extends Canvas implements CommandListener, Runnable {

    /**
     * SQ is both the pixel size of a board square and the width of one sprite cell in the sheet;
     * the board starts TOPY pixels down, below the title bar.
     */
    static final int SQ = 28;
    static final int TOPY = 16;
    static final String[] LVN = {"Kolay", "Orta", "Güçlü"};
    /**
     * These arrays are indexed by level (0 to 2) and handed to game.rootStart when a search
     * begins; LVSEC is multiplied by 1000 first.
     */
    static final int[] LVD = {1, 2, 4};
    static final int[] LVNOISE = {150, 12, 0};
    static final int[] LVSEC = {5, 10, 15};

    IkraMidlet app;
    Chess game = new Chess();
    Image sheet;
    Font fS = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font fB = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Guards game and the move state shared between the UI thread and the search thread.
     */
    Object lock = new Object();
    /**
     * The search thread keeps a copy of gen from when it started and stops as soon as the two
     * differ.
     */
    int gen;
    // 1 = white, -1 = black
    int human = 1;
    /**
     * Copied into human only by newGame, so a color change waits for the next game.
     */
    int colorPref = 1;
    int level = 1;
    boolean flip;
    boolean over, busy;
    /**
     * Selected square index or -1; targets holds the destination squares of its legal moves, and
     * nT says how many entries are valid.
     */
    int sel = -1;
    int[] targets = new int[40];
    int nT;
    int lastFrom = -1, lastTo = -1;
    int curR = 6, curC = 4;
    Vector sanList = new Vector();
    int[] shown = new int[64];
    String status = "";
    int pendSel;
    /**
     * Candidate moves shown in the promotion picker when several legal moves share the chosen from
     * and to squares; null when no picker is open, and pendSel indexes the highlighted one.
     */
    int[] pend;
    /**
     * Search progress copied from game.rsI and game.rsN so the title bar can show it.
     */
    int thinkI, thinkN;

    Command cmdBack = new Command("Geri (menü)", Command.BACK, 1);
    Command cmdNew = new Command("Yeni oyun", Command.SCREEN, 2);
    Command cmdUndo = new Command("Hamleyi geri al", Command.SCREEN, 3);
    Command cmdLevel = new Command("Seviye", Command.SCREEN, 4);
    Command cmdColor = new Command("Renk (yeni oyunda)", Command.SCREEN, 5);

    ChessScreen(IkraMidlet app) {
        this.app = app;
        try {
            // Without the sheet, squares and labels are still drawn, but pieces are not.
            sheet = Image.createImage("/pieces.png");
        } catch (IOException e) {
            sheet = null;
        }
        addCommand(cmdBack);
        addCommand(cmdNew);
        addCommand(cmdUndo);
        addCommand(cmdLevel);
        addCommand(cmdColor);
        setCommandListener(this);
        newGame();
    }

    // Maps a screen row/column to a board square index, honouring board flip.
    int sqOf(int row, int col) {
        // Unflipped, screen (0,0) gives r=7, f=0, so square 56; flipped, the same spot gives r=0,
        // f=7, so square 7.
        int f = flip ? 7 - col : col;
        int r = flip ? row : 7 - row;
        return r * 8 + f;
    }

    int checkSq = -1;

    void snapshot() {
        for (int i = 0; i < 64; i++) shown[i] = game.b[i];
        // The king square of the side to move is taken from ksq slot 0 when side is 1 and slot 1
        // otherwise, and it stays -1 when there is no check.
        checkSq = game.inCheck() ? game.ksq[game.side == 1 ? 0 : 1] : -1;
    }

    void newGame() {
        synchronized (lock) {
            // Bumping gen before reset makes any running search give up instead of playing into
            // the new game.
            gen++;
            game.reset();
            sanList = new Vector();
            sel = -1;
            nT = 0;
            over = false;
            busy = false;
            pend = null;
            lastFrom = -1;
            lastTo = -1;
            human = colorPref;
            flip = (human == -1);
            // Row 6 unflipped and row 1 flipped both map to rank index 1, so the cursor starts on
            // the human's second rank; for example, unflipped (6,4) gives square 12.
            curR = flip ? 1 : 6;
            curC = 4;
            snapshot();
            turnMsg();
            // When the human plays black, the bot makes the first move.
            if (human == -1) startBot();
        }
        repaint();
    }

    void turnMsg() {
        String base = (game.side == human) ? "S\u0131ra sende" : "S\u0131ra botta";
        status = game.inCheck() ? Reader.cat(base, " - Şah!") : base;
    }

    /**
     * Checks run in this order: no legal moves (mate if in check, else stalemate), then half at
     * 100 or more, then three repeats, then insufficient material. If none match it returns the
     * current over flag.
     */
    boolean checkEnd() {
        int[] m = game.legalMoves();
        if (m.length == 0) {
            over = true;
            if (game.inCheck()) {
                status = (game.side == human) ? "Mat! Bot kazandı." : "Mat! Sen kazandın.";
            } else
                status = "Pat - berabere.";
            return true;
        }
        if (game.half >= 100) {
            over = true;
            status = "Berabere (50 hamle)";
            return true;
        }
        if (game.repeats() >= 3) {
            over = true;
            status = "Berabere (3 tekrar)";
            return true;
        }
        if (game.insufficient()) {
            over = true;
            status = "Berabere (yetersiz taş)";
            return true;
        }
        return over;
    }

    // Move encoding: bits 0-5 from square, bits 6-11 to square, bits 12+ promotion piece.
    void doMove(int m, boolean fromBot) {
        // The SAN text is taken before play because it has to be worked out from the position
        // before the move.
        String san = game.san(m);
        game.play(m);
        sanList.addElement(san);
        // For m = 12 | 28<<6, lastFrom is 12 and lastTo is 28.
        lastFrom = m & 0x3f;
        lastTo = m >> 6 & 0x3f;
        sel = -1;
        nT = 0;
        pend = null;
        snapshot();
        // At game end busy is cleared and no search starts, so the status set by checkEnd stays on
        // screen.
        if (checkEnd()) {
            busy = false;
            repaint();
            return;
        }
        // A bot move hands the turn back to the human, while a human move starts the bot's search.
        if (fromBot) {
            busy = false;
            turnMsg();
        } else {
            turnMsg();
            startBot();
        }
        repaint();
    }

    void startBot() {
        // busy blocks board input, undo and level changes until doMove clears it.
        busy = true;
        status = "Bot düşünüyor...";
        new Thread(this).start();
    }

    public void run() {
        int g;
        boolean more;
        int steps;
        synchronized (lock) {
            g = gen;
            game.rootStart(LVD[level], LVNOISE[level], LVSEC[level] * 1000);
            more = true;
            steps = 0;
        }
        while (more) {
            synchronized (lock) {
                // A newer game or leaving the screen cancels this search.
                if (g != gen) return;
                // Each step runs under the lock so the UI thread can take it between steps;
                // rootStep returns false once the search is done.
                more = game.rootStep();
                thinkI = game.rsI;
                thinkN = game.rsN;
            }
            steps++;
            // Repainting only every fourth step keeps progress updates from flooding the display.
            if ((steps & 3) == 0) repaint();
            Thread.yield();
        }
        synchronized (lock) {
            if (g != gen) return;
            // Still under the lock, and only if no reset happened, the best move found is played
            // as a bot move.
            doMove(game.rsBest, true);
        }
    }

    void onSquare(int s) {
        // Input is ignored while the bot searches, after the game ends, or while the promotion
        // picker is open.
        if (busy || over || pend != null) return;
        if (game.side != human) return;
        int p = game.b[s];
        if (sel >= 0) {
            // Up to four moves from sel to s are gathered; more than one match opens the picker
            // instead of playing.
            int[] m = game.legalMoves();
            int n = 0;
            int[] prom = new int[4];
            for (int i = 0; i < m.length; i++) {
                int mv = m[i];
                if ((mv & 0x3f) == sel && (mv >> 6 & 0x3f) == s && n < 4)
                    prom[n++] = mv;
            }
            if (n > 0) {
                if (n > 1) {
                    pend = new int[n];
                    System.arraycopy(prom, 0, pend, 0, n);
                    pendSel = 0;
                } else synchronized (lock) {
                    doMove(prom[0], false);
                }
                return;
            }
        }
        // Pieces are signed by color and human is 1 or -1, so a positive product means the piece
        // is the human's. Pressing sel again, or a square with no legal move from sel, clears the
        // selection.
        if (p * human > 0 && s != sel) {
            sel = s;
            nT = 0;
            int[] m = game.legalMoves();
            for (int i = 0; i < m.length; i++) {
                int mv = m[i];
                if ((mv & 0x3f) == s && nT < targets.length)
                    targets[nT++] = mv >> 6 & 0x3f;
            }
        } else {
            sel = -1;
            nT = 0;
        }
    }

    /**
     * Takes back plies until it is the human's turn again, so the bot's reply and the human's move
     * go together. Taking back the bot's opening move leaves the bot to move, so it searches again.
     */
    void undoMove() {
        synchronized (lock) {
            // Undo is refused while the bot is searching.
            if (busy) return;
            int u = 0;
            // With the human as white after two plies, the first undo leaves black to move and the
            // second leaves white, so the loop stops with u = 2.
            while (game.plies() > 0) {
                game.undo();
                // sanList holds one entry per ply, so it shrinks in step with each undo.
                sanList.removeElementAt(sanList.size() - 1);
                u++;
                if (game.side == human) break;
            }
            if (u > 0) {
                over = false;
                sel = -1;
                nT = 0;
                lastFrom = -1;
                lastTo = -1;
                pend = null;
                snapshot();
                turnMsg();
                if (game.side != human) startBot();
            }
        }
        repaint();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdBack) {
            synchronized (lock) {
                // Bumping gen stops any search before the screen is left.
                gen++;
            }
            app.showReader();
            return;
        }
        if (c == cmdNew) newGame();
        else if (c == cmdUndo) undoMove();
        else if (c == cmdLevel) {
            // The level cannot change during a search, since rootStart has already read its
            // values.
            if (!busy) level = (level + 1) % 3;
            repaint();
        } else if (c == cmdColor) {
            colorPref = -colorPref;
            repaint();
        }
    }

    protected void keyPressed(int keyCode) {
        int a = 0;
        try {
            // getGameAction can throw for keys it cannot map; in that case a stays 0 and only the
            // raw key code is used.
            a = getGameAction(keyCode);
        } catch (Throwable t) {
        }
        if (keyCode == -8 || keyCode == 8) {
            commandAction(cmdBack, this);
            return;
        }
        if (pend != null) {
            // Adding pend.length - 1 keeps the modulo non-negative, so with four options, 0 wraps
            // to 3.
            if (a == UP || a == LEFT) pendSel = (pendSel + pend.length - 1) % pend.length;
            else if (a == DOWN || a == RIGHT) pendSel = (pendSel + 1) % pend.length;
            else if (a == FIRE) {
                int mv = pend[pendSel];
                pend = null;
                synchronized (lock) {
                    doMove(mv, false);
                }
            }
            repaint();
            return;
        }
        // Adding 7 mod 8 moves the cursor back one with wraparound, so row 0 goes to row 7.
        if (a == UP) curR = (curR + 7) % 8;
        else if (a == DOWN) curR = (curR + 1) % 8;
        else if (a == LEFT) curC = (curC + 7) % 8;
        else if (a == RIGHT) curC = (curC + 1) % 8;
        else if (a == FIRE) onSquare(sqOf(curR, curC));
        else if (keyCode == 'n' || keyCode == 'N') newGame();
        else if (keyCode == 'z' || keyCode == 'Z') undoMove();
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        int a = 0;
        try {
            a = getGameAction(keyCode);
        } catch (Throwable t) {
        }
        // Only direction keys repeat, so holding fire does not pick a square over and over.
        if (a == UP || a == DOWN || a == LEFT || a == RIGHT) keyPressed(keyCode);
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0xC0C0C0);
        g.fillRect(0, 0, w, h);
        g.setColor(0x000080);
        g.fillRect(0, 0, w, TOPY - 1);
        g.setFont(fB);
        g.setColor(0xFFFFFF);
        String st = status;
        // While the bot searches, its progress is added after the status text.
        if (busy && thinkN > 0) st = Reader.cat(Reader.cat(Reader.cat(status, " ("), Reader.cat(Reader.num(thinkI), "/")), Reader.cat(Reader.num(thinkN), ")"));
        g.drawString(Reader.cat("Satranç - ", st), 4, 1, Graphics.LEFT | Graphics.TOP);
        int chk = checkSq;
        g.setFont(fS);
        for (int vr = 0; vr < 8; vr++) for (int vc = 0; vc < 8; vc++) {
            int s = sqOf(vr, vc);
            int x = vc * SQ, y = TOPY + vr * SQ;
            // Squares whose rank plus file is even get the teal color, so square 0 is teal.
            int bg = (((s >> 3) + (s & 7)) % 2 == 0) ? 0x008080 : 0xC0C0C0;
            // Later assignments win: check red beats selection yellow, which beats target green,
            // which beats last-move highlight.
            if (s == lastFrom || s == lastTo) bg = 0xFFFF80;
            for (int i = 0; i < nT; i++) if (targets[i] == s) bg = 0x80FF80;
            if (s == sel) bg = 0xFFFF00;
            if (s == chk) bg = 0xFF0000;
            g.setColor(bg);
            g.fillRect(x, y, SQ, SQ);
            int piece = shown[s];
            if (piece != 0 && sheet != null) {
                // Sprite sheet: six white pieces followed by six black pieces.
                int col = Math.abs(piece) - 1 + (piece > 0 ? 0 : 6);
                g.drawRegion(sheet, col * SQ, 0, SQ, SQ, 0, x, y, Graphics.LEFT | Graphics.TOP);
            }
            if (vc == 0) {
                g.setColor(0x404040);
                // Labels come from the square index, not the screen position, so they follow the
                // flip.
                g.drawString("" + (char) ('1' + (s >> 3)), x + 1, y, Graphics.LEFT | Graphics.TOP);
            }
            if (vr == 7) {
                g.setColor(0x404040);
                g.drawString("" + "abcdefgh".charAt(s & 7), x + SQ - 7, y + SQ - 13, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setColor(0x000080);
        int cx = curC * SQ, cy = TOPY + curR * SQ;
        g.drawRect(cx, cy, SQ - 1, SQ - 1);
        g.drawRect(cx + 1, cy + 1, SQ - 3, SQ - 3);
        // The side panel starts 5 pixels right of the 224-pixel-wide board.
        int rx = 8 * SQ + 5, ry = TOPY + 2;
        g.setColor(0x000000);
        g.setFont(fB);
        g.drawString(Reader.cat("Seviye: ", LVN[level]), rx, ry, Graphics.LEFT | Graphics.TOP);
        ry += 15;
        g.setFont(fS);
        g.drawString(Reader.cat("Sen: ", human == 1 ? "Beyaz" : "Siyah"), rx, ry, Graphics.LEFT | Graphics.TOP);
        ry += 16;
        g.setColor(0x808080);
        g.drawLine(rx, ry, w - 4, ry);
        ry += 3;
        g.setColor(0x000000);
        int listH = h - ry - 4;
        int lines = listH / 13;
        // Moves are shown as numbered pairs, rounded up, so 5 plies make 3 lines; start skips
        // earlier lines so the newest ones that fit are shown.
        int total = (sanList.size() + 1) / 2;
        int start = Math.max(0, total - lines);
        for (int i = start; i < total; i++) {
            StringBuffer sb = new StringBuffer();
            sb.append(i + 1);
            sb.append(". ");
            sb.append((String) sanList.elementAt(i * 2));
            if (i * 2 + 1 < sanList.size()) {
                sb.append(' ');
                sb.append((String) sanList.elementAt(i * 2 + 1));
            }
            g.drawString(sb.toString(), rx, ry + (i - start) * 13, Graphics.LEFT | Graphics.TOP);
        }
        if (pend != null) {
            // Indexed by the promotion piece code in bits 12 and up; slots 0 and 1 are blank.
            String[] nm = {"", "", "At", "Fil", "Kale", "Vezir"};
            // The box is 16 pixels per option plus 22 for the title, centred over the board.
            int bw = 100, bh = 16 * pend.length + 22;
            int bx = (8 * SQ - bw) / 2, by = TOPY + (8 * SQ - bh) / 2;
            g.setColor(0xC0C0C0);
            g.fillRect(bx, by, bw, bh);
            g.setColor(0x000000);
            g.drawRect(bx, by, bw - 1, bh - 1);
            g.setFont(fB);
            g.drawString("Terfi seç:", bx + 6, by + 3, Graphics.LEFT | Graphics.TOP);
            for (int i = 0; i < pend.length; i++) {
                int py = by + 20 + i * 16;
                if (i == pendSel) {
                    g.setColor(0x000080);
                    g.fillRect(bx + 3, py, bw - 6, 15);
                    g.setColor(0xFFFFFF);
                } else g.setColor(0x000000);
                g.drawString(nm[pend[i] >> 12], bx + 10, py + 1, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
