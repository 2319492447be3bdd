package ikra;

import java.util.Random;

/**
 * Chess rules and the bot's search. Squares are rank*8+file (a1 = 0, h8 = 63); pieces are 1 pawn,
 * 2 knight, 3 bishop, 4 rook, 5 queen, 6 king, positive for white and negative for black. A move is
 * from | to << 6 | promotion << 12.
 */
final class Chess {

    static final int[] VAL = {0, 100, 320, 330, 500, 900, 0};
    static final int MATE = 100000;
    // knight and king steps, then the bishop and rook rays, as rank/file deltas
    static final int[] ND = {1, 2, 2, 1, 2, -1, 1, -2, -1, -2, -2, -1, -2, 1, -1, 2};
    static final int[] KD = {1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1, 0, -1, 1, -1};
    static final int[] BD = {1, 1, 1, -1, -1, 1, -1, -1};
    static final int[] RD = {1, 0, -1, 0, 0, 1, 0, -1};
    static final int[] START = {4, 2, 3, 5, 6, 3, 2, 4};

    int[] b = new int[64];
    int side;
    int[] ksq = new int[2];
    int half;
    int castle;           // 1 white O-O, 2 white O-O-O, 4 black O-O, 8 black O-O-O
    int ep = -1;          // square a pawn may take en passant, or -1

    // history, one entry a ply
    int n;
    int[] hMove = new int[256], hCap = new int[256], hCastle = new int[256],
        hEp = new int[256], hHalf = new int[256];

    // root search state, stepped by ChessScreen.run
    int rsI, rsN, rsBest, rsScore, rsDepth, rsNoise;
    int[] rsMoves;
    long rsEnd;
    Random rnd = new Random();

    Chess() {
        reset();
    }

    void reset() {
        for (int i = 0; i < 64; i++) b[i] = 0;
        for (int f = 0; f < 8; f++) {
            b[f] = START[f];
            b[8 + f] = 1;
            b[48 + f] = -1;
            b[56 + f] = -START[f];
        }
        side = 1;
        ksq[0] = 4;
        ksq[1] = 60;
        half = 0;
        castle = 15;
        ep = -1;
        n = 0;
    }

    int plies() {
        return n;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** Whether side by attacks square s. */
    boolean attacked(int s, int by) {
        int r = s >> 3, f = s & 7;
        int pr = r - by;
        if (pr >= 0 && pr < 8) {
            if (f > 0 && b[pr * 8 + f - 1] == by) return true;
            if (f < 7 && b[pr * 8 + f + 1] == by) return true;
        }
        for (int i = 0; i < 16; i += 2) {
            int r2 = r + ND[i], f2 = f + ND[i + 1];
            if (r2 >= 0 && r2 < 8 && f2 >= 0 && f2 < 8 && b[r2 * 8 + f2] == 2 * by) return true;
            r2 = r + KD[i];
            f2 = f + KD[i + 1];
            if (r2 >= 0 && r2 < 8 && f2 >= 0 && f2 < 8 && b[r2 * 8 + f2] == 6 * by) return true;
        }
        for (int i = 0; i < 8; i += 2) {
            if (ray(r, f, BD[i], BD[i + 1], 3 * by)) return true;
            if (ray(r, f, RD[i], RD[i + 1], 4 * by)) return true;
        }
        return false;
    }

    // The first piece along the ray is p or the queen of p's colour.
    boolean ray(int r, int f, int dr, int df, int p) {
        for (r += dr, f += df; r >= 0 && r < 8 && f >= 0 && f < 8; r += dr, f += df) {
            int q = b[r * 8 + f];
            if (q != 0) return q == p || q == (p > 0 ? 5 : -5);
        }
        return false;
    }

    boolean inCheck() {
        return attacked(ksq[side == 1 ? 0 : 1], -side);
    }

    int[] legalMoves() {
        int[] m = new int[256];
        int k = 0;
        for (int s = 0; s < 64; s++) {
            int p = b[s] * side;
            if (p <= 0) continue;
            int r = s >> 3, f = s & 7;
            if (p == 1) {
                int t = s + 8 * side;
                int last = side == 1 ? 7 : 0;
                if (b[t] == 0) {
                    k = pawn(m, k, s, t, last);
                    if (r == (side == 1 ? 1 : 6) && b[t + 8 * side] == 0)
                        m[k++] = s | (t + 8 * side) << 6;
                }
                for (int df = -1; df <= 1; df += 2) {
                    if (f + df < 0 || f + df > 7) continue;
                    int c = t + df;
                    if (b[c] * side < 0 || c == ep) k = pawn(m, k, s, c, last);
                }
            } else if (p == 2 || p == 6) {
                int[] d = p == 2 ? ND : KD;
                for (int i = 0; i < 16; i += 2) {
                    int r2 = r + d[i], f2 = f + d[i + 1];
                    if (r2 < 0 || r2 > 7 || f2 < 0 || f2 > 7) continue;
                    int t = r2 * 8 + f2;
                    if (b[t] * side <= 0) m[k++] = s | t << 6;
                }
                if (p == 6) k = castles(m, k, s);
            } else {
                for (int i = 0; i < 16; i += 2) {
                    // rays 0-3 are diagonal, 4-7 straight
                    if (i < 8 ? p == 4 : p == 3) continue;
                    int dr = i < 8 ? BD[i] : RD[i - 8], df = i < 8 ? BD[i + 1] : RD[i - 7];
                    for (int r2 = r + dr, f2 = f + df; r2 >= 0 && r2 < 8 && f2 >= 0 && f2 < 8;
                        r2 += dr, f2 += df) {
                        int t = r2 * 8 + f2;
                        if (b[t] * side > 0) break;
                        m[k++] = s | t << 6;
                        if (b[t] != 0) break;
                    }
                }
            }
        }
        // keep the moves that do not leave the mover's king attacked
        int j = 0;
        for (int i = 0; i < k; i++) {
            play(m[i]);
            if (!attacked(ksq[side == 1 ? 1 : 0], side)) m[j++] = m[i];
            undo();
        }
        int[] r = new int[j];
        System.arraycopy(m, 0, r, 0, j);
        return r;
    }

    // A pawn move to the last rank is four moves, one a promotion piece.
    int pawn(int[] m, int k, int s, int t, int last) {
        if (t >> 3 != last) m[k++] = s | t << 6;
        else for (int pr = 5; pr >= 2; pr--) m[k++] = s | t << 6 | pr << 12;
        return k;
    }

    int castles(int[] m, int k, int s) {
        int home = side == 1 ? 4 : 60, bit = side == 1 ? 1 : 4;
        if (s != home || attacked(s, -side)) return k;
        if ((castle & bit) != 0 && b[s + 1] == 0 && b[s + 2] == 0 && b[s + 3] == 4 * side
            && !attacked(s + 1, -side) && !attacked(s + 2, -side)) m[k++] = s | (s + 2) << 6;
        if ((castle & bit * 2) != 0 && b[s - 1] == 0 && b[s - 2] == 0 && b[s - 3] == 0
            && b[s - 4] == 4 * side && !attacked(s - 1, -side) && !attacked(s - 2, -side))
            m[k++] = s | (s - 2) << 6;
        return k;
    }

    // Castling rights kept when a move touches square s.
    static int keep(int s) {
        switch (s) {
            case 0:
                return ~2;
            case 4:
                return ~3;
            case 7:
                return ~1;
            case 56:
                return ~8;
            case 60:
                return ~12;
            case 63:
                return ~4;
            default:
                return ~0;
        }
    }

    void play(int m) {
        int f = m & 63, t = m >> 6 & 63, pr = m >> 12;
        int p = b[f], s = p > 0 ? 1 : -1, a = abs(p);
        if (n == hMove.length) grow();
        hMove[n] = m;
        hCap[n] = b[t];
        hCastle[n] = castle;
        hEp[n] = ep;
        hHalf[n] = half;
        n++;
        boolean cap = b[t] != 0;
        if (a == 1 && t == ep) {
            b[t - 8 * s] = 0;
            cap = true;
        }
        b[t] = pr != 0 ? pr * s : p;
        b[f] = 0;
        if (a == 6) {
            ksq[s == 1 ? 0 : 1] = t;
            if (t - f == 2) {
                b[f + 1] = b[f + 3];
                b[f + 3] = 0;
            } else if (f - t == 2) {
                b[f - 1] = b[f - 4];
                b[f - 4] = 0;
            }
        }
        castle &= keep(f) & keep(t);
        ep = -1;
        // The en-passant square is kept only where an enemy pawn stands beside the pawn to take
        // it.
        if (a == 1 && abs(t - f) == 16
            && (((t & 7) > 0 && b[t - 1] == -s) || ((t & 7) < 7 && b[t + 1] == -s)))
            ep = (f + t) / 2;
        half = a == 1 || cap ? 0 : half + 1;
        side = -side;
    }

    void undo() {
        n--;
        int m = hMove[n], f = m & 63, t = m >> 6 & 63;
        side = -side;
        int p = m >> 12 != 0 ? side : b[t];
        b[f] = p;
        b[t] = hCap[n];
        if (p == side && t == hEp[n]) b[t - 8 * side] = -side;
        if (abs(p) == 6) {
            ksq[side == 1 ? 0 : 1] = f;
            if (t - f == 2) {
                b[f + 3] = b[f + 1];
                b[f + 1] = 0;
            } else if (f - t == 2) {
                b[f - 4] = b[f - 1];
                b[f - 1] = 0;
            }
        }
        castle = hCastle[n];
        ep = hEp[n];
        half = hHalf[n];
    }

    void grow() {
        int c = n * 2;
        hMove = copy(hMove, c);
        hCap = copy(hCap, c);
        hCastle = copy(hCastle, c);
        hEp = copy(hEp, c);
        hHalf = copy(hHalf, c);
    }

    static int[] copy(int[] a, int c) {
        int[] r = new int[c];
        System.arraycopy(a, 0, r, 0, a.length);
        return r;
    }

    /** Standard algebraic notation of a legal move, asked before it is played. */
    String san(int m) {
        int f = m & 63, t = m >> 6 & 63, pr = m >> 12;
        int a = abs(b[f]);
        StringBuffer sb = new StringBuffer();
        if (a == 6 && abs(t - f) == 2) sb.append(t > f ? "O-O" : "O-O-O");
        else {
            boolean cap = b[t] != 0 || (a == 1 && t == ep);
            if (a == 1) {
                if (cap) sb.append((char) ('a' + (f & 7)));
            } else {
                sb.append(" PNBRQK".charAt(a));
                // Another piece of this kind that can go to t is told apart by file, else rank.
                boolean other = false, file = false, rank = false;
                int[] ms = legalMoves();
                for (int i = 0; i < ms.length; i++) {
                    int f2 = ms[i] & 63;
                    if (f2 == f || (ms[i] >> 6 & 63) != t || abs(b[f2]) != a) continue;
                    other = true;
                    if ((f2 & 7) == (f & 7)) file = true;
                    if (f2 >> 3 == f >> 3) rank = true;
                }
                if (other && (!file || rank)) sb.append((char) ('a' + (f & 7)));
                if (file) sb.append((char) ('1' + (f >> 3)));
            }
            if (cap) sb.append('x');
            sb.append((char) ('a' + (t & 7)));
            sb.append((char) ('1' + (t >> 3)));
            if (pr != 0) sb.append('=').append(" PNBRQK".charAt(pr));
        }
        play(m);
        if (inCheck()) sb.append(legalMoves().length == 0 ? '#' : '+');
        undo();
        return sb.toString();
    }

    /**
     * How many times the current position (pieces, side to move, castling rights, en-passant
     * square) has stood since reset, this time included. The history is taken back and played
     * again.
     */
    int repeats() {
        int[] cur = new int[64];
        System.arraycopy(b, 0, cur, 0, 64);
        int s = side, c = castle, e = ep, r = 1, k = 0;
        int[] ms = new int[n];
        while (n > 0) {
            ms[k++] = hMove[n - 1];
            undo();
            boolean same = side == s && castle == c && ep == e;
            for (int i = 0; same && i < 64; i++) same = b[i] == cur[i];
            if (same) r++;
        }
        while (k > 0) play(ms[--k]);
        return r;
    }

    /** No side can mate: K v K, K and one minor piece v K, K and B v K and B on one colour. */
    boolean insufficient() {
        int minors = 0, wb = -1, bb = -1;
        for (int s = 0; s < 64; s++) {
            int a = abs(b[s]);
            if (a == 1 || a == 4 || a == 5) return false;
            if (a == 2 || a == 3) {
                minors++;
                int colour = ((s >> 3) + (s & 7)) & 1;
                if (b[s] == 3) wb = colour;
                if (b[s] == -3) bb = colour;
            }
        }
        return minors <= 1 || (minors == 2 && wb >= 0 && wb == bb);
    }

    /**
     * Material with a small bonus for the centre and for pawns that have advanced, for the side to
     * move.
     */
    int eval() {
        int v = 0;
        for (int s = 0; s < 64; s++) {
            int p = b[s];
            if (p == 0) continue;
            int a = abs(p), r = s >> 3, f = s & 7;
            int cen = 6 - abs(2 * r - 7) / 2 - abs(2 * f - 7) / 2;
            int x = VAL[a] + (a == 6 ? 0 : a == 1 ? 4 * (p > 0 ? r - 1 : 6 - r) : 2 * cen);
            v += p > 0 ? x : -x;
        }
        return v * side;
    }

    int search(int depth, int alpha, int beta, int ply) {
        int[] ms = legalMoves();
        if (ms.length == 0) return inCheck() ? -(MATE - ply) : 0;
        if (depth <= 0) return eval();
        for (int i = 0; i < ms.length; i++) {
            play(ms[i]);
            int v = -search(depth - 1, -beta, -alpha, ply + 1);
            undo();
            if (v >= beta) return v;
            if (v > alpha) alpha = v;
        }
        return alpha;
    }

    void rootStart(int depth, int noise, int ms) {
        rsMoves = legalMoves();
        rsN = rsMoves.length;
        rsI = 0;
        rsBest = rsN > 0 ? rsMoves[0] : 0;
        rsScore = -2 * MATE;
        rsDepth = depth;
        rsNoise = noise;
        rsEnd = System.currentTimeMillis() + ms;
    }

    /** Scores root move rsI and keeps the best so far; false once done or out of time. */
    boolean rootStep() {
        if (rsI >= rsN) return false;
        play(rsMoves[rsI]);
        int v = -search(rsDepth - 1, -2 * MATE, 2 * MATE, 1);
        undo();
        if (rsNoise > 0) v += rnd.nextInt(2 * rsNoise + 1) - rsNoise;
        if (v > rsScore) {
            rsScore = v;
            rsBest = rsMoves[rsI];
        }
        rsI++;
        return rsI < rsN && System.currentTimeMillis() < rsEnd;
    }
}
