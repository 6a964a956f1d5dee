/*
 * Preference that keeps one colour integer in the public color field, using the same fallback
 * constant in all three places. On first bind it takes the declared default when it is given one,
 * otherwise the persisted integer.
 */
package name.cyrotor.boobyreversi;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class ColorDialogPreference extends DialogPreference {
    public int color = 0xffa0e0e0;

    public ColorDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ColorDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        // The preference framework passes null when a value is already stored, so the persisted
        // int is read in that case; otherwise the declared default is used.
        color = (defaultValue != null) ? (Integer)defaultValue : getPersistedInt(0xffa0e0e0);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0xffa0e0e0);
    }
}
