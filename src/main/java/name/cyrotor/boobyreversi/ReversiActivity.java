/*
 * Hosts the reversi board view and its buttons, loads the opening-book assets into BookData.books,
 * and runs a level-selection dialog. onCreate wires the listeners, restores board state and the
 * pending command from a saved Bundle, and then replays any nonzero command through
 * handleMenuItem, so a fresh launch opens the level dialog. pendingCommand is shared by
 * showLevelDialog, onSaveInstanceState and onDestroy, which keeps the dialog reopening across
 * recreation. dispatchKeyEvent maps media keys onto presses of the on-screen buttons.
 */
package name.cyrotor.boobyreversi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class ReversiActivity extends Activity {

	/**
	 * Read into BookData.books by index in onCreate; a file that fails to load leaves its slot
	 * null.
	 */
	protected static String[] BOOK_FILE_NAMES = {
		"jskm.bin"
	};

	private static final String TAG = "ReversiActivity";

	protected ReversiView boardView;

	TextView scoreView;
	TextView turnView;
	TextView messageView;
	RadioGroup radioGroup;
	RatingBar ratingBar;
	Button passButton;

	Button undoButton;
	ImageButton hintButton;
	ImageButton redoButton;
	ImageButton settingsButton;

	protected int playerLevel;

	protected boolean fullMode;

	/**
	 * Menu id of an action still in progress. It is saved as "ra_cmd" so onCreate can replay it
	 * after recreation, and onDestroy dismisses the level dialog when it equals R.id.menu_level.
	 */
	protected int pendingCommand;

	private AlertDialog levelDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		boardView = (ReversiView) findViewById(R.id.board_view);
		boardView.activity = this;

		scoreView = (TextView) findViewById(R.id.score_text);

		turnView = (TextView) findViewById(R.id.turn_text);

		passButton = (Button) findViewById(R.id.pass_button);
		passButton.setOnClickListener(new PassClickListener(this));

		undoButton = (Button) findViewById(R.id.undo_button);
		undoButton.setOnClickListener(new UndoClickListener(this));

		hintButton = (ImageButton) findViewById(R.id.hint_button);
		hintButton.setOnClickListener(new HintClickListener(this));

		redoButton = (ImageButton) findViewById(R.id.redo_button);
		redoButton.setOnClickListener(new RedoClickListener(this));

		settingsButton = (ImageButton) findViewById(R.id.settings_button);
		settingsButton.setOnClickListener(new SettingsClickListener(this));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		try {
			// Looked up by reflection; if the lookup fails the field stays null and invalidateMenu
			// does nothing.
			invalidateMenuMethod = Activity.class.getMethod("invalidateOptionsMenu");
		} catch (Exception e) {}

		BookData.books = new byte[BOOK_FILE_NAMES.length][];
		AssetManager am = getAssets();
		// One stream and one 1 KB buffer serve every file; reset() clears the previous file's
		// bytes so each array holds only its own file.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int i = 0; i < BOOK_FILE_NAMES.length; i++) {
			try {
				baos.reset();
				InputStream is = am.open(BOOK_FILE_NAMES[i]);
				int len;
				// read returns -1 at end of stream, so a file is copied in chunks of up to 1024
				// bytes until then.
				while ((len = is.read(buffer)) >= 0) {
					baos.write(buffer, 0, len);
				};
				is.close();
				BookData.books[i] = baos.toByteArray();
			} catch (IOException e) {
				// The error is logged, the slot stays null, and loading moves on to the next file.
				Log.d(TAG, "OLData", e);
			}
		}

		// A fresh launch defaults to showing the level dialog; after recreation the saved command
		// is used instead, and 0 means nothing pending.
		int cmd = R.id.menu_level;
		if (savedInstanceState != null) {
			boardView.restoreState(savedInstanceState);

			playerLevel = savedInstanceState.getInt("ra_Player");
			cmd = savedInstanceState.getInt("ra_cmd");
		}

		if (cmd != 0) {
			handleMenuItem(cmd);
		}
	}

	/**
	 * Returns true for the four handled ids and false otherwise, so onOptionsItemSelected can fall
	 * back to the superclass.
	 */
	private boolean handleMenuItem(int itemId) {
		Intent intent;

		if (itemId == R.id.menu_level) {
			showLevelDialog();
		} else if (itemId == R.id.menu_settings) {
			intent = new Intent(this, SettingActivity.class);
			intent.putExtra("fFull", fullMode);
			startActivity(intent);
		} else if (itemId == R.id.menu_undo) {
			boardView.undo();
		} else if (itemId == R.id.menu_open_url) {
			try {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.open_url)));
				startActivity(intent);
			} catch (Exception e) {
				// If no activity can view the URL, startActivity throws; the error is only logged.
				Log.d(TAG, "startActivity", e);
			}
		} else {
			return false;
		}
		return true;
	}

	final void showLevelDialog() {
		LayoutInflater li = LayoutInflater.from(this);
		View dialogView = li.inflate(R.layout.level_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog can be cancelled only after a level has been chosen once, that is when
		// playerLevel is nonzero.
		builder.setTitle(R.string.level_title)
			.setCancelable(playerLevel != 0)
			.setPositiveButton("OK", new DialogOkListener(this))
			.setView(dialogView);

		levelDialog = builder.show();
		// In landscape the dialog is widened to at least 450 dp. At density 2 the target is 900
		// px, and on a screen 900 px wide or narrower it fills the width instead.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int width = (int) (450 * metrics.density);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(levelDialog.getWindow().getAttributes());
			if (params.width < width) {
				params.width = width;
				if (width >= metrics.widthPixels) {
					params.width = WindowManager.LayoutParams.FILL_PARENT;
				}
				levelDialog.getWindow().setAttributes(params);
			}
		}
		levelDialog.setOnDismissListener(new DialogDismissListener(this));

		// These views belong to the dialog's layout, so they are looked up on the shown dialog,
		// not on the activity.
		messageView = (TextView) levelDialog.findViewById(R.id.level_message);
		ratingBar = (RatingBar) levelDialog.findViewById(R.id.level_rating);
		// Marks the dialog as open; onSaveInstanceState stores this and onDestroy checks it.
		pendingCommand = R.id.menu_level;
		ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this));
		// messageView and ratingBar must be assigned before this call, which uses both.
		updateControls(fullMode, true);

		RadioButton radioButton = (RadioButton) levelDialog.findViewById(R.id.level_radio);
		radioButton.setOnCheckedChangeListener(new RadioCheckListener(this));

		radioGroup = (RadioGroup) levelDialog.findViewById(R.id.player_group);
		// playerLevel holds a radio button id restored from "ra_Player"; 0 means no choice has
		// been made yet.
		if (playerLevel != 0) {
			radioGroup.check(playerLevel);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		if (pendingCommand == R.id.menu_level) {
			// Dismissing here keeps the dialog's window from outliving the activity; the saved
			// "ra_cmd" reopens it after recreation.
			levelDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuItem(item.getItemId())
			? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (boardView.thinkThread != null) {
			// Lowers the priority of the background thinking thread while paused; onResume
			// restores normal priority.
			boardView.thinkThread.setPriority(Thread.MIN_PRIORITY);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Undo is enabled only when moves exist; menu_full and menu_open_url are shown as
		// alternatives, depending on fullMode.
		menu.findItem(R.id.menu_undo)
			.setEnabled(boardView.moveCount > 0);
		menu.findItem(R.id.menu_full)
			.setVisible(fullMode);
		menu.findItem(R.id.menu_open_url)
			.setVisible(!fullMode);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (boardView.thinkThread != null) {
			boardView.thinkThread.setPriority(Thread.NORM_PRIORITY);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		boardView.saveState(outState);

		outState.putInt("ra_Player", playerLevel);
		outState.putInt("ra_cmd", pendingCommand);
	}

	/**
	 * fFull only sets the enabled state. fForce also resets the rating, which comes from the
	 * "level" preference (default 1) when the fullMode field is set, or else becomes 0 with the
	 * disabled message.
	 */
	protected final void updateControls(boolean fFull, boolean fForce) {
		messageView.setEnabled(fFull);
		ratingBar.setEnabled(fFull);
		ratingBar.setFocusable(fFull);

		if (fForce) {
			if (fullMode) {
				ratingBar.setRating(getPreferences(MODE_PRIVATE).getInt("level", 1));
			} else {
				messageView.setText(R.string.level_disabled);
				ratingBar.setRating(0);
			}
		}
	}

	private Method invalidateMenuMethod;

	/**
	 * Makes the options menu refresh so that onPrepareOptionsMenu runs again, on platforms where
	 * the method was found.
	 */
	public final void invalidateMenu() {
		if (invalidateMenuMethod != null) {
			try {
				invalidateMenuMethod.invoke(this);
			} catch (Exception e) {}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		View button = null;

		int keyCode = event.getKeyCode();
		int action = event.getAction();
		// Play presses the settings button whenever it is visible; the replay mappings below can
		// pick another button.
		if (settingsButton.isShown()
			&& keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
		{
			button = settingsButton;
		}
		if (boardView.replayMode) {
			switch (keyCode) {
				// In replay mode, Back and Next leave replay on key down; their key-up finds no
				// button and goes to default handling.
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					if (action == KeyEvent.ACTION_DOWN) {
						boardView.exitReplay();
						return true;
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					button = hintButton;
					break;
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					button = redoButton;
					break;
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					button = settingsButton;
					break;
			}
		}

		if (button != null) {
			// Key down only shows the pressed state and consumes the event; key up releases it and
			// performs the click. Any other action falls through.
			if (action == KeyEvent.ACTION_DOWN) {
				button.setPressed(true);
				return true;
			} else if (action == KeyEvent.ACTION_UP) {
				button.setPressed(false);
				return button.performClick();
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
