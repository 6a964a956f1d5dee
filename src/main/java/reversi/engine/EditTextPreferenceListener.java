package reversi.engine;

import androidx.preference.EditTextPreference;

public class EditTextPreferenceListener implements EditTextPreference.a_2 {
  /**
   * The fragment argument is accepted but not kept, so this listener holds no state.
   */
  public EditTextPreferenceListener(ColorPreferenceFragment fragment) { }
}
