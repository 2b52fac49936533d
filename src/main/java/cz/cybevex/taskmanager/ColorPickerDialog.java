/*
 * Shows a modal color picker built from an HSV model: a saturation/value square, a hue bar below
 * it, and a preview row with a swatch and its hex text. All three read and write one shared
 * float[] hsv array. The square's listener writes saturation and value, and the bar's listener
 * writes hue and pushes it into the square. After either one changes, refreshPreview repaints the
 * swatch and label. Pressing OK converts the array to an uppercase "#RRGGBB" string and hands it
 * to the caller's listener, while Cancel discards it.
 */
package cz.cybevex.taskmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ColorPickerDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(String hex);
    }

    public static void show(Context context, String currentHex, OnColorSelectedListener listener) {
        float density = context.getResources().getDisplayMetrics().density;

        // Holds hue in degrees and saturation and value in 0..1; the lambdas below capture this
        // one array, so each edit to an element is seen by the preview, the views and the OK
        // button.
        float[] hsv = {0f, 1f, 1f};
        try {
            // Color.parseColor throws on text it cannot read. For example, "zzz" becomes "#zzz",
            // which fails, so the picker opens on white, giving hsv {0, 0, 1}.
            Color.colorToHSV(Color.parseColor(normalize(currentHex)), hsv);
        } catch (Exception ignored) {
            Color.colorToHSV(Color.WHITE, hsv);
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Sizes are written in dp and scaled by density. For example, at density 2.0 the 20dp
        // padding is 40 px.
        int pad = (int) (20 * density);
        layout.setPadding(pad, pad, pad, pad);

        SVPanel panel = new SVPanel(context, density);
        panel.setColor(hsv[0], hsv[1], hsv[2]);
        layout.addView(panel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (200 * density)));

        HueBar hueBar = new HueBar(context, density);
        hueBar.setHue(hsv[0]);
        LinearLayout.LayoutParams hueParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (28 * density));
        hueParams.topMargin = (int) (18 * density);
        layout.addView(hueBar, hueParams);

        LinearLayout previewRow = new LinearLayout(context);
        previewRow.setOrientation(LinearLayout.HORIZONTAL);
        previewRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = (int) (18 * density);
        layout.addView(previewRow, rowParams);

        View swatch = new View(context);
        int swatchSize = (int) (28 * density);
        LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(swatchSize, swatchSize);
        swatchParams.rightMargin = (int) (10 * density);
        previewRow.addView(swatch, swatchParams);

        TextView hexLabel = new TextView(context);
        hexLabel.setTextSize(15);
        previewRow.addView(hexLabel);

        // Rebuilds the swatch drawable from hsv on every call rather than reusing one, so it
        // always reflects the current array.
        Runnable refreshPreview = () -> {
            int c = Color.HSVToColor(hsv);
            GradientDrawable sw = new GradientDrawable();
            sw.setShape(GradientDrawable.RECTANGLE);
            sw.setCornerRadius(6 * density);
            sw.setColor(c);
            sw.setStroke(Math.round(density), Color.parseColor("#94A3B8"));
            swatch.setBackground(sw);
            hexLabel.setText(toHex(c));
        };
        // Runs once up front so the swatch and label show the starting color before any touch.
        refreshPreview.run();

        // Only saturation and value change here; the panel has already redrawn itself in
        // onTouchEvent, so it needs no setColor.
        panel.setListener((s, v) -> {
            hsv[1] = s;
            hsv[2] = v;
            refreshPreview.run();
        });
        // The panel's gradient and thumb color depend on hue, so it must get setColor here or it
        // would keep drawing the old hue.
        hueBar.setListener(h -> {
            hsv[0] = h;
            panel.setColor(hsv[0], hsv[1], hsv[2]);
            refreshPreview.run();
        });

        new AlertDialog.Builder(context)
                .setTitle(WidgetHelper.tr(context, "widget_pick_color_title"))
                .setView(layout)
                .setPositiveButton(WidgetHelper.tr(context, "widget_pick_color_ok"), (d, w) -> {
                    // Reads hsv when OK is pressed, so the last drag wins; toHex drops alpha, so
                    // the result never carries transparency.
                    if (listener != null) listener.onColorSelected(toHex(Color.HSVToColor(hsv)));
                })
                .setNegativeButton(WidgetHelper.tr(context, "widget_pick_color_cancel"), null)
                .show();
    }

    /**
     * Null or empty gives white, and a missing '#' is added after trimming. For example, " 1a2b3c
     * " becomes "#1a2b3c", while "   " trims to "#", which makes parseColor throw and falls back
     * to white.
     */
    private static String normalize(String hex) {
        if (hex == null || hex.isEmpty()) return "#FFFFFF";
        String t = hex.trim();
        return t.startsWith("#") ? t : ("#" + t);
    }

    /**
     * Masking with 0xFFFFFF strips alpha, and %06X keeps leading zeros. For example, 0xFF0000FF
     * becomes "#0000FF".
     */
    private static String toHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /** View that picks Saturation (x) and Value (y) at a fixed hue. */
    private static class SVPanel extends View {
        /**
         * Fired on every touch event the panel receives, with s and v each clamped to 0..1.
         */
        interface Listener { void onChanged(float s, float v); }

        private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        private float hue = 0f;
        private float sat = 1f;
        private float val = 1f;
        private Listener listener;

        SVPanel(Context context, float density) {
            super(context);
            this.density = density;
            thumbFill.setStyle(Paint.Style.FILL);
            thumbStroke.setStyle(Paint.Style.STROKE);
            thumbStroke.setStrokeWidth(2.5f * density);
            thumbStroke.setColor(Color.WHITE);
        }

        void setListener(Listener l) { listener = l; }

        /**
         * Only stores and redraws; it never calls the listener, so setting the color from code
         * does not loop back into the dialog.
         */
        void setColor(float h, float s, float v) {
            hue = h; sat = s; val = v;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // Width or height is 0 before layout, and the shaders need a nonzero size.
            if (w == 0 || h == 0) return;

            // The horizontal white-to-pure-hue gradient is multiplied by a vertical white-to-black
            // one. That gives white at the top left, the full hue at the top right and black along
            // the bottom.
            int pure = Color.HSVToColor(new float[]{hue, 1f, 1f});
            LinearGradient satGrad = new LinearGradient(0, 0, w, 0,
                    Color.WHITE, pure, Shader.TileMode.CLAMP);
            LinearGradient valGrad = new LinearGradient(0, 0, 0, h,
                    Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            ComposeShader shader = new ComposeShader(satGrad, valGrad, PorterDuff.Mode.MULTIPLY);
            panelPaint.setShader(shader);

            float r = 8 * density;
            canvas.drawRoundRect(0, 0, w, h, r, r, panelPaint);

            // Saturation maps to x and value runs upward. For example, sat 0.5 and val 0.25 on a
            // 400x200 panel put the thumb at (200, 150).
            float tx = sat * w;
            float ty = (1f - val) * h;
            thumbFill.setColor(Color.HSVToColor(new float[]{hue, sat, val}));
            canvas.drawCircle(tx, ty, 9 * density, thumbFill);
            canvas.drawCircle(tx, ty, 9 * density, thumbStroke);
        }

        @SuppressWarnings("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int w = getWidth();
            int h = getHeight();
            if (w == 0 || h == 0) return true;
            // Touches outside the view are clamped to its edges. For example, x = -30 gives sat 0,
            // and y = 250 on a 200 px panel gives val 0.
            sat = Math.max(0f, Math.min(e.getX(), w)) / w;
            val = 1f - Math.max(0f, Math.min(e.getY(), h)) / h;
            // Stops parent views from taking over the gesture, so a drag keeps reaching this view.
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            if (listener != null) listener.onChanged(sat, val);
            // Returning true consumes the down event, which is what lets the following move events
            // arrive here.
            return true;
        }
    }

    /** Horizontal hue spectrum bar with a draggable thumb. */
    private static class HueBar extends View {
        interface Listener { void onChanged(float h); }

        private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        private float hue = 0f;
        private Listener listener;
        private LinearGradient gradient;

        HueBar(Context context, float density) {
            super(context);
            this.density = density;
            thumbStroke.setStyle(Paint.Style.STROKE);
            thumbStroke.setStrokeWidth(2.5f * density);
            thumbStroke.setColor(Color.WHITE);
        }

        void setListener(Listener l) { listener = l; }

        void setHue(float h) {
            hue = h;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (w == 0 || h == 0) return;

            // 37 stops every 10 degrees from 0 to 360. Hue 360 is the same color as 0, so both
            // ends match, and stop 18 (180 degrees) sits at position 0.5.
            int[] colors = new int[37];
            float[] positions = new float[37];
            for (int i = 0; i <= 36; i++) {
                colors[i] = Color.HSVToColor(new float[]{i * 10f, 1f, 1f});
                positions[i] = i / 36f;
            }
            gradient = new LinearGradient(0, 0, w, 0, colors, positions, Shader.TileMode.CLAMP);
            barPaint.setShader(gradient);

            // A radius of half the height rounds the ends into a pill, and the thumb is centered
            // on that same radius.
            float r = h / 2f;
            canvas.drawRoundRect(0, 0, w, h, r, r, barPaint);

            // Keeps the thumb inside the rounded ends. For example, with w 300 and h 28, r is 14,
            // so hue 0 draws the thumb at x 14 rather than 0.
            float tx = Math.max(r, Math.min((hue / 360f) * w, w - r));
            canvas.drawCircle(tx, r, r - 2 * density, thumbStroke);
        }

        @SuppressWarnings("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int w = getWidth();
            // Only the width matters because hue depends on x alone.
            if (w == 0) return true;
            // Hue is the clamped x fraction times 360. For example, x 150 on a 300 px bar gives
            // 180.
            hue = Math.max(0f, Math.min(e.getX(), w)) / w * 360f;
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            if (listener != null) listener.onChanged(hue);
            return true;
        }
    }
}
