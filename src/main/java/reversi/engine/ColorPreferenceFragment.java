package reversi.engine;

import android.os.Bundle;

import androidx.preference.Preference;

import name.cyrotor.boobyreversi.ColorDialogPreference;

public class ColorPreferenceFragment extends b.o.f_2
{

    public ColorPreferenceFragment()
    {
        super();
    }

    @Override
    public void e(Preference preference)
    {
        // Color preferences open a ColorPickerFragment with a one-entry bundle under "key"; every
        // other preference falls back to the superclass.
        if ((preference instanceof ColorDialogPreference)) {
            ColorPickerFragment dialog = new ColorPickerFragment();
            Bundle args = new Bundle(1);
            args.putString("key", preference.n_2);
            dialog.q0(args);
            dialog.v0(this, 0);
            dialog.B0(k().m(), null);
        } else {
            super.e(preference);
        }
    }
}
