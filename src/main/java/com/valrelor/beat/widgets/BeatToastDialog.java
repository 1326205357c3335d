/*
 * Shows a message as a dialog fragment pinned to the top of the most recently shown activity, with
 * a type icon, a title, an optional body, a close button and a timed auto-dismiss. Each static
 * helper fills a ToastContent and ends in the synchronized showToast(activity, content). That
 * method removes an earlier toast in the same fragment manager before adding the new one, or falls
 * back to BeatToast.showTextNoDuplicate when there is no activity or fragment manager. The content
 * travels as a parcelable argument and is read back in onCreateView. onCreateView also starts the
 * dismiss timer and wires clicks that run toastCallback, start the content's intent and close the
 * dialog.
 */
package com.valrelor.beat.widgets;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.dialogs.BeatDialogFragment;
import com.valrelor.beat.provider.contents.ToastContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.ScreenObserver;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows DialogFragment as Toast dialog.
 */
public final class BeatToastDialog extends BeatDialogFragment {

    private ImageView typeImage;
    private TextView titleTextView;
    private TextView bodyTextView;
    private View btnDialogClose;
    private View toastWrapper;
    private View view;

    /**
     * Milliseconds before auto-dismiss: 3000 by default, 4500 for ERROR, and replaced by any
     * positive exposureTime carried in the content.
     */
    private int exposureTime = 3000;
    /**
     * Optional hook run when the toast body is tapped, before the content's intent is started. It
     * is set directly on the instance and is not carried in the arguments.
     */
    public View.OnClickListener toastCallback;
    ToastContent toastContent;
    private static final String ARG_TOAST_CONTENT = "toast_content";
    // The dialog added last; its add may still be pending, so a lookup by tag misses it.
    private static BeatToastDialog lastDialog;

    /**
     * Overloads that take an int resolve the string resource through the BeatApp instance, so they
     * need no activity context.
     */
    public static BeatDialogFragment showToast(int message) {
        ToastContent toastContent = new ToastContent();
        toastContent.title = BeatApp.getInstance().getResources().getString(message);

        return showToast(ScreenObserver.getRecentShownActivity(), toastContent);
    }


    public static BeatDialogFragment showToast(String message) {
        ToastContent toastContent = new ToastContent();
        toastContent.title = message;

        return showToast(ScreenObserver.getRecentShownActivity(), toastContent);
    }


    public static BeatDialogFragment showToast(String title, String body) {
        ToastContent toastContent = new ToastContent();
        toastContent.title = title;
        toastContent.body = body;

        return showToast(ScreenObserver.getRecentShownActivity(), toastContent);
    }


    @SuppressWarnings("UnusedDeclaration")
    public static BeatDialogFragment showToast(BeatActivity activity, String message) {
        ToastContent toastContent = new ToastContent();
        toastContent.title = message;

        return showToast(activity, toastContent);
    }


    /**
     * The short variants set a 2500 ms display time through setExposureTime, and its result
     * replaces the local content.
     */
    public static BeatDialogFragment showToastShort(String message) {
        ToastContent toastContent = new ToastContent();
        toastContent.title = message;
        toastContent = toastContent.setExposureTime(2500);

        return showToast(ScreenObserver.getRecentShownActivity(), toastContent);
    }

    public static BeatDialogFragment showError(String message) {
        // The ERROR type selects the error icon and the 4500 ms default in onCreateView. With no
        // activity available, it selects the long red BeatToast instead.
        ToastContent toastContent = new ToastContent(ToastContent.TYPE.ERROR);
        toastContent.title = message;

        return showToast(ScreenObserver.getRecentShownActivity(), toastContent);
    }

    public static BeatDialogFragment showError(int message) {
        ToastContent toastContent = new ToastContent(ToastContent.TYPE.ERROR);
        toastContent.title = BeatApp.getInstance().getResources().getString(message);

        return showToast(ScreenObserver.getRecentShownActivity(), toastContent);
    }


    public static BeatDialogFragment showError(String title, String body) {
        ToastContent toastContent = new ToastContent(ToastContent.TYPE.ERROR);
        toastContent.title = title;
        toastContent.body = body;

        return showToast(ScreenObserver.getRecentShownActivity(), toastContent);
    }


    public static BeatToastDialog showError(BeatActivity activity, String message) {
        ToastContent toastContent = new ToastContent(ToastContent.TYPE.ERROR);
        toastContent.title = message;

        return showToast(activity, toastContent);
    }

    public static BeatDialogFragment showErrorShort(String message) {
        ToastContent toastContent = new ToastContent(ToastContent.TYPE.ERROR);
        toastContent.title = message;
        toastContent = toastContent.setExposureTime(2500);

        return showToast(ScreenObserver.getRecentShownActivity(), toastContent);
    }

    public static BeatToastDialog showToast(ToastContent toastContent) {
        return showToast(ScreenObserver.getRecentShownActivity(), toastContent);
    }

    /**
     * Returns null when there is no activity or fragment manager; a plain BeatToast may have been
     * shown instead. Synchronization keeps lastDialog consistent across concurrent callers.
     */
    public static synchronized BeatToastDialog showToast(BeatActivity activity, ToastContent toastContent) {

        BeatToastDialog beatToastDialog = null;
        if (null == activity) {
            showDefaultToast(toastContent);
        } else {
            beatToastDialog = new BeatToastDialog();
            FragmentManager fragMngr = activity.getSupportFragmentManager();

            if (null == fragMngr) {
                showDefaultToast(toastContent);
                beatToastDialog = null;
            } else {
                FragmentTransaction transaction = fragMngr.beginTransaction();
                String tag = "BeatToastDialog";
                Fragment old = fragMngr.findFragmentByTag(tag);
                // Example: two calls arrive in the same frame and the first add has not executed
                // yet. findFragmentByTag returns null, so lastDialog is removed instead if it
                // belongs to this same manager, and only the second toast remains.
                if (null == old && null != lastDialog && lastDialog.getFragmentManager() == fragMngr) old = lastDialog;
                if (null != old) {
                    //기존에 동일 태그의 ToastDialog가 있을 경우 삭제
                    transaction.remove(old);
                }

                // The remove and the add go in one transaction, so the swap happens at once.
                // Allowing state loss lets a toast be posted even after the activity has saved its
                // state.
                transaction.add(beatToastDialog, tag).commitAllowingStateLoss();
                lastDialog = beatToastDialog;

                // A null content leaves the fragment without arguments, and onCreate then
                // dismisses it.
                if (toastContent != null) {
                    final Bundle arguments = new Bundle();
                    arguments.putParcelable(ARG_TOAST_CONTENT, toastContent);
                    beatToastDialog.setArguments(arguments);
                }
            }
        }

        return beatToastDialog;
    }

    private static void showDefaultToast(ToastContent toastContent) {
        // Content with no title is dropped, since the plain toast has no body line.
        if (null == toastContent || TextUtils.isEmpty(toastContent.title)) return;

        // ERROR maps to a long, red (mode 1) toast; every other type, USER included, becomes a
        // short normal one.
        int showTime = ToastContent.TYPE.ERROR == toastContent.getType() ? BeatToast.LENGTH_LONG : BeatToast.LENGTH_SHORT;
        int mode = ToastContent.TYPE.ERROR == toastContent.getType() ? 1 : 0;
        BeatToast.showTextNoDuplicate(BeatApp.getInstance(), toastContent.title, showTime, mode);
    }

    public static void showUserToast(Context context, String userId, final String title, final Intent intent) {
        // The user is fetched asynchronously. The toast appears only when onSuccess receives a
        // non-null user; an error shows nothing.
        UserResolver.i(context).getUser(userId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object data) {
                UserContent user = (UserContent) data;
                if (null == user) return;

                ToastContent content = new ToastContent();
                content.type = ToastContent.TYPE.USER;
                content.title = title;
                content.body = BeatApp.getInstance().getString(R.string.toast_press_to_check);
                content.intent = intent;
                content.user = user;

                // Shown on whichever activity was most recently shown when the callback runs,
                // which may differ from the context passed in.
                showToast(content);
            }

            @Override
            public void onError(Throwable throwable) {
                return;
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views looked up here are kept in fields so the click handlers and type switch below
        // can use them.
        view = inflater.inflate(R.layout.layout_beat_toast_dialog, container, false);

        typeImage = (ImageView) view.findViewById(R.id.toast_dialog_type_image);
        titleTextView = (TextView) view.findViewById(R.id.toast_dialog_title);
        bodyTextView = (TextView) view.findViewById(R.id.toast_dialog_body);
        btnDialogClose = view.findViewById(R.id.toast_btn_close);
        toastWrapper = view.findViewById(R.id.toast_wrapper);

        final Bundle arguments = getArguments();
        // Content comes only from the arguments set in showToast, so it is read back the same way
        // when the fragment is recreated.
        if (arguments != null && null != arguments.getParcelable(ARG_TOAST_CONTENT)) {
            toastContent = arguments.getParcelable(ARG_TOAST_CONTENT);
        } else {
            toastContent = null;
        }

        // Without content the whole view is hidden and no dismiss timer is started.
        if (toastContent == null) view.setVisibility(View.GONE);
        else {
            view.setVisibility(View.VISIBLE);

            int image_id = R.drawable.icon_symbol;

            ToastContent.TYPE type = toastContent.getType();
            if (null != type) {
                switch (type) {
                    case ERROR:
                        image_id = R.drawable.icon_er;
                        exposureTime = 4500;
                        break;
                    case MIX:
                        image_id = R.drawable.icon_mix;
                        break;
                    case CHANNEL:
                        image_id = R.drawable.icon_radio_line;
                        break;
                    case PLAY_WITH_HEART:
                        image_id = R.drawable.icon_toast_heart;
                        break;
                    case USER:
                        // For a USER toast with a user, the profile picture loads asynchronously
                        // into the type image. cancelDisplayTask stops any earlier load on that
                        // view, and setting image_id to 0 keeps setImageResource below from
                        // overwriting the picture.
                        if (null != toastContent.user) {
                            ImageLoader.getInstance().cancelDisplayTask(typeImage);
                            ImageLoader.getInstance().displayImage(toastContent.user.getPictureUrl(), typeImage, BeatApp.getInstance().getDefaultProfileImageOptions().build());
                            image_id = 0;
                        } else image_id = R.drawable.icon_toast_heart;
                        break;
                    case PLAY_ON_RADIO:
                        image_id = R.drawable.icon_toast_free;
                        break;
                    case DEFAULT:
                    default:
                        break;
                }

            }

            if (0 != image_id) typeImage.setImageResource(image_id);
            // The content's time wins over the type default: an ERROR content carrying 2500 closes
            // after 2500 ms, while one carrying 0 keeps 4500.
            if (toastContent.exposureTime > 0) exposureTime = toastContent.exposureTime;
            if (!TextUtils.isEmpty(toastContent.title)) {
                titleTextView.setText(toastContent.title);
                titleTextView.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(toastContent.body)) {
                bodyTextView.setText(toastContent.body);
                bodyTextView.setVisibility(View.VISIBLE);
            } else {
                bodyTextView.setVisibility(View.GONE);
            }

            // The timer runs through the view. If a tap has already closed the dialog,
            // dismissDialog finds it detached and does nothing.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                }
            }, exposureTime);

        }

        btnDialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        // A tap anywhere in the wrapper runs the hook, opens the content intent through this
        // fragment's startActivity, then closes the toast.
        toastWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != toastCallback) {
                    toastCallback.onClick(v);
                }

                if (null != toastContent.intent) {
                    BeatToastDialog.this.startActivity(toastContent.intent);
                }

                dismissDialog();
            }
        });

        return view;
    }

    /**
     * The checks make repeated or late calls harmless; the timer and both click handlers all call
     * this method. Allowing state loss lets the timer close the toast after the activity has saved
     * its state.
     */
    public void dismissDialog(){
        if (getDialog() != null && this.isAdded()) {
            this.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No-frame style over a full-screen theme with no title bar; onCreateDialog then resizes
        // the window into a strip at the top.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar);

        // A fragment added without arguments, which is what showToast does for null content,
        // closes itself at once.
        if (null == getArguments()) {
            dismiss();
        }
    }

    @Override
    @TargetApi(21)
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Back is forwarded to the activity on key up. It is posted so it runs after this
                // key dispatch finishes. Returning false leaves the event unconsumed, so the
                // dialog's own back handling still runs.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(null != getActivity()) {
                                getActivity().onBackPressed();
                            }

                        }
                    });
                }

                return false;
            }
        });

        Window window = dialog.getWindow();
        // Full width, content height, top gravity and no dimming turn the dialog into a banner
        // across the top of the screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.TOP);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // On API 21 and later the status bar is tinted to match the banner while it shows;
            // onDestroy resets it to black.
            window.setStatusBarColor(getResources().getColor(R.color.beat_orange_95));
        }

        window.setWindowAnimations(R.style.ToastDialogWindowAnimation);
        // FLAG_NOT_TOUCH_MODAL passes touches outside the banner to the activity behind it, so the
        // screen stays usable while the toast shows.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        return dialog;
    }


    @Override
    public void onDestroy() {
        // getDialog can be null if no dialog was created, and the reset is skipped in that case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getDialog() != null) {
            getDialog().getWindow().setStatusBarColor(Color.BLACK);
        }
        super.onDestroy();
    }

}
