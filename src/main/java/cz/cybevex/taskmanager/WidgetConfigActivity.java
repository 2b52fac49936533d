/*
 * Lets the user set one home-screen widget's appearance and task filter, then saves the settings
 * and redraws that widget. onCreate reads the widget id from the launching intent and loads the
 * stored font size, opacity and colors through WidgetHelper. It then wires the seek bars, preset
 * swatches, hex text fields and color picker so that each one updates selectedBgColor or
 * selectedTextColor and the matching preview. setupDisplayMode builds the display-mode buttons and
 * a label spinner from the "widget_labels" JSON in the same preferences. saveAndFinish validates
 * both colors, stores appearance and filter, redraws the widget and returns RESULT_OK with the
 * widget id; every other exit keeps the RESULT_CANCELED set at the start.
 */
package cz.cybevex.taskmanager;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConfigActivity extends Activity {

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, and saveAndFinish then
     * closes without writing anything.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private SeekBar fontSeek;
    private SeekBar opacitySeek;
    private TextView fontLabel;
    private TextView opacityLabel;
    private EditText colorInput;
    private EditText textColorInput;
    private View colorPreview;
    private View textColorPreview;

    private RadioButton modeAll;
    private RadioButton modeOpen;
    private RadioButton modeOverdue;
    private RadioButton modeProgress;
    private CheckBox filterByLabel;
    private Spinner labelSpinner;
    /**
     * Label ids in the same order as the spinner entries, so a spinner position indexes straight
     * into this list.
     */
    private final List<String> labelIds = new ArrayList<>();

    /**
     * Updated by presets, the picker and typing, and used to fill the fields and previews; saving
     * reads the text fields instead.
     */
    private String selectedBgColor = WidgetHelper.DEFAULT_BG_COLOR;
    private String selectedTextColor = WidgetHelper.DEFAULT_TEXT_COLOR;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before anything else uses it, so resources and getString resolve
        // through the context WidgetHelper.wrapLocale returns.
        super.attachBaseContext(WidgetHelper.wrapLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any early return, so backing out or finishing without a widget id reports
        // cancellation; only saveAndFinish replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_config);
        applySystemBarInsets();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        SharedPreferences prefs = getSharedPreferences(WidgetHelper.PREFS_NAME, MODE_PRIVATE);
        int fontSize = WidgetHelper.getFontSize(prefs, appWidgetId);
        int opacity = WidgetHelper.getBgOpacity(prefs, appWidgetId);
        selectedBgColor = WidgetHelper.getBgColor(prefs, appWidgetId);
        selectedTextColor = WidgetHelper.getTextColorHex(prefs, appWidgetId);

        fontSeek = findViewById(R.id.font_size_seek);
        opacitySeek = findViewById(R.id.opacity_seek);
        fontLabel = findViewById(R.id.font_size_label);
        opacityLabel = findViewById(R.id.opacity_label);
        colorInput = findViewById(R.id.bg_color_input);
        textColorInput = findViewById(R.id.text_color_input);
        colorPreview = findViewById(R.id.color_preview);
        textColorPreview = findViewById(R.id.text_color_preview);

        // The font seek bar covers 0 to 12 and maps to sizes 12 to 24 by adding 12; a stored size
        // of 16 becomes progress 4.
        fontSeek.setMax(12);
        fontSeek.setProgress(fontSize - 12);
        // Opacity is kept as the raw progress value, with no offset.
        opacitySeek.setProgress(opacity);
        colorInput.setText(selectedBgColor);
        textColorInput.setText(selectedTextColor);

        // The previews and labels are drawn once here because the listeners are attached only
        // after the initial values are set.
        updateColorPreview(colorPreview, selectedBgColor);
        updateColorPreview(textColorPreview, selectedTextColor);
        updateFontLabel(fontSize);
        updateOpacityLabel(opacity);

        fontSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same +12 offset as above, so progress 0 shows 12 and progress 12 shows 24.
                updateFontLabel(progress + 12);
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateOpacityLabel(progress);
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Background color presets
        setupColorPreset(R.id.color_white, "#FFFFFF", true);
        setupColorPreset(R.id.color_lavender, "#F3E8FF", true);
        setupColorPreset(R.id.color_dark, "#0F172A", true);
        setupColorPreset(R.id.color_rose, "#FFE4E6", true);
        setupColorPreset(R.id.color_blue, "#E8F4FD", true);
        setupColorPreset(R.id.color_cream, "#FFF7ED", true);
        setupColorPreset(R.id.color_mint, "#ECFDF5", true);
        setupColorPreset(R.id.color_amber, "#FEF3C7", true);
        setupColorPreset(R.id.color_indigo, "#EEF2FF", true);
        setupColorPreset(R.id.color_slate, "#E2E8F0", true);

        // Text color presets
        setupColorPreset(R.id.text_color_dark, "#0F172A", false);
        setupColorPreset(R.id.text_color_slate, "#1E293B", false);
        setupColorPreset(R.id.text_color_gray, "#64748B", false);
        setupColorPreset(R.id.text_color_white, "#F8FAFC", false);
        setupColorPreset(R.id.text_color_teal, "#0d9488", false);
        setupColorPreset(R.id.text_color_rose, "#BE123C", false);
        setupColorPreset(R.id.text_color_green, "#047857", false);
        setupColorPreset(R.id.text_color_purple, "#7C3AED", false);
        setupColorPreset(R.id.text_color_orange, "#C2410C", false);
        setupColorPreset(R.id.text_color_indigo, "#4338CA", false);

        // setText calls made by the preset and picker handlers also fire these watchers, which
        // store the same value a second time.
        bindColorInput(colorInput, colorPreview, true);
        bindColorInput(textColorInput, textColorPreview, false);

        // The picker opens with the field's current text, not selectedBgColor; its callback
        // updates the stored color, the field and the preview together.
        colorPreview.setOnClickListener(v ->
                ColorPickerDialog.show(this, colorInput.getText().toString().trim(), color -> {
                    selectedBgColor = color;
                    colorInput.setText(selectedBgColor);
                    updateColorPreview(colorPreview, selectedBgColor);
                }));

        textColorPreview.setOnClickListener(v ->
                ColorPickerDialog.show(this, textColorInput.getText().toString().trim(), color -> {
                    selectedTextColor = color;
                    textColorInput.setText(selectedTextColor);
                    updateColorPreview(textColorPreview, selectedTextColor);
                }));

        // Runs after the color wiring; it may return early and leave the mode and label fields
        // null, and the save path checks for that.
        setupDisplayMode(prefs);

        Button saveBtn = findViewById(R.id.save_config);
        saveBtn.setOnClickListener(v -> saveAndFinish());
    }

    /**
     * Pads the scroll container by the system bar insets, plus 20dp extra at the bottom; at
     * density 2, a 48px bottom inset becomes 48 + 40 = 88px of padding.
     */
    private void applySystemBarInsets() {
        View scrollView = findViewById(R.id.widget_config_scroll);
        if (scrollView == null) return;
        final int extraBottom = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20,
                getResources().getDisplayMetrics()
        ));
        scrollView.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom() + extraBottom
            );
            // The insets are returned as consumed, so child views do not apply the same system bar
            // padding a second time.
            return insets.consumeSystemWindowInsets();
        });
        // Requests a new insets pass, so the listener also runs when insets were dispatched before
        // it was attached.
        scrollView.requestApplyInsets();
    }

    private void setupDisplayMode(SharedPreferences prefs) {
        modeAll = findViewById(R.id.mode_all);
        modeOpen = findViewById(R.id.mode_open);
        modeOverdue = findViewById(R.id.mode_overdue);
        modeProgress = findViewById(R.id.mode_progress);
        filterByLabel = findViewById(R.id.filter_by_label);
        labelSpinner = findViewById(R.id.label_spinner);
        // Returns before any listener or adapter is set when the layout lacks these views;
        // selectedFilterMode and saveAndFinish handle the null fields.
        if (modeAll == null || modeOpen == null || filterByLabel == null || labelSpinner == null) return;

        // Checks only the tapped button and unchecks the other three, so exactly one mode stays
        // selected.
        View.OnClickListener modeClick = v -> {
            modeAll.setChecked(v == modeAll);
            modeOpen.setChecked(v == modeOpen);
            modeOverdue.setChecked(v == modeOverdue);
            modeProgress.setChecked(v == modeProgress);
        };
        modeAll.setOnClickListener(modeClick);
        modeOpen.setOnClickListener(modeClick);
        modeOverdue.setOnClickListener(modeClick);
        modeProgress.setOnClickListener(modeClick);

        List<String> labelNames = new ArrayList<>();
        labelIds.clear();
        try {
            // A string that fails to parse leaves both lists empty; entries that are not objects
            // are skipped, and a missing id or name becomes "".
            JSONArray labels = new JSONArray(prefs.getString("widget_labels", "[]"));
            for (int i = 0; i < labels.length(); i++) {
                JSONObject item = labels.optJSONObject(i);
                if (item == null) continue;
                labelIds.add(item.optString("id", ""));
                labelNames.add(item.optString("name", ""));
            }
        } catch (Exception ignored) { }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labelNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        labelSpinner.setAdapter(adapter);

        String mode = WidgetHelper.getFilterMode(prefs, appWidgetId);
        String labelId = WidgetHelper.getFilterLabel(prefs, appWidgetId);
        // A stored label id that is no longer in the list gives -1, and the spinner stays on its
        // first entry.
        int selectedIndex = labelIds.indexOf(labelId);
        if (selectedIndex >= 0) labelSpinner.setSelection(selectedIndex);

        // Any stored mode other than all, overdue or progress, including an unknown value, selects
        // open.
        if (WidgetHelper.MODE_ALL.equals(mode)) {
            modeAll.setChecked(true);
        } else if (WidgetHelper.MODE_OVERDUE.equals(mode)) {
            modeOverdue.setChecked(true);
        } else if (WidgetHelper.MODE_PROGRESS.equals(mode)) {
            modeProgress.setChecked(true);
        } else {
            modeOpen.setChecked(true);
        }

        boolean hasLabels = !labelIds.isEmpty();
        // The checkbox starts checked only when labels exist and a non-blank label id is stored;
        // with no labels it is disabled and the spinner hidden.
        boolean hasInitialLabel = hasLabels && !labelId.trim().isEmpty();
        filterByLabel.setEnabled(hasLabels);
        filterByLabel.setChecked(hasInitialLabel);
        labelSpinner.setVisibility(hasInitialLabel ? View.VISIBLE : View.GONE);
        // hasLabels is captured once, so toggling can never show the spinner while the label list
        // is empty.
        filterByLabel.setOnCheckedChangeListener((buttonView, checked) ->
                labelSpinner.setVisibility(checked && hasLabels ? View.VISIBLE : View.GONE));
    }

    /**
     * The first checked button wins, in the order all, overdue, progress; open is the fallback,
     * which also covers missing mode views.
     */
    private String selectedFilterMode() {
        if (modeAll != null && modeAll.isChecked()) return WidgetHelper.MODE_ALL;
        if (modeOverdue != null && modeOverdue.isChecked()) return WidgetHelper.MODE_OVERDUE;
        if (modeProgress != null && modeProgress.isChecked()) return WidgetHelper.MODE_PROGRESS;
        return WidgetHelper.MODE_OPEN;
    }

    /**
     * Draws the swatch as an outlined oval in its own color; a tap copies the color into the
     * background or text field, depending on isBg.
     */
    private void setupColorPreset(int viewId, String color, boolean isBg) {
        View preset = findViewById(viewId);
        // Preset ids absent from the layout are skipped without error.
        if (preset == null) return;

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor(color));
        circle.setStroke(2, Color.parseColor("#CBD5E1"));
        preset.setBackground(circle);

        preset.setOnClickListener(v -> {
            if (isBg) {
                selectedBgColor = color;
                colorInput.setText(selectedBgColor);
                updateColorPreview(colorPreview, selectedBgColor);
            } else {
                selectedTextColor = color;
                textColorInput.setText(selectedTextColor);
                updateColorPreview(textColorPreview, selectedTextColor);
            }
        });
    }

    private void bindColorInput(EditText input, View preview, boolean isBg) {
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so partial input like "#FF" reaches updateColorPreview,
                // which leaves the last valid preview in place.
                String c = s.toString().trim();
                updateColorPreview(preview, c);
                if (isBg) selectedBgColor = c;
                else selectedTextColor = c;
            }
            public void afterTextChanged(Editable s) { }
        });
    }

    private void updateColorPreview(View preview, String color) {
        if (preview == null) return;
        // Adds a missing '#', so "FFFFFF" and "#FFFFFF" render the same; the corner radius (6dp)
        // and stroke (1dp) are scaled by display density.
        String value = color.startsWith("#") ? color : "#" + color;
        try {
            GradientDrawable rounded = new GradientDrawable();
            rounded.setShape(GradientDrawable.RECTANGLE);
            rounded.setCornerRadius(6f * getResources().getDisplayMetrics().density);
            rounded.setColor(Color.parseColor(value));
            rounded.setStroke(
                    Math.round(1f * getResources().getDisplayMetrics().density),
                    Color.parseColor("#94A3B8"));
            preview.setBackground(rounded);
        } catch (Exception ignored) { }
    }

    private void updateFontLabel(int size) {
        fontLabel.setText(getString(R.string.widget_font_size, size));
    }

    private void updateOpacityLabel(int opacity) {
        opacityLabel.setText(getString(R.string.widget_opacity, opacity));
    }

    /**
     * Adds a missing '#', so "0f172a" becomes "#0f172a"; the parseColor result is discarded
     * because the call only serves to throw on an invalid value.
     */
    private String parseAndValidateColor(EditText input) {
        String value = input.getText().toString().trim();
        if (!value.startsWith("#")) value = "#" + value;
        Color.parseColor(value);
        return value;
    }

    private void saveAndFinish() {
        // Converts progress back to a font size with the same +12 offset used in onCreate.
        int fontSize = fontSeek.getProgress() + 12;
        int opacity = opacitySeek.getProgress();

        String bgColor;
        String textColor;
        // Both colors are checked before anything is written; if either fails, a toast is shown
        // and the screen stays open for correction.
        try {
            bgColor = parseAndValidateColor(colorInput);
            textColor = parseAndValidateColor(textColorInput);
        } catch (Exception e) {
            Toast.makeText(this, R.string.widget_invalid_color, Toast.LENGTH_SHORT).show();
            return;
        }

        // Without a widget id nothing is saved, and the result stays RESULT_CANCELED.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        WidgetHelper.saveAppearance(this, appWidgetId, fontSize, bgColor, textColor, opacity);
        // The filter is saved only when the mode views were found; otherwise only the appearance
        // is stored.
        if (modeOpen != null && labelSpinner != null) {
            String mode = selectedFilterMode();
            String labelId = "";
            if (filterByLabel != null && filterByLabel.isChecked()) {
                int pos = labelSpinner.getSelectedItemPosition();
                // An empty spinner reports position -1, so labelId stays "", and an empty id means
                // the filter is not limited to any label.
                if (pos >= 0 && pos < labelIds.size()) labelId = labelIds.get(pos);
            }
            WidgetHelper.saveFilter(this, appWidgetId, mode, labelId);
        }
        // Redraws the widget immediately so the new settings show before the activity closes.
        WidgetHelper.updateAppWidget(
                this,
                AppWidgetManager.getInstance(this),
                appWidgetId);

        // The app-widget configuration contract expects RESULT_OK with the widget id before the
        // host keeps the widget.
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, result);
        finish();
    }
}
