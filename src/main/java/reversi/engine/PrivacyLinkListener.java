/*
 * When its dialog button is clicked, opens the privacy policy address from string resources in a
 * view activity; any failure to launch, such as no app to handle the link, is ignored.
 */
package reversi.engine;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import name.cyrotor.boobyreversi.lite.R;

public class PrivacyLinkListener implements DialogInterface.OnClickListener {
    public final ReversiActivity activity;

    public PrivacyLinkListener(ReversiActivity reversiActivity) {
        activity = reversiActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.google_privacy_url)));
            activity.startActivity(i);
        } catch (Exception ex) {
        }
    }
}
