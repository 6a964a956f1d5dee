/*
 * Extends the base activity by adding an AdView after the base layout is built, choosing its size
 * and where it goes from the screen dimensions, and then calling a with a new request object.
 * adView.a() is called in onDestroy before the base cleanup.
 */
package name.cyrotor.boobyreversi.lite;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.AdView;
import com.google.ads.c;
import com.google.ads.f;

import name.cyrotor.boobyreversi.ReversiActivity;

public class ReversiLiteActivity extends ReversiActivity {

	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		f adSize = f.a;
		boolean full;
		LinearLayout adVertical = (LinearLayout) findViewById(R.id.land_right_pane);
		full = true;
		// The right pane is used only if the layout has land_right_pane and the width exceeds the
		// height by at least f.a.a() scaled by density; otherwise full stays true.
		if (adVertical != null
			&& metrics.widthPixels - metrics.heightPixels >=
				(adSize = f.a).a() * metrics.density)
		{
			// 横長で十分な広告スペースがある
			if (metrics.heightPixels >= 600 * metrics.density) {
				// 十分な高さがある
				adSize = f.b;
			}
			full = false;
		} else if (metrics.heightPixels >= 600 * metrics.density) {
			// 十分な高さがあれば幅に合わせて広告サイズを選ぶ
			if (metrics.widthPixels >= f.d.a() * metrics.density) {
				adSize = f.d;
			} else if (metrics.widthPixels >= f.c.a() * metrics.density) {
				adSize = f.c;
			}
		}
		adView = new AdView(this, adSize, "ADMOB_PUBLISHER_ID");
		if (full) {
			adView.setId(R.id.ad_view);
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Inserted at index 0, so the former first child moves to index 1. That view loses its
			// bottom rule and is placed above the ad, which is why the ad's id is set first.
			mainLayout.addView(adView, 0, lp);
			View v = mainLayout.getChildAt(1);
			lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ABOVE, R.id.ad_view);
			mainLayout.updateViewLayout(v, lp);
		} else {
			// 横長の場合は右ペインに広告
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.RIGHT;
			// 10 dp of top margin, for example 15 px at density 1.5.
			lp.topMargin = (int)(10 * metrics.density);
			adVertical.addView(adView, lp);
		}

		c adRequest = new c();
		adRequest.b(c.a);
		adView.a(adRequest);

	}

	@Override
	public void onDestroy() {
		adView.a();

		super.onDestroy();
	}

}
