/*
 * Shows an editable profile sheet as a frameless dialog fragment over the user record loaded in
 * onCreate: picture, name, nickname (stored as the description), gender, age and an
 * adult-verification entry. Each text, age or gender edit first writes into the shared currentUser
 * object and then sends it through UserResolver.updateUser, and ProfileUpdateCallback refreshes
 * the shown values and toasts once the request finishes. Picture changes go through PhotoChooser,
 * are uploaded as a stream, and reach the image view through an EventBus event this fragment
 * receives between onCreate and onDestroy. onActivityResult hides the verification entry after a
 * successful request 19 and passes results on to the active PhotoChooser.
 */
package com.valrelor.beat.preference;


import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.AdultVerificationActivity;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.dialogs.BeatDialogFragment;
import com.valrelor.beat.dialogs.PhotoChooser;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.TimeUtil;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.CircleImageView;
import com.valrelor.beat.widgets.InputAgeButton;
import com.valrelor.beat.widgets.InputAgeListDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ProfileSettingDialog extends BeatDialogFragment {
    BeatActivity context;
    /**
     * Single user record shared with ProfileUpdateCallback; editors write into this object before
     * calling updateUser, so the callback reads the new values back from it.
     */
    UserContent currentUser;
    /**
     * Kept so onActivityResult can forward results to the chooser opened by the picture button;
     * null until that button is first pressed.
     */
    PhotoChooser photoChooser;

    /**
     * Stays -1 until setCurrentAge finds a birth date.
     */
    private int age = -1; //나이

    private LinearLayout changeNicknameBtn;
    private LinearLayout changeNameBtn;
    private FrameLayout changePictureBtn;
    private CircleImageView pictureView;
    private InputAgeButton ageInputButton;
    private View verifyAdultBtn;


    private RadioGroup genderGroup;
    private RadioButton femaleBtn;
    private RadioButton maleBtn;

    private TextView valueMain;
    private TextView valueSecondary;

    @Override
    public final void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is shown embedded rather than as a dialog, and
        // the window changes are skipped then.
        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            // Half-strength dim; dimAmount only takes effect together with the FLAG_DIM_BEHIND
            // flag set on the next line.
            params.dimAmount = 0.5f;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialogWindow.setAttributes(params);
            dialogWindow.setWindowAnimations(R.style.PopUpDialogWindowAnimation);
        }
    }

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vLayout = inflater.inflate(R.layout.dialog_edit_profile, container, false);

        //프로필 사진
        changePictureBtn = (FrameLayout) vLayout.findViewById(R.id.btn_change_picture);
        pictureView = (CircleImageView) vLayout.findViewById(R.id.current_user_picture);

        //이름
        changeNameBtn = (LinearLayout) vLayout.findViewById(R.id.btn_change_name);
        valueMain = (TextView) vLayout.findViewById(R.id.value_main);

        //닉네임
        changeNicknameBtn = (LinearLayout) vLayout.findViewById(R.id.btn_change_nickname);
        valueSecondary = (TextView) vLayout.findViewById(R.id.value_secondary);

        //성별
        genderGroup = (RadioGroup) vLayout.findViewById(R.id.gender_group);
        maleBtn = (RadioButton) vLayout.findViewById(R.id.btn_male);
        femaleBtn = (RadioButton) vLayout.findViewById(R.id.btn_female);
        // Any value other than exactly "male" checks the female button. These initial checks run
        // before the change listener is attached below, so they send no update.
        final String userGender = currentUser.getGender();
        if (userGender.equals("male")) {
            maleBtn.setChecked(true);
        } else {
            femaleBtn.setChecked(true);
        }

        //나이
        ageInputButton = (InputAgeButton) vLayout.findViewById(R.id.dialog_edit_profile_input_age_btn);
        // Hidden in the global version or once the user has parental advisory set; otherwise shown
        // until a successful verification result hides it in onActivityResult.
        verifyAdultBtn = vLayout.findViewById(R.id.btn_adult_verification);

        setMainValue(currentUser.getName());
        setSecondaryValue(currentUser.getDescription());


        // Needs ageInputButton found above; with no birth date the button keeps its own default
        // and age stays -1.
        setCurrentAge();

        //성인 인증
        verifyAdultBtn.setVisibility(BeatPreference.isGlobalVersion() || currentUser.getParentalAdvisory() ? View.GONE : View.VISIBLE);

        ImageLoader.getInstance().displayImage(currentUser.getPictureUrl(), pictureView);

        verifyAdultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(context, AdultVerificationActivity.class);
                // Request code 19 is matched in onActivityResult.
                startActivityForResult(intent, 19);
            }
        });

        changePictureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A new chooser on each press replaces the previous one, so onActivityResult only
                // forwards to the latest.
                photoChooser = new PhotoChooser(context, true);
                photoChooser.onCapturedListener = new PhotoChooser.OnCapturedListener() {
                    @Override public void onCaptured(final File file, final Bitmap bitmap) {
                        final BeatProgressDialog progressDialog = new BeatProgressDialog(context);
                        // Cancelable so the user can leave a slow upload; the upload callbacks
                        // check isShowing before dismissing.
                        progressDialog.setCancelable(true);
                        progressDialog.show();

                        ContentResolver cr = BeatApp.getInstance().getContentResolver();
                        final Uri fileUri = Uri.fromFile(file);
                        final String mimeType = BeatUtil.getMimeType(file.getPath());
                        final InputStream istream;
                        try {
                            // The stream is owned here and is closed on each path below: directly
                            // for the null-user and empty-file cases, otherwise inside the upload
                            // callbacks.
                            istream = cr.openInputStream(fileUri);
                        } catch (FileNotFoundException e) {
                            Log.e("ProfileSettingActivity", e.getMessage(), e);
                            progressDialog.dismiss();
                            BeatToastDialog.showErrorShort(getString(R.string.change_user_picture_failure));
                            return;
                        }
                        // With no current user the stream is just closed and nothing is uploaded.
                        if (currentUser == null) {
                            try {
                                istream.close();
                            } catch (IOException e) {
                                Log.e("ProfileSettingActivity", e.getMessage(), e);
                            }
                        } else if (file.length() <= 0) {
                            // A zero-length file is handled like an open failure: stream closed,
                            // progress dismissed, error toast.
                            try {
                                istream.close();
                            } catch (IOException e) {
                                Log.e("ProfileSettingActivity", e.getMessage(), e);
                            }
                            progressDialog.dismiss();
                            BeatToastDialog.showErrorShort(getString(R.string.change_user_picture_failure));
                        } else {
                            // The length passed is file.length(), which the check above guarantees
                            // is positive.
                            UserResolver.i(BeatApp.getInstance()).setUserPicture(istream, file.length(), mimeType, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                @Override public void onSuccess(final Object result) {
                                    // If closing fails the change is reported as a failure, and
                                    // the event and success toast are skipped.
                                    try {
                                        istream.close();
                                    }
                                    catch (IOException e) {
                                        Log.e("ProfileSettingActivity", e.getMessage(), e);
                                        BeatToastDialog.showErrorShort(getString(R.string.change_user_picture_failure));
                                        return;
                                    }
                                    // The chooser's bitmap is broadcast rather than set directly;
                                    // onEventMainThread here and any other subscriber update their
                                    // picture from it.
                                    EventBus.getDefault().post(new Events.OnUserPictureChangedEvent(bitmap, currentUser.getUserId()));
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    BeatToastDialog.showToastShort(getString(R.string.change_user_picture_success));
                                }

                                @Override public void onError(final Throwable e) {
                                    try {
                                        istream.close();
                                    } catch (IOException ioe) {
                                        Log.e("ProfileSettingActivity", ioe.getMessage(), ioe);
                                    }
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    BeatToastDialog.showErrorShort(getString(R.string.change_user_picture_failure));
                                }
                            });
                        }
                    }
                };
                // The pick result comes back through onActivityResult, which forwards it to this
                // chooser.
                photoChooser.showAlbum(context);
            }
        });

        changeNicknameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater vi = LayoutInflater.from(context);
                // One input layout serves both text editors; here only the description field is
                // shown.
                final View vLayout = vi.inflate(R.layout.dialog_input_name, null);
                final EditText inputName = (EditText) vLayout.findViewById(R.id.input_name);
                final EditText inputDescription = (EditText) vLayout.findViewById(R.id.input_description);

                inputName.setVisibility(View.GONE);
                inputDescription.setVisibility(View.VISIBLE);
                inputDescription.setText(currentUser.getDescription());

                BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(context);
                builder.setView(vLayout);
                builder.setTitle(R.string.settings_change_nickname);
                builder.setNeutralButton(R.string.done, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // The nickname is stored as the user's description. An empty value
                                // is accepted and makes setSecondaryValue show the placeholder
                                // prompt.
                                final String newNickName = inputDescription.getText().toString().trim();
                                currentUser.setDescription(newNickName);
                                // ProfileUpdateCallback dismisses this input dialog after either
                                // result.
                                UserResolver.i(context).updateUser(currentUser, new ProfileUpdateCallback(ProfileSettingDialog.this, R.string.edit_user_nick_success, dialog, R.string.edit_user_nick_failure));
                            }
                        });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        changeNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater vi = LayoutInflater.from(context);
                final View vLayout = vi.inflate(R.layout.dialog_input_name, null);
                final EditText inputName = (EditText) vLayout.findViewById(R.id.input_name);
                final EditText inputDescription = (EditText) vLayout.findViewById(R.id.input_description);

                inputName.setVisibility(View.VISIBLE);
                inputDescription.setVisibility(View.GONE);
                inputName.setText(currentUser.getName());

                BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(context);
                builder.setView(vLayout);
                builder.setTitle(R.string.settings_change_name);
                builder.setNeutralButton(R.string.done, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                final String newName = inputName.getText().toString().trim();
                                // Names that are empty after trimming are rejected before
                                // currentUser is touched, unlike the nickname.
                                if (TextUtils.isEmpty(newName)) {
                                    BeatToastDialog.showErrorShort(getString(R.string.error_user_name_must_specified));
                                } else {
                                    currentUser.setName(newName);
                                    UserResolver.i(context).updateUser(currentUser, new ProfileUpdateCallback(ProfileSettingDialog.this, R.string.edit_user_name_success, dialog, R.string.edit_user_name_failure));
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        ageInputButton.setExternalOnClickListener(new InputAgeListDialog.OnAgeItemClickListener() {
            @Override public void onClick(final int which) {
                // which is taken as the age to turn into a birth year; there is no input dialog
                // here, so the callback gets null and dismisses nothing.
                currentUser.setBirthDate(TimeUtil.getYearFromAge(which));
                UserResolver.i(context).updateUser(currentUser, new ProfileUpdateCallback(ProfileSettingDialog.this, R.string.edit_user_age_success, null, R.string.edit_user_age_fail));
            }
        });

        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                currentUser.setGender((checkedId == R.id.btn_male) ? "male" : "female");
                // Null callback: gender changes give no toast and no refresh.
                UserResolver.i(context).updateUser(currentUser, null);
            }
        });

        return vLayout;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.ProfileSettingsTheme);

        // Loaded here because onCreate runs before onCreateView, which reads this user straight
        // away.
        currentUser = UserResolver.i(context).getCurrentUser();

        // Paired with unregister in onDestroy; needed for onEventMainThread to receive picture
        // changes.
        EventBus.getDefault().register(this);
    }

    @Override public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Called before the dialog's content is set, as requestWindowFeature requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        // Transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public void setMainValue(final String value)
    {
        // The views are null before onCreateView, so a call arriving earlier changes nothing.
        if (valueMain != null) {
            valueMain.setText(value);
            valueMain.setVisibility(View.VISIBLE);
        }
    }

    public void setSecondaryValue(final String value)
    {
        if (valueSecondary != null) {
            // Null or empty descriptions show the set-nickname prompt instead.
            valueSecondary.setText(TextUtils.isEmpty(value) ? getString(R.string.settings_profile_set_nickname) : value);
            valueSecondary.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Package-private so ProfileUpdateCallback can refresh the age after an update; it uses
     * ageInputButton, so onCreateView must have run.
     */
    void setCurrentAge() {
        if (currentUser != null && currentUser.getBirthDate() != null) {
            age = TimeUtil.getAge(currentUser.getBirthDate());
            ageInputButton.setAge(age);
        }
    }

    @Override public final void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @SuppressWarnings("unused")
    public final void onEventMainThread(Events.OnUserPictureChangedEvent e) {
        // EventBus calls this on the main thread, as the method name asks, so the view can be
        // touched directly.
        pictureView.setImageBitmap(e.bitmap);
    }

    @Override public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 19: adult verification request
        if( 19 == requestCode ) {
            if( Activity.RESULT_OK == resultCode ) {
                verifyAdultBtn.setVisibility(View.GONE);
            }
        }
        // The parent handler is reached only when a chooser exists and reports the result as not
        // its own; request 19 also falls through to this check.
        if (photoChooser != null && !photoChooser.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
