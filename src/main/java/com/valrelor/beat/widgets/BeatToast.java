/*
 * Builds and shows app-styled toasts whose inflated view gets a background, icon and text chosen
 * by an int mode: 0 for normal and 1 as passed by the error helpers. The showInfo and showError
 * helpers resolve string resources through the BeatApp instance and pass the text to a private
 * show, which posts to the main looper when called from another thread. showTextNoDuplicate keeps
 * a class-wide record of the last shown text and its time, so the same text is dropped while the
 * earlier toast would still be on screen.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;

/**
 * Beat styled toast
 */
public class BeatToast extends Toast {
    
    /**
     * Text and time of the last toast let through by showTextNoDuplicate; both are read and
     * written only inside that synchronized method.
     */
    private static String recentShownMessageId = "";
    private static long recentShownTime = 0;
    
    /**
     * Main-looper handler created on first off-main-thread call to the private show and reused
     * after that.
     */
    private static Handler handler = null;

    public BeatToast(Context context) {
        super(context);
    }

    public static synchronized void showTextNoDuplicate(final Context context, final String text, final int duration, final int mode) {
        // Toast.LENGTH_SHORT is 0, so a short toast blocks repeats for 2000 ms and any other
        // duration blocks them for 3500 ms.
        final int noDuplicateCacheTime = 0 == duration ? 2000 : 3500;
        // Different text always shows. The same text shows again only after its window has passed:
        // a long toast shown at t=0 blocks that text until t=3500.
        if (!recentShownMessageId.equals(text) || System.currentTimeMillis() >= recentShownTime + noDuplicateCacheTime) {
            recentShownMessageId = text;
            recentShownTime = System.currentTimeMillis();
            
            // The toast is built and shown on the main thread; other callers post that work to it.
            if(Looper.myLooper() == Looper.getMainLooper()) {
                BeatToast.makeText(context, text, duration, mode).show();
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BeatToast.makeText(context, text, duration, mode).show();
                    }
                });
            }
        }
    }
    public static void showError(int message, Object... formatArgs) {
        show(message, LENGTH_LONG, 1, formatArgs);
    }

    public static void showErrorShort(int message, Object... formatArgs) {
        show(message, LENGTH_SHORT, 1, formatArgs);
    }

    public static void showError(String message) {
        show(message, LENGTH_LONG, 1);
    }

    public static void showInfo(int message, Object... formatArgs) {
        show(message, LENGTH_SHORT, 0, formatArgs);
    }

    public static void showInfo(String message) {
        show(message, LENGTH_SHORT, 0);
    }

    private static void show(final int message, final int duration, final int mode, Object... formatArgs) {
        Context context = BeatApp.getInstance();
        // getString formats the resource with formatArgs, so the placeholders in the resource must
        // match the arguments given.
        String text = context.getString(message, formatArgs);

        show(text, duration, mode);
    }

    private static void show(final String message, final int duration, final int mode) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            Toast toast = makeText(BeatApp.getInstance(), message, duration, mode);
            toast.show();
        } else {
            if(handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = makeText(BeatApp.getInstance(), message, duration, mode);
                    toast.show();
                }
            });
        }
    }

    /**
     * Returns a plain Toast, not a BeatToast, with the inflated layout as its custom view; the
     * caller must still call show().
     */
    public static Toast makeText(Context context, String text, int duration, int mode) {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_beat_toast, null);
        LinearLayout toastBg = (LinearLayout) view.findViewById(R.id.toast_bg);
        ImageView toastIcon = (ImageView) view.findViewById(R.id.toast_icon);
        TextView toastText = (TextView) view.findViewById(R.id.toast_text);

        // mode 0 is the normal style, anything else the error style
        toastBg.setBackgroundResource(mode == 0 ? R.drawable.bg_toast : R.drawable.bg_toast_red);
        toastIcon.setImageResource(mode == 0 ? R.drawable.icon_toast_good : R.drawable.icon_toast_bad);
        toastText.setText(text);

        Toast toast = new Toast(context);
        int topOffset = ScreenUtil.toPx(48f);
        // FILL_HORIZONTAL stretches the toast across the screen width, and the y offset is
        // measured from the top edge.
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, topOffset);
        toast.setDuration(duration);
        toast.setView(view);

        return toast;
    }
}
