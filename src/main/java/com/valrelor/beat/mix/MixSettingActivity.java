/*
 * Lets the user name a mix and choose private or public, either for a new mix or for an existing
 * one. startForResult picks the mode: a new mix travels whole in the intent, and an existing one
 * by its id only. onCreate reads the extras, loads the mix if needed and fills the form. The save
 * button compares the form with the mix and then creates the mix, or finishes and sends an update.
 * saveAndFinish and finishWithoutChange end the screen with result 1 or 2.
 */
package com.valrelor.beat.mix;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.ShareOptionSelector;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;

public class MixSettingActivity extends BeatActivity {
    /**
     * True only when the intent carried a full mix as ContentValues under "mix".
     */
    boolean isNewMix = false;
    MixContent mix;
    private ShareOptionSelector shareOption;
    private TitleToolbar titleToolbar;
    private String mixId;
    private EditText etTitle;
    private TextView saveMixButton;
    /**
     * Set on the first successful saveAndFinish, so the change event and result are posted once
     * even if it is called again.
     */
    private boolean closed = false;

    public static void startForResult(Activity activity, MixContent mix) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, MixSettingActivity.class);
        // A mix with no id does not exist yet, so all its fields are passed; otherwise only the id
        // is sent and the screen loads the mix itself.
        if (mix.getId() == null) {
            intent.putExtra("mix", mix.getContentValues());
        } else {
            intent.putExtra("mix_id", mix.getId());
        }

        // The caller receives request code 2, with result 1 after a save or 2 when nothing
        // changed.
        activity.startActivityForResult(intent, 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final MixSettingActivity activity = this;
        super.onCreate(savedInstanceState);

        View contentView = getLayoutInflater().inflate(R.layout.activity_mix_setting, null);
        setContentView(contentView);

        titleToolbar = (TitleToolbar) contentView.findViewById(R.id.title_toolbar);
        titleToolbar.hideSearchButton();
        saveMixButton = (TextView) contentView.findViewById(R.id.btn_save_mix);
        saveMixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // Disabled at once to block repeat taps while a request runs. It is enabled again
                // only when the mix has not loaded yet and nothing is sent.
                activity.saveMixButton.setEnabled(false);

                if (activity.mix == null) {
                    activity.saveMixButton.setEnabled(true);
                    return;
                }

                boolean isModified = false;
                String title = activity.etTitle.getText().toString().trim();
                // The title is trimmed before comparing, so added outer spaces alone do not count
                // as a change.
                if (!activity.mix.getName().equals(title)) {
                    activity.mix.setName(title);
                    isModified = true;
                }

                final boolean sharePrivate = activity.shareOption.sharePrivate;
                // Compares the old private flag with the selector. Example: state "public" with
                // sharePrivate true gives false != true, so the mix counts as modified.
                if ("private".equals(activity.mix.getState()) != sharePrivate) {
                    isModified = true;
                }
                activity.mix.setState(sharePrivate ? "private" : "public");

                if (!isModified) {
                    activity.finishWithoutChange();
                    return;
                }

                if (activity.isNewMix) {
                    // A created mix triggers two events: status 3 here and status 2 inside
                    // saveAndFinish. Any error ends the screen with no change.
                    MixResolver.i(activity).createMix(activity.mix, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                            @Override
                            public void onSuccess(Object o) {
                                MixContent content = (MixContent) o;
                                Events.MixChangedEvent.post(content.getId(), content, 3);
                                activity.saveAndFinish(content);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e("MixSettingActivity", "Error on create mix", e);
                                BeatToastDialog.showError(R.string.store_mix_failed);

                                activity.finishWithoutChange();
                            }
                    })
                    .setupDeferredProgressIndicator(activity, 50L);
                    return;
                }

                // For an existing mix the screen finishes with the edited mix before the update is
                // sent. A failed update therefore shows only the error toast, since result 1 has
                // already been set.
                if (!activity.isNewMix) {
                    activity.saveAndFinish(activity.mix);
                }

                MixResolver.i(activity).updateMix(activity.mix, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        @Override
                        public void onSuccess(Object o) {
                            MixContent content = (MixContent) o;
                            if (content != null && activity.isNewMix) {
                                activity.saveAndFinish(activity.mix);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("MixSettingActivity", "Error on update mix", e);
                            BeatToastDialog.showError(R.string.store_mix_failed);

                            if (activity.isNewMix) {
                                activity.finishWithoutChange();
                            }
                        }
                    });
            }
        });

        etTitle = (EditText) findViewById(R.id.title);
        shareOption = (ShareOptionSelector) findViewById(R.id.share_option);

        findViewById(R.id.title_container).requestFocus();

        final Intent intent = getIntent();
        mixId = intent.getStringExtra("mix_id");
        ContentValues mixContentValues = intent.getParcelableExtra("mix");
        // The mode depends only on the "mix" extra; an intent with just "mix_id" opens the edit
        // mode, where the share option is hidden.
        isNewMix = (mixContentValues != null);
        if (isNewMix) {
            mix = new MixContent(mixContentValues);
        }

        if (!isNewMix) {
            titleToolbar.setTitle(getString(R.string.option_label_edit_mix));
            shareOption.setVisibility(View.GONE);
        } else {
            titleToolbar.setTitle(getString(R.string.option_label_create_mix));
        }

        // In edit mode the form stays empty until getMix returns. Until then mix is null, and the
        // save button ignores taps.
        if (mixId != null) {
            MixResolver resolver = MixResolver.i(this);
            resolver.getMix(mixId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object o) {
                    MixContent content = (MixContent) o;
                    activity.mix = content;
                    activity.update();
                }

                @Override
                public void onError(Throwable e) {
                    BeatToastDialog.showError(R.string.get_mix_failed);
                }
            });
        } else {
            update();
        }
    }

    private void update() {
        assert mix != null;

        etTitle.setText(mix.getName());
        // The selector gets the opposite of isPublic, so a mix that is not public shows as
        // private.
        shareOption.setPrivate(!mix.isPublic());
    }

    final void saveAndFinish(MixContent savedMix) {
        if (savedMix == null) {
            finishWithoutChange();
            return;
        }

        Intent data = new Intent();
        data.putExtra("mix_id", savedMix.getId());
        if (!closed) {
            closed = true;

            Events.MixChangedEvent.post(savedMix.getId(), savedMix, 2);

            // Result 1 carries the saved mix's id under "mix_id" for the caller.
            setResult(1, data);
            finish();
        }

        // A new mix goes straight on to adding tracks. This runs even when closed was already set.
        if (isNewMix) {
            TrackAddActivity.startForMix(this, savedMix);
        }
    }

    final void finishWithoutChange() {
        // Result 2 tells the caller nothing was saved; back presses end up here too.
        setResult(2);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithoutChange();
    }
}
