/*
 * Reacts to asset pack download progress for the lite activity. When a pack reaches COMPLETED, it
 * shows a short snackbar over the board view and hands the activity to
 * ReversiLiteActivity.promoteActivityToFull. Every other status is only logged, so no user-facing
 * action depends on it.
 */
package reversi.engine;

import android.util.Log;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStatus;

import name.cyrotor.boobyreversi.ReversiLiteActivity;
import name.cyrotor.boobyreversi.lite.R;

public class DownloadStateListener implements AssetPackStateUpdateListener {

  public final ReversiLiteActivity activity;

  public DownloadStateListener(ReversiLiteActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onStateUpdate(AssetPackState state) {
    if (state.status() == AssetPackStatus.COMPLETED) {
      Snackbar.make(activity.reversiView, R.string.str_download_end, Snackbar.LENGTH_SHORT).show();
      // Runs after the snackbar is queued on the current activity's board view, so the message is
      // shown before promotion.
      ReversiLiteActivity.promoteActivityToFull(activity);
    } else {
      Log.d("onStateUpdate", state.toString());
    }
  }
  
}
