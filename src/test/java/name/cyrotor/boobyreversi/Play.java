/*
 * Helpers that act as a user on the game screen: they launch the launcher activity, answer
 * dialogs, pick menu items, tap squares, press keys, load a record and buy the upgrade. Each
 * action ends with idle, which runs the main looper's queued tasks, so the caller's next assertion
 * sees its effects. awaitComputer and awaitText poll instead, because results such as the
 * computer's move arrive from other threads. Squares use a 9-wide numbering, rank times 9 plus
 * file plus one, which square, tap, select and firstLegalMove share.
 */
package name.cyrotor.boobyreversi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import name.cyrotor.boobyreversi.lite.R;
import reversi.engine.AiSearch;
import reversi.engine.Board;
import reversi.engine.BoardState;
import reversi.engine.Move;
import reversi.engine.ReversiActivity;

import java.util.Collections;

/** Drives the game screen the way a user does, for the tests. */
final class Play {
    private Play() {}

    /** The launcher activity, started as the launcher intent starts it. */
    static ActivityController<ReversiLiteActivity> start(Bundle saved) {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<ReversiLiteActivity> controller =
                Robolectric.buildActivity(ReversiLiteActivity.class, launch);
        if (saved == null) {
            controller.setup();
        } else {
            controller.setup(saved);
        }
        // Runs the tasks posted during start-up before returning.
        idle();
        return controller;
    }

    static ReversiLiteActivity launch() {
        return start(null).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Only the latest dialog is returned, cast to AlertDialog, so callers must just have
        // opened the dialog they want.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a player radio of the open new-game dialog and presses OK. */
    static void newGame(int radioId) {
        // Expects the latest dialog to hold the new-game radios.
        AlertDialog dialog = dialog();
        dialog.<android.widget.RadioButton>findViewById(radioId).performClick();
        button(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    static void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Clicks an item of a dialog's list. */
    static void item(AlertDialog dialog, int position) {
        // No item view is passed, and the position also serves as the row id.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    /** Selects an item of the toolbar's menu, or of a submenu of it. */
    static void menu(ReversiActivity activity, int... path) {
        Menu menu = activity.<Toolbar>findViewById(R.id.my_toolbar).getMenu();
        // Every id but the last names a submenu item. It is first passed to onOptionsItemSelected,
        // as a tap would pass it, and then the walk goes down into its submenu.
        for (int i = 0; i < path.length - 1; i++) {
            activity.onOptionsItemSelected(menu.findItem(path[i]));
            menu = menu.findItem(path[i]).getSubMenu();
        }
        // path must hold at least one id; a disabled final item fails the test instead of being
        // clicked silently.
        assertTrue(menu.findItem(path[path.length - 1]).isEnabled());
        menu.performIdentifierAction(path[path.length - 1], 0);
        idle();
    }

    static boolean menuVisible(ReversiActivity activity, int id) {
        return activity.<Toolbar>findViewById(R.id.my_toolbar).getMenu().findItem(id).isVisible();
    }

    /** Waits until the computer's move has come back to the screen. */
    static void awaitComputer(ReversiActivity activity) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling each time so that results
        // posted from the search thread reach the screen.
        for (int i = 0; i < 1000 && !activity.thinkingTag.isIdleNow(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("the computer answered", activity.thinkingTag.isIdleNow());
    }

    /** Waits until some text shows on screen. */
    static void awaitText(ReversiActivity activity, String text) throws InterruptedException {
        for (int i = 0; i < 1000 && !shows(activity.getWindow().getDecorView(), text); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(text, shows(activity.getWindow().getDecorView(), text));
    }

    /**
     * Searches the visible view tree depth first. A hidden view hides its whole subtree, and a
     * substring match is enough.
     */
    static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static int square(String name) {
        // Names run file then rank: "f5" gives 5 × 9 + 5 + 1 = 51, and "a1" gives 10.
        return (name.charAt(1) - '0') * 9 + name.charAt(0) - 'a' + 1;
    }

    /** Touches a square of the board (the surface must be attached). */
    static void tap(ReversiView view, String name) {
        int sq = square(name);
        // Inverts square: for 51 the column is 51 % 9 − 1 = 5 and the row is 51 / 9 − 1 = 4, and
        // the touch goes to the centre of that cell in pixels.
        float x = view.offsetX + (sq % 9 - 1) * view.cellSize + view.cellSize / 2f;
        float y = view.offsetY + (sq / 9 - 1) * view.cellSize + view.cellSize / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Moves the selection to a square with the arrow keys. */
    static void select(ReversiView view, int sq) {
        // Moves along the rows first, then along the row; 16 presses cover the longest trip of
        // seven rows and seven columns, and the loop stops as soon as the square is reached.
        for (int i = 0; i < 16 && view.selectedSquare != sq; i++) {
            int at = view.selectedSquare;
            key(view, at / 9 < sq / 9 ? KeyEvent.KEYCODE_DPAD_DOWN : at / 9 > sq / 9 ? KeyEvent.KEYCODE_DPAD_UP
                    : at % 9 < sq % 9 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
        }
    }

    static int firstLegalMove(ReversiView view) {
        // Scans from 10, which is a1, for the first empty square with flips for the side to move,
        // so at least one legal move must exist.
        int sq = 10;
        while (view.board.cells[sq] != 0 || view.board.countFlips(sq) == 0) {
            sq++;
        }
        return sq;
    }

    static void key(View view, int code) {
        // Sent down and then up, as a real key press, before the looper is run.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /**
     * Puts a game on the screen as a saved game is opened: a record with the given sides (1: human
     * black, 2: human white, 3: both human) and moves, replayed by the view.
     */
    static void load(ReversiActivity activity, int side, String moves) {
        ReversiView view = activity.reversiView;
        Board board = new Board();
        BoardState game = view.game;
        // The record is built on a separate Board, so the view's board changes only when startGame
        // replays it.
        game.initRecord(board, true, side, 1);
        for (String name : moves.split(" ")) {
            Move move = new Move();
            move.player = -1;
            // "--" stores square 0, which is a pass.
            move.flipData[0] = (byte) (name.equals("--") ? 0 : square(name));
            game.appendMove(board, move);
        }
        view.startGame();
        idle();
    }

    static String name(int square) {
        return AiSearch.squareName(square);
    }

    /** The only way to the full version: the test's own purchase, handed to the purchase handler. */
    static void buy(ReversiLiteActivity activity, int purchaseState, boolean acknowledged) throws JSONException {
        activity.handlePurchases(Collections.singletonList(new Purchase("{\"productId\":\"full_upgrade\","
                + "\"purchaseState\":" + purchaseState + ",\"purchaseToken\":\"token\","
                + "\"acknowledged\":" + acknowledged + "}", "")));
        idle();
    }
}
