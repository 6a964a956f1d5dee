/*
 * Builds the settings screen from the preferences XML resource and adds two custom behaviours to
 * it: an edit-text bind listener on the "edaxtimelimit" field, and a custom dialog for color
 * preferences. Color preferences open a ColorPickerFragment that receives the preference key in
 * its arguments; every other preference falls back to the default dialog.
 */
package reversi.engine;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import name.cyrotor.boobyreversi.ColorDialogPreference;
import name.cyrotor.boobyreversi.lite.R;

public class ColorPreferenceFragment extends PreferenceFragmentCompat
{

    public ColorPreferenceFragment()
    {
        super();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // The Edax settings show only while the Edax engine runs.
        findPreference("edax").setVisible(requireActivity().getIntent().getBooleanExtra("fEdax", false));
        ((EditTextPreference) findPreference("edaxtimelimit")).setOnBindEditTextListener(new EditTextPreferenceListener(this));
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference)
    {
        if ((preference instanceof ColorDialogPreference)) {
            ColorPickerFragment dialog = new ColorPickerFragment();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            dialog.setArguments(args);
            // The picker is given this fragment as its target with request code 0, and it is shown
            // with no tag.
            dialog.setTargetFragment(this, 0);
            dialog.show(requireActivity().getSupportFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
