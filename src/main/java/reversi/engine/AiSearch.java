/*
 * Chooses a Reversi move for the side to move on a board array of nine cells per row, where column
 * 0 is off the board, so a1 is 10 and h8 is 80; the off-board indexes 18 and 81 double as markers
 * in move lists. run either answers a hint request (opening book, one-ply scores and an exact
 * endgame solve) or runs the main search: book first, then iterative deepening via pushLine,
 * playOut, principalSearch and alphaBeta, and exact endgameSearch near the end. evaluate builds
 * its score through analyzeBoard, which marks discs line by line in flags and spreads weights into
 * weightA and weightB, and through the corner routines under squareValue. A transposition table of
 * parallel arrays, bucketed per ply and recycled through a free list, is allocated at the start of
 * a search and dropped at its end. Search state such as ply, the board, move lists and windows
 * lives in fields shared by all methods, so they rely on the order run sets up.
 */
package reversi.engine;

import java.util.Arrays;
import java.util.Random;

import name.cyrotor.boobyreversi.ReversiView;

/**
 * Runs as a thread that works directly on the caller's Board; run resets undoPointer and, in the
 * main search, recomputes discCount and score from the cells, while every search step plays and
 * undoes moves in pairs so the position comes back unchanged.
 */
public class AiSearch extends Thread {
    /**
     * Largest short value; scores are kept in short arrays and in Move.clock, so -INFINITY serves
     * as "no score yet" and as the result of a stopped search.
     */
    private static final int INFINITY = 32767;
    /**
     * Book entries, tried by playBook from the highest index down; each is a byte stream of
     * variable-length records read from offset 4.
     */
    public static byte[][] openingBook;
    /**
     * Added to every countScore term in analyzeBoard, so it shifts the value of each empty square
     * counted for either side.
     */
    public static int edgeBias;
    // maps each square to the corner it belongs to (C and X squares), else to itself
    public static final byte[] sideMap = {10, 10, 12, 13, 14, 15, 17, 17, 18, 10, 10, 21, 22, 23, 24, 17, 17, 27,
            28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53,
            54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 73, 73, 66, 67, 68, 69, 80, 80, 72, 73, 73, 75, 76, 77, 78, 80,
            80, 81};
    // step, then (mask, start square) pairs of the lines to scan, each group ended by 0
    public static final byte[] patternTable = {9, 4, 10, 17, 0, 1, 1, 10, 19, 28, 37, 46, 55, 64, 73, 0, 9, 4, 11, 12,
            13, 14, 15, 16, 0, 10, 2, 15, 14, 13, 12, 11, 10, 19, 28, 37, 46, 55, 0, 8, 8, 12, 13, 14, 15, 16, 17,
            26, 35, 44, 53, 62, 0, 0};
    /**
     * Eight edge walks, two per corner: index c gives the corner square, dirStep[c] the step along
     * one edge and crossStep[c] the step along the other. squareValue uses c and c + 1 for c = 0,
     * 2, 4, 6; e.g. c = 0 starts at a1 (10), walks row 1 with +1 and has the a-file (+9) as cross.
     */
    public static final short[] edgeStart = {10, 10, 17, 17, 80, 80, 73, 73};
    /**
     * A step of +-1 moves along a row and +-9 along a column, since each row holds nine cells; the
     * pair for c + 1 swaps the two steps of c, so both edges of a corner are walked.
     */
    public static final short[] dirStep = {1, 9, 9, -1, -1, -9, -9, 1};
    public static final short[] crossStep = {9, 1, -1, 9, -9, -1, 1, -9};
    /**
     * Direction bits tested on a square beside a walk; analyzeBoard gives rows bit 1, step-10
     * diagonals bit 2, columns bit 4 and step-8 diagonals bit 8.
     */
    public static final short[] maskA = {2, 2, 8, 8, 2, 2, 8, 8};
    public static final short[] maskB = {4, 1, 1, 4, 4, 1, 1, 4};
    /**
     * Indexed by square - 10, covering squares 10 to 80; analyzeBoard adds it with a patternWeight
     * value for each marked disc.
     */
    public static final byte[] positionWeight = {0, 75, 75, 105, 105, 75, 75, 0, 0, 75, 96, 45, 108, 108, 45, 96,
            75, 0, 75, 45, 45, 54, 54, 45, 45, 75, 0, 105, 108, 54, 39, 39, 54, 108, 105, 0, 105, 108, 54, 39, 39,
            54, 108, 105, 0, 75, 45, 45, 54, 54, 45, 45, 75, 0, 75, 96, 45, 108, 108, 45, 96, 75, 0, 0, 75, 75, 105,
            105, 75, 75, 0, 0};
    /**
     * Read in rows of five at pattern * 5: the first value goes to edgeBalance or diagonalBalance,
     * the next four to the neighbours at +-8, +-9, +-10 and +-1. Patterns are the low six bits of
     * flags for colour 1 and the low five bits for colour 2.
     */
    public static final byte[] patternWeight = {0, 0, 0, 0, 0, 69, 0, 0, 0, 1, 57, 0, 0, 1, 0, 93, 0, 0, 4, 3, 69,
            0, 1, 0, 0, 96, 0, 3, 0, 3, 93, 0, 3, 4, 0, 120, 0, 5, 6, 5, 57, 1, 0, 0, 0, 93, 4, 0, 0, 3, 84, 4, 0, 4,
            0, 105, 6, 0, 6, 5, 93, 4, 3, 0, 0, 120, 6, 5, 0, 5, 105, 6, 5, 6, 0, 123, 7, 6, 7, 6, 30, 0, 0, 0, 0,
            81, 0, 0, 0, 3, 63, 0, 0, 3, 0, 102, 0, 0, 5, 4, 81, 0, 3, 0, 0, 108, 0, 4, 0, 4, 102, 0, 4, 5, 0, 120,
            0, 6, 7, 6, 63, 3, 0, 0, 0, 102, 5, 0, 0, 4, 93, 5, 0, 5, 0, 108, 7, 0, 7, 6, 102, 5, 4, 0, 0, 120, 7, 6,
            0, 6, 108, 7, 6, 7, 0, 123, 7, 6, 7, 6, 0, 0, 0, 0, 0, 69, 0, 0, 0, 6, 57, 0, 0, 1, 0, 93, 0, 0, 4, 3,
            69, 0, 6, 0, 0, 96, 0, 3, 0, 3, 93, 0, 3, 4, 0, 120, 0, 5, 6, 5, 57, 1, 0, 0, 0, 93, 4, 0, 0, 3, 84, 4,
            0, 4, 0, 105, 6, 0, 6, 5, 93, 4, 3, 0, 0, 120, 6, 5, 0, 5, 105, 6, 5, 6, 0, 123, 7, 6, 7, 6, 30, 0, 0, 0,
            0, 81, 0, 0, 0, 3, 63, 0, 0, 3, 0, 102, 0, 0, 5, 4, 81, 0, 3, 0, 0, 108, 0, 4, 0, 4, 102, 0, 4, 5, 0,
            120, 0, 6, 7, 6, 63, 3, 0, 0, 0, 102, 5, 0, 0, 4, 93, 5, 0, 5, 0, 108, 7, 0, 7, 6, 102, 5, 4, 0, 0, 120,
            7, 6, 0, 6, 108, 7, 6, 7, 0, 123, 7, 6, 7, 6};
    /**
     * Value of an empty square by its accumulated weight, with the index clamped at 15: weight 1
     * is worth 172, weight 15 or more only 10.
     */
    public static final short[] countScore = {0, 172, 60, 118, 94, 76, 60, 48, 38, 30, 24, 20, 16, 14, 12, 10};
    /**
     * All 64 squares, corners first and the centre next, ended by 0; run copies the empty ones
     * into rootMoves in this order and the root endgame solve chains them into moveLinks.
     */
    public static final byte[] moveOrder = {10, 17, 73, 80, 40, 41, 49, 50, 31, 32, 39, 48, 42, 51, 58, 59, 30, 33,
            57, 60, 22, 23, 38, 47, 43, 52, 67, 68, 12, 15, 28, 55, 35, 62, 75, 78, 13, 14, 37, 46, 44, 53, 76, 77,
            21, 24, 29, 56, 34, 61, 66, 69, 11, 16, 19, 64, 26, 71, 74, 79, 20, 25, 65, 70, 0};
    /**
     * Within this class only playBook draws from it, to pick among sibling book moves.
     */
    public static Random random = new Random();
    /**
     * Transposition table as parallel arrays of tableSize entries; entryNext links an entry either
     * into a bucket chain or into the free list headed by freeHead.
     */
    public short[] entryNext;
    /**
     * Position key truncated to a short; its low eight bits choose the bucket.
     */
    public short[] entryKey;
    /**
     * Stored score; entryFlag tells whether it is exact or a bound.
     */
    public short[] entryScore;
    /**
     * 0 empty, 1 upper bound, 2 move hint only, 3 lower bound, 4 exact; written by storeEntry and
     * lookupEntry and downgraded by evictEntries.
     */
    public byte[] entryFlag;
    public byte[] entryMovesUnused;
    /**
     * Generation of the last store or hit; evictEntries drops entries whose age is at or below
     * minGeneration.
     */
    public byte[] entryAge;
    /**
     * Counts lookupEntry hits for the status line.
     */
    public int transpositionHits;
    /**
     * Head of the free list, -1 when no entry is free.
     */
    public int freeHead;
    public int tableSize;
    /**
     * Raised by clearSlots once per iteration; lookupEntry stamps it on each entry it returns.
     */
    public int generation;
    /**
     * Entries of this generation or older are evicted; lookupEntry raises it when the table is
     * full.
     */
    public int minGeneration;
    /**
     * Number of plies, 1 to slotCount, that use the table; run sets it to 0 when no table could be
     * allocated, and lookupEntry gives up slots from the top when space runs out.
     */
    public int slotCount;
    /**
     * Root evaluation taken before searching; orderMoves and aspirationSearch derive their targets
     * from it.
     */
    public int lastEval;
    /**
     * Set by aspirationSearch and adjustWindow; in tag 105 searches orderMoves keeps moves down to
     * this much below the best key.
     */
    public int margin;
    /**
     * Leaves scored, by evaluate or endgameSearch, shown as n: in the status line.
     */
    public int evalCount;
    /**
     * Evaluation terms written by analyzeBoard and summed by evaluate, all from the view of the
     * side to move.
     */
    public int cornerBalance;
    public int cellTerm;
    /**
     * scoreBucket of the own and the opposing weight sums, added and subtracted in evaluate.
     */
    public int frontierA;
    public int frontierB;
    public int edgeBalance;
    public int diagonalBalance;
    public int openCount;
    /**
     * Side result from ladderScore and blockScore back to squareValue, which clears it before each
     * use.
     */
    public int pendingFlag;
    /**
     * Best line of the search: flipData holds up to ten moves from the root, clock the score,
     * player a tag, either a depth below 100 or one of the modes 100, 101, 102, 103 and 105 that
     * run and its helpers set.
     */
    public Move currentLine;
    /**
     * Depth of the current node, 0 at the root; each method that plays a move raises it and lowers
     * it again before returning.
     */
    public int ply;
    /**
     * Plies up to this depth order moves with orderMoves and may take a hint move from the table;
     * deeper plies use the moveLinks chain.
     */
    public int reuseDepth;
    /**
     * storeEntry stores scores only from this ply on; below it only move hints.
     */
    public int extraDepth;
    /**
     * Margin principalSearch adds to the best score, so a later root move must beat the best by
     * more than this to replace it.
     */
    public int horizon;
    /**
     * Ply at which alphaBeta stops and scores the leaf.
     */
    public int depthLimit;
    /**
     * Result that pushLine replaced, used as fallback when a search is stopped or fails.
     */
    public Move savedLine;
    /**
     * Root bounds by parity: at ply parity p the lower bound is -window[p] and the upper is
     * window[1 - p], so both ends flip sign correctly as scores are negated each ply.
     */
    public short[] window = new short[2];
    /**
     * Empty squares in moveOrder order, ended by 0; the source for every move list.
     */
    public byte[] rootMoves = new byte[65];
    /**
     * Chain of empty squares indexed by square, with 81 as head and end marker; deep searches
     * unlink a square while its move is on the board.
     */
    public byte[] moveLinks = new byte[92];
    /**
     * One 82-byte move list per ply, made on first use by orderMoves and reused, so a child's call
     * overwrites only its own ply's list.
     */
    public byte[][] lineBuffers = new byte[11][];
    /**
     * Holds the expect argument per depth for plies within reuseDepth, so a re-search with expect
     * 0 orders moves as the first search did.
     */
    public byte[] killerMove = new byte[11];
    public boolean stopped = false;
    public short[] entryCounts = new short[10];
    /**
     * Per ply slot, 256 chain heads indexed by the low byte of the key, -1 when empty.
     */
    public short[][] buckets = new short[10][];
    /**
     * Ten moves per entry at index * 10: the line from the root stored with the entry.
     */
    public byte[] entryMoves = null;
    /**
     * Hash key of the position at each ply, written incrementally by updateHashKey.
     */
    public short[] plyKeys = new short[11];
    /**
     * Moves from the root to the current node, index ply - 1 holding the latest; lookupEntry
     * compares stored lines with it.
     */
    public byte[] keyMoves = new byte[10];
    /**
     * Per-ply thresholds for orderMoves' tail cutoff; in tag 105 searches -INFINITY turns the
     * cutoff off at that ply.
     */
    public int[] plyScores = new int[11];
    public ViewSink view;
    public Board board;
    /**
     * run searches to twice this depth; from 4 on playBook uses every book instead of book 0 only.
     */
    public int strength;
    public BoardState moveLog;
    /**
     * When true run answers a hint request instead of searching for a move.
     */
    public boolean resume;
    /**
     * Gates every call into the view; stopSearch can clear it for good.
     */
    public boolean notify;
    /**
     * Per-square bits from analyzeBoard: 1, 2, 4 and 8 for line directions, 0x10, 0x20 and 0x40 as
     * further marks, and 0x80, which makes the byte negative and is what the scoring code tests
     * with flags < 0. Empty squares collect run lengths in it, and lookupEntry borrows it as
     * scratch for a copy of the cells.
     */
    public byte[] flags;
    /**
     * In analyzeBoard, weights spread from marked colour-2 discs onto nearby squares; playBook
     * reuses weightA, weightB and weightC as transformed copies of the board.
     */
    public byte[] weightA;
    /**
     * In analyzeBoard, weights spread from marked colour-1 discs, the mirror of weightA.
     */
    public byte[] weightB;
    /**
     * Extra weights that squareValue and the edge routines write; orderMoves adds them to the key
     * when ordering at the depth limit.
     */
    public byte[] weightC;
    /**
     * Neighbour table for endgameSearch, filled in the constructor.
     */
    public byte[] adjacency;

    /**
     * Looks the position up in the opening book; on a match line.flipData[0] gets the chosen move
     * and line.clock its value, flipData[1..8] the listed alternatives ended by 0, and scores,
     * when given, per-move values. flipData[0] stays 0 when nothing matches; below strength 4 only
     * book 0 is searched, otherwise books from the last down until one yields a move.
     */
    public void playBook(Move line, short[] scores) {
        int size;
        if (strength >= 4) {
            size = openingBook.length;
        } else {
            size = 1;
        }
        // Cleared first so the loop condition can tell whether any book produced a move.
        line.flipData[0] = 0;
        do {
            size--;
            if (openingBook[size] != null) {
                if (scores != null) {
                    // Records which book answered; a zero here later restricts the sibling walk as
                    // when no score table is given.
                    scores[1] = (short) size;
                }
                byte[] entry = openingBook[size];
                Board replay = new Board();
                if (entry != null) {
                    for (int i = 10; i <= 80; i++) {
                        // Cells the copy loop never writes, column 0 of rows 2 to 8, stay -1 in
                        // all three copies.
                        weightA[i] = weightB[i] = weightC[i] = -1;
                    }
                    // mirrored and transposed copies of the board
                    for (int i = 8; i > 0; i--) {
                        for (int j = 8; j > 0; j--) {
                            int ind = i * 9 + j;
                            byte def = board.cells[ind];
                            // 90 - ind maps a1 (10) to h8 (80), a half-turn of the board.
                            weightA[90 - ind] = def;
                            // j * 9 + i swaps row and column, reflecting across the a1-h8
                            // diagonal; weightC applies both maps.
                            int trns = j * 9 + i;
                            weightB[trns] = def;
                            weightC[90 - trns] = def;
                        }
                    }
                    // The replay board starts from the initial position and follows the book
                    // records move by move.
                    replay.reset();
                    // Each record, as read here: a header (low six bits the record length, top two
                    // bits a choice weight), the number of discs beyond four where it starts, a
                    // value for scores[0], the move value, then the moves.
                    int pos = 4;
                    search:
                    while (true) {
                        byte discs = entry[pos + 1];
                        // A negative start count ends the book.
                        if (discs < 0) {
                            break;
                        }
                        int movePos = pos + 4;
                        int next = (entry[pos] & 0x3F) + pos;
                        // Only records starting at or before the board's position can lead to it;
                        // others are skipped via pos = next.
                        if (board.discCount - 4 >= discs) {
                            // Back the replay up to the record's start, keeping moves it shares
                            // with earlier records.
                            while (replay.discCount - 4 > discs) {
                                replay.undo();
                            }
                            while (true) {
                                // Plays the record's moves while the replay is behind the board;
                                // it keeps going while the moves left could still reach the
                                // board's disc count, or while the next record starts after this
                                // point, and then checks for a match.
                                if (replay.discCount < board.discCount) {
                                    int after = movePos + 1;
                                    if (after < next) {
                                        replay.play(entry[movePos]);
                                        int replayed = replay.discCount;
                                        if (replayed + next - after >= board.discCount) {
                                            movePos = after;
                                            continue;
                                        }
                                        replayed -= 4;
                                        if (replayed < entry[next + 1]) {
                                            movePos = after;
                                            continue;
                                        }
                                        movePos = after;
                                    }
                                }
                                // Equal disc count and score are a cheap filter before the full
                                // cell comparison.
                                if (replay.discCount == board.discCount && replay.score == board.score) {
                                    // match color/orientation
                                    int orientation;
                                    // Tries the board as is, its half-turn, its transpose and its
                                    // anti-diagonal copy; the orientation number tells how to map
                                    // book moves back.
                                    if (replay.matches(board.cells)) {
                                        orientation = 1;
                                    } else if (replay.matches(weightA)) {
                                        orientation = 2;
                                    } else if (replay.matches(weightB)) {
                                        orientation = 3;
                                    } else {
                                        if (!replay.matches(weightC)) {
                                            break;
                                        }
                                        orientation = 4;
                                    }
                                    boolean match = true;
                                    int k = 1;
                                    while (true) {
                                        int m = entry[movePos];
                                        // Maps the book square into the board's orientation:
                                        // transposed for 3 and 4, then half-turned for even ones;
                                        // e.g. book move 11 (b1) under orientation 3 becomes 1 + 2
                                        // * 9 = 19 (a2).
                                        if (orientation >= 3) {
                                            m = m / 9 + m % 9 * 9;
                                        }
                                        if ((orientation & 1) == 0) {
                                            m = 90 - m;
                                        }
                                        byte move = (byte) m;
                                        int wt = entry[pos + 3];
                                        // The value changes sign with the parity of the moves left
                                        // in the record; 100 is kept as is.
                                        if ((next - movePos & 1) == 0 && wt != 100) {
                                            wt = -wt;
                                        }
                                        if (scores != null) {
                                            scores[move] = (short) wt;
                                        }
                                        // set hint
                                        if (match) {
                                            // The first sibling always sets the hint; each later
                                            // one replaces it only while every random draw so far
                                            // has passed.
                                            line.flipData[0] = move;
                                            line.clock = (short) wt;
                                            if (scores != null) {
                                                scores[0] = (short) entry[pos + 2];
                                            }
                                        }
                                        // The alternatives go to indexes 1 to 8, the hint being
                                        // one of them.
                                        if (k < 9) {
                                            line.flipData[k] = move;
                                            k++;
                                        }
                                        pos = next;
                                        int countPos;
                                        int discCount;
                                        // Skips records that start deeper than the board, to reach
                                        // the next one starting at this position or earlier.
                                        while (true) {
                                            countPos = pos + 1;
                                            discCount = board.discCount;
                                            if (entry[countPos] + 4 <= discCount) {
                                                break;
                                            }
                                            pos += entry[pos] & 0x3F;
                                        }
                                        // A record starting before the board position means there
                                        // are no more siblings.
                                        if (entry[countPos] + 4 < discCount) {
                                            break;
                                        }
                                        byte header = entry[pos];
                                        // Siblings with weight 0 are listed only when filling a
                                        // score table for a book other than 0.
                                        if ((scores == null || scores[1] == 0) && (header & 0xC0) == 0) {
                                            break;
                                        }
                                        // The hint stays replaceable when (r + 32) < weight for a
                                        // random byte r: weight 0x40 passes 32 of 256 draws, 0x80
                                        // passes 96, 0xC0 passes 160, and weight 0 never passes.
                                        if ((random.nextInt() & 0xFF) + 32 >= (header & 0xC0)) {
                                            match = false;
                                        }
                                        next = (header & 0x3F) + pos;
                                        movePos = pos + 4;
                                    }
                                    // Ends the alternatives list and leaves this book's scan with
                                    // a hint.
                                    line.flipData[k] = 0;
                                    break search;
                                }
                                // The record ran out before reaching the board, or no orientation
                                // matched: continue with the next record.
                                break;
                            }
                        }
                        pos = next;
                    }
                }
            }
        } while (line.flipData[0] == 0 && size > 0);
    }

    /**
     * Marks discs line by line, then turns the marks into the terms and square weights that
     * evaluate, squareValue and orderMoves read. Colours are swapped in place so 1 is always the
     * side to move, and restored from cellCopy at the end, so the board's cells are altered while
     * this runs.
     */
    public final void analyzeBoard() {
        byte[] cellCopy = new byte[92];
        // evaluate from player 1's side: swap colors while player 2 is to move
        if (board.sideToMove != 1) {
            for (int i = 10; i <= 80; i++) {
                byte cell = board.cells[i];
                cellCopy[i] = cell;
                if (cell >= 1) {
                    board.cells[i] = (byte) (3 - cell);
                }
            }
        }
        for (int i = 10; i <= 80; i++) {
            // All four scratch arrays are cleared on each call, discarding values left by playBook
            // or lookupEntry.
            weightA[i] = weightB[i] = weightC[i] = flags[i] = 0;
        }
        diagonalBalance = 0;
        edgeBalance = 0;
        cellTerm = 0;
        cornerBalance = 0;
        // board.score is the side to move's discs minus the opponent's, so this is the side to
        // move's disc count: 20 discs with score 4 give 12.
        int half = board.discCount + board.score >> 1;
        // patternTable is read as groups of step, mask, start squares, 0, with a step of 0 ending
        // the table: the a and h files, rows (step 1), the b to g files, step-10 diagonals and
        // step-8 diagonals.
        byte step = patternTable[0];
        int tableIndex = 1;
        int runStart = 0;
        patterns:
        while (true) {
            short mask = patternTable[tableIndex];
            int square = patternTable[tableIndex + 1];
            int listIndex = tableIndex + 2;
            while (true) {
                scan:
                {
                    // gap counts empty cells before the first disc; a line of empties ends at the
                    // border.
                    short gap = 0;
                    if (board.cells[square] == 0) {
                        short cell;
                        do {
                            gap++;
                            square += step;
                            cell = board.cells[square];
                        } while (cell == 0);
                        if (cell < 0) {
                            break scan;
                        }
                    }
                    // run counts the single-colour runs met since the last empty cell.
                    int run = 1;
                    while (true) {
                        byte color = board.cells[square];
                        int end = square;
                        short length = 0;
                        // end advances to the first cell not of this colour, so length is the
                        // run's size.
                        do {
                            length++;
                            end += step;
                        } while (board.cells[end] == color);
                        byte next = board.cells[end];
                        // fill is the mark for this run's cells: -128 sets only bit 0x80, -64 sets
                        // 0x80 and 0x40.
                        int fill = -128;
                        // A run reaching the border is marked only when it is the first after an
                        // empty cell, has two or more discs, and its last disc is already marked
                        // from another line.
                        if (next < 0) {
                            if (run == 1 && gap > 0 && length > 1) {
                                int last = end - step;
                                if (flags[last] < 0) {
                                    int bits = -112;
                                    while (true) {
                                        flags[square] = (byte) (bits | flags[square]);
                                        square += step;
                                        if (square == last) {
                                            break;
                                        }
                                        bits = -128;
                                    }
                                }
                            }
                            break;
                        }
                        short newRun;
                        mark:
                        {
                            // An empty cell follows the run; nextGap is 2 when another empty
                            // follows it, else 1.
                            if (next == 0) {
                                int nextGap;
                                if (board.cells[end + step] == 0) {
                                    if (run > 2) {
                                        short marked = 0;
                                        do {
                                            flags[runStart] |= 0x80;
                                            marked++;
                                            runStart += step;
                                        } while (runStart != square);
                                        if (board.cells[square] == 2 && marked == half) {
                                            weightA[end] = 50;
                                        }
                                    }
                                    nextGap = 2;
                                } else {
                                    nextGap = 1;
                                }
                                // A lone run after empties gets 0x10 on its ends; one with no gap
                                // before it is skipped unless its first disc is marked and it has
                                // two or more discs.
                                if (run <= 1) {
                                    if (gap > 0) {
                                        flags[square] |= 0x10;
                                        flags[end - step] |= 0x10;
                                    } else {
                                        if (flags[square] >= 0 || length <= 1) {
                                            gap = (short) nextGap;
                                            square = end;
                                            run = 0;
                                            continue;
                                        }
                                        square += step;
                                        flags[end - step] |= 0x10;
                                    }
                                    gap = (short) nextGap;
                                    newRun = 0;
                                } else {
                                    // A run closed by an empty after two or more runs: its last
                                    // disc gets this line's direction bit, plus 0x20 when runStart
                                    // already had the bit, and a colour-2 run adds its length to
                                    // the empty cell's flags.
                                    short bits;
                                    if ((flags[runStart] & mask) != 0) {
                                        flags[runStart] |= 0x20;
                                        bits = (short) (mask | 0x20);
                                    } else {
                                        bits = mask;
                                    }
                                    int last = end - step;
                                    flags[last] = (byte) (bits | flags[last]);
                                    if (board.cells[square] == 2) {
                                        flags[end] += length;
                                    }
                                    gap = (short) nextGap;
                                    newRun = 0;
                                    fill = -64;
                                }
                            } else {
                                // An opposing run follows directly: count it, and on the second
                                // run after an empty give its first disc this line's direction
                                // bit.
                                run++;
                                newRun = (short) run;
                                if (newRun == 3 && gap > 1) {
                                    if (board.cells[runStart] == 2 && length == half) {
                                        weightA[runStart - step] = 50;
                                    }
                                    runStart = square;
                                } else {
                                    if (newRun != 2 || gap <= 0) {
                                        runStart = square;
                                        break mark;
                                    }
                                    flags[square] |= mask;
                                    if (board.cells[square] == 2) {
                                        flags[square - step] += length;
                                    }
                                    runStart = square;
                                    fill = -64;
                                }
                            }
                            // Marks the run's cells with fill; cases that leave the block by break
                            // mark skip it.
                            do {
                                flags[square] |= fill;
                                square += step;
                            } while (square != end);
                        }
                        run = newRun;
                        square = end;
                    }
                }
                // Next start square of the group; 0 ends the group, and the value after it is the
                // next step.
                square = patternTable[listIndex];
                listIndex++;
                if (square == 0) {
                    tableIndex = listIndex + 1;
                    step = patternTable[listIndex];
                    if (step == 0) {
                        break patterns;
                    }
                    break;
                }
            }
        }
        // empty cell score
        int otherHalf = board.discCount - board.score >> 1;
        // otherHalf is the opponent's disc count. A marked disc with pattern bits adds
        // positionWeight plus the first pattern value to edgeBalance (colour 1) or diagonalBalance
        // (colour 2) and spreads the other four to its neighbours; an unmarked disc moves
        // cornerBalance by one. E.g. a colour-2 disc on c3 (30) with pattern 3 adds 45 + 93 = 138
        // and gives 4 to squares 20 and 40 and 3 to 29 and 31.
        for (int i = 10; i <= 80; i++) {
            byte cell = board.cells[i];
            if (cell == 0) {
                // An empty square's flags hold run lengths added during the scan; matching the
                // opponent's disc count sets cellTerm to 3000.
                if (flags[i] == otherHalf) {
                    cellTerm = 3000;
                }
            } else if (cell == 1) {
                if (flags[i] < 0) {
                    int pattern = flags[i] & 0x3F;
                    if (pattern != 0) {
                        int base = pattern * 5;
                        edgeBalance += positionWeight[i - 10] + patternWeight[base];
                        weightB[i - 8] += patternWeight[base + 1];
                        weightB[i + 8] += patternWeight[base + 1];
                        weightB[i - 9] += patternWeight[base + 2];
                        weightB[i + 9] += patternWeight[base + 2];
                        weightB[i - 10] += patternWeight[base + 3];
                        weightB[i + 10] += patternWeight[base + 3];
                        weightB[i - 1] += patternWeight[base + 4];
                        weightB[i + 1] += patternWeight[base + 4];
                    }
                } else {
                    cornerBalance++;
                }
            } else if (cell == 2) {
                if (flags[i] < 0) {
                    int pattern = flags[i] & 0x1F;
                    if (pattern != 0) {
                        int base = pattern * 5;
                        diagonalBalance += positionWeight[i - 10] + patternWeight[base];
                        weightA[i - 8] += patternWeight[base + 1];
                        weightA[i + 8] += patternWeight[base + 1];
                        weightA[i - 9] += patternWeight[base + 2];
                        weightA[i + 9] += patternWeight[base + 2];
                        weightA[i - 10] += patternWeight[base + 3];
                        weightA[i + 10] += patternWeight[base + 3];
                        weightA[i - 1] += patternWeight[base + 4];
                        weightA[i + 1] += patternWeight[base + 4];
                    }
                } else {
                    cornerBalance--;
                }
            }
        }
        // Each corner adds its squareValue; squareValue also raises weightA, weightB and weightC
        // near the corner before the weights are counted below.
        cellTerm += squareValue(0);
        cellTerm += squareValue(2);
        cellTerm += squareValue(4);
        cellTerm += squareValue(6);
        // An empty square counts for own when weightA is nonzero and for other when weightB is;
        // with both, they get +2 and +3, and 50 or more is left out. E.g. weightA 3 alone adds
        // countScore[3] + edgeBias = 118 + edgeBias; weightA 3 with weightB 1 add countScore[5] =
        // 76 and countScore[4] = 94.
        int own = 0;
        int other = 0;
        int open = 0;
        for (int i = 10; i <= 80; i++) {
            if (board.cells[i] == 0) {
                int ownWeight = weightA[i];
                int otherWeight = weightB[i];
                if (ownWeight != 0) {
                    open++;
                    if (otherWeight != 0) {
                        ownWeight += 2;
                        otherWeight += 3;
                    }
                    if (ownWeight < 50) {
                        own += countScore[ownWeight > 15 ? 15 : ownWeight] + edgeBias;
                    }
                }
                if (otherWeight != 0 && otherWeight < 50) {
                    other += countScore[otherWeight <= 15 ? otherWeight : 15] + edgeBias;
                }
            }
        }
        // openCount, the squares with weightA nonzero, is read by orderMoves right after evaluate.
        openCount = open;
        frontierA = scoreBucket(own);
        frontierB = scoreBucket(other);
        // Only cells 10 to 80 were swapped, so only they are copied back.
        if (board.sideToMove != 1) {
            // recover inverted board
            System.arraycopy(cellCopy, 10, board.cells, 10, 80 - 10 + 1);
        }
    }

    // * search thread ************************************************ //
    @Override
    public void run() {
        // updateHashKey reads the undo history from this pointer, so the history starts at the
        // current position.
        board.undoPointer = 0;
        Move moveRecord = new Move();
        currentLine = moveRecord;
        // Tag 103 marks a record without result; the reuse code skips records tagged 102 or 103.
        moveRecord.player = 103;
        int best = -INFINITY;
        moveRecord.clock = -INFINITY;
        int freeLink = -1;
        // Hint request: acts only when the log's moveCount lies above frontCount and below
        // lastIndex and the record there has player -1; results go to the view as moveScores and
        // hintMove, never through postMove.
        if (resume) {
            BoardState log = moveLog;
            short count = log.moveCount;
            short front = log.frontCount;
            if (count > front) {
                short last = log.lastIndex;
                if (count < last) {
                    short[] moveScores = new short[92];
                    if (count > front && count <= last) {
                        Move hashMove = log.readMove(count);
                        if (hashMove.player == -1) {
                            Arrays.fill(moveScores, (short) -INFINITY);
                            // With 40 discs or fewer the book is tried first, and a book move ends
                            // the request.
                            if (board.discCount <= 40) {
                                currentLine.player = 102;
                                playBook(currentLine, moveScores);
                                if (currentLine.flipData[0] != 0) {
                                    if (notify) {
                                        ReversiView reversiView = (ReversiView) view;
                                        reversiView.moveScores = moveScores;
                                        reversiView.hintMove = currentLine;
                                    }
                                    return;
                                }
                            }
                            // Otherwise start from the move and score in the record at moveCount
                            // and the line of the record before it.
                            byte move = hashMove.flipData[0];
                            int score = hashMove.clock;
                            currentLine = moveLog.readMove(moveLog.moveCount - 1);
                            // For a record tagged 2 the score is recomputed by a one-ply
                            // evaluation of the move.
                            if (currentLine.player == 2) {
                                board.play(move);
                                score = -evaluate();
                                board.undo();
                            }
                            // A usable line is shifted left by one so it starts at the current
                            // position; the reply it expected gets the negated stored score.
                            if (currentLine.player >= 2 && score > -INFINITY) {
                                if (notify) {
                                    moveScores[move] = (short) score;
                                    byte[] line = currentLine.flipData;
                                    moveScores[line[1]] = (short) -currentLine.clock;
                                    System.arraycopy(line, 1, line, 0, 9);
                                    ReversiView reversiView = (ReversiView) view;
                                    reversiView.moveScores = moveScores;
                                    reversiView.hintMove = currentLine;
                                }
                            } else {
                                // Otherwise every legal move gets a one-ply evaluation and the
                                // best becomes the hint.
                                currentLine.player = 1;
                                byte[] line = currentLine.flipData;
                                int bestSquare = 0;
                                for (int k = 10; k <= 80; k++) {
                                    if (board.cells[k] == 0 && board.play(k) != 0) {
                                        int value = -evaluate();
                                        moveScores[k] = (short) value;
                                        if (value > best) {
                                            bestSquare = k;
                                            best = value;
                                        }
                                        board.undo();
                                    }
                                }
                                line[0] = (byte) bestSquare;
                                if (notify) {
                                    ReversiView reversiView = (ReversiView) view;
                                    reversiView.moveScores = moveScores;
                                    reversiView.hintMove = currentLine;
                                }
                                // From 52 discs on, solve exactly: bound 1 first only tells win,
                                // draw or loss, then bound 100 gives exact margins.
                                if (board.discCount >= 52) {
                                    buildMoveChain(moveLinks, moveOrder);
                                    int bound = 1;
                                    int tag = 101;
                                    while (bound <= 100 && !stopped) {
                                        int lowBound = -bound;
                                        moveScores[move] = (short) lowBound;
                                        byte choice = move;
                                        int alpha = lowBound;
                                        // Pass 1 searches the stored move alone and pass 0 every
                                        // other move, so the stored move sets alpha first.
                                        int pass = 1;
                                        passes:
                                        while (pass >= 0) {
                                            byte prev = 81;
                                            byte bestMove = choice;
                                            choice = moveLinks[81];
                                            while (true) {
                                                // first pass tries the previous move, second pass the others
                                                boolean firstPass = pass > 0;
                                                if (firstPass == (choice == move) && board.play(choice) != 0) {
                                                    // The move is unlinked from the empty-square chain
                                                    // while it is searched below, so endgameSearch never
                                                    // treats it as empty. It is relinked after undo, and
                                                    // the two steps must stay paired.
                                                    moveLinks[prev] = moveLinks[choice];
                                                    int value = -endgameSearch(lowBound, -alpha, choice);
                                                    board.undo();
                                                    moveLinks[prev] = choice;
                                                    if (value > alpha) {
                                                        moveScores[choice] = (short) value;
                                                        // Reaching the bound proves a win in the first
                                                        // round, ending it with choice as the winning move.
                                                        if (value >= bound) {
                                                            break;
                                                        }
                                                        bestMove = choice;
                                                        alpha = value;
                                                    }
                                                }
                                                // At the chain end, go to the next pass with choice
                                                // reset to the best move so far.
                                                byte following = moveLinks[choice];
                                                if (following == 81) {
                                                    pass--;
                                                    choice = bestMove;
                                                    continue passes;
                                                }
                                                prev = choice;
                                                choice = following;
                                            }
                                            break;
                                        }
                                        // show progress (except first root move)
                                        if (notify && (tag == 100 || move != choice)) {
                                            currentLine.player = (byte) tag;
                                            currentLine.flipData[0] = choice;
                                            ReversiView reversiView = (ReversiView) view;
                                            reversiView.moveScores = moveScores;
                                            reversiView.hintMove = currentLine;
                                        }
                                        // 1 becomes 100 for the exact round; after that round the
                                        // loop ends.
                                        bound += 99;
                                        tag = 100;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Searches only with more than one legal move; otherwise the list listLegalMoves wrote
            // into moveRecord.flipData is posted as the line.
            if (board.listLegalMoves(moveRecord.flipData) > 1) {
                int empty = 0;
                int balance = 0;
                // Rebuilds rootMoves, discCount and score from the cells, with empties in
                // moveOrder's order and score relative to the side to move.
                for (int k = 0; k < 64; k++) {
                    byte m = moveOrder[k];
                    switch (board.cells[m]) {
                        case 1:
                            balance++;
                            break;
                        case 2:
                            balance--;
                            break;
                        default:
                            rootMoves[empty++] = m;
                            break;
                    }
                }
                rootMoves[empty] = 0;
                board.discCount = 64 - empty;
                board.score = board.sideToMove == 2 ? -balance : balance;
                lastEval = evaluate();
                currentLine.flipData[0] = 0;
                currentLine.player = 102;
                if (board.discCount <= 40) {
                    playBook(currentLine, null);
                }
                // Depth is twice the strength, two less while discs are below 48 minus that, at
                // least 1, and capped to end at 53 discs but not below 6: strength 5 gives 10, or
                // 8 at 20 discs; at 50 discs the cap of 3 is raised to 6.
                int maxDepth = strength + strength;
                if (board.discCount < 48 - maxDepth) {
                    maxDepth -= 2;
                }
                if (maxDepth <= 0) {
                    maxDepth = 1;
                }
                if (board.discCount + maxDepth > 53) {
                    maxDepth = 53 - board.discCount;
                    if (maxDepth < 6) {
                        maxDepth = 6;
                    }
                }
                depthLimit = maxDepth;
                if (currentLine.flipData[0] == 0) {
                    // ** initialize search parameters ** //
                    ply = 0;
                    evalCount = 0;
                    // * create transposition table * //
                    long t = (Runtime.getRuntime().freeMemory() - 100000L) / 18L;
                    // 18 bytes per entry: ten moves, next, key and score as shorts, flag and age;
                    // the cap of 10240 also keeps indexes within short range for entryNext and
                    // buckets.
                    tableSize = t > 10240 ? 10240 : (int) t;
                    if (tableSize > 0) {
                        try {
                            entryMoves = new byte[10 * tableSize];
                            entryNext = new short[tableSize];
                            entryKey = new short[tableSize];
                            entryScore = new short[tableSize];
                            entryFlag = new byte[tableSize];
                            entryAge = new byte[tableSize];
                        } catch (OutOfMemoryError memError) {
                            entryMoves = null; // no hash table
                            entryNext = null;
                            entryKey = null;
                            entryScore = null;
                            entryFlag = null;
                            entryAge = null;
                            tableSize = 0;
                        }
                    }
                    // * create ply collision headers * //
                    for (int i = 1; i <= 9; i++) {
                        // Every search starts with empty buckets in slots 1 to 9.
                        entryCounts[i] = 0;
                        buckets[i] = new short[256];
                        for (int j = 0; j < 256; j++) {
                            buckets[i][j] = -1;
                        }
                    }
                    // * create entry free block chain * //
                    int entry = tableSize;
                    // Chains all entries into the free list, entry 0 first and the last pointing
                    // to -1.
                    while (entry > 0) {
                        entry--;
                        entryNext[entry] = (short) freeLink;
                        freeLink = entry;
                    }
                    freeHead = freeLink;
                    // * create hash key * //
                    int key = 0;
                    // Key: -j * j for each disc of the side to move and +j * j for each opposing
                    // disc; updateHashKey keeps it current.
                    for (int j = 10; j <= 80; j++) {
                        if (board.cells[j] >= 1) {
                            if (board.cells[j] == board.sideToMove) {
                                key -= j * j;
                            } else {
                                key += j * j;
                            }
                        }
                    }
                    plyKeys[0] = (short) key;
                    transpositionHits = 0;
                    // * set generation * //
                    generation = 1;
                    minGeneration = 0;
                    // Nine ply slots when a table exists, none otherwise; extraDepth 1, set below,
                    // makes storeEntry keep scores at every ply.
                    slotCount = tableSize > 0 ? 9 : 0;
                    // * other values * //
                    extraDepth = 1;
                    stopped = false;
                    for (int i = 0; i < 10; i++) {
                        currentLine.flipData[i] = 0;
                    }
                    // Each ply threshold starts at 12 per disc plus 500, e.g. 740 at 20 discs.
                    int base = board.discCount * 12 + 500;
                    for (int j = 1; j <= 10; j++) {
                        plyScores[j] = base;
                    }
                    window[1] = INFINITY;
                    window[0] = INFINITY; // full window
                    // Middle-game root moves must beat the best by more than 40 to replace it.
                    horizon = 40;
                    currentLine.clock = -INFINITY;
                    // reuse the result of the previous search if any
                    if (moveLog != null) {
                        // Reuses an earlier result: first the record two entries back, whose line,
                        // shifted by two, starts at this position, with the depth tag lowered by
                        // two; book (102) and unfinished (103) records are skipped.
                        short logCount = moveLog.moveCount;
                        if (logCount - 2 >= moveLog.frontCount) {
                            Move hashMove = moveLog.readMove(logCount - 2);
                            byte storedTag = hashMove.player;
                            if (storedTag >= 3 && storedTag != 102 && storedTag != 103) {
                                if (storedTag >= 100) {
                                    currentLine.player = storedTag;
                                    if (storedTag == 100) {
                                        System.arraycopy(hashMove.flipData, 2,
                                            currentLine.flipData, 0, 10 - 2);
                                    }
                                } else {
                                    depthLimit = storedTag - 2;
                                    currentLine.player = (byte) (storedTag - 2);
                                    System.arraycopy(hashMove.flipData, 2,
                                        currentLine.flipData, 0, storedTag - 2);
                                }
                                currentLine.clock = hashMove.clock;
                                // flipData[1] held the reply that line expected; if the last
                                // logged square differs the line is dropped but its score kept,
                                // except that an exact score of 0 or below is reset to 0.
                                if (hashMove.flipData[1] != moveLog.getSquare(moveLog.moveCount - 1)) {
                                    // the opponent did not play the expected move
                                    for (int j = 0; j < 10; j++) {
                                        currentLine.flipData[j] = 0;
                                    }
                                    if (storedTag >= 100 && hashMove.clock <= 0) {
                                        currentLine.clock = 0;
                                    }
                                }
                            } else {
                                // Else the previous record, shifted by one.
                                Move lastMove = moveLog.readMove(moveLog.moveCount - 1);
                                byte lastTag = lastMove.player;
                                if (lastTag >= 2 && lastTag <= 100) {
                                    if (lastTag == 100) {
                                        currentLine.player = 100;
                                        System.arraycopy(lastMove.flipData, 1,
                                            currentLine.flipData, 0, 10 - 1);
                                    } else {
                                        depthLimit = lastTag - 1;
                                        currentLine.player = (byte) (lastTag - 1);
                                        System.arraycopy(lastMove.flipData, 1,
                                            currentLine.flipData, 0, lastTag - 1);
                                    }
                                    currentLine.clock = (short) -lastMove.clock;
                                }
                            }
                        }
                    }
                    byte tag = currentLine.player;
                    short previousScore = currentLine.clock;
                    reuseDepth = 1;
                    // With a previous score, a known first move is reported and recorded as is;
                    // for a depth tag the line is re-searched with a baseline 201 below the old
                    // score, so after horizon 40 any move above the old score minus 161 can lead.
                    if (previousScore > -INFINITY) {
                        if (currentLine.flipData[0] != 0) {
                            showStatus();
                            recordResult();
                        } else if (tag < 100) {
                            if (depthLimit > 2) {
                                reuseDepth = depthLimit - 2;
                            }
                            currentLine.clock = (short) principalSearch(
                                currentLine.flipData, previousScore - 200 - 1, 0);
                            recordResult();
                        }
                    }
                    // * control transposition table by scouting nearer depth * //
                    if (currentLine.flipData[0] == 0) {
                        // No line yet: a quick search at depth 4, or 3 for odd maxDepth and never
                        // above it, fills the table and the line.
                        depthLimit = 4 - (maxDepth & 1);
                        if (depthLimit > maxDepth) {
                            depthLimit = maxDepth;
                        }
                        currentLine.player = (byte) depthLimit;
                        currentLine.clock = (short) alphaBeta(currentLine.flipData,
                            -INFINITY, +INFINITY, 2);
                    }
                    // * deepen main search * //
                    if (currentLine.player != 100) {
                        // Tag 100 means an exact result is at hand, so deepening is skipped.
                        if (board.discCount < 50) {
                            // Deepens in steps of two up to maxDepth - 2, each round clearing the
                            // table to hints (clearSlots(0) spares no slot) and replaying the best
                            // line first through pushLine.
                            while (depthLimit < maxDepth - 2 && !stopped) {
                                reuseDepth = depthLimit;
                                depthLimit += 2;
                                clearSlots(0);
                                pushLine(depthLimit);
                            }
                        }
                        if (!stopped) {
                            reuseDepth = depthLimit;
                            depthLimit = maxDepth;
                            clearSlots(0);
                            // Far from the end: the final depth runs once, then again with horizon
                            // 100 and higher thresholds on plies 1 to 6, sparing slot 6.
                            if (board.discCount + strength + strength < 55) {
                                // not close to endgame
                                if (reuseDepth < maxDepth) {
                                    pushLine(maxDepth);
                                    if (!stopped) {
                                        horizon = 100;
                                        int deepBase = board.discCount * 12 + 1000;
                                        for (int j = 1; j <= 6; j++) {
                                            plyScores[j] = deepBase;
                                        }
                                        clearSlots(6);
                                        pushLine(maxDepth);
                                    }
                                }
                            } else {
                                // Endgame: windows of 64 bound a disc difference, since endgameSearch
                                // scores lie in -64..64.
                                evalCount = 0;
                                // Exact search: no horizon, so any better disc margin takes the
                                // lead.
                                horizon = 0;
                                window[0] = 64;
                                window[1] = 64;
                                // Unless the earlier result was exact (100) or windowed (101),
                                // search around the evaluation first; setWindow(0) gives bounds
                                // (-2, 2).
                                if (tag != 100 && tag != 101) {
                                    setWindow(0); // set up root window
                                    aspirationSearch(500, depthLimit - 1);
                                    reuseDepth = depthLimit;
                                    if (!stopped) {
                                        aspirationSearch(700, reuseDepth - 1);
                                    }
                                } else {
                                    setWindow(previousScore); // set up root window
                                }
                                // Near enough for an exact solve: two aspiration passes, then
                                // pushLine(101) in the window; a score strictly inside it is exact
                                // and retagged 100.
                                if (board.discCount + strength + strength >= 58 && !stopped) {
                                    aspirationSearch(700, 6);
                                    reuseDepth = depthLimit;
                                    if (!stopped) {
                                        aspirationSearch(1200, 6);
                                        if (!stopped) {
                                            pushLine(101);
                                            if (tag == 101 && previousScore <= 0) {
                                                recordResult();
                                            }
                                            if (currentLine.clock < window[1]
                                                && currentLine.clock > -window[0]) {
                                                currentLine.player = 100;
                                            } else if (board.discCount + strength + strength >= 60
                                                && !stopped) {
                                                // Otherwise widen one side at a time with
                                                // adjustWindow, storing only move hints below ply 6,
                                                // then require a full exact search.
                                                reportLine(1, currentLine.flipData,
                                                    currentLine.clock, currentLine.player);
                                                extraDepth = 6;
                                                margin = 500;
                                                adjustWindow(700);
                                                if (!stopped) {
                                                    margin = 1200;
                                                    adjustWindow(-700);
                                                    extraDepth = 1;
                                                    if (!stopped) {
                                                        pushLine(100); // require perfect tree
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (currentLine.player == 100 && tag == 100) {
                                recordResult();
                            }
                        }
                        // search stopped
                        if (stopped) {
                            // A stopped search keeps its last complete answer: with no score it
                            // falls back to savedLine; a partial exact result takes savedLine's
                            // tag and the higher of the two scores.
                            if (currentLine.clock == -INFINITY) {
                                currentLine = savedLine;
                            } else {
                                if (currentLine.player == 100
                                    || currentLine.player == 101) {
                                    currentLine.player = savedLine.player;
                                    if (currentLine.clock < savedLine.clock) {
                                        currentLine.clock = savedLine.clock;
                                    }
                                }
                            }
                        }
                        // A windowed result sets both bounds to its absolute score, at least 2,
                        // which reportLine uses for its + and - marks.
                        if (currentLine.player == 101) {
                            window[1] = (short) Math.abs(currentLine.clock);
                            if (window[1] < 2) {
                                window[1] = 2;
                            }
                            window[0] = window[1];
                        }
                    }
                    // Drops the table; the next search allocates it again.
                    entryMoves = null;
                    entryNext = null;
                    entryKey = null;
                    entryScore = null;
                    entryFlag = null;
                    entryAge = null;
                    showStatus();
                }
            }
            if (notify) {
                ((ReversiView) view).postMove(currentLine);
            }
        }
    }

    /**
     * Builds the current ply's move list in lineBuffers[ply]: a chain indexed by square from head
     * 81 with marker 18 inside it; callers search moves before the marker with expect 1 and after
     * it with expect 2. Mode 1 puts the marker first and then every empty square; mode 2 sorts the
     * moves by score, highest first, and may trim the tail.
     */
    public final byte[] orderMoves(int alpha, int mode) {
        short[] keys = new short[82];
        byte[] list = lineBuffers[ply];
        if (list == null) {
            list = new byte[82];
            lineBuffers[ply] = list;
        }
        if (mode == 1) {
            buildMoveChain(list, rootMoves);
            // Marker first, so every move is searched after it.
            list[18] = list[81];
            list[81] = 18;
        } else if (mode == 2) {
            int index = 0;
            byte square = rootMoves[0];
            // At or past the depth limit the moves are not played: key = -weightA + weightC from
            // analyzeBoard, and squares with weightA 0 are left out.
            if (ply >= depthLimit) {
                list[81] = 18;
                list[18] = 81;
                analyzeBoard();
                for (; square != 0; square = rootMoves[++index]) {
                    if (board.cells[square] == 0) {
                        int mobility = -weightA[square];
                        if (mobility != 0) {
                            int key = mobility + weightC[square];
                            byte prev = 18;
                            byte next;
                            // Inserts before the first entry with a key not above this one,
                            // walking from the marker so it stays first.
                            while (true) {
                                next = list[prev];
                                if (next == 81 || key >= keys[next]) {
                                    break;
                                }
                                prev = next;
                            }
                            list[prev] = square;
                            list[square] = next;
                            keys[square] = (short) key;
                        }
                    }
                }
            } else {
                // target is 600 plus lastEval - 200 at odd plies and minus it at even ones:
                // lastEval 300 gives 700 at ply 1 and 500 at ply 2. The marker takes target as
                // key, so moves scoring at least target come before it.
                int target = ((ply & 1) * 2 - 1) * (lastEval - 200) + 600;
                keys[18] = (short) target;
                byte tag = currentLine.player;
                // A marker key of INFINITY puts every move after it: in exact modes only for tag
                // 105 within reuseDepth with a live threshold below, in depth modes at every ply
                // but the one just above the limit.
                if (tag >= 100) {
                    if (tag == 105 && ply < reuseDepth && plyScores[ply + 1] != -INFINITY) {
                        keys[18] = INFINITY;
                    }
                } else if (ply + 1 < depthLimit) {
                    keys[18] = INFINITY;
                }
                list[81] = 18;
                list[18] = 81;
                for (; square != 0; square = rootMoves[++index]) {
                    if (board.cells[square] == 0 && board.play(square) != 0) {
                        int value;
                        // More than eight plies from the limit the move is rated by all replies;
                        // nearer, by one evaluation less 64 for each square counted in openCount.
                        if (depthLimit - ply > 8) {
                            // look at the replies to rate the move
                            byte[] replies = new byte[82];
                            short[] replyScores = new short[82];
                            replies[81] = 81;
                            int penalty = 0;
                            int replyIndex = 0;
                            // Each reply is evaluated from the mover's side and kept in ascending
                            // order, so the first is the lowest; each costs 64.
                            for (byte reply = rootMoves[0]; reply != 0; reply = rootMoves[++replyIndex]) {
                                if (board.cells[reply] == 0 && board.play(reply) != 0) {
                                    int k = evaluate();
                                    board.undo();
                                    byte prev = 81;
                                    byte next;
                                    while (true) {
                                        next = replies[prev];
                                        if (next == 81 || k <= replyScores[next]) {
                                            break;
                                        }
                                        prev = next;
                                    }
                                    replies[prev] = reply;
                                    replies[reply] = next;
                                    replyScores[reply] = (short) k;
                                    penalty += 64;
                                }
                            }
                            // No reply at all: the position after the move is scored directly.
                            byte first = replies[81];
                            int result;
                            if (first == 81) {
                                result = -evaluate();
                            } else {
                                short bestReply = replyScores[first];
                                // When the lowest reply falls below target, each other reply
                                // within 256 of it adds 256 minus the difference and every one
                                // subtracts 56; between 1024 below target and target the sum is
                                // scaled by the shortfall over 1024. E.g. differences 0 and 300
                                // give 200 - 56 = 144, and a shortfall of 512 halves it to 72.
                                if (bestReply < target) {
                                    byte other = replies[first];
                                    int spread = 0;
                                    for (; other != 81; other = replies[other]) {
                                        int diff = replyScores[other] - bestReply;
                                        if (diff < 256) {
                                            spread += 256;
                                            spread -= diff;
                                        }
                                        spread -= 56;
                                    }
                                    if (bestReply > target - 1024) {
                                        spread = (target - bestReply) * spread / 1024;
                                    }
                                    penalty += spread;
                                }
                                result = bestReply;
                            }
                            // adjustScore compresses scores above target; 384 is added back before
                            // the penalty.
                            value = adjustScore(result, target) + 384 - penalty;
                        } else {
                            value = adjustScore(-evaluate(), target) + 384 - openCount * 64;
                        }
                        board.undo();
                        byte prev = 81;
                        byte next;
                        while (true) {
                            next = list[prev];
                            if (next == 81 || value >= keys[next]) {
                                break;
                            }
                            prev = next;
                        }
                        list[prev] = square;
                        list[square] = next;
                        keys[square] = (short) value;
                    }
                }
                // cut off the tail of moves that score too low
                if (ply >= 3) {
                    // From ply 3 on the tail is trimmed: the first real move is always kept, and
                    // the walk stops at the first key below cutoff.
                    byte current = list[81];
                    if (current == 18) {
                        current = list[current];
                    }
                    if (current != 81) {
                        int top = keys[current];
                        int plyScore = plyScores[ply];
                        byte lineTag = currentLine.player;
                        int cutoff;
                        if (lineTag >= 100) {
                            // In a 105 search the cutoff is the compressed ply threshold but at
                            // most margin below the top key; other exact modes keep the whole
                            // list.
                            if (lineTag == 105 && plyScore != -INFINITY) {
                                cutoff = adjustScore(plyScore, target);
                                int low = top - margin;
                                if (cutoff < low) {
                                    cutoff = low;
                                }
                            } else {
                                cutoff = -INFINITY;
                            }
                        } else {
                            int adjusted = adjustScore(alpha, target);
                            // In depth modes, with adjusted the compressed alpha, cutoff is top -
                            // plyScore, or adjusted - 2 * plyScore when top + plyScore falls below
                            // adjusted; e.g. top 700 and plyScore 740 give -40.
                            cutoff = (top + plyScore < adjusted ? adjusted - plyScore : top) - plyScore;
                        }
                        if (cutoff != -INFINITY) {
                            while (true) {
                                byte next = list[current];
                                if (next == 81 || keys[next] < cutoff) {
                                    break;
                                }
                                current = next;
                            }
                            list[current] = 81;
                            return list;
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Writes the negated root score into the last log record, only while the score stored there is
     * negative.
     */
    public void recordResult() {
        if (moveLog != null && moveLog.readScore(moveLog.moveCount - 1) < 0) {
            moveLog.writeScore((moveLog.moveCount - 1) * 16 + 18 + 10, -currentLine.clock);
        }
    }

    /**
     * The scratch arrays hold 92 cells, so offsets up to +-10 from any square 10 to 80 stay in
     * range.
     */
    public AiSearch(ViewSink view, Board board, int strength, BoardState moveLog, boolean reopen) {
        this.view = view;
        this.board = board;
        this.strength = strength;
        this.moveLog = moveLog;
        resume = reopen;
        notify = true;
        flags = new byte[92];
        weightA = new byte[92];
        weightB = new byte[92];
        weightC = new byte[92];
        // marks the eight neighbours, indexed by square - lastMove + 82
        adjacency = new byte[164];
        // Offsets -10, -9, -8, -1, +1, +8, +9, +10 plus 82 give these eight indexes.
        adjacency[72] = adjacency[73] = adjacency[74] = adjacency[81] = adjacency[83]
            = adjacency[90] = adjacency[91] = adjacency[92] = 1;
    }

    /**
     * Piecewise linear and continuous: 4 per unit up to 200 (800), 2 per unit up to 500 (1400), 1
     * beyond; e.g. 300 gives 1000 and 600 gives 1500.
     */
    public static int scoreBucket(int value) {
        if (value <= 200) {
            return value << 2;
        }
        if (value <= 500) {
            return (value << 1) + 400;
        }
        return value + 900;
    }

    /**
     * Column is index % 9 with 1 as a, row is index / 9: 10 is a1, 40 is d4, 80 is h8; 0, a pass,
     * prints as --.
     */
    public static String squareName(int move) {
        StringBuilder builder = new StringBuilder();
        String squareNames = "abcdefgh";

        if (move == 0) {
            return "--";
        }

        builder.append(squareNames.charAt(move % 9 - 1));
        builder.append(Integer.toString(move / 9));

        return builder.toString();
    }

    // principal search of root position
    public final int principalSearch(byte[] line, int score, int skipMove) {
        // Searches every ordered move one ply down except skipMove, which the caller scored as
        // score. horizon is added to the running best, so a move replaces the line only when it
        // beats it by more than horizon: with score 100 and horizon 40 a move needs more than 140,
        // and one scoring 150 makes the result 150.
        byte[] childLine = new byte[10];
        // * check search window opening * //
        int best = score + horizon;
        // Bounds come from window by ply parity, the lower one raised to the running best.
        int low = -window[ply & 1];
        if (best > low) {
            low = best;
        }
        short high = window[++ply & 1];
        // When the best already reaches the upper bound there is nothing to search; ply is still
        // restored below.
        if (best < high) {
            // * collect move queue * //
            System.arraycopy(line, 0, childLine, 0, 10);
            byte[] moveBuffer = orderMoves(low, 2);
            byte move = moveBuffer[81];
            int childExpect = 1;
            for (; move != 81 && best < high && !stopped; move = moveBuffer[move]) {
                if (move == 18) {
                    childExpect = 2;
                } else if (move != skipMove && board.play(move) != 0) {
                    childLine[ply - 1] = move; // store current move
                    // ply was raised above, so this writes the child's key and its entry in
                    // keyMoves for lookupEntry.
                    updateHashKey();
                    notifyMove(move, true);
                    int probe = low + 1;
                    // Probes with a null window just above low, or the full window when it is at
                    // most four wide; a probe that succeeds below high is searched again from
                    // value - 1 to high.
                    if (high <= low + 4) {
                        probe = high;
                    }
                    int value = -alphaBeta(childLine, -probe, -low, childExpect);
                    if (value >= probe && value < high) {
                        // * search the node with the full window * //
                        System.arraycopy(childLine, 0, line, 0, 10);
                        reportPv(childLine, -INFINITY);
                        value = -alphaBeta(childLine, -high, -value + 1, 0);
                    }
                    // Values returned after a stop are not taken.
                    if (value > best && !stopped) {
                        reportPv(childLine, value); // report current PV
                        // * update line and bounds * //
                        best = value + horizon;
                        if (best > low) {
                            low = best;
                        }
                        System.arraycopy(childLine, 0, line, 0, 10);
                    }
                    notifyMove(move, false);
                    board.undo();
                }
            }
        }
        // Undo the ply raise, and take the horizon back out of the result.
        ply--;
        return best - horizon;
    }

    // set stop execution flag
    public void stopSearch(boolean keepNotify) {
        // Once notify is false it stays false, so view updates end for the rest of the search.
        stopped = true;
        notify = keepNotify & notify;
    }

    /**
     * Scores corner c (0, 2, 4 or 6) with edges c and c + 1: an own corner gives 300 plus
     * edgeScore on both edges, an opposing one minus 300 and wallScore; an empty corner is scored
     * from the weights on it, the diagonal square and the two edge squares beside it. It also
     * raises weights near the corner that analyzeBoard counts afterwards.
     */
    public final int squareValue(int corner) {
        short square = edgeStart[corner];
        short step = dirStep[corner];
        short cross = crossStep[corner];
        byte[] cells = board.cells;
        byte owner = cells[square];
        if (owner == 1) {
            return edgeScore(square, step) + edgeScore(square, cross) + 300;
        }
        if (owner == 2) {
            return -(wallScore(square, step) + wallScore(square, cross) + 300);
        }
        // Default for an empty corner that no branch below changes.
        int wt = 200;
        // The side to move has weight on the corner: the two cornerScore walks plus 400, at least
        // 200; e.g. walks totalling 200 give 600, and weightC becomes 600 / 512 + 1 = 2.
        if (weightA[square] != 0) {
            int score = cornerScore(square, corner) + cornerScore(square, corner + 1) + 400;
            if (score >= 200) {
                wt = score;
            }
            weightC[square] = (byte) ((wt >> 9) + 1);
            return wt;
        }
        // For corner 0 these are b1 (11) and b2 (20); side below is a2 (19).
        int next = square + step;
        int diagonal = next + cross;
        // With opposing weight only, the two ladder walks decide: a negative score is returned
        // when the diagonal square holds an own disc or a walk set pendingFlag.
        if (weightB[square] != 0) {
            pendingFlag = 0;
            if (cells[diagonal] == 1) {
                pendingFlag = 1;
            }
            int score = ladderScore(square, corner) + ladderScore(square, corner + 1) + 400;
            if (score < 200) {
                score = 200;
            }
            if (pendingFlag != 0) {
                return -score;
            }
        }
        // Own disc on the diagonal: -200. Opposing disc: check up to four squares further along
        // the diagonal and, on one with bit 0x40, score as in the reachable case. Empty: raise its
        // weights by 6 and start from 0.
        byte diagonalCell = board.cells[diagonal];
        if (diagonalCell == 1) {
            wt = -200;
        } else if (diagonalCell == 2) {
            for (int i = 0; i < 4; i++) {
                diagonal += step + cross;
                // check shield
                if ((flags[diagonal] & 0x40) != 0) {
                    int score = cornerScore(square, corner) + cornerScore(square, corner + 1) + 400;
                    if (score >= 200) {
                        wt = score;
                    }
                    weightC[square] = (byte) ((wt >> 9) + 1);
                    return wt;
                }
            }
        } else {
            if (weightA[diagonal] != 0) {
                weightA[diagonal] += 6;
            }
            if (weightB[diagonal] != 0) {
                weightB[diagonal] += 6;
            }
            wt = 0;
        }
        // The two edge squares: an empty one raises weights via updateCost, an own disc subtracts
        // capturePenalty, an opposing one adds blockScore, and a nonzero pendingFlag from
        // blockScore returns a cornerScore walk instead.
        pendingFlag = 0;
        int side = square + cross;
        byte sideCell = board.cells[side];
        if (sideCell == 0) {
            updateCost(side, corner + 1);
        }
        byte nextCell = board.cells[next];
        if (nextCell == 1) {
            wt -= capturePenalty(next, corner);
        } else if (nextCell == 2) {
            wt += blockScore(next, corner);
            int pending = pendingFlag;
            if (pending != 0) {
                // next - step is the corner itself.
                return cornerScore(next - step, corner + 1) + pending;
            }
        } else {
            updateCost(next, corner);
        }
        if (sideCell == 1) {
            wt -= capturePenalty(side, corner + 1);
        } else if (sideCell == 2) {
            wt += blockScore(side, corner + 1);
            int pending = pendingFlag;
            if (pending != 0) {
                return cornerScore(side - cross, corner) + pending;
            }
        }
        return wt;
    }

    /**
     * Walks from an own corner along s past own discs: an unmarked opposing disc gives 0, a marked
     * opposing run followed by an own disc gives minus 50 per disc (two discs give -100);
     * otherwise the walk goes on past the next square into lineScore or scanScore.
     */
    public final int edgeScore(int k, int s) {
        do {
            k += s;
        } while (board.cells[k] == 1);
        int wt;
        if (board.cells[k] > 1) {
            if (flags[k] >= 0) {
                return 0;
            }
            wt = 0;
            do {
                wt += 100;
                k += s;
            } while (board.cells[k] > 1);
            if (board.cells[k] == 1) {
                return -(wt >> 1);
            }
            // The square after the opposing run gets weightC 4.
            weightC[k] = 4;
            k += s;
        } else {
            wt = 0;
        }
        if (board.cells[k] < 0) {
            return 0;
        }
        int beyond;
        if (board.cells[k] == 0 && weightB[k] != 0 && (weightA[k] == 0 || wt != 0)) {
            beyond = k + s;
            if (board.cells[beyond] == 1 && (flags[beyond] & 0x20) == 0) {
                return lineScore(beyond, s, wt);
            }
        } else {
            beyond = k + s;
        }
        return scanScore(beyond, s, wt);
    }

    /**
     * Adds 30 for each cell from k along s that is empty or holds a marked disc, stopping at the
     * border or an unmarked disc; e.g. empty, marked disc, border gives index + 60.
     */
    public final int scanScore(int k, int s, int index) {
        while (true) {
            byte ch = board.cells[k];
            if (ch != 0 && (ch <= 0 || flags[k] >= 0)) {
                return index;
            }
            index += 30;
            k += s;
        }
    }

    /**
     * Counterpart of edgeScore for an opposing corner: walks past opposing discs, then counts
     * marked own discs at 50 each; an opposing disc after them returns the count negated, while an
     * empty square two on doubles it into a bonus and the walk resumes there.
     */
    public final int wallScore(int k, int s) {
        do {
            k += s;
        } while (board.cells[k] == 2);
        byte cell = board.cells[k];
        int bonus = 0;
        if (cell < 0) {
            return 0;
        }
        int run;
        if (board.cells[k] != 0) {
            if (flags[k] >= 0) {
                return 0;
            }
            run = 0;
            do {
                run += 50;
                k += s;
            } while (board.cells[k] == 1);
            if (board.cells[k] > 1) {
                return -run;
            }
            int beyond = k + s;
            byte beyondCell = board.cells[beyond];
            if (beyondCell == -1) {
                return 0;
            }
            if (beyondCell == 0) {
                bonus = run * 2;
                k = beyond;
                run = 0;
            }
        } else {
            run = 0;
        }
        if (weightA[k] != 0) {
            int beyond = k + s;
            byte beyondCell = board.cells[beyond];
            if (beyondCell == 1) {
                if (flags[beyond] >= -64) {
                    weightC[k] = 6;
                    return reverseLineScore(beyond, s, bonus - run);
                }
            } else if (beyondCell == 2 && (flags[beyond] & 0x20) == 0) {
                weightC[k] = 6;
                return reverseLineScore(beyond, s, bonus - run);
            }
        }
        return scanScore(k + s, s, run * 2 + bonus);
    }

    /**
     * Walks from an empty corner along dirStep[s]: a marked opposing run starting with bit 0x40
     * adds 100 per disc, then a marked own run 100 per disc, then a marked opposing run 50 per
     * disc into half; an unmarked disc returns the total so far. lineScore or scanScore then
     * finish, chosen by weightB at the stop square or by a colour-2 disc two cross steps away.
     */
    public final int cornerScore(int k, int s) {
        short step = dirStep[s];
        int i = k + step;
        int half = 0;
        int j;
        if (board.cells[i] == 2 && (flags[i] & 0x40) != 0) {
            j = 0;
            do {
                j += 100;
                i += step;
            } while (board.cells[i] == 2);
        } else {
            j = 0;
        }
        if (board.cells[i] == 1) {
            if (flags[i] >= 0) {
                return j;
            }
            do {
                j += 100;
                i += step;
            } while (board.cells[i] == 1);
        }
        if (board.cells[i] == 2) {
            if (flags[i] >= 0) {
                return j;
            }
            do {
                half += 50;
                i += step;
            } while (board.cells[i] == 2);
        }
        short l = weightB[i];
        // 3 parity
        if (j + half == 0 && board.cells[crossStep[s] * 2 + i] == 2) {
            l = 1;
        }
        int beyond = i + step;
        if (l != 0) {
            byte next = board.cells[beyond];
            if (next == -1) {
                return j;
            }
            if (next == 1) {
                if ((flags[beyond] & 0x20) == 0) {
                    return lineScore(beyond, step, j - half + 10);
                }
            } else if (next == 2 && flags[beyond] >= -64) {
                return lineScore(beyond, step, j - half + 10);
            }
        }
        return scanScore(beyond, step, half * 2 + j);
    }

    /**
     * Walks a chain from k, lowering the score by 50 per disc and remembering it at each colour-2
     * disc; an unmarked disc ends the walk with the remembered value. At a gap, exactly -290 with
     * no weight on the gap costs 200 more; a marked colour-1 disc just past it costs 50 and the
     * walk goes on, otherwise scanScore finishes. With index 10, -290 is reached after five discs.
     */
    public final int lineScore(int k, int s, int index) {
        int score = index - 50;
        while (true) {
            int ans = score;
            while (true) {
                score -= 50;
                if (board.cells[k] == 2) {
                    ans = score;
                }
                if (flags[k] >= 0) {
                    return ans;
                }
                k += s;
                if (board.cells[k] <= 0) {
                    byte l = weightA[k];
                    if (score == -290 && l == 0 && weightB[k] == 0) {
                        score -= 200;
                        return score;
                    }
                    k += s;
                    if (board.cells[k] == 1 && (flags[k] & 0x20) == 0) {
                        score -= 50;
                        if (l == 0) {
                            break;
                        }
                        continue;
                    }
                    return scanScore(k, s, ans);
                }
            }
        }
    }

    /**
     * Counterpart of cornerScore with the colours swapped; it also sets pendingFlag when an own
     * run marked 0x40 ends on an unmarked disc, when the run ends on an own disc, or when checks
     * at four or five discs from the corner succeed, which makes squareValue return a negative
     * score.
     */
    public final int ladderScore(int k, int s) {
        short sign = dirStep[s];
        int i = k + sign;
        byte cell = board.cells[i];
        int half = 0;
        int j;
        if (cell == 1 && (flags[i] & 0x40) != 0) {
            j = 0;
            do {
                j += 100;
                i += sign;
            } while (board.cells[i] == 1);
            if (flags[i] >= 0) {
                pendingFlag = 1;
                return j;
            }
            do {
                j += 100;
                i += sign;
            } while (board.cells[i] == 2);
            if (board.cells[i] != 1) {
                weightC[i] = 6;
                if (j == 500) {
                    int crossIndex = crossStep[s] + i;
                    if (board.cells[crossIndex] == 2 && (flags[crossIndex] & maskB[s]) != 0) {
                        pendingFlag = 1;
                    }
                } else if (j == 400) {
                    int crossIndex = i + sign + crossStep[s];
                    if (board.cells[crossIndex] == 2 && (flags[crossIndex] & maskA[s]) != 0) {
                        pendingFlag = 1;
                    }
                }
                int beyond = i + sign;
                byte beyondCell = board.cells[beyond];
                if (beyondCell != 1
                    ? beyondCell == 2 && (flags[beyond] & 0x40) == 0
                    : (flags[beyond] & 0x40) != 0) {
                    pendingFlag = 1;
                }
            } else {
                pendingFlag = 1;
            }
        } else if (board.cells[i] == 2) {
            if (flags[i] >= 0) {
                return 0;
            }
            j = 0;
            do {
                j += 100;
                i += sign;
            } while (board.cells[i] == 2);
        } else {
            j = 0;
        }
        if (board.cells[i] == 1) {
            if (flags[i] >= 0) {
                return j;
            }
            do {
                half += 50;
                i += sign;
            } while (board.cells[i] == 1);
        }
        short l = weightA[i];
        if (j + half == 0 && board.cells[crossStep[s] * 2 + i] == 1) {
            l = 1;
        }
        int next = i + sign;
        if (l != 0) {
            byte nextCell = board.cells[next];
            if (nextCell == -1) {
                return j;
            }
            if (nextCell == 1) {
                if (flags[next] >= -64) {
                    return reverseLineScore(next, sign, j - half + 10);
                }
            } else if (nextCell == 2 && (flags[next] & 0x20) == 0) {
                return reverseLineScore(next, sign, j - half + 10);
            }
        }
        return scanScore(next, sign, half * 2 + j);
    }

    /**
     * lineScore with colours 1 and 2 and the roles of weightA and weightB swapped.
     */
    public final int reverseLineScore(int k, int s, int index) {
        int score = index - 50;
        while (true) {
            int ans = score;
            while (true) {
                score -= 50;
                if (board.cells[k] == 1) {
                    ans = score;
                }
                if (flags[k] >= 0) {
                    return ans;
                }
                k += s;
                if (board.cells[k] <= 0) {
                    byte l = weightB[k];
                    if (score == -290 && l == 0 && weightA[k] == 0) {
                        score -= 200;
                        return score;
                    }
                    k += s;
                    if (board.cells[k] == 2 && (flags[k] & 0x20) == 0) {
                        score -= 50;
                        if (l == 0) {
                            break;
                        }
                        continue;
                    }
                    return scanScore(k, s, ans);
                }
            }
        }
    }

    /**
     * Cost of an own disc on the edge square next to an empty corner, counting discs of either
     * colour away from the corner: 0 for an unmarked disc, -50 past five (or at five with the
     * stated cross check), else 200, 300 or 500 by what lies beyond, falling back to 100 per disc
     * plus 200. E.g. without bit 0x40, two discs followed by three empty squares give 500.
     */
    public final int capturePenalty(int k, int s) {
        short mark = flags[k];
        int i = 0;
        if (mark >= 0) {
            return 0;
        }
        short sign = dirStep[s];
        do {
            i++;
            k += sign;
        } while (board.cells[k] > 0);
        int end;
        if ((mark & 0x40) != 0) {
            // additional run behind the hole
            end = k + sign;
            if (board.cells[end] > 0) {
                i++;
                do {
                    i++;
                    end += sign;
                } while (board.cells[end] > 0);
                k = end;
            }
        } else {
            end = k;
        }
        if (i > 5) {
            return -50;
        }
        if (i == 5 && weightA[k] != 0) {
            int crossIndex = k + crossStep[s];
            if (board.cells[crossIndex] != 2 || (flags[crossIndex] & maskB[s]) == 0) {
                return -50;
            }
        }
        int l = end + sign;
        byte cell = board.cells[l];
        if (cell == 1) {
            if (weightA[end] != 0) {
                return 300;
            }
            if ((flags[l] & 0x40) != 0 ? (flags[l] & 0x20) != 0 : weightB[end] == 0) {
                return 300;
            }
        } else if (cell != 2) {
            int beyond = l + sign;
            if (board.cells[beyond] == 0 && i <= 2) {
                return 500;
            }
            if (weightB[end] == 0) {
                return 200;
            }
            if (!isStable(beyond, s, i)
                && (board.cells[beyond] != 2 || weightA[end] != 0 || (flags[beyond] & 0x40) != 0)) {
                return 300;
            }
        } else {
            if (weightB[end] == 0) {
                return 200;
            }
            short nextMark = flags[l];
            if (nextMark < 0) {
                if (nextMark >= -64) {
                    return 300;
                }
                do {
                    i++;
                    l += sign;
                } while (board.cells[l] == 2);
                int beyond = l + sign;
                if (!isStable(beyond, s, i) && board.cells[beyond] != 2) {
                    return 300;
                }
            }
        }
        return i * 100 + 200;
    }

    /**
     * For a run of four (with an empty square without weightA at k) or three discs, tests whether
     * a colour-2 disc beside the walk has the maskB or maskA bit; any other run length gives
     * false.
     */
    public final boolean isStable(int k, int s, int index) {
        return index == 4 ? (board.cells[k] == 0
            && weightA[k] == 0 && board.cells[k - dirStep[s] + crossStep[s]] == 2
            && (flags[k - dirStep[s] + crossStep[s]] & maskB[s]) != 0)
            : index == 3 ? board.cells[k + crossStep[s]] == 2
            && (flags[k + crossStep[s]] & maskA[s]) != 0 : false;
    }

    /**
     * Counterpart of capturePenalty for an opposing disc next to the corner; may set weightC 3 on
     * the cross square, and its final value is also stored in pendingFlag.
     */
    public final int blockScore(int k, int s) {
        int i = 0;
        if (flags[k] >= 0) {
            return 0;
        }
        short sign = dirStep[s];
        do {
            i++;
            k += sign;
        } while (board.cells[k] == 2);
        if (i > 5) {
            return -50;
        }
        if (i == 5 && board.cells[k + sign] <= 0 && weightB[k] != 0) {
            int crossIndex = crossStep[s] + k;
            if (board.cells[crossIndex] <= 0) {
                weightC[crossIndex] = 3;
                if (weightA[crossIndex] == 0) {
                    return -50;
                }
            } else if (board.cells[crossIndex] == 2 || (flags[crossIndex] & maskB[s]) == 0) {
                return -50;
            }
        }
        short l = weightA[k];
        int next = k + sign;
        byte cell = board.cells[next];
        if (cell == 1) {
            if (l == 0) {
                return 200;
            }
            if (flags[next] < -64) {
                do {
                    i++;
                    next += sign;
                } while (board.cells[next] == 1);
                int beyond = next + sign;
                if (!isBlocked(beyond, s, i) && board.cells[beyond] != 1) {
                    return 300;
                }
            }
        } else if (cell == 2) {
            if ((flags[next] & 0x40) != 0 ? (flags[next] & 0x20) != 0 : l == 0) {
                return 300;
            }
        } else {
            if (i <= 2 && board.cells[next + sign] == 0) {
                return 500;
            }
            if (l == 0) {
                return 200;
            }
            int beyond = next + sign;
            if (!isBlocked(beyond, s, i)) {
                byte beyondCell = board.cells[beyond];
                if (beyondCell == 1) {
                    if ((flags[beyond] & 0x40) != 0) {
                        return 300;
                    }
                } else if (beyondCell == 2) {
                    if ((flags[beyond] & 0x40) == 0) {
                        return 200;
                    }
                } else {
                    return 300;
                }
            }
        }
        // Storing here is what makes squareValue switch to its cornerScore return.
        return pendingFlag = i * 100 + 200;
    }

    /**
     * isStable for colour 1, without the weightA test.
     */
    public final boolean isBlocked(int k, int s, int index) {
        return index == 4 ? (board.cells[k] == 0
            && board.cells[k - dirStep[s] + crossStep[s]] == 1
            && (flags[k - dirStep[s] + crossStep[s]] & maskB[s]) != 0)
            : index == 3 ? board.cells[k + crossStep[s]] == 1
            && (flags[k + crossStep[s]] & maskA[s]) != 0 : false;
    }

    /**
     * Raises the weights of an empty edge square k by what lies next along dirStep[s] and beside
     * it: +6 or +3 from the next square and +5 for a cross disc with the maskB bit. Only weights
     * already nonzero are raised.
     */
    public final void updateCost(int k, int s) {
        int next = dirStep[s] + k;
        byte mark = flags[next];
        if (weightA[k] != 0) {
            if (board.cells[next] == 1) {
                if ((mark & 0x40) != 0) {
                    weightA[k] += 6;
                }
            } else if (board.cells[next] == 2) {
                if ((mark & 0x20) == 0) {
                    weightA[k] += 6;
                }
            } else {
                weightA[k] += 3;
            }
            if (board.cells[k + crossStep[s]] == 2
                && (flags[k + crossStep[s]] & maskB[s]) != 0) {
                weightA[k] += 5;
            }
        }

        if (weightB[k] != 0) {
            if (board.cells[next] == 1) {
                if ((mark & 0x20) == 0) {
                    weightB[k] += 6;
                }
            } else if (board.cells[next] == 2) {
                if ((mark & 0x40) != 0) {
                    weightB[k] += 6;
                }
            } else {
                weightB[k] += 3;
            }
            if (board.cells[k + crossStep[s]] == 1
                && (flags[k + crossStep[s]] & maskB[s]) != 0) {
                weightB[k] += 5;
            }
        }
    }

    /**
     * Negamax search returning a score for the side to move, with the best continuation written
     * into line from index ply; leaves use evaluate, or endgameSearch in exact modes (tag 100 and
     * above). The table is probed first, expect selects the ordering within reuseDepth, and a
     * stopped search returns -INFINITY at once.
     */
    public final int alphaBeta(byte[] line, int alpha, int beta, int expect) {
        byte[] lp = new byte[10];
        int l;
        if (!stopped) {
            int depth = ply;
            if (depth >= depthLimit) {
                if (currentLine.player >= 100) {
                    // At reuseDepth the chain is rebuilt from the current empties before deeper
                    // exact search unlinks moves in it.
                    if (depth == reuseDepth) {
                        // reset move chain for endgameSearch calls
                        buildMoveChain(moveLinks, rootMoves);
                    }
                    l = endgameSearch(alpha, beta, line[ply - 1]);
                } else {
                    l = evaluate();
                    evalCount++;
                }
            } else {
                // Within reuseDepth a re-search (expect 0) reuses the ordering mode remembered for
                // the next ply; other calls remember theirs.
                if (depth <= reuseDepth) {
                    if (expect == 0) {
                        expect = killerMove[depth + 1];
                    } else {
                        killerMove[depth + 1] = (byte) expect;
                    }
                }
                int tIndex = lookupEntry();
                byte flag;
                int high;
                int low;
                byte bestMove;
                // Exact values (4), lower bounds at or above beta and upper bounds at or below
                // alpha return at once with the stored line; a lower bound below beta raises low
                // to one below it, an upper bound above alpha lowers high to one above it, and a
                // hint (2) only supplies a first move.
                if (tIndex >= 0 && (flag = entryFlag[tIndex]) != 0) {
                    if (flag != 2) {
                        if (flag != 3 || entryScore[tIndex] >= beta) {
                            if (flag == 1 && entryScore[tIndex] > alpha) {
                                high = entryScore[tIndex] + 1;
                                low = alpha;
                                l = -INFINITY;
                            } else {
                                l = entryScore[tIndex];
                                low = alpha;
                                high = beta;
                            }
                        } else {
                            low = entryScore[tIndex] - 1;
                            high = beta;
                            l = -INFINITY;
                        }
                        // Copies the stored line from this ply to the depth limit; entries hold
                        // ten moves each.
                        System.arraycopy(entryMoves, tIndex * 10 + ply, line, ply, depthLimit - ply);
                    } else {
                        low = alpha;
                        high = beta;
                        l = -INFINITY;
                    }
                    // The stored move is tried first only within reuseDepth and not from an
                    // upper-bound entry.
                    if (flag != 1 && ply < reuseDepth) {
                        bestMove = entryMoves[tIndex * 10 + ply];
                    } else {
                        bestMove = 0;
                    }
                } else {
                    low = alpha;
                    high = beta;
                    bestMove = 0;
                    l = -INFINITY;
                }
                // No cutoff from the table: search, with the hint move first.
                if (l == -INFINITY) {
                    ply++;
                    if (bestMove != 0 && board.play(bestMove) != 0) {
                        line[ply - 1] = bestMove;
                        updateHashKey();
                        l = -alphaBeta(line, -high, -low, 2);
                        if (l > low) {
                            low = l;
                        }
                        board.undo();
                    }
                    if (l < high) {
                        System.arraycopy(line, 0, lp, 0, 10);
                        byte[] cp = moveLinks;
                        // One ply past reuseDepth the shared chain is rebuilt; deeper plies walk
                        // it as their parent left it, and plies within reuseDepth get an ordered
                        // list of their own.
                        if (ply == reuseDepth + 1) {
                            buildMoveChain(cp, rootMoves);
                        } else if (ply <= reuseDepth) {
                            cp = orderMoves(low, expect);
                        }
                        killerMove[ply] = 0;
                        byte i = cp[81];
                        int childExpect = 1;
                        byte prev = 81;
                        byte next;
                        for (; i != 81 && l < high; i = next) {
                            // Marker 18: moves after it use expect 2.
                            if (i == 18) {
                                childExpect = 2;
                            } else if (i != bestMove && board.play(i) != 0) {
                                lp[ply - 1] = i;
                                updateHashKey();
                                int j;
                                if (ply > reuseDepth) {
                                    // unlink the move while searching below it
                                    moveLinks[prev] = moveLinks[i];
                                    j = -alphaBeta(lp, -high, -low, 0);
                                    moveLinks[prev] = i;
                                } else {
                                    j = -alphaBeta(lp, -high, -low, childExpect);
                                }
                                // lp holds the child's line; it is copied to line only when it
                                // improves on the best.
                                if (j > l) {
                                    System.arraycopy(lp, 0, line, 0, 10);
                                    l = j;
                                    if (j > low) {
                                        low = l;
                                    }
                                }
                                board.undo();
                            }
                            next = cp[i];
                            prev = i;
                        }
                        // No legal move: pass with play(0) and let the opponent move at the next
                        // ply.
                        if (l == -INFINITY) {
                            board.play(0); // pass move
                            line[ply - 1] = 0;
                            updateHashKey();
                            l = -alphaBeta(line, -high, -low, 2);
                            board.undo();
                        }
                    }
                    // ply is restored before storing, so storeEntry compares this node's ply with
                    // extraDepth.
                    ply--;
                    if (tIndex >= 0) {
                        storeEntry(tIndex, l, alpha, beta, line);
                    }
                }
            }
        } else {
            l = -INFINITY;
        }
        return l;
    }

    /**
     * Chains the empty squares of moveHead (ended by 0) into moveLink from head 81: squares whose
     * sideMap square is occupied come first, the rest after, each group in input order, and the
     * chain ends at 81. 18 is the temporary head of the second group. A square sideMap maps to
     * itself is empty here, so it always joins the second group; e.g. with a1 taken, b1 (11) is
     * chained before d4.
     */
    public final void buildMoveChain(byte[] moveLink, byte[] moveHead) {
        byte[] cells = board.cells;
        int[] tails = {18, 81};
        int curr = moveHead[0];
        int top = 0;
        while (curr != 0) {
            if (cells[curr] == 0) {
                // squares beside an occupied corner are chained first
                int listIndex = cells[sideMap[curr - 10]] != 0 ? 1 : 0;
                moveLink[tails[listIndex]] = (byte) curr;
                tails[listIndex] = curr;
            }
            curr = moveHead[++top];
        }
        // Closing the second group at 81 first lets the next line link 81 correctly when either
        // group is empty.
        moveLink[tails[0]] = 81;
        moveLink[tails[1]] = moveLink[18];
    }

    /**
     * Undoes plies down to startLine and replays row lastLine of line (ten moves per row) over the
     * same plies, reaching the same depth by another path.
     */
    public final void restoreBoard(byte[] line, int lastLine, int startLine) {
        int i;
        for (i = ply; i >= startLine; i--) {
            board.undo();
        }
        for (i = startLine; i <= ply; i++) {
            board.play(line[lastLine * 10 + i - 1]);
        }
    }

    /**
     * Keeps only hints for the next iteration: in every slot but current, lower bounds and exact
     * values become hints (2) and other entries are evicted. The generation then advances and all
     * nine slots are open again.
     */
    public final void clearSlots(int current) {
        for (int i = 1; i <= slotCount; i++) {
            if (i != current) {
                evictEntries(i, 0, true);
            }
        }

        generation++;
        slotCount = 9;
    }

    /**
     * Posts the current line and, once leaves were counted, n: for leaves, c: for live table
     * entries and h: for table hits.
     */
    public final void showStatus() {
        String statusText;
        int sum;

        reportLine(0, currentLine.flipData, currentLine.clock,
            currentLine.player);
        if (evalCount > 0) {
            statusText = "  n:" + evalCount;
            if (transpositionHits > 0) {
                sum = 0;
                for (int slotIndex = 1; slotIndex <= slotCount; slotIndex++) {
                    sum += entryCounts[slotIndex];
                }
                statusText = statusText + " c:" + sum + " h:"
                    + transpositionHits;
            }
            statusText = statusText + "\n";
        } else {
            statusText = "";
        }

        if (notify) {
            ((ReversiView) view).postTrace(1, statusText);
        }
    }

    /**
     * Formats the moves of flipData up to depthLimit entries and a score. A 0 prints as -- unless
     * the next entry is also 0, so trailing zeros are dropped; a '.' follows the move at index
     * ply. '*' marks tag 105, and for tags of 101 or more '+' or '-' shows a score on or beyond a
     * window bound.
     */
    public final void reportLine(int depth, byte[] flipData, int clock, int player) {
        StringBuilder builder = new StringBuilder();

        byte previousSquare = flipData[0];
        int index = 1;
        while (index < depthLimit) {
            byte currentSquare = flipData[index];
            if (previousSquare + currentSquare != 0) {
                builder.append(squareName(previousSquare));
                builder.append(index == this.ply ? '.' : ' ');
            }
            index++;
            previousSquare = currentSquare;
        }

        if (previousSquare != 0) {
            builder.append(squareName(previousSquare));
        }

        if (clock > -INFINITY) {
            builder.append("  ");
            if (player == 105) {
                builder.append('*');
            }
            if (player < 101 || Math.abs(clock) < 2 || window[1] != 2) {
                builder.append(clock);
            }

            if (player >= 101) {
                if (clock >= 0) {
                    if (clock >= window[1]) {
                        builder.append('+');
                    }
                } else if (clock <= -window[0]) {
                    builder.append('-');
                }
            }
        }

        if (notify) {
            ((ReversiView) view).postTrace(depth, builder.toString());
        }
    }

    /**
     * Keeps the previous result in savedLine and re-searches from the root along a copy of its
     * line under the given tag.
     */
    public final void pushLine(int targetPlayer) {
        savedLine = currentLine;
        currentLine = new Move();

        System.arraycopy(savedLine.flipData, 0, currentLine.flipData, 0, 10);
        currentLine.player = (byte) targetPlayer;
        currentLine.clock = (short) playOut(currentLine.flipData);
    }

    /**
     * Score for the side to move. With no weight for either side it falls back to discs: a wipeout
     * gives 9964 minus the discs (9944 with 20), otherwise 100 per disc of margin plus or minus
     * 3000, and 0 when level.
     */
    public final int evaluate() {
        analyzeBoard();
        if (frontierA + frontierB == 0) {
            // no move weights for either side: score by discs
            int realScore = board.score;
            if (realScore > 0) {
                int discs = board.discCount;
                if (realScore == discs) {
                    return 9964 - discs;
                }
                return realScore * 100 + 3000;
            }
            if (realScore < 0) {
                int discs = board.discCount;
                if (-realScore == discs) {
                    return discs - 9964;
                }
                return realScore * 100 - 3000;
            }
            return 0;
        }
        return cornerBalance * 100 + cellTerm + frontierA
            - frontierB - edgeBalance + diagonalBalance;
    }

    // exact endgame search
    public final int endgameSearch(int alpha, int beta, int lastMove) {
        int score = board.score;
        int discs = board.discCount;
        // One empty left: scored without playing, flipping f discs adds 2f + 1 (the new disc and
        // each flipped one change sides); e.g. score 10 with 3 flips gives 17. If the side to move
        // cannot play there, the opponent's move is scored the same way and subtracted.
        if (discs == 63) {
            // one empty square left
            byte square = moveLinks[81];
            int flips = board.countFlips(square);
            if (flips != 0) {
                score += flips + flips + 1;
            } else {
                board.sideToMove ^= 3;
                int otherFlips = board.countFlips(square);
                board.sideToMove ^= 3;
                if (otherFlips != 0) {
                    score -= otherFlips + otherFlips + 1;
                }
            }
        } else if (discs < 63) {
            // A stopped search returns -100 without searching.
            if (stopped) {
                return -100;
            }
            int best = -100;
            // neighbours of the last move first, then the others
            for (int phase = 1; phase >= 0; phase--) {
                // Phase 1 searches neighbours of the last move, phase 0 the rest; adjacency holds
                // 1 exactly at the eight neighbour offsets.
                byte square = moveLinks[81];
                byte prev = 81;
                while (true) {
                    // The chain must hold exactly the empty squares, so each move is unlinked
                    // while searched and relinked after undo.
                    if (adjacency[square - lastMove + 82] == phase && board.play(square) != 0) {
                        moveLinks[prev] = moveLinks[square];
                        int value = -endgameSearch(-beta, -alpha, square);
                        board.undo();
                        moveLinks[prev] = square;
                        if (value > best) {
                            if (value > alpha) {
                                alpha = value;
                            }
                            if (value >= beta) {
                                return value;
                            }
                            best = value;
                        }
                    }
                    byte next = moveLinks[square];
                    if (next == 81) {
                        break;
                    }
                    prev = square;
                    square = next;
                }
            }
            // -100 means no legal move was found.
            if (best > -100) {
                return best;
            }
            // Pass without playing: swap side and negate the relative score, search with lastMove
            // 0 so a second pass ends the game, then restore both.
            if (lastMove != 0) {
                // pass
                board.sideToMove ^= 3;
                board.score = -board.score;
                int value = -endgameSearch(-beta, -alpha, 0);
                board.sideToMove ^= 3;
                board.score = -board.score;
                return value;
            }
            // Both sides passed: the margin is final, with a wipeout counted as 63 either way.
            int finalScore = board.score;
            if (finalScore == board.discCount) {
                score = 63;
            } else if (-finalScore == board.discCount) {
                score = -63;
            }
        }
        evalCount++;
        return score;
    }

    /**
     * Rebuilds every chain of a slot, freeing entries with flag 0, age at or below minGeneration,
     * or, for depth above 0, a move at depth - 1 that leaves the current path; a depth above ply
     * frees the whole slot. With halfEvict, lower bounds and exact values become hints (2) and the
     * rest are freed.
     */
    public final void evictEntries(int slot, int depth, boolean halfEvict) {
        if (entryCounts[slot] != 0) {
            for (int key = 0; key <= 0xFF; key++) {
                short index = buckets[slot][key];
                buckets[slot][key] = -1;
                short next;
                for (; index >= 0; index = next) {
                    next = entryNext[index];
                    if (halfEvict) {
                        // keep only a bound from the previous iteration
                        if (entryFlag[index] > 1) {
                            entryFlag[index] = 2;
                        } else {
                            entryFlag[index] = 0;
                        }
                    }
                    boolean evict = entryFlag[index] == 0;
                    if (entryAge[index] <= minGeneration) {
                        evict = true;
                    }
                    if (depth > this.ply || depth > 0
                        && entryMoves[index * 10 + depth - 1] != keyMoves[depth - 1]) {
                        evict = true;
                    }
                    if (evict) {
                        // throw to free queue
                        entryNext[index] = (short) freeHead;
                        freeHead = index;
                        entryCounts[slot]--;
                    } else {
                        // Kept entries are relinked at the chain head, which reverses their order.
                        entryNext[index] = buckets[slot][key];
                        buckets[slot][key] = index;
                    }
                }
            }
        }
    }

    /**
     * Widens one side of an exact window: for a score s of 0 or more it searches (s, 64) under tag
     * 105, else (-64, s), keeping savedLine when the search does not move past s. Thresholds of
     * one parity are turned off and the others raised by plyBound; the window is then set one past
     * the new score.
     */
    public final void adjustWindow(int plyBound) {
        boolean isUpper = currentLine.clock >= 0;
        for (int i = 1; i <= 6; i++) {
            if (isUpper == ((i & 1) == 0)) {
                plyScores[i] = -INFINITY;
            } else {
                plyScores[i] += plyBound;
            }
        }

        if (isUpper) {
            window[0] = (short) -currentLine.clock;
            window[1] = 64;
            pushLine(105);
            currentLine.player = 101;
            short clock = currentLine.clock;
            if (clock <= -window[0]) {
                currentLine = savedLine;
            } else {
                window[1] = clock;
                reportLine(1, currentLine.flipData, clock, 101);
                window[1] = 64;
            }
            window[0] = (short) (-currentLine.clock + 1);
        } else {
            window[1] = currentLine.clock;
            window[0] = 64;
            pushLine(105);
            currentLine.player = 101;
            short clock = currentLine.clock;
            if (clock >= window[1]) {
                currentLine = savedLine;
            } else {
                window[0] = (short) -clock;
                reportLine(1, currentLine.flipData, clock, 101);
                window[0] = 64;
            }
            window[1] = (short) (currentLine.clock + 1);
        }
    }

    public final void notifyMove(int n, boolean pushed) {
        if (ply == 1 && notify) {
            ((ReversiView) view).highlightCell(n, pushed);
        }
    }

    /**
     * Compresses scores above baseline - 250, keeping order: with baseline 600, 1300 becomes 625,
     * 800 becomes 525, 500 becomes 425, and 300 is unchanged.
     */
    public final int adjustScore(int score, int baseline) {
        if (score > baseline - 250) {
            if (score > baseline + 500) {
                score = baseline + ((score - baseline - 500) >> 3);
            } else if (score > baseline) {
                score = baseline + ((score - baseline) >> 2) - 125;
            } else {
                score = baseline + ((score - baseline + 250) >> 1) - 250;
            }
        }
        return score;
    }

    /**
     * Shows lines only near the root: up to ply 2, or 4 in exact modes; scores at even plies are
     * negated for the root side.
     */
    public final void reportPv(byte[] line, int negaScore) {
        if ((ply <= 4) && (ply <= 2 || currentLine.player >= 100)) {
            if (negaScore > -INFINITY && (ply & 1) == 0) {
                negaScore = -negaScore;
            }
            reportLine(0, line, negaScore, currentLine.player);
        }
    }

    /**
     * Replays the given line: plays line[ply], descends while ply is below reuseDepth (taking an
     * exact table value when present), searches the rest with alphaBeta inside the root window,
     * then on the way back searches each ply's other moves with principalSearch, the line move as
     * baseline and skipped.
     */
    public final int playOut(byte[] line) {
        // * set up board * //
        byte move = line[++ply - 1];
        notifyMove(move, true);
        board.play(move);
        updateHashKey();

        int l;
        if (ply < reuseDepth) {
            int i = lookupEntry();
            if (i >= 0) {
                if (entryFlag[i] == 4) {
                    l = entryScore[i];
                    System.arraycopy(entryMoves, i * 10 + ply, line, ply, depthLimit - ply);
                } else {
                    l = playOut(line);
                    storeEntry(i, l, -window[ply & 1],
                        window[1 - (ply & 1)], line);
                }
            } else {
                l = playOut(line);
            }
        } else {
            // Below reuseDepth the rest of the line is searched normally within the root window
            // bounds.
            l = alphaBeta(line, -window[ply & 1],
                window[1 - (ply & 1)], 0);
        }

        board.undo();
        notifyMove(move, false);
        l = -l;
        reportPv(line, l);
        ply--;

        if (stopped) {
            return -INFINITY;
        }

        // The line move's score is the baseline that the ply's other moves must beat.
        return principalSearch(line, l, move);
    }

    /**
     * Finds or allocates the entry for the current node, returning its index or -1; only plies 1
     * to slotCount use the table. A key match counts when the stored line equals keyMoves up to
     * this ply or, failing that, replaying both lines gives the same cells. On a miss it frees
     * space in stages and links a new entry.
     */
    public final int lookupEntry() {
        int depth = ply;
        int found = -1;
        if (depth >= 1 && depth <= slotCount) {
            short key = plyKeys[depth];
            short[] bucketHeads = buckets[depth];
            int bucket = key & 0xFF;
            short index = bucketHeads[bucket];
            short hit = -1;
            short last = -1;
            short next;
            for (; index != -1 && hit == -1; index = next) {
                if (key == entryKey[index]) {
                    boolean match = true;
                    int i = 0;
                    while (match && i < this.ply) {
                        i++;
                        if (entryMoves[index * 10 + i - 1] != keyMoves[i - 1]) {
                            match = false;
                        }
                    }
                    if (!match) {
                        // replay both lines and compare the positions
                        restoreBoard(entryMoves, index, i);
                        byte[] cells = board.cells;
                        // flags serves as scratch for the cells; analyzeBoard clears it before its
                        // next use.
                        System.arraycopy(cells, 0, flags, 0, cells.length);
                        restoreBoard(keyMoves, 0, i);
                        match = board.matches(flags);
                    }
                    if (match) {
                        transpositionHits++;
                        entryAge[index] = (byte) generation;
                        hit = index;
                    }
                }
                next = entryNext[index];
                last = index;
            }
            if (hit == -1) {
                // Stage 1: for growing i, evict from the deepest i slots the entries whose move at
                // ply i - 1 leaves the current path.
                for (int i = 1; freeHead < 0 && i <= slotCount - 4; i++) {
                    for (int j = 0; j < i; j++) {
                        evictEntries(slotCount - j, i - 1, false);
                    }
                }
                // increase generation on dead end
                while (freeHead < 0) {
                    // Stage 2: raise minGeneration one step per round up to generation - 2, so
                    // with generation 5 only generations 4 and 5 survive.
                    if (minGeneration > generation - 3) {
                        break;
                    }
                    minGeneration++;
                    for (int i = 1; i <= slotCount; i++) {
                        evictEntries(i, 0, false);
                    }
                }
                // decrease depth
                while (freeHead < 0) {
                    // Stage 3: empty the deepest slot (32767 exceeds any ply) and stop using it,
                    // down to seven slots.
                    if (slotCount <= 7) {
                        break;
                    }
                    evictEntries(slotCount, 32767, false);
                    slotCount--;
                }
                int free = freeHead;
                if (free < 0) {
                    return found; // fail
                }
                freeHead = entryNext[free];
                // new entry
                System.arraycopy(keyMoves, 0, entryMoves, free * 10, 10);
                // The new entry goes to the chain head with flag 0 and the current path as its
                // line, for the caller to fill via storeEntry.
                entryNext[free] = buckets[depth][bucket];
                entryKey[free] = key;
                entryFlag[free] = 0;
                entryAge[free] = (byte) generation;
                buckets[depth][bucket] = (short) free;
                entryCounts[depth]++;
                return free;
            }
            found = last;
        }
        return found;
    }

    /**
     * Sets the tag-105 cutoffs: plays reuseDepth moves of the current line, takes the highest
     * evaluation per parity, starting from lastEval and -lastEval, and sets plies up to lastPly to
     * its negation minus margin2, the rest to -INFINITY. Then it re-searches the line and clears
     * all slots but lastPly.
     */
    public final void aspirationSearch(int margin2, int lastPly) {
        int[] windowBounds = new int[2];

        margin = margin2;
        windowBounds[0] = lastEval;
        windowBounds[1] = -windowBounds[0];

        // Each evaluate is from the side to move after that ply's move; all moves are undone in
        // the following loop.
        for (int i = 1; i <= reuseDepth; i++) {
            board.play(currentLine.flipData[i - 1]);
            int value = evaluate();
            int side = i & 1;
            if (value > windowBounds[side]) {
                windowBounds[side] = value;
            }
        }

        for (int i = 1; i <= reuseDepth; i++) {
            board.undo();
        }

        // E.g. lastEval 200 and margin 500, without a higher evaluation, give -700 at even plies
        // and -300 at odd plies.
        for (int j = 1; j <= 10; j++) {
            if (j > lastPly) {
                plyScores[j] = -INFINITY;
            } else {
                plyScores[j] = (short) (-windowBounds[j & 1] - margin2);
            }
        }

        pushLine(105);
        clearSlots(lastPly);
    }

    /**
     * Puts an odd score in a window one wide each side and an even one one to two above: 5 gives
     * bounds (4, 6), 4 gives (2, 6), and -3, where -3 & 1 is 1, gives (-4, -2).
     */
    public final void setWindow(int clock) {
        int w = clock & 1;

        window[1] = (short) (clock + 2 - w);
        window[0] = (short) (-clock + 2 - w);
    }

    // transposition table
    public final void storeEntry(int index, int score, int alpha,
                                 int beta, byte[] line) {
        // From extraDepth on the score is stored with its bound type, overwriting; below it only a
        // first result above alpha is kept, as a hint (2) with its line.
        if (ply >= extraDepth) {
            entryScore[index] = (short) score;
            entryFlag[index] = 4; // exact value
            if (score >= beta) {
                entryFlag[index] = 3; // lower bound
            } else if (score <= alpha) {
                entryFlag[index] = 1; // upper bound
            }
            System.arraycopy(line, 0, entryMoves, index * 10, 10);
        } else {
            if (entryFlag[index] == 0 && score > alpha) {
                entryFlag[index] = 2;
                System.arraycopy(line, 0, entryMoves, index * 10, 10);
            }
        }
    }

    /**
     * Updates the key from the undo record on top of the history, read as flip count, then the
     * move, then the flipped squares: the move adds its square squared and each flipped disc twice
     * its square squared. E.g. move 20 flipping 29 gives 400 + 2 * 841 = 2082.
     */
    public final void updateHashKey() {
        int i = board.undoPointer - 1;
        byte[] history = board.undoHistory;
        int flips = history[i];
        int keySum = 0;
        byte lastMove;

        if (flips > 0) {
            i--;
            lastMove = history[i];
            keySum = lastMove * lastMove;
            do {
                i--;
                byte flipped = board.undoHistory[i];
                keySum += flipped * flipped * 2;
            } while (--flips != 0);
        } else {
            lastMove = 0;
        }

        // Negating the parent key switches the side to move; a pass adds nothing and records move
        // 0.
        plyKeys[ply] = (short) (-plyKeys[ply - 1] + keySum);
        keyMoves[ply - 1] = lastMove;
    }
}
