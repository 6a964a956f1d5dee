/*
 * Drives the menu through Play's helpers. Each test launches the activity, answers the new-game
 * dialog, then picks toolbar items and checks what follows: a started activity, a dialog, the
 * files in saveDirectory or the game state. The colour test ties the settings screen to the board
 * by attaching BitmapSurfaceShadow and reading one drawn pixel. The file tests report external
 * storage as mounted, buy the full version through Play.buy, save a game, start another and open
 * the save to compare the records.
 */
package name.cyrotor.boobyreversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;

import name.cyrotor.boobyreversi.lite.R;
import reversi.engine.BoardState;
import reversi.engine.ColorPickerFragment;
import reversi.engine.Move;

/** The menu: settings, privacy policy, saved games, change sides. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceShadow.class)
public class MenuTest {
    /**
     * The board colour the preference reports after the neutral button has reset it.
     */
    static final int DEFAULT_COLOR = 0xFFA0E0E0;

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsKeepTheBoardColourThatTheBoardUses() {
        ReversiLiteActivity activity = Play.launch();
        Play.newGame(R.id.newgame_black);
        Play.menu(activity, R.id.setup_item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The settings screen is built from the very intent the menu item started, so it starts as
        // the menu started it.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        Play.idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        for (String key : new String[] {"fsound", "fvib", "ftrace", "freview", "fnetrank", "boardcolor"}) {
            assertTrue(key, fragment.findPreference(key).isShown());
        }
        // The "edax" preference exists but is not visible.
        assertFalse(fragment.findPreference("edax").isVisible());
        SharedPreferences prefs = fragment.getPreferenceManager().getSharedPreferences();

        AlertDialog picker = openColorPicker(settings, fragment);
        // Hue 120 on the seek bar must come back as a stored colour whose HSV hue is 120, within
        // one degree for rounding.
        picker.<SeekBar>findViewById(R.id.hue).setProgress(120);
        Play.button(picker, AlertDialog.BUTTON_POSITIVE);
        int stored = prefs.getInt("boardcolor", 0);
        float[] hsv = new float[3];
        Color.colorToHSV(stored, hsv);
        assertEquals(120, hsv[0], 1);

        picker = openColorPicker(settings, fragment);
        picker.<SeekBar>findViewById(R.id.hue).setProgress(300);
        // Cancelling after moving the hue to 300 must leave the stored colour as it was.
        Play.button(picker, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(stored, prefs.getInt("boardcolor", 0));

        // the board is drawn in the stored colour
        Bitmap board = BitmapSurfaceShadow.attach(activity.reversiView);
        ReversiView view = activity.reversiView;
        assertEquals(stored, board.getPixel(view.offsetX + view.cellSize / 2, view.offsetY + view.cellSize / 2));

        picker = openColorPicker(settings, fragment);
        // The neutral button removes the key altogether and puts the default colour back into the
        // preference.
        Play.button(picker, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(prefs.contains("boardcolor"));
        assertEquals(DEFAULT_COLOR, ((ColorDialogPreference) fragment.findPreference("boardcolor")).color);
    }

    /**
     * Clicking the preference shows its picker as a ColorPickerFragment dialog. The loop returns
     * the one whose dialog is showing, so a picker dismissed earlier in the test is not picked up.
     */
    static AlertDialog openColorPicker(SettingActivity settings, PreferenceFragmentCompat fragment) {
        fragment.findPreference("boardcolor").performClick();
        Play.idle();
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof ColorPickerFragment && ((ColorPickerFragment) f).getDialog().isShowing()) {
                return (AlertDialog) ((ColorPickerFragment) f).getDialog();
            }
        }
        throw new AssertionError("no colour picker");
    }

    @Test
    public void privacyPolicyYesOpensThePageAndNoCloses() {
        ReversiLiteActivity activity = Play.launch();
        Play.newGame(R.id.newgame_black);
        Play.menu(activity, R.id.privacy_policy_item);
        // Agreeing opens the privacy policy page as an ACTION_VIEW intent.
        Play.button(Play.dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(activity.getString(R.string.google_privacy_url), page.getDataString());

        Play.menu(activity, R.id.privacy_policy_item);
        AlertDialog dialog = Play.dialog();
        Play.button(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // The earlier intent was already taken off the queue, so null here proves that declining
        // started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedGamesOpenAndDelete() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReversiLiteActivity activity = Play.launch();
        // Buys the full version before the file menu is used.
        Play.buy(activity, 0, true);
        Play.newGame(R.id.newgame_black);
        ReversiView view = activity.reversiView;
        // Enter plays the square selected at the start, and the computer replies.
        Play.key(view, KeyEvent.KEYCODE_ENTER);
        Play.awaitComputer(activity);
        Play.menu(activity, R.id.file_item, R.id.save_item);
        Play.awaitText(activity, activity.getString(R.string.saved_str));
        assertEquals(1, activity.saveDirectory.list().length);
        // The computer's reply, the second move of the record.
        int reply = view.game.getSquare(view.game.frontCount + 1);

        Play.menu(activity, R.id.new_game_item);
        Play.newGame(R.id.newgame_manual);
        Play.menu(activity, R.id.file_item, R.id.open_item);
        // Opening the only saved game brings back both moves: 4 starting discs plus one per move
        // gives 6.
        Play.item(Play.dialog(), 0);
        assertEquals(view.game.frontCount + 2, view.game.moveCount);
        assertEquals(reply, view.game.getSquare(view.game.frontCount + 1));
        assertEquals(6, view.board.discCount);

        Play.menu(activity, R.id.file_item, R.id.delete_item);
        AlertDialog delete = Play.dialog();
        // Chooses the one game and confirms; afterwards the directory is empty and a message
        // counts the deleted games.
        Play.item(delete, 0);
        Play.button(delete, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, activity.saveDirectory.list().length);
        Play.awaitText(activity, "1 game deleted");
    }

    @Test
    public void aSavedFileKeepsTwoExtraBytesOfAnEngineLine() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReversiLiteActivity activity = Play.launch();
        Play.buy(activity, 0, true);
        Play.newGame(R.id.newgame_manual);
        BoardState game = activity.reversiView.game;
        // A hand-built move with player 99, whose flipData bytes 8 and 9 carry the two extra bytes
        // the file must keep.
        Move edaxLine = new Move();
        edaxLine.player = 99;
        edaxLine.flipData[0] = (byte) Play.square("f5");
        edaxLine.flipData[8] = 7;
        edaxLine.flipData[9] = 9;
        game.appendMove(activity.reversiView.board, edaxLine);
        Play.menu(activity, R.id.file_item, R.id.save_item);
        File saved = activity.saveDirectory.listFiles()[0];
        // The file is exactly two bytes longer than the record.
        assertEquals(game.recordBytes.length + 2, saved.length());

        // Zeroing the flag in memory shows that opening reads it back from the file.
        game.rawFlags[game.frontCount * 2] = 0;
        Play.menu(activity, R.id.file_item, R.id.open_item);
        Play.item(Play.dialog(), 0);
        assertEquals(7, game.rawFlags[game.frontCount * 2]);
        assertEquals(9, game.readMove(game.frontCount).flipData[9]);
        assertEquals(10, game.getPlayer(game.frontCount));
        // After opening, the file on disk still has the two extra bytes.
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(game.recordBytes.length + 2, in.readAllBytes().length);
        }
    }

    @Test
    public void changeSidesHandsTheComputerTheOtherSideAndResumeContinuesAReview() throws Exception {
        ReversiLiteActivity activity = Play.launch();
        Play.buy(activity, 0, true);
        Play.newGame(R.id.newgame_black);
        ReversiView view = activity.reversiView;
        assertTrue(Play.menuVisible(activity, R.id.change_sides_item));
        Play.menu(activity, R.id.change_sides_item);
        // The change-sides dialog has its own title but carries the new-game radios, which the
        // next line uses.
        assertEquals(activity.getString(R.string.change_sides_str), Play.dialog().<android.widget.TextView>findViewById(androidx.appcompat.R.id.alertTitle).getText().toString());
        // Taking white hands black to the computer, which moves at once: one move is made and
        // white is to move.
        Play.newGame(R.id.newgame_white);
        Play.awaitComputer(activity);
        assertEquals(view.game.frontCount + 1, view.game.moveCount);
        assertEquals(2, view.board.sideToMove);

        // The first press of play enters review at the start, and the next two step forward to the
        // second move.
        Play.load(activity, 1, PlayTest.WIPE_OUT + " f4");
        activity.playButton.performClick();
        activity.playButton.performClick();
        activity.playButton.performClick();
        // Changing sides during review ends it and plays on from the reviewed position, with
        // moveCount left two moves past frontCount.
        Play.menu(activity, R.id.change_sides_item);
        assertFalse(view.inReview);
        assertEquals(view.game.frontCount + 2, view.game.moveCount);
        assertEquals(1, view.gameState);
    }
}
