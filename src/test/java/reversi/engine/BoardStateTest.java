/*
 * Tests BoardState's byte record of a game: a header followed by fixed entries, 16 bytes each from
 * offset 18, as the score offset 4 * 16 + 18 + 10 shows. initRecord writes the header and one
 * entry per setup disc. appendMove plays a move on the board and records it. saveHeader and
 * loadHeader carry the counts through the bytes, and replay rebuilds a board from the entries.
 */
package reversi.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardStateTest {

    /**
     * Only the square is set; the other fields keep their defaults.
     */
    static Move move(int square) {
        Move move = new Move();
        move.flipData[0] = (byte) square;
        return move;
    }

    @Test
    public void initRecordWritesHeaderAndSetup() {
        BoardState state = new BoardState();
        state.initRecord(new Board(), true, 2, 3);
        assertEquals(10012, state.readShort(0));
        assertEquals(0, state.recordBytes[12]);
        assertEquals(1, state.recordBytes[13]);
        assertEquals(3, state.recordBytes[15]);
        assertEquals(3, state.recordBytes[17]);
        // The four start discs fill entries 0 to 3, so both counts are 4 and the last index is 3.
        assertEquals(4, state.frontCount);
        assertEquals(4, state.moveCount);
        assertEquals(3, state.lastIndex);
        // d4, e4, d5 and e5, at 9 * rank + file: d4 = 9 * 4 + 4 = 40.
        int[] squares = {40, 41, 49, 50};
        int[] colors = {2, 1, 1, 2};
        for (int i = 0; i < 4; i++) {
            assertEquals(squares[i], state.getSquare(i));
            assertEquals(colors[i], state.readMove(i).color);
        }

        // When side 2 moves first, a pass entry with square 0 is added at index 4, so the front
        // count becomes 5.
        Board second = new Board();
        second.sideToMove = 2;
        state = new BoardState();
        state.initRecord(second, true, 1, 1);
        assertEquals(5, state.frontCount);
        assertEquals(0, state.getSquare(4));
    }

    @Test
    public void appendedMovesReadBack() {
        BoardState state = new BoardState();
        Board board = new Board();
        state.initRecord(board, true, 1, 1);
        Move move = move(51);
        move.player = 7;
        move.clock = -1234;
        move.flipData[9] = 33;
        // The move is played on the board as well as recorded, so d5's neighbour f5 (51) turns to
        // side 1.
        state.appendMove(board, move);
        assertEquals(1, board.cells[51]);
        assertEquals(5, state.moveCount);
        assertEquals(4, state.lastIndex);
        Move read = state.readMove(4);
        assertEquals(51, read.flipData[0]);
        assertEquals(33, read.flipData[9]);
        assertEquals(1, read.color);
        assertEquals(7, read.player);
        assertEquals(-1234, read.clock);

        // 200000 does not fit in 16 bits, so it checks that both halves are stored.
        move.elapsed = 200000; // needs both 16-bit halves
        state.writeMove(95, move);
        assertEquals(200000, state.readMove(95).elapsed);
    }

    @Test
    public void scoreIsSignedAtEntryOffsetTen() {
        BoardState state = new BoardState();
        // Offset 4 * 16 + 18 + 10 = 92 is byte 10 of entry 4. readScore and the clock field both
        // read it there, as a signed value.
        state.writeScore(4 * 16 + 18 + 10, -5);
        assertEquals(-5, state.readScore(4));
        assertEquals(-5, state.readMove(4).clock);
        state.writeScore(4 * 16 + 18 + 10, 300);
        assertEquals(300, state.readScore(4));
    }

    @Test
    public void headerCountsRoundTrip() {
        BoardState state = new BoardState();
        state.initRecord(new Board(), true, 1, 1);
        // The counts are set straight into the fields. Copying only the bytes shows that
        // loadHeader gets them from the header, not from the object.
        state.frontCount = 5;
        state.lastIndex = 95;
        state.moveCount = 9;
        state.saveHeader();
        BoardState loaded = new BoardState();
        loaded.recordBytes = state.recordBytes.clone();
        loaded.loadHeader();
        assertEquals(5, loaded.frontCount);
        assertEquals(95, loaded.lastIndex);
        assertEquals(9, loaded.moveCount);
        assertEquals(10012, loaded.readShort(0));
    }

    @Test
    public void replayRebuildsPositionAfterEntries() {
        BoardState state = new BoardState();
        Board board = new Board();
        state.initRecord(board, true, 1, 1);
        byte[][] positions = new byte[4][];
        int[] squares = {51, 58, 0, 60}; // f5, d6, pass, f6
        // Set one second back, so the first appended entry's elapsed time comes out as timers[0] =
        // 1000 after replay.
        state.lastTimeMs = System.currentTimeMillis() - 1000;
        for (int i = 0; i < squares.length; i++) {
            state.appendMove(board, move(squares[i]));
            positions[i] = board.cells.clone();
        }
        Board replayed = new Board();
        // The target board has d3 on it first, which shows that replay starts again from the
        // record's setup and not from the board's current position.
        replayed.play(31);
        // A count of 5 replays entries 0 to 4: the four setup discs and f5.
        state.replay(replayed, 5);
        assertArrayEquals(positions[0], replayed.cells);
        assertEquals(2, replayed.sideToMove);
        assertEquals(5, state.moveCount);
        assertEquals(1000, state.timers[0]);
        // Seven entries end with the pass after f5 and d6, so it is side 2's turn again.
        state.replay(replayed, 7);
        assertArrayEquals(positions[2], replayed.cells);
        assertEquals(2, replayed.sideToMove);
        state.replay(replayed, 8);
        assertArrayEquals(board.cells, replayed.cells);
        assertEquals(board.score, replayed.score);
        assertEquals(board.discCount, replayed.discCount);
        assertEquals(8, state.moveCount);

        Board second = new Board();
        second.sideToMove = 2;
        // initRecord is called again on the same object, so the record now starts with side 2 to
        // move. Replaying 5 entries reaches that pass and gives the start position with side 2 to
        // move.
        state.initRecord(second, true, 1, 1);
        state.replay(replayed, 5);
        assertEquals(2, replayed.sideToMove);
        assertArrayEquals(new Board().cells, replayed.cells);
    }
}
