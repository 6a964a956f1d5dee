/*
 * Records each checkbox change in the delete dialog into the activity's selectedFlags, which
 * DeleteConfirmListener and onSaveInstanceState later read.
 */
package reversi.engine;

import android.content.DialogInterface;

public class DeleteChoiceListener implements
    DialogInterface.OnMultiChoiceClickListener {

  public final ReversiActivity activity;

  public DeleteChoiceListener(ReversiActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    // The index `which` matches a position in savedFiles, because the dialog was built from that
    // array.
    activity.selectedFlags[which] = isChecked;
  }

}
