/*
 * Tests AiSearch's opening-book lookup, its search and its square names. loadBook reads the first
 * entry of jsk.zip into slot 0 of a fresh two-slot book array, which replaces the static
 * openingBook. It also swaps the static random source for a FixedRandom, and restore puts both
 * statics back afterwards. The book draw is made deterministic this way: 255 rejects every further
 * alternative, while 0 accepts them.
 */
package reversi.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import name.cyrotor.boobyreversi.ReversiView;

@RunWith(RobolectricTestRunner.class)
public class AiSearchTest {

    /** A draw source whose nextInt() always gives the same value. */
    static class FixedRandom extends Random {
        /**
         * Every call to nextInt() returns this value; other Random methods are left as inherited.
         */
        final int value;

        FixedRandom(int value) {
            this.value = value;
        }

        @Override
        public int nextInt() {
            return value;
        }
    }

    byte[] book;
    byte[][] savedBooks;
    Random savedRandom;

    @Before
    public void loadBook() throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream("src/main/assets/jsk.zip"))) {
            zip.getNextEntry();
            book = zip.readAllBytes();
        }
        // Kept so that restore can hand back the array the rest of the program uses.
        savedBooks = AiSearch.openingBook;
        // Slot 0 holds the book read above, and slot 1 stays empty unless a test fills it;
        // StoreTest expects slot 1 to be filled after a purchase.
        AiSearch.openingBook = new byte[2][];
        AiSearch.openingBook[0] = book;
        savedRandom = AiSearch.random;
        AiSearch.random = new FixedRandom(255); // every further alternative is rejected
    }

    @After
    public void restore() {
        AiSearch.random = savedRandom;
        AiSearch.openingBook = savedBooks;
    }

    /**
     * Each move must flip at least one disc, so a bad square list fails at once instead of giving
     * a wrong position.
     */
    static Board play(int... squares) {
        Board board = new Board();
        for (int sq : squares) {
            assertTrue(board.play(sq) > 0);
        }
        return board;
    }

    /**
     * Only playBook runs, with no search. flipData[0] holds the chosen square, or 0 when there is
     * no book move. The scores array may be null.
     */
    static Move lookUp(Board board, int strength, short[] scores) {
        Move line = new Move();
        new AiSearch(null, board, strength, null, false).playBook(line, scores);
        return line;
    }

    @Test
    public void bookReplyFoundInAllOrientations() {
        // first move, then the book's candidates for the reply, first record first
        int[][] cases = {
            {51, 58, 60, 42},   // f5: d6 f6 f4, as stored
            {39, 32, 30, 48},   // c4: half turn, e3 c3 c5
            {59, 42, 60, 58},   // e6: transposed, f4 f6 d6
            {31, 48, 30, 32},   // d3: transposed half turn, c5 c3 e3
        };
        for (int[] c : cases) {
            short[] scores = new short[92];
            Arrays.fill(scores, (short) -32000);
            Move line = lookUp(play(c[0]), 1, scores);
            // flipData[0] is the chosen reply, and entries 1 on hold the candidates in record
            // order, ending with 0.
            assertEquals(c[1], line.flipData[0]);
            assertArrayEquals(new byte[] {(byte) c[1], (byte) c[2], (byte) c[3], 0},
                    Arrays.copyOfRange(line.flipData, 1, 5));
            // scores[1] is 0 here, and 1 in noBookMoveOutOfBookOrBelowStrengthFour when slot 1
            // answers, so it records which slot gave the move.
            assertEquals(0, scores[1]);
            assertEquals(40, scores[0]);
            assertEquals(0, scores[c[2]]);
            // Index 10 (a1) is not a book candidate, so its entry keeps the fill value.
            assertEquals(-32000, scores[10]);
        }
        // a later branch that shares four moves with the record before it
        Move line = lookUp(play(51, 60, 59, 42), 1, null);
        assertArrayEquals(new byte[] {30, 30, 52, 0}, Arrays.copyOfRange(line.flipData, 0, 4));
    }

    @Test
    public void weightedPickMovesOnWhileDrawsAccept() {
        // With every draw accepted, the pick moves on through all the alternatives and ends at the
        // last one.
        AiSearch.random = new FixedRandom(0);
        short[] scores = new short[92];
        Move line = lookUp(play(51), 1, scores);
        assertEquals(42, line.flipData[0]); // f4, the last alternative
        assertEquals(8, scores[0]);
    }

    @Test
    public void noBookMoveOutOfBookOrBelowStrengthFour() {
        // After f5 d6 c4 the position is not in the book, so flipData[0] stays 0.
        assertEquals(0, lookUp(play(51, 58, 39), 1, null).flipData[0]); // f5 d6 c4

        // Only slot 1 holds the book now. It gives no move at strength 3, and its main-line d6
        // (58) at strength 4.
        AiSearch.openingBook[0] = null;
        AiSearch.openingBook[1] = book;
        assertEquals(0, lookUp(play(51), 3, null).flipData[0]);
        short[] scores = new short[92];
        assertEquals(58, lookUp(play(51), 4, scores).flipData[0]);
        assertEquals(1, scores[1]);
    }

    @Test
    public void searchReturnsLegalMoveAndKeepsBoard() {
        // f5 d6 c3 d3 c4 f4 f6 f3 e6 e7: out of book, 14 discs
        Board board = play(51, 58, 30, 31, 39, 42, 60, 33, 59, 68);
        Board before = (Board) board.clone();
        AiSearch search = new AiSearch(null, board, 2, null, false);
        // The view passed in is null, so the search must not post its result.
        search.notify = false;
        search.run();
        int best = search.currentLine.flipData[0];
        // The move is checked against the untouched copy: it must be empty and must flip discs.
        // The search has to undo every trial move it makes.
        assertEquals(0, before.cells[best]);
        assertTrue(before.countFlips(best) > 0);
        assertArrayEquals(before.cells, board.cells);
        assertEquals(before.sideToMove, board.sideToMove);
        assertEquals(before.score, board.score);
        // a single legal move is returned without a search
        Board single = BoardTest.emptyBoard();
        single.cells[10] = 1;
        single.cells[11] = 2;
        AiSearch only = new AiSearch(null, single, 2, null, false);
        only.notify = false;
        only.run();
        assertEquals(12, only.currentLine.flipData[0]);
    }

    @Test
    public void squareNamesAndScoreFormats() {
        // Squares count 9 per rank, so a square is 9 * rank + file with a = 1: f5 = 9 * 5 + 6 =
        // 51. Square 0 is shown as "--".
        assertEquals("--", AiSearch.squareName(0));
        assertEquals("a1", AiSearch.squareName(10));
        assertEquals("h8", AiSearch.squareName(80));
        assertEquals("f5", AiSearch.squareName(51));
        // exact margins are offset by 100, anything else is tenths
        String[] shown = {"+5", "+", "0", "-", "-5", "3.7", "-1.2"};
        // 105 is 100 + 5, shown as "+5", while 37 in tenths is shown as "3.7".
        int[] scores = {105, 101, 100, -101, -105, 37, -12};
        for (int i = 0; i < scores.length; i++) {
            assertEquals(shown[i], ReversiView.formatScore(scores[i]));
        }
    }
}
