/*
 * Tests Board, whose cells array has 9 cells per rank, squares 10 (a1) to 80 (h8), with the frame
 * cells in between. play(square) returns the number of flips and updates the cells, score, disc
 * count and side to move. Square 0 is a pass. Every move is pushed on an undo stack that undo()
 * pops and clone() copies. The score is the disc difference from the side to move's view, updated
 * as moves are played.
 */
package reversi.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    /** A board with all 64 squares empty and side 1 to move. */
    static Board emptyBoard() {
        Board board = new Board();
        // Only positive cells are cleared, so the frame keeps its values. Score, disc count and
        // side to move keep their start values of 0, 4 and 1.
        for (int sq = 10; sq <= 80; sq++) {
            if (board.cells[sq] > 0) {
                board.cells[sq] = 0;
            }
        }
        return board;
    }

    @Test
    public void startPositionHasFourMovesAndLastFoundComesFirst() {
        Board board = new Board();
        // With room for one entry, the array keeps the last move found, while the return value
        // still counts all four.
        byte[] order = new byte[1];
        assertEquals(4, board.listLegalMoves(order));
        assertEquals(59, order[0]); // e6, the highest of d3, c4, f5, e6
        // d3 (31) flips d4, while c3 (30) closes no run.
        assertEquals(1, board.countFlips(31));
        assertEquals(0, board.countFlips(30));
    }

    @Test
    public void playFlipsClosedRunsOnly() {
        Board board = emptyBoard();
        board.cells[41] = board.cells[42] = 2; // east of d4: closed by f4
        board.cells[43] = 1;
        board.cells[49] = 2;                   // south: closed by d6
        board.cells[58] = 1;
        board.cells[50] = 2;                   // south-east: open run, kept
        board.discCount = 7;
        // d4 flips e4 and f4 to the east and d5 to the south: 3 flips.
        assertEquals(3, board.play(40));
        assertEquals(1, board.cells[40]);
        assertEquals(1, board.cells[41]);
        assertEquals(1, board.cells[42]);
        assertEquals(1, board.cells[49]);
        assertEquals(2, board.cells[50]);
        // The score starts at 0, because emptyBoard does not reset it. 3 flips plus the new disc
        // move it by 2 * 3 + 1 = 7, and with side 2 now to move it reads -7.
        assertEquals(-7, board.score);
        assertEquals(8, board.discCount);
        assertEquals(2, board.sideToMove);
    }

    @Test
    public void illegalSquareLeavesBoardUnchanged() {
        Board board = emptyBoard();
        // The run from b1 to h1 ends at the frame with no side-1 disc behind it, so a1 flips
        // nothing.
        for (int sq = 11; sq <= 17; sq++) {
            board.cells[sq] = 2; // a run that ends at the frame, not at a disc of side 1
        }
        byte[] before = board.cells.clone();
        assertEquals(0, board.play(10));
        assertArrayEquals(before, board.cells);
        assertEquals(0, board.score);
        assertEquals(1, board.sideToMove);
        // A refused move pushes nothing for undo.
        assertEquals(0, board.undoPointer);
    }

    @Test
    public void passOnlyHandsOverTheMove() {
        Board board = new Board();
        board.play(51);
        byte[] before = board.cells.clone();
        assertEquals(0, board.play(0));
        assertArrayEquals(before, board.cells);
        assertEquals(1, board.sideToMove);
        // f5 made the score -3 for side 2; handing the move back to side 1 turns it to 3.
        assertEquals(3, board.score);
        assertEquals(5, board.discCount);
    }

    @Test
    public void undoRestoresEachStepIncludingPass() {
        Board board = new Board();
        int[] moves = {51, 58, 0, 60, 48};  // f5, d6, pass, f6, c5
        byte[][] cells = new byte[moves.length][];
        int[][] counters = new int[moves.length][];
        for (int i = 0; i < moves.length; i++) {
            cells[i] = board.cells.clone();
            counters[i] = new int[] {board.score, board.sideToMove, board.discCount};
            // A pass returns 0, and only a pass does; every other move in the list flips discs.
            assertEquals(moves[i] == 0, board.play(moves[i]) == 0);
        }
        for (int i = moves.length - 1; i >= 0; i--) {
            board.undo();
            assertArrayEquals(cells[i], board.cells);
            assertArrayEquals(counters[i], new int[] {board.score, board.sideToMove, board.discCount});
        }
        assertEquals(0, board.undoPointer);
    }

    @Test
    public void cloneCarriesHistory() {
        Board board = new Board();
        board.play(51);
        board.play(58);
        byte[] played = board.cells.clone();
        // The copy gets its own cells and its own history, so it can undo back to the start while
        // the original keeps its moves.
        Board copy = (Board) board.clone();
        assertNotSame(board.cells, copy.cells);
        copy.undo();
        copy.undo();
        Board start = new Board();
        assertArrayEquals(start.cells, copy.cells);
        assertEquals(1, copy.sideToMove);
        assertEquals(0, copy.score);
        assertArrayEquals(played, board.cells);
    }
}
