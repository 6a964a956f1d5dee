package reversi.engine;

import android.content.DialogInterface;

/**
 * Cancel button of the delete dialog; takes no action.
 */
public class CancelClickListener implements DialogInterface.OnClickListener
{
  public final ReversiActivity activity;
  
  public CancelClickListener(ReversiActivity activity)
  {
    this.activity = activity;
  }

  /**
   * The click still dismisses the dialog, which runs its reset listener.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // do nothing
  }
  
}
