/*
 * The main game screen. It wires the board view, score and status texts and the playback buttons,
 * and loads opening-book assets into AiSearch. It runs the menu commands: new game, change sides,
 * undo, and save, open or delete of game files in external app storage. A game file holds the
 * record bytes followed by a variable number of extra bytes per entry, and OpenFileListener must
 * read exactly what the save branch writes. pendingCommand, the delete selection and the game
 * state go into the instance Bundle, and onCreate replays the pending command after a restart.
 * savedFiles and selectedFlags stay valid only while their dialog is open.
 */
package reversi.engine;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import name.cyrotor.boobyreversi.ReversiView;
import name.cyrotor.boobyreversi.SettingActivity;
import name.cyrotor.boobyreversi.lite.R;

public class ReversiActivity extends AppCompatActivity  {
	/**
	 * Search engine instance
	 */
  public EngineBase engine = new EngineBase(); 
  
	/**
	 * Handle to the part of the UI that shows the board
	 */
	public ReversiView reversiView;

	/**
	 * Score display
	 */
	public TextView scoreText;
	
	/**
	 * Status bar
	 */
	public TextView statusText;
	
	/**
	 * Pass button (when out of moves)
	 */
	public Button passButton;
  
	/**
	 * "New game" button
	 */
	public ImageButton newGameButton;
  
	/**
	 * "Rewind" back button
	 */
	public ImageButton rewButton;
  
	/**
	 * Button that steps back one move
	 */
	public ImageButton revPlayButton;
  
	/**
	 *  "Play" button that steps through the current game
	 */
  public ImageButton playButton;
	
  
	/**
	 *  Player type: checked radio button id of the new game dialog
	 */
  public int player;
	
	/**
	 * Tag for the computer thinking state. 
	 */
  public final CountingIdlingResource thinkingTag = new CountingIdlingResource("ComThinking");
  
  /**
   * Each asset is loaded in onCreate into AiSearch.openingBook at the same index it has here.
   * Names ending in .zip are unpacked from their first entry only.
   */
  public static String assetFiles[] = { "jsk.zip" };
  
	/**
	 * True if we can read saved games
	 */
	public boolean canRead = false;

	/**
	 * True if we can create or overwrite saved games.
	 */
	public boolean canWrite = false;

	/**
	 * Saved game file names 
	 */
  public String savedFiles[];
	/**
	 * items checked in selective delete dialog
	 */
  public boolean selectedFlags[];
	/**
	 * saved items checked in delete dialog (persisted across restarts)
	 */
  public ArrayList<String> selectedFiles;
	/**
	 * our storage
	 */
  public File saveDirectory;
	/**
	 * Top-level menu command whose dialog is showing; run again after a restart. 
	 */
	public int pendingCommand;
	
	/**
	 * Is installed from Amazon App Store? 
	 */
  public boolean amazonInstall;

  
	/**
	 * Full version enabled
	 */
  public boolean fullVersion;
  
	/**
	 * Found by reflection in onCreate; stays null if the lookup throws, and then
	 * invokeInvalidateOptionsMenu does nothing.
	 */
	public Method invalidateOptionsMenuMethod;
	/**
	 * Calls invalidateOptionsMenu through reflection, if it was found.
	 */
	public void invokeInvalidateOptionsMenu() {
	  // Exceptions from the reflective call are swallowed, so a failed menu refresh is silent.
	  if (null != invalidateOptionsMenuMethod) {
	    try {
        invalidateOptionsMenuMethod.invoke(this);
      } catch (Exception e) {} 
	  }
	}

	/**
	 * These three point at views inside the most recently shown new game dialog; they are
	 * reassigned each time showNewGameDialog runs.
	 */
	public TextView levelText;
	public RatingBar levelRating;
	public RadioGroup playGroup;
	/**
	 * Updates the level text and rating bar of the new game dialog
	 * @param fFull Enable the level controls?
	 * @param fInit Load the saved level first?
	 */
  public void updateLevelControls(boolean fFull, boolean fInit) {
    // With fInit, the saved level decides the state. A full version, or any saved level above 0,
    // shows at least level 1 and forces the controls on. For example, a saved 0 in the full
    // version displays 1, and a saved 3 in the lite version displays 3 enabled. Otherwise the lite
    // label and rating 0 are shown, and fFull decides whether the controls are enabled.
    if (fInit) {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      int level = prefs.getInt("level", 0);
      if (fullVersion || level > 0) {
        level = Math.max(level, 1);
        levelText.setText(getString(R.string.level_str) + level);
        levelRating.setRating(level);
        fFull = true;
      } else {
        levelText.setText(R.string.level_str_lite);
        levelRating.setRating(0);
      }
    }
    levelText.setEnabled(fFull);
    levelRating.setEnabled(fFull);
    levelRating.setFocusable(fFull);
  }

  /**
   * onFullVersionRequested 
   * Called from the full version menu item.
   *
   */
  public void onFullVersionRequested() {}
  
  
  /**
   * Only the full version changes the title. The level suffix is added when a player type is
   * chosen and it is not manual play.
   */
  public void updateTitle() {
    if (fullVersion) {
      // modify the app name
      String levelName = getString(R.string.app_name);
      if (player != 0 && player != R.id.newgame_manual) {
        // The level shown is byte 15 of the game record, capped at 5, so a stored 7 shows as 5.
        levelName = new StringBuilder(levelName)
            .append(getString(R.string.title_level_str))
            .append(Math.min(reversiView.game.recordBytes[15], 5))
            .toString();
      }
      setTitle(levelName);
    }
  }
  
  /**
   * Shows the new game dialog
   * @param resume true for a new game, false to change sides or resume
   */
  public final void showNewGameDialog(boolean resume) {
    // Inflate our UI from its XML layout description.
    View layout = LayoutInflater.from(this).inflate(R.layout.new_game, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(ReversiActivity.this);
    // Note the inverted naming: resume true gives the new game title; false gives "resume" while
    // reviewing, else "change sides".
    builder.setTitle(resume ? R.string.new_game_str : reversiView.inReview ?
        R.string.resume_str : R.string.change_sides_str);
    // Before any game has been set up, player is 0, so the dialog cannot be cancelled and a choice
    // is forced.
    builder.setCancelable(player != 0);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            player = playGroup.getCheckedRadioButtonId();
            int level = 1;
            // Level stays 1 for manual play and in the lite version; otherwise the rating is taken
            // and saved as the default for the next dialog.
            if (fullVersion && player != R.id.newgame_manual) {
              level = (int)levelRating.getRating();
              SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
              ed.putInt("level", level);
              ed.apply();
            }
            // The title is refreshed after newGame because updateTitle reads the level back from
            // the game record.
            reversiView.newGame(resume, player, level);  
            updateTitle();
          }
        });
    builder.setView(layout);
    // widen the player choices in landscape, plus 24dp of dialog padding
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      DisplayMetrics m = getResources().getDisplayMetrics();
      View v = layout.findViewById(R.id.play_group);
      v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
      int w = v.getMeasuredWidth() + (int)(24 * m.density);
      v.setMinimumWidth(w > m.widthPixels ? m.widthPixels : w);
    }
    // The dismiss listener clears pendingCommand, and pendingCommand is set only after show(). A
    // dialog left open through a restart is therefore saved as pending and reopened by onCreate.
    final AlertDialog dlg = builder.show();
    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        pendingCommand = 0;
      }});
    // The level views are looked up in the shown dialog, not in the inflated layout, and must be
    // assigned before updateLevelControls uses them.
    levelText = dlg.findViewById(R.id.level_text);
    levelRating = dlg.findViewById(R.id.level_rating);
    pendingCommand = R.id.new_game_item;
    levelRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
      @Override
      public void onRatingChanged(RatingBar ratingBar, float rating,
          boolean fromUser) {
        if (fullVersion) {
          if (fromUser) {
            // In the full version a user can't drag the rating below 1. A drag to 0 is snapped
            // back to 1 and labelled as level 1.
            if (rating < 1) {
              ratingBar.setRating(1);
              rating = 1;              
            }
          }
          String text = getString(R.string.level_str) + (int)rating;
          // The top level is labelled with the Edax engine only when that engine is in use.
          if (engine instanceof EdaxEngine && rating == 5)
            text = text + " (Edax)";
          levelText.setText(text);
          ratingBar.setContentDescription(text);
        }
      }
    });              
    // Passes fullVersion so the lite version starts with the controls disabled unless a saved
    // level above 0 turns them on.
    updateLevelControls(fullVersion, true);
    RadioButton rb = dlg.findViewById(R.id.newgame_manual);
    rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking manual play greys out the level controls; unchecking re-enables them without
        // reloading the saved level.
        if (fullVersion)
          updateLevelControls(!isChecked, false);
      }
    });
    // playGroup must be assigned before the OK listener runs, because the listener reads its
    // checked id.
    playGroup = dlg.findViewById(R.id.play_group);
    // Preselects the previous player type; on the first run no button is checked.
    if (player != 0)
      playGroup.check(player);
  }

  /**
   * Loads the chosen file into the current game. The record bytes come first, then each entry's
   * extra bytes in the same order and sizes that the save branch of handleMenuItem writes them.
   */
  public class OpenFileListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
      try {
        File sf = new File(saveDirectory, savedFiles[which]);
        InputStream s1 = new FileInputStream(sf);
        try {
          BoardState game = reversiView.game; 
          // Fills recordBytes from the start of the file; loadHeader then derives frontCount,
          // lastIndex and the other fields used by the loop below.
          s1.read(game.recordBytes);
          game.loadHeader();
          // Cleared first so that entries which carry no extra bytes don't keep values from the
          // previous game.
          Arrays.fill(game.rawFlags, (byte)0);
          for (int idx = game.frontCount; idx <= game.lastIndex; ++idx) {
            int length = game.getPlayer(idx);
            // Only values from 9 to 99 carry extra bytes, value minus 8 of them. A value of 9
            // reads 1 byte, and 12 is capped to 10 and reads 2.
            if (length > 8 &&
              length < 100) {
              // at most two extra bytes per entry are kept
              if (length > 10) {
                // The cap is written back into the record too, so the stored entry agrees with the
                // two bytes actually read into its two-byte slot in rawFlags.
                game.recordBytes[idx * 16 + 18] = (byte)10;
                length = 10;
              }
              s1.read(game.rawFlags, idx * 2,
                  length - 8);
            }
          }
          // A freshly loaded game counts as unchanged, so Save stays disabled until the next move.
          game.dirty = false;
          reversiView.startGame();
          reversiView.finishGame();
          updateTitle();
        } finally {
          s1.close();
        }
      } catch (Exception ex) {
        Log.d("ReversiActivity", "OpenDialog", ex);
      }
    }
  }
  
  /**
   * Deletes every file whose checkbox is set, counting each attempt that doesn't throw. The count
   * picks the plural form of the message, for example 3 checked files give the plural "deleted"
   * text with 3.
   */
  public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
      int deleted = 0;
      for (int ii = 0; ii < savedFiles.length; ++ii)
        if (selectedFlags[ii]) {
          try {
            File sf = new File(saveDirectory, savedFiles[ii]);
            sf.delete();
            ++deleted;
          } catch (Exception ex) {
            Log.d("ReversiActivity", "DeleteDialog", ex);
          }
        }
      // No snackbar appears when nothing was checked.
      if (deleted > 0) {
        Snackbar.make(reversiView, getResources().getQuantityString(R.plurals.deleted_str, deleted, deleted), Snackbar.LENGTH_SHORT).show();
      }
    }
  }
	/**
	 * With legal moves available, the button plays a move instead of passing: it tries squares
	 * from 10 upward until playSelectedMove accepts one. With no legal moves, it records a pass
	 * and hands the turn to the computer.
	 */
	public class PassButtonListener implements View.OnClickListener {
		public void onClick(View v) {
		  ReversiView view = reversiView;
		  BoardState game = view.game;
		  // Moves playback back to the end of the game before acting.
		  view.gameIndex = game.moveCount;
		  int sq = 10;
		  if (view.legalMoveCount != 0) {
		    // moves exist: play the first square that is accepted
		    while (true) {
		      view.selectedSquare = sq;
		      if (view.playSelectedMove())
		        return;
		      // Continues from the square after the one last tried, read back from the view.
		      sq = view.selectedSquare + 1;
		    }
		  }
		  game.appendMove(view.board, view.computerMove);
		  // The pass (0) is sent to the engine before the computer move is requested.
		  view.activity.engine.sendMove(0);
		  view.requestComputerMove(true);
		}
	}
	/**
	 * Resets the file dialog state on any dismissal, so the next open or delete re-lists the
	 * directory and no pending command is replayed after a restart.
	 */
	public class ResetOnDismissListener implements DialogInterface.OnDismissListener {
	  public void onDismiss(DialogInterface dialog) {
	    pendingCommand = 0;
	    savedFiles = null;
	    selectedFlags = null;
	    selectedFiles = null;
	  }	  
	}
	
  public class NewGameButtonListener implements View.OnClickListener {
    public void onClick(View v) {
      openNewGameDialog(ReversiActivity.this, true);
    }      

  }
  public class RewindButtonListener implements View.OnClickListener {
    public void onClick(View v) {
      // frontCount is the earliest move the record can step back to; rewinding jumps there.
      reversiView.jumpToMove(reversiView.game.frontCount);
    }      
  }
  public class StepBackButtonListener implements View.OnClickListener {
    public void onClick(View v) {
      ReversiView view = reversiView;
      BoardState game = view.game;
      int prev = game.moveCount;
      // Does nothing when already at frontCount, so stepping back stops at the start of the
      // record.
      if (prev > game.frontCount)
        view.jumpToMove(prev - 1);
    }      
  }
  public class PlayButtonListener implements View.OnClickListener {
    public void onClick(View v) {
      // Stepping forward is left entirely to the view's review logic.
      reversiView.stepReview();
    }      
  }
	
	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the inflated views use it.
		setTheme(R.style.AppTheme);
    super.onCreate(savedInstanceState);
    // Two slots are allocated, and each asset fills the slot with its own index. A slot whose load
    // throws, or which has no asset, stays null.
    AiSearch.openingBook = new byte[2][];
    {
      AssetManager assets = getAssets();
      for (int ii = 0; ii < assetFiles.length; ++ii) {
        String fn = assetFiles[ii];
        try {
          AiSearch.openingBook[ii] =
              readAssetBytes(assets.open(fn), fn);
        } catch (IOException ex) { 
          Log.d("ReversiActivity", "OLData", ex);
        }
      }
    }
		setContentView(R.layout.main);
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		// Find the views whose content we want to update
		reversiView = findViewById(R.id.reversi_view);
		scoreText = findViewById(R.id.score_text);
		statusText = findViewById(R.id.status_text);

		passButton = findViewById(R.id.pass_btn);
		passButton.setOnClickListener(new PassButtonListener());
		
    newGameButton = findViewById(R.id.newgame_btn);
    newGameButton.setOnClickListener(new NewGameButtonListener());
    rewButton = findViewById(R.id.rew_button);
    rewButton.setOnClickListener(new RewindButtonListener());
    revPlayButton = findViewById(R.id.revplay_button);
    revPlayButton.setOnClickListener(new StepBackButtonListener());
    playButton = findViewById(R.id.play_button);
    playButton.setOnClickListener(new PlayButtonListener());
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The installer name is compared case-insensitively; a null installer, as for sideloaded
    // installs, gives false.
    String installer = getPackageManager().getInstallerPackageName(getPackageName());
    amazonInstall = installer != null &&
        installer.equalsIgnoreCase("com.amazon.venezia");
    // Saved games live in the app's external files directory. This may be null, and
    // updateStorageState then reports no access.
    saveDirectory = getExternalFilesDir(null);
    try {
      invalidateOptionsMenuMethod = AppCompatActivity.class.getMethod("invalidateOptionsMenu");
    } catch (Exception ex) {    }
    // restore the state saved before a restart
    int cmd = R.id.new_game_item;
    if (savedInstanceState != null) {
      BoardState game = reversiView.game;
      // The keys mirror onSaveInstanceState. loadHeader must run after recordBytes is replaced so
      // the derived fields match the restored record.
      game.recordBytes = savedInstanceState.getByteArray("gr_rawData");
      game.rawFlags = savedInstanceState.getByteArray("gr_extraData");
      game.lastTimeMs = savedInstanceState.getLong("gr_svTick");
      game.dirty = savedInstanceState.getBoolean("gr_changed"); 
      game.loadHeader();
      reversiView.rankingPending = savedInstanceState.getBoolean("rv_ranked");
      reversiView.gameIndex = savedInstanceState.getInt("rv_UndoTo");
      // The move count is read before startGame runs and serves as the jump target when playback
      // is restored.
      int gameEnd = game.moveCount;
      reversiView.startGame();
      reversiView.selectedSquare = savedInstanceState.getInt("rv_CurPos");
      if (savedInstanceState.getBoolean("rv_inPlayback"))  {
        reversiView.inReview = true;
        reversiView.setControlsVisibility(View.VISIBLE);
        reversiView.jumpToMove(gameEnd);
      }
      player = savedInstanceState.getInt("ra_Player");
      // Selected file names, not indices, are restored, because delete_item rebuilds the flags by
      // matching names against a freshly listed directory.
      selectedFiles = savedInstanceState.getStringArrayList("ra_selectedfiles");
      fullVersion = savedInstanceState.getBoolean("ra_fv"); 
      updateTitle();
      cmd = savedInstanceState.getInt("ra_cmd");
    }
    // Replays the dialog that was open before the restart, or the first-launch new game dialog.
    if (cmd != 0)
      handleMenuItem(cmd);
	}
	
  /**
   * Called to retrieve per-instance state from an activity before being killed
   * so that the state can be restored in onCreate or
   * onRestoreInstanceState (the Bundle populated by this method will be passed
   * to both).
   */
  @Override
  public void onSaveInstanceState(Bundle outData) {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(outData);
    // saveHeader runs before the bytes are stored, matching the loadHeader that follows the
    // restore in onCreate.
    BoardState game = reversiView.game;
    game.saveHeader();
    outData.putByteArray("gr_rawData", game.recordBytes);
    outData.putByteArray("gr_extraData", game.rawFlags);
    outData.putLong("gr_svTick", game.lastTimeMs);
    outData.putBoolean("gr_changed", game.dirty);
    outData.putBoolean("rv_ranked", reversiView.rankingPending);
    outData.putInt("rv_UndoTo", reversiView.gameIndex);
    outData.putInt("rv_CurPos", reversiView.selectedSquare);
    outData.putBoolean("rv_inPlayback", reversiView.inReview);
    outData.putInt("ra_Player", player);
    // Holds the id of the dialog still showing, or 0, so onCreate can reopen it.
    outData.putInt("ra_cmd", pendingCommand);
    outData.putBoolean("ra_fv", fullVersion);
    ArrayList<String> savedList = null;
    // The delete selection is kept only while the delete dialog is open, and it is stored as file
    // names. When nothing is pending, null is stored and no selection is restored.
    if (pendingCommand == R.id.delete_item && null != selectedFlags) {
      savedList = new ArrayList<>();
      for (int ii = 0; ii < selectedFlags.length; ++ii)
        if (selectedFlags[ii])
          savedList.add(savedFiles[ii]);
    }
    outData.putStringArrayList("ra_selectedfiles", savedList);
  }
  
/*
 * Media keys press the playback buttons; during playback, back and
 * next leave the playback.
 */
@Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    View handler = null;
    int keyCode = event.getKeyCode();
    int action = event.getAction();
    // The play key works whenever the play button is visible; the keys below apply only during
    // review.
    if (playButton.isShown() && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
      handler = playButton;
    if (reversiView.inReview)
      switch (keyCode) {
      case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        handler = rewButton;
        break;
      case KeyEvent.KEYCODE_MEDIA_REWIND:
        handler = revPlayButton;
        break;
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        handler = playButton;
        break;
      case KeyEvent.KEYCODE_MEDIA_NEXT:
      case KeyEvent.KEYCODE_BACK:
        // During review, next and back end playback on key down and consume the event, so back
        // does not leave the activity.
        if (action == KeyEvent.ACTION_DOWN) {
          reversiView.endReview(true);
          return true;
        }
        break;
      }
    if (handler != null) {
      // Mapped keys mirror a touch: the button shows as pressed on key down and clicks on key up,
      // and the up event returns the click's result.
      if (action == KeyEvent.ACTION_DOWN) {
        handler.setPressed(true);
        return true;
      }
      if (action == KeyEvent.ACTION_UP) {
        handler.setPressed(false);
        return handler.performClick();
      }
    }
    return super.dispatchKeyEvent(event);
 }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater i = getMenuInflater();
		i.inflate(R.menu.game_menu, menu);
		// The privacy policy item is removed for the Amazon-installed build.
		if (amazonInstall)
		  menu.removeItem(R.id.privacy_policy_item);
		return true;
	}

  @Override
  public void onDestroy() {
    // The engine is shut down before the activity is torn down.
    engine.shutdown();
    super.onDestroy();
  }

  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
 	  // The file submenu is enabled just before it opens. Open needs readable media and at least
 	  // one file, Save needs writable media and an unsaved change, and Delete needs files and
 	  // writable media.
 	  if (item.getItemId() ==  R.id.file_item) {
 	    updateStorageState();
      boolean mediaOK = null != savedFiles && savedFiles.length > 0;
 	    SubMenu sm = item.getSubMenu();
 	    sm.findItem(R.id.open_item).setEnabled(canRead & mediaOK );
 	    sm.findItem(R.id.save_item).setEnabled(canWrite & reversiView.game.dirty);
 	    sm.findItem(R.id.delete_item).setEnabled(mediaOK & canWrite);
 	  }
 	  return handleMenuItem(item.getItemId()) || super.onOptionsItemSelected(item);
	}
  
  /**
   * Shared by the options menu and onCreate's restart replay. Returns true only for the ids
   * handled here.
   */
  public boolean handleMenuItem(int itemId) {
    switch (itemId) {
    case R.id.new_game_item:
      showNewGameDialog(true);
      return true;

    case R.id.change_sides_item:
      // finishGame runs before the choice below. During review, when the side to move isn't
      // computer-played, the game resumes from the current position; otherwise the change sides
      // dialog opens.
      reversiView.finishGame();

      boolean resumed = false;
      if (reversiView.inReview &&
          !reversiView.game.isComputer(reversiView.board.sideToMove)) {
        reversiView.endReview(false);
        reversiView.refreshGameState(1, false);
        resumed = true;
      }
      if (!resumed)
        showNewGameDialog(false);
      return true;

    case R.id.undo_item:
      reversiView.undo();
      return true;

    case R.id.full_version_item:
      onFullVersionRequested();
      return true;

    case R.id.save_item:
      try {
        // The name is the current time to the second with a .brv extension. A second save within
        // the same second finds the file already there, and createNewFile then skips the write
        // silently.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss'.brv'");
        if (!saveDirectory.exists())
          saveDirectory.mkdirs();
        File sf;
        sf = new File(saveDirectory, fmt.format(System.currentTimeMillis()));
        if (sf.createNewFile()) {
          OutputStream s1 = new FileOutputStream(sf);
          try {
            BoardState game = reversiView.game;
            game.saveHeader();
            s1.write(game.recordBytes);
            // The extra bytes follow the record in the exact order and sizes that OpenFileListener
            // reads. A value of v from 9 to 99 writes min(v,10)-8 bytes, so 9 writes 1 and 15
            // writes 2.
            for (int idx = game.frontCount; idx <= game.lastIndex; ++idx) {
              // entries between 9 and 99 carry (value - 8) extra bytes, at most the two kept
              int length = game.getPlayer(idx);
              if (length > 8 &&
                  length < 100)
                s1.write(game.rawFlags,
                    idx * 2, Math.min(length, 10) - 8);
            }
            Snackbar.make(reversiView, R.string.saved_str, Snackbar.LENGTH_SHORT).show();
            game.dirty = false;
          } finally {
            s1.close();
          }
        }
      } 
      catch (Exception ex) {
        Log.d("ReversiActivity", "DoSaveMenu", ex);
      }
      // Clearing the cached list makes the next file menu re-list the directory, including the new
      // file.
      savedFiles = null;
      return true;

    case R.id.open_item:
      updateStorageState();
      if (null == savedFiles)
        return true;
      if (savedFiles.length == 0)
        return true;
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReversiActivity.this);
        builder.setTitle(R.string.open_str);
        builder.setItems(savedFiles, new OpenFileListener());
        // The listener is attached to the shown dialog, and pendingCommand is set afterward so a
        // restart can reopen it.
        builder.show().setOnDismissListener(new ResetOnDismissListener());
        pendingCommand = R.id.open_item;
      }
      return true;

    case R.id.privacy_policy_item:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReversiActivity.this);
        builder.setMessage(R.string.privacy_policy_message);
        builder.setTitle(R.string.privacy_policy_str);
        builder.setPositiveButton(R.string.yes_str, new PrivacyLinkListener(this));
        builder.setNegativeButton(R.string.no_str, null);
        builder.create().show();
      }
      return true;
      
    case R.id.delete_item:
      updateStorageState();
      if (null == savedFiles)
        return true;
      if (savedFiles.length == 0)
        return true;
      // The flags are rebuilt from the current listing. Names restored after a restart are
      // rechecked by match, and files that vanished are simply dropped.
      selectedFlags = new boolean[savedFiles.length];
      if (null != selectedFiles) {
        for (int ii = 0; ii < selectedFlags.length; ++ii)
          selectedFlags[ii] = selectedFiles.indexOf(savedFiles[ii]) >= 0;
      }
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReversiActivity.this);
        builder.setTitle(R.string.delete_str);
        // The same selectedFlags array is passed as the initial checks and updated by
        // DeleteChoiceListener, so DeleteConfirmListener sees the user's choices.
        builder.setMultiChoiceItems(savedFiles, selectedFlags, new DeleteChoiceListener(this));
        builder.setPositiveButton(R.string.delete_str, new DeleteConfirmListener());
        builder.setNegativeButton(R.string.cancel_str, new CancelClickListener(this));
        builder.show().setOnDismissListener(new ResetOnDismissListener());
        pendingCommand = R.id.delete_item;
      }
      return true;

    case R.id.setup_item:
      Intent intent = new Intent(this, SettingActivity.class);
      // The settings screen gets the version and engine kind as extras.
      intent.putExtra("fFull", fullVersion);
      intent.putExtra("fEdax", engine instanceof EdaxEngine);
      startActivity(intent);
      return true;
    }
    return false;
  }

	@Override
	public void onPause() {
		super.onPause();
    // While paused, a running search keeps going at minimum priority rather than being stopped;
    // onResume restores normal priority.
    Thread pausee = reversiView.searchThread;
    if (null != pausee)
      pausee.setPriority(Thread.MIN_PRIORITY);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.undo_item);
			// Undo is enabled only past move 0. Change sides and the file menu are hidden in the
			// lite version, and the full version item is hidden in the full version.
			item.setEnabled(reversiView.gameIndex > 0);
			item = menu.findItem(R.id.change_sides_item);
			item.setVisible(fullVersion).setTitle(reversiView.inReview ? R.string.resume_str : R.string.change_sides_str);
			menu.findItem(R.id.file_item).setVisible(fullVersion);
			menu.findItem(R.id.full_version_item).setVisible(!fullVersion);
		return true;
	}
	
  /*
   * Raise the search thread back to normal priority.
   */
  @Override
  public void onResume() {
    super.onResume();
    Thread reviver = reversiView.searchThread;
    if (null != reviver)
      reviver.setPriority(Thread.NORM_PRIORITY);
  }
  
  /**
   * Refresh canRead and canWrite from the external storage state,
   * and list the saved games if not listed yet.
   */
	public final void updateStorageState() {
    // Both flags are reset on each call, so a null directory or unmounted media reports no access.
    canWrite = false;
    canRead = false;
    if (null == saveDirectory)
      return;
    String state = Environment.getExternalStorageState();
    // Mounted media allows reading and writing; read-only media allows reading only.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
      canRead = canWrite = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // We can only read the media
      canRead = true;
    }
    // don't look up save list until required
    if (canRead && null == savedFiles) {
      // The listing is cached until a save or dialog dismissal clears it. list() may return null,
      // which the callers treat as no files.
      savedFiles = saveDirectory.list();
    }
	}

  /**
   * Static entry point that only forwards to showNewGameDialog on the given activity.
   */
  public static void openNewGameDialog(ReversiActivity host, boolean fFresh) {
    host.showNewGameDialog(fFresh);
  }
  
	/**
	 * readAssetBytes.  load a whole stream; a .zip is read from its first entry.
	 * @param is stream to read, closed afterwards
	 * @param fn file name
	 * @return the bytes read
	 */
	public byte[] readAssetBytes(InputStream is, String fn) throws IOException {
    byte[] buffer = new byte[1024];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.reset();
    // For a zip, only the first entry is read, through until the zip stream's end; any other
    // entries are ignored.
    if (fn.endsWith(".zip")) {
      ZipInputStream zipis = new ZipInputStream(is);
      zipis.getNextEntry(); // single file entry
      int read1;
      do {
        // Copies in 1024-byte chunks until read returns -1, so a 2500-byte entry takes three reads
        // of 1024, 1024 and 452.
        read1 = zipis.read(buffer);
        if (read1 >= 0)
          baos.write(buffer, 0, read1);
      } while (read1 >= 0);
      zipis.closeEntry();
    } else {
      int read2;
      do {
        read2 = is.read(buffer);
        if (read2 >= 0)
          baos.write(buffer, 0, read2);
      } while (read2 >= 0);
    }
    // The caller's stream is always closed here on success; an exception thrown earlier leaves it
    // open.
    is.close();
    Log.v("ReversiActivity", fn + ":" + baos.size());
    return baos.toByteArray();
  }
}
