/*
 * Renders the launched game screen to target/screen.png and lists its visible texts on standard
 * output. The activity's view tree is drawn first, then the board's bitmap from
 * BitmapSurfaceShadow at the board's place in the window. If a dialog is showing, its window goes
 * to the right of the screen, centred on the screen's height.
 */
package name.cyrotor.boobyreversi;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start command (see README): runs the launcher activity as the launcher intent would, writes
 * the screen to target/screen.png and prints the texts on screen. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        ReversiLiteActivity activity = Play.launch();
        ReversiView board = activity.reversiView;
        BitmapSurfaceShadow.attach(board);
        Play.idle();

        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog is drawn; without one the picture is just the screen's width.
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        // the dialog's window is put beside the screen, so that it hides nothing of the board
        Bitmap picture = Bitmap.createBitmap(screen.getWidth() + (window == null ? 0 : window.getWidth()),
                screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        int[] at = new int[2];
        board.getLocationInWindow(at);
        // The SurfaceView's picture lives in the shadow's bitmap, not in the view tree, so
        // screen.draw leaves it out and it is laid on here.
        canvas.drawBitmap(BitmapSurfaceShadow.picture(board), at[0], at[1], null);
        System.out.println("Screen:");
        printTexts(screen);
        if (window != null) {
            canvas.translate(screen.getWidth(), (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            System.out.println("Dialog:");
            printTexts(window);
        }
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    /**
     * Skips hidden subtrees and empty texts and prints the rest depth first, indented by two
     * spaces.
     */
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
