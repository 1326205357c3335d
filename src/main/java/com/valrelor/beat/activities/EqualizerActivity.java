/*
 * Shows and edits the shared audio effect settings: an on/off switch, a preset list, five
 * equalizer band sliders, and bass boost and surround strength sliders. onCreate binds the views,
 * reuses or creates the shared AudioEffectHelper.instance, and copies its enabled flag, preset and
 * stored levels into the controls. Each control listener writes its value to a named preference
 * file and updates the matching helper field. When the helper holds an audio track, the listener
 * also pushes the value to the live effect, or creates that effect first. A draw hook on the
 * slider panel paints grid lines between the bars.
 */
package com.valrelor.beat.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.valrelor.beat.R;
import com.valrelor.beat.audio.AudioEffectHelper;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.DrawableLinearLayout;
import com.valrelor.beat.widgets.TitleView;
import com.valrelor.beat.widgets.VerticalSeekBar;

public class EqualizerActivity extends BeatActivity {

    private TitleView titleView;
    private CheckBox cbxOnOff;
    Spinner spinnerPresets;
    DrawableLinearLayout seekbarPanel;
    /**
     * Order runs from low to high frequency as bound in onCreate, and the loops below index
     * exactly five bands against the helper's bandLevels.
     */
    VerticalSeekBar[] bandBars = new VerticalSeekBar[5];
    private VerticalSeekBar bassBoostBar;
    private VerticalSeekBar surroundBar;
    /**
     * Overlay shown while effects are off; its click listener swallows taps so the controls
     * beneath cannot be changed.
     */
    View layoutBlanket;
    AudioEffectHelper audioEffectHelper;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_equalizer);

        titleView = (TitleView) findViewById(R.id.title_view);
        cbxOnOff = (CheckBox) findViewById(R.id.cbx_equalizer_on_off);
        spinnerPresets = (Spinner) findViewById(R.id.spinner_presets);
        seekbarPanel = (DrawableLinearLayout) findViewById(R.id.seekbar_layout);
        bandBars[0] = (VerticalSeekBar) findViewById(R.id.seekbar_60_hz);
        bandBars[1] = (VerticalSeekBar) findViewById(R.id.seekbar_230_hz);
        bandBars[2] = (VerticalSeekBar) findViewById(R.id.seekbar_910_hz);
        bandBars[3] = (VerticalSeekBar) findViewById(R.id.seekbar_4_khz);
        bandBars[4] = (VerticalSeekBar) findViewById(R.id.seekbar_14_khz);
        bassBoostBar = (VerticalSeekBar) findViewById(R.id.seekbar_bass_boost);
        surroundBar = (VerticalSeekBar) findViewById(R.id.seekbar_surround_sound);
        layoutBlanket = findViewById(R.id.layout_blanket);

        titleView.setDrawerButtonBack();
        titleView.setTitleText(R.string.equalizer);

        // Reuses the helper held in the static field so this screen edits that same state; a new
        // one is created for this activity only when none exists yet.
        if (AudioEffectHelper.instance == null) AudioEffectHelper.instance = AudioEffectHelper.newInstance(this, null);
        audioEffectHelper = AudioEffectHelper.instance;

        // 이펙터를 사용하지 않을 경우, 화면 컨트롤 비활성화
        boolean equalizerEnabled = audioEffectHelper.enabled;
        layoutBlanket.setVisibility(equalizerEnabled ? View.GONE : View.VISIBLE);
        cbxOnOff.setChecked(equalizerEnabled);

        // preset -1 means custom levels, shown as the last spinner entry
        short preset  = audioEffectHelper.preset;
        spinnerPresets.setSelection((preset == -1 ? 10 : (int)preset));

        titleView.drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        // An empty handler still consumes clicks, keeping taps from reaching the controls under
        // the overlay.
        layoutBlanket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        // Registered after setChecked above, so only later changes reach it. Off releases the live
        // effects and on creates any that are missing, but only when the helper has an audio
        // track; with no track, only the saved flag and the helper field change.
        cbxOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                layoutBlanket.setVisibility(checked ? View.GONE : View.VISIBLE);

                AudioEffectHelper helper = audioEffectHelper;
                SharedPreferences pref = helper.getPreferences("effect.global.pref");
                pref.edit().putBoolean("enabled", checked).commit();
                helper.enabled = checked;

                if (helper.audioTrack != null) {
                    if (!checked) {
                        helper.release();
                    } else {
                        if (helper.equalizer == null) helper.initEqualizer();
                        if (helper.bassBoost == null) helper.initBassBoost();
                        if (helper.virtualizer == null) helper.initVirtualizer();
                    }
                }

                // The warning dialog appears every time effects are switched on, not only the
                // first time.
                if(checked){
                    BeatAlertDialog.Builder dlg = new BeatAlertDialog.Builder(EqualizerActivity.this);
                    dlg.setTitle(R.string.equalizer_warning_title);
                    dlg.setMessage(R.string.equalizer_warning_message);
                    dlg.setPositiveButton(R.string.general_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dlg.show();
                }
            }
        });

        // Positions 0 to 9 apply a built-in preset and then copy the helper's resulting bandLevels
        // onto the sliders; position 10, the custom entry, changes nothing here, so the current
        // levels stay.
        spinnerPresets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position < 10) {
                    audioEffectHelper.setEqualizerPreset((short) position);
                    for (short i = 0; i < 5; i++) {
                        // Progress is the band level shifted by 1500, so a level of -300 shows as
                        // 1200. Each call fires the band listener as a non-user change, which
                        // saves and applies the level.
                        bandBars[i].setProgress(audioEffectHelper.bandLevels[i] + 1500);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        for (short i = 0; i < 5; i++) {

            final short index = i;

            bandBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only a drag by the user switches the spinner to the custom entry;
                    // setProgress calls from the preset handler and from onCreate skip this, so
                    // the chosen preset stays selected.
                    if (fromUser) {
                        spinnerPresets.setSelection(10);
                        audioEffectHelper.setEqualizerPreset((short) -1);
                    }

                    // Unlike the strength sliders, the save and apply below also run for non-user
                    // changes, so startup and preset changes rewrite every band_level_N
                    // preference.
                    AudioEffectHelper helper = audioEffectHelper;
                    // Undoes the 1500 offset, so progress 0..3000 gives -1500..1500. For example,
                    // progress 1800 stores 300 under band_level_(index+1), with keys numbered from
                    // 1.
                    short level = (short) (progress - 1500);
                    SharedPreferences pref = helper.getPreferences("effect.equalizer.pref");
                    pref.edit().putInt("band_level_" + (index + 1), level).commit();
                    helper.bandLevels[index] = level;

                    // The live equalizer is touched only with a track and effects enabled;
                    // otherwise the level is just saved in the preferences and the helper.
                    if (helper.audioTrack != null && helper.enabled) {
                        if (helper.equalizer == null) helper.initEqualizer();
                        // A band or level the equalizer rejects is logged instead of thrown, so
                        // the saved value stays even if the device refuses it.
                        try {
                            helper.equalizer.setBandLevel(index, level);
                        } catch (IllegalArgumentException e) {
                            System.err.println("Equalizer.setBandLevel failed: " + e);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }

        // Surround and bass boost respond only to user drags, so the initial setProgress calls
        // below neither save nor apply. The strength goes into the helper field first; when no
        // effect exists yet, initVirtualizer is called in place of setting the value.
        surroundBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    AudioEffectHelper helper = audioEffectHelper;
                    short strength = (short) progress;
                    SharedPreferences pref = helper.getPreferences("effect.virtualizer.pref");
                    pref.edit().putInt("strength", strength).commit();
                    helper.virtualizerStrength = strength;

                    if (helper.audioTrack != null) {
                        if (helper.virtualizer == null) helper.initVirtualizer();
                        else helper.safeSetValueVirtualizer(strength);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Same flow as surround, using the bass boost preference file, helper field and init call.
        bassBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    AudioEffectHelper helper = audioEffectHelper;
                    short strength = (short) progress;
                    SharedPreferences pref = helper.getPreferences("effect.bassboost.pref");
                    pref.edit().putInt("strength", strength).commit();
                    helper.bassBoostStrength = strength;

                    if (helper.audioTrack != null) {
                        if (helper.bassBoost == null) helper.initBassBoost();
                        else helper.safeSetValueBass(strength);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Ranges are set after the listeners are attached, so each band setProgress here fires the
        // band listener. Bands use 0..3000 around the 1500 midpoint, while both strength sliders
        // use 0..1000 with progress equal to strength.
        for (short i = 0; i < 5; i++) {
            bandBars[i].setMax(3000);
            bandBars[i].setProgress(audioEffectHelper.bandLevels[i] + 1500);
        }

        surroundBar.setMax(1000);
        surroundBar.setProgress(audioEffectHelper.virtualizerStrength);
        bassBoostBar.setMax(1000);
        bassBoostBar.setProgress(audioEffectHelper.bassBoostStrength);

        seekbarPanel.setOnDrawListener(new DrawableLinearLayout.OnDrawListener() {

            private Paint paint = new Paint();

            @Override
            public void onDraw(Canvas canvas) {
                // One dp in pixels; the same width also sets the vertical inset and the offset
                // between the two lines of each pair.
                paint.setStrokeWidth(ScreenUtil.toPx(1.0f));

                // Right edge of the previous bar. Lines fill only the gaps between neighbouring
                // bars, so the first child draws nothing.
                int lastBarX = 0;

                for (int i = 0; i < seekbarPanel.getChildCount(); i++) {
                    ViewGroup barPanel = (ViewGroup) seekbarPanel.getChildAt(i);
                    View barLayout = barPanel.getChildAt(0);

                    // Child coordinates are relative to their parent, so the panel and bar offsets
                    // are added to get positions inside seekbarPanel.
                    int barX = (int) (barPanel.getX() + barLayout.getX());
                    int barY = (int) (barPanel.getY() + barLayout.getY());
                    int barW = barLayout.getWidth();
                    int barH = barLayout.getHeight();

                    // Moves the grid 15dp below the top of the bar layout.
                    barY += ScreenUtil.toPx(15.0f);

                    if(i > 0) {
                        int startY = (int) (barY + paint.getStrokeWidth() * 2);
                        int endY = (int) (barY + barH - paint.getStrokeWidth() * 2);
                        // Five rows spaced down the height with none at the bottom: with startY
                        // 100 and endY 600, deltaY is 100 and rows fall at 100, 200, 300, 400 and
                        // 500.
                        float deltaY = (endY - startY) / 5.0f;

                        for (int j = 0; j < 5; j++) {
                            int y = (int) (startY + j * deltaY);
                            // toPx(-1) is negative, so each line starts 1dp left of the previous
                            // bar's right edge and ends 1dp past this bar's left edge, slightly
                            // overlapping both.
                            int fromX = lastBarX + ScreenUtil.toPx(-1.0f);
                            int toX = barX - ScreenUtil.toPx(-1.0f);

                            paint.setColor(Color.parseColor("#e6eaed"));
                            canvas.drawLine(fromX, y, toX, y, paint);

                            // The second line of each pair sits one stroke width lower, in a
                            // different shade.
                            y += paint.getStrokeWidth();

                            paint.setColor(Color.parseColor("#e0e1e5"));
                            canvas.drawLine(fromX, y, toX, y, paint);
                        }
                    }

                    lastBarX = barX + barW;
                }
            }
        });
    }

}
