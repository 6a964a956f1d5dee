package reversi.engine;

import android.util.Log;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;

import name.cyrotor.boobyreversi.ReversiLiteActivity;
import name.cyrotor.boobyreversi.lite.R;

public class DownloadStateListener implements AssetPackStateUpdateListener {

  public final ReversiLiteActivity activity;

  public DownloadStateListener(ReversiLiteActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onStateUpdate(AssetPackState dToken) {
    // status 4: the download has finished
    if (dToken.status() == 4) {
      Snackbar.make(activity.reversiView, R.string.str_download_end, Snackbar.LENGTH_SHORT).show();
      ReversiLiteActivity.promoteActivityToFull(activity);
    } else {
      Log.d("onStateUpdate", dToken.toString());
    }
  }
  
}
