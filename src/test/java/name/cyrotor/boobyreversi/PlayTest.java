/*
 * Plays whole games on the launched activity through Play and checks the board, record and widgets
 * after each step. The record is read through BoardState: move i of the current game sits at index
 * frontCount + i, moveCount marks the position on screen and lastIndex the last recorded move, so
 * undo and review show up as moveCount dropping below lastIndex + 1. Most tests load a scripted
 * record such as WIPE_OUT with Play.load instead of playing it. The end test gets its rank from a
 * local RankServer reached through the HTTP proxy properties.
 */
package name.cyrotor.boobyreversi;

import static name.cyrotor.boobyreversi.Play.square;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import name.cyrotor.boobyreversi.lite.R;
import ranking.RankServer;
import reversi.engine.BoardState;

/** The game screen: start, games against the computer and by hand, pass, undo, end, review, restart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceShadow.class)
public class PlayTest {
    /** A game that black wipes out with its ninth move, f4. */
    static final String WIPE_OUT = "d3 c3 b3 d2 e1 d6 d7 e3";

    /**
     * The proxy properties set by the rank test are process-wide, so they are cleared after every
     * test to keep later tests from reaching a stopped server.
     */
    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void startShowsTheGameScreenAndTheNewGameDialog() {
        ReversiLiteActivity activity = Play.launch();
        BitmapSurfaceShadow.attach(activity.reversiView);
        assertEquals("Reversi Lite", activity.getSupportActionBar().getTitle().toString());
        assertTrue(activity.reversiView.isShown());
        assertEquals("2:2", activity.scoreText.getText().toString());
        assertTrue(activity.statusText.isShown());
        AlertDialog dialog = Play.dialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(R.id.newgame_black, dialog.<RadioGroup>findViewById(R.id.play_group).getCheckedRadioButtonId());
        assertFalse(dialog.findViewById(R.id.level_text).isEnabled());
        assertFalse(dialog.findViewById(R.id.level_rating).isEnabled());
    }

    @Test
    public void theComputerAnswersMovesByTouchAndByKeys() throws Exception {
        ReversiLiteActivity activity = Play.launch();
        ReversiView view = activity.reversiView;
        // commit writes the sound and vibration switches at once, before the game plays its first
        // move.
        view.prefs.edit().putBoolean("fsound", true).putBoolean("fvib", true).commit();
        BitmapSurfaceShadow.attach(view);
        Play.newGame(R.id.newgame_black);

        Play.tap(view, "f5");
        Play.awaitComputer(activity);
        BoardState game = view.game;
        // The first move of the game, at frontCount, is the tapped f5.
        assertEquals(square("f5"), game.getSquare(game.frontCount));
        // the computer's reply comes from the opening book
        String reply = Play.name(game.getSquare(game.frontCount + 1));
        assertTrue(reply, Arrays.asList("d6", "f6", "f4").contains(reply));
        // From 2:2, f5 flips one disc to make 4:1, and white's reply flips one back, giving 3:3.
        assertEquals("3:3", activity.scoreText.getText().toString());
        assertEquals(reply + " white", view.getContentDescription().toString());
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.click));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A played move clicks once and vibrates for 30 ms.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());

        // the arrow keys move the selection to a legal square and Enter plays it
        int before = game.moveCount;
        int chosen = Play.firstLegalMove(view);
        Play.select(view, chosen);
        Play.key(view, KeyEvent.KEYCODE_ENTER);
        Play.awaitComputer(activity);
        assertEquals(chosen, game.getSquare(before));
        // The chosen square was stored at the old moveCount, and the computer's reply follows it.
        assertEquals(before + 2, game.moveCount);
    }

    @Test
    public void aGameAgainstTheComputerRunsToItsEnd() throws Exception {
        ReversiLiteActivity activity = Play.launch();
        ReversiView view = activity.reversiView;
        Play.newGame(R.id.newgame_white);
        Play.awaitComputer(activity);
        // Allows up to 70 turns, more than the 60 moves a board holds, until gameState reaches 4,
        // the state the finished game shows below; the loop passes whenever the human side has no
        // legal move.
        for (int turn = 0; turn < 70 && view.gameState != 4; turn++) {
            if (view.legalMoveCount == 0) {
                activity.passButton.performClick();
            } else {
                Play.select(view, Play.firstLegalMove(view));
                Play.key(view, KeyEvent.KEYCODE_ENTER);
            }
            Play.awaitComputer(activity);
        }
        assertEquals(4, view.gameState);
        BoardState game = view.game;
        assertTrue(view.board.discCount > 40);
        // At the end the record and the screen agree: the last recorded move is the one shown.
        assertEquals(game.moveCount - 1, game.lastIndex);
        assertTrue(activity.newGameButton.isShown());
    }

    @Test
    public void twoPlayersMoveBothSidesByHand() {
        ReversiLiteActivity activity = Play.launch();
        ReversiView view = activity.reversiView;
        Play.newGame(R.id.newgame_manual);
        Play.key(view, KeyEvent.KEYCODE_ENTER); // f5 is selected at the start
        // DOWN moves the selection from f5 to f6, which white then plays. With two moves made,
        // black is to move again and no search thread was started.
        Play.key(view, KeyEvent.KEYCODE_DPAD_DOWN);
        Play.key(view, KeyEvent.KEYCODE_ENTER);
        BoardState game = view.game;
        assertEquals(game.frontCount + 2, game.moveCount);
        assertEquals(square("f6"), game.getSquare(game.frontCount + 1));
        assertEquals(1, view.board.sideToMove);
        assertNull(view.searchThread);
    }

    @Test
    public void thePassButtonPassesAndTheComputerMoves() throws Exception {
        ReversiLiteActivity activity = Play.launch();
        Play.newGame(R.id.newgame_black);
        // In the loaded position black has no legal move, so the pass button shows.
        Play.load(activity, 1, "d3 c3 b3 b2 f5 a3 a1 c1");
        assertEquals(View.VISIBLE, activity.passButton.getVisibility());
        activity.passButton.performClick();
        Play.awaitComputer(activity);
        BoardState game = activity.reversiView.game;
        // The pass is stored as square 0 at index 8, and the computer's move follows at index 9.
        assertEquals(0, game.getSquare(game.frontCount + 8));
        assertTrue(game.getSquare(game.frontCount + 9) != 0);
        assertEquals(game.frontCount + 10, game.moveCount);
    }

    @Test
    public void undoTakesBackTheMoveAndEndsTheRanking() throws Exception {
        ReversiLiteActivity activity = Play.launch();
        ReversiView view = activity.reversiView;
        Play.newGame(R.id.newgame_black);
        Play.key(view, KeyEvent.KEYCODE_ENTER);
        Play.awaitComputer(activity);
        Play.menu(activity, R.id.undo_item);
        // Undo takes back the reply and the move together: 4 discs, black to move, back at the
        // first index.
        assertEquals(4, view.board.discCount);
        assertEquals(1, view.board.sideToMove);
        assertEquals(view.game.frontCount, view.game.moveCount);
        Play.awaitText(activity, activity.getString(R.string.no_ranking_str));
    }

    @Test
    public void theEndShowsTheResultAndItsRank() throws Exception {
        // The server's port is read back and set as the HTTP proxy port, so the app's rank request
        // reaches this server.
        RankServer server = new RankServer(0);
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            ReversiLiteActivity activity = Play.launch();
            ReversiView view = activity.reversiView;
            BitmapSurfaceShadow.attach(view);
            Play.newGame(R.id.newgame_black);
            Play.load(activity, 1, WIPE_OUT);
            // f4 is black's ninth move and takes every white disc, so the game ends at once.
            Play.tap(view, "f4");
            assertEquals(4, view.gameState);
            assertEquals(R.string.black_win_str, view.statusRes);
            assertTrue(activity.newGameButton.isShown());
            Play.awaitText(activity, "Rank 1/1");
            // The server received the nine moves as one string without spaces.
            assertEquals((WIPE_OUT + " f4").replace(" ", ""), server.lastRecord);
        } finally {
            // Stopped even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void reviewStepsThroughTheGameWithHints() throws Exception {
        ReversiLiteActivity activity = Play.launch();
        ReversiView view = activity.reversiView;
        BitmapSurfaceShadow.attach(view);
        Play.newGame(R.id.newgame_black);
        Play.load(activity, 1, WIPE_OUT + " f4");
        BoardState game = view.game;
        // The first press of play starts review at the game's first position; the next two presses
        // step forward two moves.
        activity.playButton.performClick();
        assertTrue(view.inReview);
        assertEquals(game.frontCount, game.moveCount);
        activity.playButton.performClick();
        activity.playButton.performClick();
        // black's b3 left the book, whose move there is c4
        assertEquals(game.frontCount + 2, game.moveCount);
        assertEquals(activity.getString(R.string.review_book_str), activity.statusText.getText().toString());
        // The hint holds the book's square in flipData[1].
        assertEquals(square("c4"), view.hintMove.flipData[1]);
        // Reverse play steps back one move, fast-forward steps forward one, and rewind returns to
        // the start.
        activity.revPlayButton.performClick();
        assertEquals(game.frontCount + 1, game.moveCount);
        press(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(game.frontCount + 2, game.moveCount);
        activity.rewButton.performClick();
        assertEquals(game.frontCount, game.moveCount);
        // Back leaves review and returns to the end of the game: 4 starting discs plus one per
        // move for nine moves gives 13.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(view.inReview);
        assertEquals(game.lastIndex + 1, game.moveCount);
        assertEquals(13, view.board.discCount);
    }

    @Test
    public void aRotationBringsBackTheGameTheReviewAndTheDialog() {
        ActivityController<ReversiLiteActivity> controller = Play.start(null);
        ReversiLiteActivity activity = controller.get();
        Play.newGame(R.id.newgame_black);
        Play.load(activity, 1, WIPE_OUT + " f4");
        // Two presses leave review at the first move, and the new-game dialog is then opened over
        // it before the rotation.
        activity.playButton.performClick();
        activity.playButton.performClick();
        Play.menu(activity, R.id.new_game_item);
        // The landscape qualifier and recreate rebuild the activity as a rotation does, so the
        // game, the review place and the open dialog must all come back from saved state.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        Play.idle();
        ReversiLiteActivity restarted = controller.get();
        assertTrue(restarted.findViewById(R.id.land_right_pane).isShown());
        BoardState game = restarted.reversiView.game;
        assertTrue(restarted != activity);
        // Nine moves were loaded, so the last one is at frontCount + 8.
        assertEquals(game.frontCount + 8, game.lastIndex);
        assertTrue(restarted.reversiView.inReview);
        assertEquals(game.frontCount + 1, game.moveCount);
        AlertDialog dialog = Play.dialog();
        assertTrue(dialog.isShowing());
        assertEquals(R.id.newgame_black, dialog.<RadioGroup>findViewById(R.id.play_group).getCheckedRadioButtonId());
    }

    /**
     * Keys go to the activity instead of the view, so the activity's own handling of the media and
     * back keys is what gets tested.
     */
    static void press(ReversiLiteActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Play.idle();
    }
}
