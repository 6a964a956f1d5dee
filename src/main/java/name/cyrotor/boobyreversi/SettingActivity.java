package name.cyrotor.boobyreversi;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import b.b.k.j;
import b.k.d.r;
import b.k.d.z;

import reversi.engine.ColorPreferenceFragment;

import name.cyrotor.boobyreversi.lite.R;

public class SettingActivity extends j {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingframe);
        Toolbar toolbar = findViewById(R.id.my_child_toolbar);
        v(toolbar);
        r().m(true);
        if (savedInstanceState == null) {
            r fm = m();
            z tr = new b.k.d.a_2(fm);
            tr.e(R.id.settings_container, new ColorPreferenceFragment());
            tr.c();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
