/*
 * Tells the user the service is unavailable in their country and lets them send an inquiry with
 * their email address. It starts through createIntent with a country code extra and shows a
 * time-of-day background theme fetched from RadioService. It also builds a country name, device
 * model and OS string, which are pre-encoded into a mail link inside HTML text. The submit button
 * stays dimmed and disabled until the typed text, with spaces removed, matches an email pattern.
 * Submitting sends the address and country code, and a true result shows a dialog whose button
 * finishes the activity.
 */
package com.valrelor.beat.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrelor.beat.BeatSecurity;
import com.valrelor.beat.BeatSecurityFactory;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.BackgroundTheme;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatBackgroundView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class RestrictedCountryActivity extends BeatActivity {    
    private TextView txtRestrictedCountry;
    EditText restrictedInput;
    /**
     * Overwritten in onCreate by the intent extra, which may be null; TextUtils.isEmpty guards
     * both null and empty.
     */
    String currentCountryCode = "";
    private TextView btnSubmit;
    private TextView btnQuestion;
    private BeatBackgroundView themeBackground;
    /**
     * Stays empty when no code was passed or the locale gives no display country, and the message
     * then falls back to a generic phrase.
     */
    private String currentCountryName = "";
    private String currentVersionName = "";
    private String currentDevideModel = "";
    private String currentOS = "";

    /**
     * Puts the code under the same "country_code" key that onCreate reads back.
     */
    public static Intent createIntent(Context context, String countryCode) {
        Intent intent = new Intent(context, RestrictedCountryActivity.class);
        intent.putExtra("country_code", countryCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_restricted_country);
        txtRestrictedCountry = (TextView) findViewById(R.id.txt_restricted_this_country);
        themeBackground = (BeatBackgroundView) findViewById(R.id.theme_background);
        restrictedInput = (EditText) findViewById(R.id.restricted_input);
        btnSubmit = (TextView) findViewById(R.id.btn_restricted_submit);
        btnQuestion = (TextView) findViewById(R.id.btn_email_us);
        // Default image shown right away; it stays when the theme request brings no usable themes.
        themeBackground.setImageResource(R.drawable.bg_register);
        RadioService service = new RadioService(this);
        then(service.getBackgroundThemes(), new CompleteCallback<List<BackgroundTheme>>() {
            @Override
            protected void onSuccess(List<BackgroundTheme> themes) {
                if (themeBackground == null) {
                    return;
                }
                themeBackground.setBackgroundThemes(themes);
                BeatBackgroundView view = themeBackground;
                // With no themes on the view, the default image is set and no theme is chosen.
                if (view.themes == null) {
                    view.setImageResource(R.drawable.bg_register);
                    return;
                }

                // pick the theme whose hour range contains the current hour
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                BackgroundTheme current = null;
                Iterator<BackgroundTheme> iterator = view.themes.iterator();
                // Themes are tested in list order and the first match wins, so with overlapping
                // ranges the earlier theme is used. For a 22..5 theme, hour 2 takes the wrapping
                // branch and matches, while hour 12 matches neither side.
                while (iterator.hasNext()) {
                    BackgroundTheme theme = iterator.next();
                    int from = theme.from;
                    int to = theme.to;
                    boolean matches;
                    // Both ends are inclusive, so a 6..11 theme matches hours 6 through 11.
                    if (from <= to) {
                        matches = from <= hour && hour <= to;
                    } else {
                        // range wraps past midnight
                        matches = (from <= hour && hour <= 23) || (hour >= 0 && hour <= to);
                    }
                    if (matches) {
                        current = theme;
                        break;
                    }
                }
                // With no match, currentTheme stays null and the view keeps whatever image it
                // already shows.
                view.currentTheme = current;
                if (view.currentTheme != null) {
                    if (view.getDrawable() == null) {
                        view.setImageResource(R.drawable.bg_register);
                    }
                    List<String> urls = view.currentTheme.urls;
                    // Math.random() * size truncates to an index from 0 to size - 1, which picks
                    // one URL at random. That URL is then sized to the display's width and height.
                    String url = ImageHelper.getAlbumCoverUrlBySize(urls.get((int) (Math.random() * urls.size())),
                            ScreenUtil.getDisplaySize().x, ScreenUtil.getDisplaySize().y);
                    // Loads over the placeholder using the view's own display options.
                    ImageLoader.getInstance().displayImage(url, view, view.options.build());
                }
            }
        });

        currentCountryCode = getIntent().getStringExtra("country_code");

        // Get Current Device Information
        // name of the last field declared in Build.VERSION_CODES
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            currentVersionName = field.getName();
        }

        // get device model
        BeatSecurityFactory.createInstance(this);
        currentDevideModel = BeatSecurity.getModelName();

        // OS name + release version
        currentOS = currentVersionName + " (ver." + Build.VERSION.RELEASE + ")";

        if (!TextUtils.isEmpty(currentCountryCode)) {
            Locale loc = new Locale("", currentCountryCode);
            if (!TextUtils.isEmpty(loc.getDisplayCountry())) {
                loc = new Locale("", currentCountryCode);
                // The name is always taken in English, whatever the device language, and it is
                // what the mail text below carries.
                currentCountryName = loc.getDisplayCountry(Locale.ENGLISH);
            }
        }
        // Html.fromHtml renders markup from the string resource, with the literal "your country "
        // used when no name was resolved.
        txtRestrictedCountry.setText(Html.fromHtml(getString(R.string.restricted_this_country, TextUtils.isEmpty(currentCountryName) ? "your country " : currentCountryName)));

        // The values are pre-encoded for the link in restricted_email_us. Spaces become '+',
        // %0D%0A is CRLF, and &amp; and &#58; are HTML entities because the text goes through
        // Html.fromHtml. Example: "South Korea" becomes "South+Korea".
        String subject = String.format("Service+Inquiry+from+%s+&amp;", currentCountryName.replaceAll(" ", "+"));
        String messageBody = String.format("Country+&#58;+%s", currentCountryName.replaceAll(" ", "+")) + "%0D%0A"
                + String.format("Device+&#58;+%s", currentDevideModel.replaceAll(" ", "+")) + "%0D%0A"
                + String.format("Platform+&#58;+%s", currentOS.replaceAll(" ", "+")) + "%0D%0A";

        // Html.fromHtml returns a SpannableStringBuilder, so the cast to Spannable holds and the
        // spans below can be added.
        Spannable body = (Spannable) Html.fromHtml(getString(R.string.restricted_email_us, subject, messageBody));
        URLSpan[] urlSpans = body.getSpans(0, body.length(), URLSpan.class);
        // Each link gets an extra span over the same range that draws it pale gray with no
        // underline, while the URLSpan still handles taps.
        for (URLSpan span : urlSpans) {
            body.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.beat_pale_gray));
                }
            }, body.getSpanStart(span), body.getSpanEnd(span), 0);
        }

        // Without LinkMovementMethod the URL spans would not respond to taps.
        btnQuestion.setMovementMethod(LinkMovementMethod.getInstance());
        btnQuestion.setText(body);

        // Disabled until the first text change produces a valid address.
        refreshSubmitButton(false);
        restrictedInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String email = restrictedInput.getText().toString().trim();
                email = email.replaceAll(" ", "");
                refreshSubmitButton(Patterns.EMAIL_ADDRESS.matcher(email).matches());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same normalization as the watcher, so the address sent is the one that was
                // validated.
                String email = restrictedInput.getText().toString().trim();
                email = email.replaceAll(" ", "");
                RadioService service = new RadioService(RestrictedCountryActivity.this);
                then(service.sendServiceCountryInquiry(email, currentCountryCode), new CompleteCallback<Boolean>() {
                    @Override
                    protected void onSuccess(Boolean data) {
                        // Three outcomes: null finishes at once, false leaves the form as is, and
                        // true shows a dialog whose OK button dismisses it and finishes.
                        if (data == null) {
                            finish();
                            return;
                        }
                        if (!data) {
                            return;
                        }

                        BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(RestrictedCountryActivity.this);
                        builder.setTitle(R.string.restricted_dialog_title).setMessage(R.string.restricted_dialog_message)
                                .setNeutralButton(R.string.exit_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (dialog != null) dialog.dismiss();
                                        finish();
                                    }
                                }).show();
                    }

                    @Override
                    protected void onError(Throwable e) {
                        // Errors are only logged, and the screen stays open with the input intact.
                        Log.e("RestrictedCountry", "Error on RadioService#sendServiceCountryInquiry()", e);

                    }
                });
            }
        });
    }

    /**
     * Alpha mirrors the state: full when enabled, 20% when disabled.
     */
    final void refreshSubmitButton(boolean enabled) {
        btnSubmit.setEnabled(enabled);
        btnSubmit.setAlpha(enabled ? 1.f : 0.2f);
    }
}
