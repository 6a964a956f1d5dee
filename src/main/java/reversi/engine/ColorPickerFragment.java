/*
 * Builds the preference dialog that edits a stored color with hue, saturation and value seek bars.
 * When the dialog view is created, the preference's color is split into HSV bar positions. Each
 * bar move recomputes an opaque color into preference.color and repaints a preview swatch. The
 * dialog buttons then save that color, reset it to the default, or restore the stored value.
 * LabelDrawable draws each bar's track with its name on it, and TintedBitmapDrawable recolors a
 * bitmap shown over the swatch.
 */
package reversi.engine;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceDialogFragmentCompat;

import name.cyrotor.boobyreversi.ColorDialogPreference;
import name.cyrotor.boobyreversi.lite.R;

public class ColorPickerFragment extends PreferenceDialogFragmentCompat implements SeekBar.OnSeekBarChangeListener {

    /**
     * Set in onCreate and shared with onClick, which reads and writes its color field and stored
     * key.
     */
    public ColorDialogPreference preference;
    public SeekBar hueBar, saturationBar, valueBar, alphaBar;
    public GradientDrawable swatch;
    /**
     * Middle layer of the preview; it draws in whatever color was last given to
     * setColorFilter(int, Mode).
     */
    public TintedBitmapDrawable pickerDrawable;

    @Override
    public View onCreateDialogView(Context context) {
        View picker = super.onCreateDialogView(context);

        Resources resources = context.getResources();
        View preview = picker.findViewById(R.id.preview);

        swatch = new GradientDrawable();
        swatch.setCornerRadius(7.0f);

        pickerDrawable = new TintedBitmapDrawable(BitmapFactory.decodeResource(resources,R.mipmap.ic_launcher_foreground));

        // Layers draw in array order: the color swatch at the bottom, the tinted bitmap over it,
        // the frame on top.
        preview.setBackground(new LayerDrawable(new Drawable[]{
                swatch,
                pickerDrawable,
                ContextCompat.getDrawable(context,R.drawable.color_picker_frame)
        }));

        hueBar = picker.findViewById(R.id.hue);
        saturationBar = picker.findViewById(R.id.saturation);
        valueBar = picker.findViewById(R.id.value);
        alphaBar = picker.findViewById(R.id.alpha);

        // Set initial positions.
        float hsv[] = new float[3];
        int argb = preference.color;
        Color.colorToHSV(argb, hsv);
        // Hue is in degrees 0..360 and saturation and value are in 0..1, so each is scaled to its
        // bar's range; with a max of 100, a hue of 180 gives 50, and the int cast truncates.
        int h = (int)(hsv[0] * hueBar.getMax() / 360.0f);
        int s = (int)(hsv[1] * saturationBar.getMax());
        int v = (int)(hsv[2] * valueBar.getMax());

        setupBar(hueBar, R.string.color_h, h, resources);
        setupBar(saturationBar, R.string.color_s, s, resources);
        setupBar(valueBar, R.string.color_v, v, resources);

        // The alpha bar stays hidden and onProgressChanged never reads it, so alpha is not
        // editable here.
        alphaBar.setVisibility(View.GONE);

        swatch.setColor(argb);
        swatch.invalidateSelf();

        return picker;
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Neutral button resets the color. This fragment's onClick also receives the neutral
        // button.
        builder.setNeutralButton(R.string.reset_str, this);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Nothing
    }

    /**
     * Also receives the neutral button registered in onPrepareDialogBuilder; the color is saved
     * here, which is why onDialogClosed is empty.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            preference.getSharedPreferences().edit().putInt(preference.getKey(), preference.color).apply();
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Removing the key makes later reads fall back to the default, so this value must
            // equal the one in the read below.
            preference.color = 0xFFA0E0E0;
            preference.getSharedPreferences().edit().remove(preference.getKey()).apply();
        } else {
            // Any other button replaces the live-edited color with the stored one, or the same
            // default.
            preference.color = preference.getSharedPreferences().getInt(preference.getKey(), 0xFFA0E0E0);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reads all three bars whichever one moved, reversing the scaling done in
        // onCreateDialogView. Color.HSVToColor always returns alpha 0xFF, so the color is opaque.
        float h = (float)(hueBar.getProgress() * 360) / hueBar.getMax();
        float s = (float)saturationBar.getProgress() / saturationBar.getMax();
        float v = (float)valueBar.getProgress() / valueBar.getMax();
        int argb = Color.HSVToColor(new float[] { h, s, v });
        preference.color = argb;
        swatch.setColor(argb);
        swatch.invalidateSelf();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing
    }

    /**
     * The listener is attached only after the first setProgress. Otherwise that call would
     * recompute preference.color from bars that are not set yet (still at zero) and overwrite the
     * starting color.
     */
    public final void setupBar(SeekBar bar, int labelId, int progress, Resources resources) {
        bar.setProgressDrawable(new LabelDrawable(
                resources, labelId,
                progress < bar.getMax() / 2));
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateDialogView reads preference.color, so this must run first.
        preference = (ColorDialogPreference)getPreference();
    }

    /**
     * Progress drawable for a bar: the platform's horizontal progress track with a label drawn on
     * it, placed on the side away from the thumb and brighter while pressed or focused.
     */
    public static class LabelDrawable extends Drawable {

        public String label;
        public Paint textPaint, strokePaint;
        public float textWidth;
        public boolean pressed;
        /**
         * Either 0 or 1; draw uses it as a factor, so 0 puts the label at the left edge and 1 at
         * the right edge.
         */
        public int level;

        public Drawable progressBackground;

        public LabelDrawable(Resources resources, int labelResId, boolean left) {
            label = resources.getString(labelResId);
            progressBackground = ResourcesCompat.getDrawable(resources, android.R.drawable.progress_horizontal, null);

            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(16.0f);
            textPaint.setColor(0xFF000000);

            strokePaint = new Paint(textPaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(3.0f);
            strokePaint.setColor(0xBBFFC300);
            strokePaint.setMaskFilter(new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.NORMAL));

            // Measured with the stroke paint, which copies the fill paint's typeface and size, so
            // the width also holds for the fill pass.
            textWidth = strokePaint.measureText(label);

            level = left ? 1 : 0;
        }

        @Override
        public void onBoundsChange(Rect bounds) {
            progressBackground.setBounds(bounds);
        }

        @Override
        public boolean onStateChange(int[] state) {
            pressed = StateSet.stateSetMatches(PRESSED_STATE, state)
                    | StateSet.stateSetMatches(FOCUSED_STATE, state);
            invalidateSelf();
            return false;
        }

        /**
         * A progress bar sets its progress drawable's level from 0 to 10000. Below 4000 the label
         * goes right, and above 6000 it goes left. Between those values the side is kept, so the
         * label does not flip back and forth near the middle. Example: progress 30 of 100 gives
         * level 3000, and the label sits at the right.
         */
        @Override
        public boolean onLevelChange(int level) {
            // Move the label to the other side when the thumb comes near it.
            if (level < 4000 && this.level == 0) {
                this.level = 1;
                invalidateSelf();
            } else if (level > 6000 && this.level == 1) {
                this.level = 0;
                invalidateSelf();
            }
            // The level is still forwarded so that the track fills up to the thumb.
            return progressBackground.setLevel(level);
        }

        @Override
        public void setAlpha(int alpha) {
            // Nothing
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Nothing
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            progressBackground.draw(canvas);

            Rect bounds = getBounds();
            // 6 px inset from either edge; the 12 covers both insets, so level 1 ends the text 6
            // px from the right edge.
            float x = 6.0f + (level * (bounds.width() - textWidth - 12.0f));
            // Baseline at half of height plus text size, which roughly centers the glyphs
            // vertically.
            float y = (bounds.height() + textPaint.getTextSize()) / 2.0f;
            int a = pressed ? 0xFF : 0x7F;
            strokePaint.setAlpha(a);
            textPaint.setAlpha(a);
            // The blurred outline is drawn first and the solid text over it, giving a halo around
            // the label.
            canvas.drawText(label, x, y, strokePaint);
            canvas.drawText(label, x, y, textPaint);
        }

    }

    /**
     * Draws a bitmap centered in its bounds, with every visible pixel replaced by one color while
     * the bitmap's own transparency is kept.
     */
    public static class TintedBitmapDrawable extends Drawable {

        public Bitmap source, tinted;
        public Canvas tintCanvas;
        public int tintColor;

        public TintedBitmapDrawable(Bitmap source) {
            this.source = source;
            tinted = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                    Bitmap.Config.ARGB_8888);
            tintCanvas = new Canvas(tinted);
        }

        @Override
        public void setAlpha(int alpha) {
            // Nothing
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Nothing
        }

        /**
         * Only the color is kept; the mode argument is ignored.
         */
        @Override
        public void setColorFilter(int color, PorterDuff.Mode mode) {
            tintColor = color;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Centering offsets; they become negative when the bitmap is larger than the bounds.
            float x = (bounds.width() - source.getWidth()) / 2.0f;
            float y = (bounds.height() - source.getHeight()) / 2.0f;
            // The off-screen bitmap is cleared and redrawn each time, so a tint change takes
            // effect at the next draw. SRC_ATOP paints the color only where the source has pixels.
            tintCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            tintCanvas.drawBitmap(source, 0.0f, 0.0f, null);
            tintCanvas.drawColor(tintColor, PorterDuff.Mode.SRC_ATOP);
            canvas.drawBitmap(tinted, x, y, null);
        }

    }

    /**
     * Single-state sets that onStateChange matches against the drawable's current state.
     */
    public static final int[] FOCUSED_STATE = {
        android.R.attr.state_focused
    };
    public static final int[] PRESSED_STATE = {
        android.R.attr.state_pressed
    };

}
