/*
 * Restricts a preference's edit box to numeric input when the preference binds it; the fragment
 * argument is not stored.
 */
package reversi.engine;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public class EditTextPreferenceListener implements EditTextPreference.OnBindEditTextListener {
  public EditTextPreferenceListener(ColorPreferenceFragment fragment) { }

  /** Only digits can be typed. */
  @Override
  public void onBindEditText(EditText editText) {
    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
  }
}
