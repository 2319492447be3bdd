/*
 * Checks Chess move generation, play and undo, notation, draw rules and the root search on
 * positions built from FEN boards. perft counts leaf positions by generating legalMoves, playing
 * each move and undoing it, so any generation or undo error changes a count. fen writes b, ksq,
 * side and castle straight onto a fresh Chess, so ep stays -1, the clock stays 0 and the history
 * is empty. Most checks call play and undo in pairs, so the board is the same before and after.
 */
package ikra;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChessRulesTest {

    /**
     * Counts leaf nodes d plies deep: at d 1 this is the number of legal moves, e.g. 20 from the
     * start. Every play is matched by undo, so c ends as it began.
     */
    static long perft(Chess c, int d) {
        if (d == 0) return 1;
        int[] m = c.legalMoves();
        long n = 0;
        for (int i = 0; i < m.length; i++) {
            c.play(m[i]);
            n += perft(c, d - 1);
            c.undo();
        }
        return n;
    }

    /** Sets up c from the board and side fields of a FEN; castling rights as given. */
    static Chess fen(String f, int castle) {
        // The constructor has already run reset, so ep is -1, half is 0 and there is no history;
        // only the board needs clearing.
        Chess c = new Chess();
        for (int i = 0; i < 64; i++) c.b[i] = 0;
        int r = 7, x = 0;
        // Reads only the board field, up to the first space. Ranks arrive from 8 down to 1, so r
        // starts at 7 and each '/' steps down one rank. Example: "r3k2r" puts -4 at 56, skips
        // three files, then -6 at 60 and -4 at 63.
        for (int i = 0; f.charAt(i) != ' '; i++) {
            char ch = f.charAt(i);
            if (ch == '/') {
                r--;
                x = 0;
            } else if (ch >= '1' && ch <= '8') x += ch - '0';
            else {
                // The index in " pnbrqk" gives the piece codes 1 to 6 that Chess uses; upper case
                // is white, so the code is positive.
                int p = " pnbrqk".indexOf(Character.toLowerCase(ch));
                c.b[r * 8 + x] = Character.isUpperCase(ch) ? p : -p;
                if (p == 6) c.ksq[Character.isUpperCase(ch) ? 0 : 1] = r * 8 + x;
                x++;
            }
        }
        // The side field follows the first space: " w" picks white, anything else black.
        c.side = f.indexOf(" w") > 0 ? 1 : -1;
        c.castle = castle;
        return c;
    }

    @Test
    public void perftCastlingEnPassantPromotion() {
        Chess c = fen("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w", 15);
        assertEquals(48, perft(c, 1));
        assertEquals(2039, perft(c, 2));
        assertEquals(97862, perft(c, 3));
        // castle is 0 because no king or rook stands on its home square here.
        c = fen("8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w", 0);
        assertEquals(2812, perft(c, 3));
        assertEquals(43238, perft(c, 4));
    }

    @Test
    public void perftFromStart() {
        Chess c = new Chess();
        assertEquals(20, perft(c, 1));
        assertEquals(400, perft(c, 2));
        assertEquals(8902, perft(c, 3));
        assertEquals(197281, perft(c, 4));
    }

    /**
     * Packs a move with no promotion the way Chess does: from in bits 0-5, to in bits 6-11.
     * Example: mv(4, 6) = 4 | 384 = 388.
     */
    static int mv(int from, int to) {
        return from | to << 6;
    }

    /**
     * Compares the whole encoding, so a promotion move, which has bits 12 and up set, never equals
     * an mv value.
     */
    static boolean has(Chess c, int m) {
        int[] ms = c.legalMoves();
        for (int i = 0; i < ms.length; i++) if (ms[i] == m) return true;
        return false;
    }

    @Test
    public void castlingNeedsRightsAndSafeSquares() {
        Chess c = fen("r3k2r/8/8/8/8/8/8/R3K2R w", 15);
        assertTrue(has(c, mv(4, 6)));
        assertTrue(has(c, mv(4, 2)));
        // After O-O the h1 rook stands on f1 and ksq follows the king to g1; undo puts the rook
        // back.
        c.play(mv(4, 6));
        assertEquals(4, c.b[5]);
        assertEquals(6, c.ksq[0]);
        c.undo();
        assertEquals(4, c.b[7]);
        // a rook that moved, or was taken, gives up its side
        c.play(mv(7, 15));
        c.play(mv(56, 0));
        c.play(mv(15, 7));
        assertTrue(has(c, mv(60, 62)));
        assertFalse(has(c, mv(60, 58)));
        c.play(mv(60, 62));
        assertFalse(has(c, mv(4, 6)));
        assertFalse(has(c, mv(4, 2)));
        // not out of, through or into check
        c = fen("4k3/8/8/8/8/8/4r3/R3K2R w", 15);
        assertFalse(has(c, mv(4, 6)));
        assertFalse(has(c, mv(4, 2)));
        // f2 attacks f1, which the king crosses going to g1; the queen side stays open.
        c = fen("4k3/8/8/8/8/8/5r2/R3K2R w", 15);
        assertFalse(has(c, mv(4, 6)));
        assertTrue(has(c, mv(4, 2)));
        // A black rook on d8 attacks d1, which the king crosses on the queen side.
        c = fen("4k3/8/8/8/8/8/8/R3K2R w", 15);
        c.b[59] = -4;
        assertTrue(has(c, mv(4, 6)));
        assertFalse(has(c, mv(4, 2)));
        c.b[59] = 0;
        c.b[60] = 0;
        c.b[57] = -4; // b1 attacked only: queen side still allowed
        c.b[62] = -6;
        c.ksq[1] = 62;
        assertTrue(has(c, mv(4, 2)));
    }

    @Test
    public void enPassantOnlyRightAfterTheDoublePush() {
        // Black pushes d7-d5 beside the e5 pawn, so play keeps ep = (51 + 35) / 2 = 43.
        Chess c = fen("4k3/3p4/8/4P3/8/8/8/4K3 b", 0);
        c.play(mv(51, 35));
        assertEquals(43, c.ep);
        assertTrue(has(c, mv(36, 43)));
        assertEquals("exd6", c.san(mv(36, 43)));
        c.play(mv(36, 43));
        assertEquals(0, c.b[35]);
        // undo brings back the taken pawn on d5; d6 gets hCap, which is 0.
        c.undo();
        assertEquals(-1, c.b[35]);
        assertEquals(0, c.b[43]);
        // Two king moves later ep is -1, so the capture is gone.
        c.play(mv(4, 12));
        c.play(mv(60, 52));
        assertFalse(has(c, mv(36, 43)));
    }

    @Test
    public void promotionGivesFourMoves() {
        Chess c = fen("4k3/1P6/8/8/8/8/8/4K3 w", 0);
        int n = 0;
        int[] ms = c.legalMoves();
        for (int i = 0; i < ms.length; i++) if ((ms[i] & 63) == 49) n++;
        assertEquals(4, n);
        // Promotion code 2 makes a knight. undo sees a nonzero promotion field and puts back a
        // pawn of the mover's colour.
        c.play(mv(49, 57) | 2 << 12);
        assertEquals(2, c.b[57]);
        c.undo();
        assertEquals(1, c.b[49]);
    }

    @Test
    public void mateAndStalemate() {
        // The h8 king is boxed in by its own g7 and h7 pawns.
        Chess c = fen("7k/6pp/8/8/8/8/8/R5K1 w", 0);
        assertEquals("Ra8#", c.san(mv(0, 56)));
        c = fen("R5k1/5ppp/8/8/8/8/8/6K1 b", 0);
        assertTrue(c.inCheck());
        assertEquals(0, c.legalMoves().length);
        // The queen on g6 and king on f7 cover every square next to h8 without giving check.
        c = fen("7k/5K2/6Q1/8/8/8/8/8 b", 0);
        assertFalse(c.inCheck());
        assertEquals(0, c.legalMoves().length);
    }

    @Test
    public void repetitionCountsPositionsWithTheSameRights() {
        // Every four knight moves bring back the start position, so repeats gives 1 for plies 0-3
        // and 2 for plies 4-7.
        Chess c = new Chess();
        int[] knights = {mv(6, 21), mv(62, 45), mv(21, 6), mv(45, 62)};
        for (int i = 0; i < 8; i++) {
            assertEquals(1 + i / 4, c.repeats());
            c.play(knights[i % 4]);
        }
        assertEquals(3, c.repeats());
        // repeats plays back the history it took back, so the ply count is still 8.
        assertEquals(8, c.plies());
        // the same squares without the castling rights are another position
        c = new Chess();
        // After e4 e5 and the king walk, the board matches ply 2, but the king moves have cleared
        // all castle bits.
        int[] kings = {mv(12, 28), mv(52, 36), mv(4, 12), mv(60, 52), mv(12, 4), mv(52, 60)};
        for (int i = 0; i < 6; i++) c.play(kings[i]);
        assertEquals(1, c.repeats());
    }

    @Test
    public void halfMoveClockResetsOnPawnMoveAndCapture() {
        // The knight move takes the clock from 40 to 41. Black's king move makes it 42, then e2-e4
        // resets it.
        Chess c = fen("4k3/8/8/3p4/8/8/4P3/4K1N1 w", 0);
        c.half = 40;
        c.play(mv(6, 21));
        assertEquals(41, c.half);
        c.play(mv(60, 59));
        c.play(mv(12, 28));
        assertEquals(0, c.half);
        c.play(mv(59, 60));
        c.play(mv(28, 35));
        // undo restores the clock from hHalf: 1, as it was after Ke8.
        c.undo();
        assertEquals(1, c.half);
        c.play(mv(21, 36));
        c.play(mv(35, 28));
        assertEquals(0, c.half);
    }

    @Test
    public void insufficientMaterial() {
        assertTrue(fen("4k3/8/8/8/8/8/8/4K3 w", 0).insufficient());
        assertTrue(fen("4k3/8/8/8/8/8/8/4KN2 w", 0).insufficient());
        assertTrue(fen("4k3/8/8/8/8/8/8/2B1K3 w", 0).insufficient());
        assertTrue(fen("2b1k3/8/8/8/8/8/8/3BK3 w", 0).insufficient());
        // The bishops on d8 and d1 stand on squares of different colours.
        assertFalse(fen("3bk3/8/8/8/8/8/8/3BK3 w", 0).insufficient());
        // Two knights make minors 2 without a bishop pair, so this is refused.
        assertFalse(fen("4k3/8/8/8/8/8/8/2NNK3 w", 0).insufficient());
        assertFalse(fen("4k3/p7/8/8/8/8/8/4K3 w", 0).insufficient());
    }

    @Test
    public void sanTellsPiecesApartAndMarksCheck() {
        // Both rooks on rank 1 reach d1, so the file letter tells them apart. Only the a1 rook
        // reaches a2.
        Chess c = fen("4k3/8/8/8/8/8/4K3/R6R w", 0);
        assertEquals("Rad1", c.san(mv(0, 3)));
        assertEquals("Ra2", c.san(mv(0, 8)));
        // The rooks on a1 and a4 share a file, so the rank digit is written instead.
        c = fen("4k3/8/8/8/R7/8/8/R3K3 w", 0);
        assertEquals("R1a2", c.san(mv(0, 8)));
        c = fen("4k3/8/8/8/8/2N5/8/Q1Q1K1N1 w", 0);
        // A third queen on a3 shares a1's file, and the c1 queen shares its rank; both reach b2,
        // so both file and rank are given.
        c.b[16] = 5;
        assertEquals("Qa1b2", c.san(mv(0, 9)));
        assertEquals("Nge2", c.san(mv(6, 12)));
        assertEquals("Qe3+", c.san(mv(2, 20)));
        c = fen("r3k2r/8/8/8/8/8/8/R3K2R w", 15);
        assertEquals("O-O", c.san(mv(4, 6)));
        assertEquals("O-O-O", c.san(mv(4, 2)));
        c = fen("3qk3/8/8/8/8/8/8/3QK3 w", 0);
        assertEquals("Qxd8+", c.san(mv(3, 59)));
    }

    @Test
    public void searchFindsMateInOneAndLeavesTheBoard() {
        // Each mating reply is scored MATE - 1 = 99999, far above the ±150 noise, so Ra8 wins.
        // Every step must leave board, side and history untouched.
        Chess c = fen("7k/6pp/8/8/8/8/8/R5K1 w", 0);
        int[] before = new int[64];
        System.arraycopy(c.b, 0, before, 0, 64);
        c.rootStart(2, 150, 10000);
        int steps = 0;
        while (c.rootStep()) {
            assertArrayEquals(before, c.b);
            steps++;
        }
        // rootStep returns false after the last move, so with time to spare the loop body runs rsN
        // - 1 times.
        assertEquals(c.rsN - 1, steps);
        assertArrayEquals(before, c.b);
        assertEquals(1, c.side);
        assertEquals(0, c.plies());
        assertEquals(mv(0, 56), c.rsBest);
    }
}
