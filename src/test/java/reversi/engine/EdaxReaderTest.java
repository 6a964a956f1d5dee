/*
 * Tests EdaxReader, which run() uses to read Edax text output line by line from a BufferedReader.
 * Search-table lines are read only between the first two rule lines; each one sets the score and
 * principal line of currentLine. A line "Edax plays" sets the played move, which is posted to the
 * view's uiHandler only when notify is true. The board in a real activity's view decides whether a
 * search reaches the end of the game.
 */
package reversi.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import name.cyrotor.boobyreversi.ReversiLiteActivity;
import name.cyrotor.boobyreversi.ReversiView;

@RunWith(RobolectricTestRunner.class)
public class EdaxReaderTest {
    /**
     * Lines before the first rule and after the second are ignored;
     * searchLinesInsideTableSetScoreAndLine shows both.
     */
    static final String RULE = "------+-----+-----------+------------+----------+---------------------";

    ReversiView view;

    @Before
    public void startActivity() {
        // A real view is needed, because the reader posts to its uiHandler and checks search depth
        // against its disc count.
        ReversiLiteActivity activity = Robolectric.buildActivity(ReversiLiteActivity.class).setup().get();
        view = activity.findViewById(name.cyrotor.boobyreversi.lite.R.id.reversi_view);
    }

    /** A search line: marker at 2, depth at 3-4, flag at 7, score at 8-10, moves from 53. */
    static String line(char marker, int depth, char flag, String score, String moves) {
        // For example, marker ' ', depth 4, flag ' ' and score "+02" give "   " + " 4" + "  " + "
        // " + "+02", which puts the score at columns 8 to 10.
        StringBuilder b = new StringBuilder(String.format("  %c%2d  %c%s", marker, depth, flag, score));
        while (b.length() < 53) {
            b.append(' ');
        }
        return b.append(moves).toString();
    }

    EdaxReader read(boolean notify, String... lines) {
        EdaxReader reader = new EdaxReader(view, new BufferedReader(new StringReader(String.join("\n", lines))));
        reader.notify = notify;
        reader.run();
        return reader;
    }

    @Test
    public void parseSquareZeroesOnlyTheBadPart() {
        // A square is 9 * rank + file, with a = 1, and upper case is accepted. A bad part counts
        // as 0: z3 gives 9 * 3 + 0 = 27, and d9 gives 0 * 9 + 4 = 4.
        EdaxReader reader = new EdaxReader(view, null);
        assertEquals(31, reader.parseSquare('d', '3'));
        assertEquals(80, reader.parseSquare('H', '8'));
        assertEquals(27, reader.parseSquare('z', '3'));
        assertEquals(4, reader.parseSquare('d', '9'));
        assertEquals(0, reader.parseSquare('-', '-'));
    }

    @Test
    public void searchLinesInsideTableSetScoreAndLine() {
        Move line = read(false,
                line(' ', 20, ' ', "-33", "a1 b1"),      // before the table: ignored
                RULE,
                line(' ', 4, ' ', "+02", "f5 d6 c3"),
                line(' ', 6, ' ', "-12", "e6 F4"),
                RULE,
                line(' ', 8, ' ', "+40", "a1")).currentLine;
        assertEquals(-12, line.clock);
        assertEquals(99, line.player);
        // The last line inside the table wins: e6 and F4 give 59 and 42, its score -12 goes into
        // clock, and player 99 marks a search move.
        assertArrayEquals(new byte[] {59, 42, 0, 0, 0, 0, 0, 0, 0, 0}, line.flipData);
    }

    @Test
    public void searchToTheEndIsMarkedFinal() {
        // 4 discs on the board: depth 60 reaches move 64
        assertEquals(100, read(false, RULE, line(' ', 60, ' ', "+02", "")).currentLine.player);
        assertEquals(101, read(false, RULE, line(' ', 60, '<', "+02", "")).currentLine.player);
        assertEquals(99, read(false, RULE, line(' ', 59, ' ', "+02", "")).currentLine.player);
        assertEquals(99, read(false, RULE, line('@', 60, ' ', "+02", "")).currentLine.player);
    }

    @Test
    public void playedMoveIsPostedOnlyWhenNotifying() {
        EdaxReader reader = read(true, "Edax plays d3");
        assertEquals(31, reader.currentLine.flipData[0]);
        // The message uses what 1 and carries the currentLine object itself.
        assertTrue(view.uiHandler.hasMessages(1, reader.currentLine));
        assertEquals(0, read(false, "Edax plays d3").currentLine.flipData[0]);
    }
}
