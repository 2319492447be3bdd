/*
 * Drives ChessScreen through MicroEmulator key presses and soft-key commands, then checks the
 * moves played, the status texts, the draw checks and the bot's replies. open reaches the chess
 * screen from the reader's home menu before each test. A test then either plays from the start or
 * rebuilds the board with setUp. waitBot polls busy, because the bot answers on another thread.
 */
package ikra;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ChessTest {

    IkraMidlet m;
    ChessScreen cs;

    /** Donatılar › Oyunlar › "Satranç - bota karşı oyna" in the reader. */
    @Before
    public void open() throws Exception {
        // Emu.start reuses the running MIDlet unless the last test ended it.
        m = Emu.start();
        Emu.run(() -> m.showReader());
        Emu.run(() -> m.r.goHome());
        // 'd', two RIGHT presses and FIRE pick the menu entry named above.
        Emu.key('d');
        Emu.game(Canvas.RIGHT);
        Emu.game(Canvas.RIGHT);
        Emu.game(Canvas.FIRE);
        cs = (ChessScreen) Emu.shown(ChessScreen.class);
    }

    /** Moves the cursor onto square s of the unflipped board and presses FIRE. */
    void tap(int s) throws Exception {
        // On an unflipped board rows count down from rank 8, so square 12 (e2) is row 6, column 4.
        cs.curR = 7 - (s >> 3);
        cs.curC = s & 7;
        Emu.game(Canvas.FIRE);
    }

    void waitBot() throws Exception {
        // Polls busy for up to 30 s, 3000 times 10 ms.
        for (int i = 0; i < 3000 && cs.busy; i++) Thread.sleep(10);
        assertFalse(cs.busy);
    }

    /** Sets up the board from (square, piece) pairs, side s to move, no castling, no history. */
    void setUp(int s, int... sp) {
        Chess g = cs.game;
        g.reset();
        for (int i = 0; i < 64; i++) g.b[i] = 0;
        for (int i = 0; i < sp.length; i += 2) {
            g.b[sp[i]] = sp[i + 1];
            // ksq must follow every king placed here; otherwise check and legality tests look at
            // reset's e1 and e8.
            if (sp[i + 1] == 6) g.ksq[0] = sp[i];
            if (sp[i + 1] == -6) g.ksq[1] = sp[i];
        }
        g.castle = 0;
        g.side = s;
        cs.snapshot();
    }

    @Test
    public void pickMoveAndTheBotAnswers() throws Exception {
        assertEquals("Sıra sende", cs.status);
        Emu.game(Canvas.FIRE); // the cursor opens on e2
        assertEquals(12, cs.sel);
        assertEquals(2, cs.nT);
        // Two UP presses move the cursor from e2 to e4, which FIRE plays.
        Emu.game(Canvas.UP, 2);
        Emu.game(Canvas.FIRE);
        waitBot();
        // The human's e4 and the bot's reply give two entries, and white is to move again.
        assertEquals(2, cs.sanList.size());
        assertEquals("e4", cs.sanList.elementAt(0));
        assertEquals(1, cs.game.side);
        // The square of the bot's last move holds a black piece in shown.
        assertTrue(cs.shown[cs.lastTo] < 0);
        assertEquals("Sıra sende", cs.status);
    }

    @Test
    public void pawnOnTheLastRankAsksForThePiece() throws Exception {
        // White king e1, black king h5, white pawn a7.
        setUp(1, 4, 6, 39, -6, 48, 1);
        tap(48);
        tap(56);
        assertEquals(4, cs.pend.length);
        // DOWN then FIRE takes the next promotion choice, which the asserts show is the rook.
        Emu.game(Canvas.DOWN);
        Emu.game(Canvas.FIRE);
        assertNull(cs.pend);
        assertEquals("a8=R", cs.sanList.elementAt(0));
        assertEquals(4, cs.shown[56]);
        waitBot();
    }

    @Test
    public void mateEndsTheGame() throws Exception {
        // White king g1 and rook a1; black king h8 behind pawns g7 and h7, so Ra8 mates.
        setUp(1, 6, 6, 0, 4, 63, -6, 54, -1, 55, -1);
        tap(0);
        tap(56);
        assertEquals("Ra8#", cs.sanList.elementAt(0));
        assertTrue(cs.over);
        assertFalse(cs.busy);
        assertEquals("Mat! Sen kazandın.", cs.status);
        assertEquals(63, cs.checkSq);
    }

    @Test
    public void drawsEachHaveTheirMessage() throws Exception {
        // Black to move: queen g6 and king f7 stalemate the h8 king.
        setUp(-1, 53, 6, 46, 5, 63, -6);
        assertTrue(cs.checkEnd());
        assertEquals("Pat - berabere.", cs.status);
        // The rook on a1 keeps the material sufficient, so only half = 100 can end the game.
        setUp(1, 4, 6, 60, -6, 0, 4);
        cs.game.half = 100;
        cs.over = false;
        assertTrue(cs.checkEnd());
        assertEquals("Berabere (50 hamle)", cs.status);
        setUp(1, 4, 6, 60, -6);
        cs.over = false;
        assertTrue(cs.checkEnd());
        assertEquals("Berabere (yetersiz taş)", cs.status);
        cs.game.reset();
        // Eight knight plies bring the start position back for the third time.
        int[] knights = {6 | 21 << 6, 62 | 45 << 6, 21 | 6 << 6, 45 | 62 << 6};
        for (int i = 0; i < 8; i++) cs.game.play(knights[i % 4]);
        cs.over = false;
        assertTrue(cs.checkEnd());
        assertEquals("Berabere (3 tekrar)", cs.status);
    }

    @Test
    public void undoNewGameLevelAndColour() throws Exception {
        tap(12);
        tap(28);
        waitBot();
        Emu.key('z');
        assertEquals(0, cs.game.plies());
        assertEquals(0, cs.sanList.size());
        // The level command wraps: one step from the start gives "Güçlü", the next gives level 0.
        Emu.cmd(cs.cmdLevel);
        assertEquals("Güçlü", ChessScreen.LVN[cs.level]);
        Emu.cmd(cs.cmdLevel);
        assertEquals(0, cs.level);
        Emu.cmd(cs.cmdColor);
        assertEquals(1, cs.human);
        // After 'n' the human plays black on a flipped board, and the bot opens with one move.
        Emu.key('n');
        assertEquals(-1, cs.human);
        assertTrue(cs.flip);
        waitBot();
        assertEquals(1, cs.game.plies());
        assertEquals(-1, cs.game.side);
        assertEquals("Sıra sende", cs.status);
        // taking back the bot's opening move: the bot moves again
        Emu.key('z');
        waitBot();
        assertEquals(1, cs.game.plies());
        assertEquals(-1, cs.game.side);
    }

    @Test
    public void backReturnsToTheReaderAndCancelsTheSearch() throws Exception {
        // One level step selects "Güçlü", as in the test above.
        Emu.cmd(cs.cmdLevel);
        tap(12);
        tap(28);
        assertTrue(cs.busy);
        assertEquals("Bot düşünüyor...", cs.status);
        // Back during a running search: once the bot's thread has taken its first step
        for (int i = 0; i < 500 && cs.thinkN == 0; i++) Thread.sleep(10);
        assertTrue(cs.thinkN > 0);
        Emu.key(8);
        Emu.shown(Reader.class);
        // After the wait plies is still 1, only the human's e4, so the bot's move was never
        // played.
        Thread.sleep(1500);
        assertEquals(1, cs.game.plies());
    }
}
