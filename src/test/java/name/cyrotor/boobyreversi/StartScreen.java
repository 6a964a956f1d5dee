package name.cyrotor.boobyreversi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start command (see README): runs the launcher activity as the launcher intent would, writes
 * the screen to target/screen.png and prints the texts on screen. Not a test of a job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View board = activity.findViewById(name.cyrotor.boobyreversi.lite.R.id.reversi_view);
        BitmapSurfaceShadow.attach((android.view.SurfaceView) board);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        // the dialog's window is put beside the screen, so that it hides nothing of the board
        Bitmap picture = Bitmap.createBitmap(screen.getWidth() + (window == null ? 0 : window.getWidth()),
                screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        int[] at = new int[2];
        board.getLocationInWindow(at);
        canvas.drawBitmap(BitmapSurfaceShadow.picture((android.view.SurfaceView) board), at[0], at[1], null);
        System.out.println("Screen:");
        printTexts(screen);
        if (window != null) {
            canvas.translate(screen.getWidth(), (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            System.out.println("Dialog:");
            printTexts(window);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
