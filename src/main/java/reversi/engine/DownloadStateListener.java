package reversi.engine;

import android.util.Log;

import c.b.b.d.a.a.p0;

import com.google.android.material.snackbar.Snackbar;

import name.cyrotor.boobyreversi.ReversiLiteActivity;
import name.cyrotor.boobyreversi.lite.R;

public class DownloadStateListener implements c.b.b.d.a.a.e_2 {

  public final ReversiLiteActivity activity;

  public DownloadStateListener(ReversiLiteActivity activity) {
    this.activity = activity;
  }

  @Override
  public void a(Object state1) {
    c.b.b.d.a.a.d_2 dToken = (c.b.b.d.a.a.d_2) state1;
    // status 4: the download has finished
    if (((p0)dToken).b == 4) {
      Snackbar.h(activity.reversiView, R.string.str_download_end, Snackbar.LENGTH_SHORT).j();
      ReversiLiteActivity.promoteActivityToFull(activity);
    } else {
      Log.d("onStateUpdate", dToken.toString());
    }
  }
  
}
