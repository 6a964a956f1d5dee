/*
 * Settings screen that shows a toolbar with an up arrow and hosts ColorPreferenceFragment in the
 * settings container. The fragment is added only on a fresh start, and the up arrow acts like the
 * back button.
 */
package name.cyrotor.boobyreversi;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import reversi.engine.ColorPreferenceFragment;

import name.cyrotor.boobyreversi.lite.R;

public class SettingActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingframe);
        Toolbar toolbar = findViewById(R.id.my_child_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the existing fragment, and replacing it
        // again would discard that restored instance.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tr = fm.beginTransaction();
            tr.replace(R.id.settings_container, new ColorPreferenceFragment());
            tr.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow arrives as android.R.id.home and is turned into back navigation,
        // which closes this screen.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
