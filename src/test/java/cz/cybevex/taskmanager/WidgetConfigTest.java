/*
 * Opens WidgetConfigActivity the way a launcher does: with an ACTION_APPWIDGET_CONFIGURE intent
 * that may or may not carry a widget id. The tests check that the screen loads and saves settings
 * for that one widget id, refuses a malformed colour, and closes as cancelled when no id is given.
 * They also check that its colour picker dialog writes back only on OK. The click and touch
 * helpers call idle(Duration.ZERO) afterwards, before the dialog or field is read.
 */
package cz.cybevex.taskmanager;

import static cz.cybevex.taskmanager.WidgetTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The configuration screen as the launcher opens it, and its colour picker. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigTest {
    /**
     * A null widgetId adds no extra at all, which is the unbound case. setup() drives the activity
     * through create, start and resume before it is returned.
     */
    private static Activity open(Integer widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        if (widgetId != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
        shareWidgetsWith(activity);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * getLatestDialog returns the most recently shown dialog, so the cast assumes the click on the
     * preview opened the picker as an AlertDialog.
     */
    private static AlertDialog openPicker(Activity activity, int preview) {
        activity.findViewById(preview).performClick();
        idle(Duration.ZERO);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(Duration.ZERO);
    }

    /**
     * Only ACTION_DOWN is sent, with no UP, so the picker must react to the down event alone.
     * Coordinates are pixels local to the view.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void opensOnStoredSettingsAndSavesChangesForThatWidgetOnly() {
        // L1 is listed first, so the spinner shows it at position 0 and L2 ("Doma") at position 1.
        store("[]", "[{\"id\":\"L1\",\"name\":\"Práce\"},{\"id\":\"L2\",\"name\":\"Doma\"}]");
        int id = place(TasksWidget.class);
        int other = place(TasksWidget.class);
        // Font size 20 sp, background, text colour and 70 % opacity are stored for id only, which
        // the labels below read back.
        WidgetHelper.saveAppearance(app(), id, 20, "#0F172A", "#F8FAFC", 70);
        WidgetHelper.saveFilter(app(), id, "overdue", "L1");

        Activity activity = open(id);
        assertEquals("Velikost písma: 20 sp", text(activity, R.id.font_size_label));
        assertEquals("Krytí pozadí: 70 %", text(activity, R.id.opacity_label));
        assertEquals("#0F172A", text(activity, R.id.bg_color_input));
        assertEquals("#F8FAFC", text(activity, R.id.text_color_input));
        assertTrue(checked(activity, R.id.mode_overdue));
        assertTrue(checked(activity, R.id.filter_by_label));
        Spinner labels = activity.findViewById(R.id.label_spinner);
        assertEquals(0, labels.getSelectedItemPosition());

        ((SeekBar) activity.findViewById(R.id.font_size_seek)).setProgress(10);
        ((SeekBar) activity.findViewById(R.id.opacity_seek)).setProgress(40);
        // Progress 10 shows 22 sp, so in this test the font bar sits 12 below the sp value. The
        // opacity bar's 40 is saved as 40 unchanged.
        assertEquals("Velikost písma: 22 sp", text(activity, R.id.font_size_label));
        // The mint swatch sets the background field to #ECFDF5, which is the value expected in the
        // saved settings.
        activity.findViewById(R.id.color_mint).performClick();
        ((TextView) activity.findViewById(R.id.text_color_input)).setText("#123456");
        // The mode buttons are mutually exclusive, so choosing progress unchecks overdue.
        activity.findViewById(R.id.mode_progress).performClick();
        assertFalse(checked(activity, R.id.mode_overdue));
        labels.setSelection(1);
        activity.findViewById(R.id.save_config).performClick();

        // The values follow the order of SETTINGS as this test expects: font size, background,
        // text colour, opacity, mode, label id.
        String[] saved = {"22", "#ECFDF5", "#123456", "40", "progress", "L2"};
        for (int i = 0; i < SETTINGS.length; i++) {
            assertEquals(saved[i], prefs().getString(WidgetHelper.keyed(SETTINGS[i], id), null));
            // The second widget of the same provider must get no keys, which shows that settings
            // are keyed per widget id.
            assertFalse(prefs().contains(WidgetHelper.keyed(SETTINGS[i], other)));
        }
        // Saving also redraws that widget: the subtitle joins the mode name and the chosen label
        // name.
        assertEquals("Rozpracované · Doma", WidgetTestSupport.text(id, R.id.widget_subtitle));
        // RESULT_OK together with the same widget id in the result intent is what a launcher reads
        // to keep the newly placed widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badHexKeepsTheScreenAndNoWidgetIdClosesWithoutSaving() {
        int id = place(TasksWidget.class);
        Activity activity = open(id);
        ((TextView) activity.findViewById(R.id.bg_color_input)).setText("#12G");
        activity.findViewById(R.id.save_config).performClick();
        assertEquals("Neplatná barva", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(prefs().contains(WidgetHelper.keyed(WidgetHelper.KEY_BG_COLOR, id)));

        // With no widget id, saving only finishes with RESULT_CANCELED and leaves the preferences
        // empty.
        Activity unbound = open(null);
        unbound.findViewById(R.id.save_config).performClick();
        assertTrue(unbound.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unbound).getResultCode());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void colourPickerOkWritesThePickedHexAndCancelDoesNot() {
        Activity activity = open(place(TasksWidget.class));
        ((TextView) activity.findViewById(R.id.bg_color_input)).setText("#0000FF");
        AlertDialog dialog = openPicker(activity, R.id.color_preview);
        // The picker is read by child index: 0 is the colour panel, 1 is the hue bar, and 2 is a
        // row whose child 1 shows the hex. Reordering the picker's layout breaks these lookups.
        ViewGroup picker = (ViewGroup) shadowOf(dialog).getView();
        TextView hex = (TextView) ((ViewGroup) picker.getChildAt(2)).getChildAt(1);
        assertEquals("#0000FF", hex.getText().toString());

        View panel = picker.getChildAt(0);
        View hueBar = picker.getChildAt(1);
        // A touch a third along the hue bar, then one at the panel's right edge at half height,
        // must give #008000: pure green with its channel at 0x80, about half of 0xFF.
        touch(hueBar, hueBar.getWidth() / 3f, 1);
        touch(panel, panel.getWidth(), panel.getHeight() / 2f);
        assertEquals("#008000", hex.getText().toString());
        // OK copies the picker's hex into the background field.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("#008000", text(activity, R.id.bg_color_input));

        AlertDialog second = openPicker(activity, R.id.color_preview);
        // A touch at the hue bar's left end changes the picker, but Cancel must leave the field at
        // #008000.
        touch(((ViewGroup) shadowOf(second).getView()).getChildAt(1), 0, 1);
        press(second, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("#008000", text(activity, R.id.bg_color_input));
    }
}
