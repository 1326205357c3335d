/*
 * Shows a dimmed pop-up with a notice's title and an image loaded from the network. Tapping the
 * image opens the notice's landing URI in another app, and the close button dismisses the dialog.
 * showDialog puts the notice in the argument Bundle and replaces any fragment under the same tag
 * in one transaction. onCreate reads the notice back, onCreateView fills the views and starts the
 * image load, and onStart sets the dim and the animation. Without a notice, the layout shows
 * unfilled and no click handlers are attached.
 */
package com.valrelor.beat.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.AppNotice;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public final class NoticeDialogFragment extends BeatDialogFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            // notice stays null when no arguments were set. onCreateView relies on that null to
            // skip filling the views.
            this.notice = bundle.getParcelable("notice");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (getDialog() == null) return;

        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams windowParams = window.getAttributes();

        // dimAmount ranges from 0 (no dimming) to 1 (fully dark), so 0.5 darkens the screen behind
        // the dialog by half.
        windowParams.dimAmount = 0.5f;
        // dimAmount only takes effect while FLAG_DIM_BEHIND is set.
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        window.setAttributes(windowParams);
        window.setWindowAnimations(R.style.PopUpDialogWindowAnimation);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_notice_dialog, container, true);

        this.txtTitle = (TextView)view.findViewById(R.id.txt_title);
        this.imgNotice = (ImageView)view.findViewById(R.id.img_notice);
        this.btnClose = (ImageView)view.findViewById(R.id.btn_close);

        // With a null notice, even btnClose gets no handler.
        if (this.notice != null) {
            this.txtTitle.setText(this.notice.getTitle());
            // The image loads asynchronously and is not bound to a view. imgNotice gets the bitmap
            // only in onLoadingComplete, so on failure or cancellation it stays empty.
            ImageLoader.getInstance().loadImage(this.notice.getImageUrl(), new ImageLoadingListener() {
                @Override
                public final void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imgNotice.setImageBitmap(loadedImage);
                }

                @Override
                public final void onLoadingCancelled(String imageUri, View view) {
                }
            });

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dismiss();
                }
            });

            imgNotice.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The dialog closes before the landing URI is parsed and launched, so it is
                    // gone whatever the launch does.
                    dismiss();
                    Uri uri = Uri.parse(notice.getLanding());
                    Intent in = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        v.getContext().startActivity(in);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this landing URI.
                    }
                }
            });
        }

        return view;
    }

    private TextView txtTitle;
    ImageView imgNotice;
    private ImageView btnClose;

    AppNotice notice;

    public static NoticeDialogFragment showDialog(BeatActivity activity, AppNotice notice, String tag) {
        NoticeDialogFragment fragment = new NoticeDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("notice", notice);
        fragment.setArguments(bundle);

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // Removing the old fragment under the same tag in the same transaction means a repeated
        // call replaces the dialog instead of stacking a second one.
        if (fm.findFragmentByTag(tag) != null) {
            tx.remove(fm.findFragmentByTag(tag));
        }
        // The new fragment is added under tag.
        tx.add(fragment, tag);
        try {
            // commitAllowingStateLoss lets the commit go through even after state is saved, at the
            // risk of losing it on restore. The fragment is returned whether or not it ends up
            // shown.
            tx.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
        }

        return fragment;
    }
}
