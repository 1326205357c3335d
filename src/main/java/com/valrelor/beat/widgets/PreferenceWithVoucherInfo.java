/*
 * A settings row that shows two point counts, download and heart, fetched asynchronously from
 * UserService. onCreateView inflates a custom layout, keeps its child views in fields, and then
 * either starts a fetch (when either count is still null) or writes the cached counts. The fetch
 * callback stores the counts. If the row has no view yet, it stops there, and the next
 * onCreateView shows the counts. Otherwise it writes the full numbers through setData and switches
 * to abbreviated numbers when the measured widths do not fit the space left beside the title.
 * setData skips any text view that has not been looked up yet, so it can be called at any time.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.utils.TextUtil;

public class PreferenceWithVoucherInfo extends Preference {
    private View view;
    private LinearLayout btnVoucher;
    /**
     * Null until the first successful fetch. A null in either count makes onCreateView fetch
     * again.
     */
    private Integer downloadPoint;
    private Integer heartPoint;

    private TextView txtTitle;
    private ImageView imgDownload;
    private ImageView imgHeart;
    private TextView txtDownload;
    private TextView txtHeart;

    public PreferenceWithVoucherInfo(final Context context) {
        this(context, null);
    }

    public PreferenceWithVoucherInfo(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceWithVoucherInfo(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(final ViewGroup parent) {
        // The default row view built by super is discarded. The row shows the custom layout
        // returned below instead.
        super.onCreateView(parent);
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the caller attaches the returned view itself.
        view = inflater.inflate(R.layout.preference_with_voucher_info, parent, false);

        btnVoucher = (LinearLayout) view.findViewById(R.id.btn_voucher);
        txtTitle = (TextView) view.findViewById(R.id.value_title);
        imgDownload = (ImageView) view.findViewById(R.id.img_download);
        imgHeart = (ImageView) view.findViewById(R.id.img_heart);
        txtDownload = (TextView) view.findViewById(R.id.txt_download);
        txtHeart = (TextView) view.findViewById(R.id.txt_heart);

        // Once both counts are cached, a recreated row reuses them without a network call. Fresher
        // counts arrive only through an explicit updateVoucherInfo call.
        if (downloadPoint == null || heartPoint == null) {
            updateVoucherInfo();
        } else {
            setData();
        }
        return view;
    }

    /**
     * Asynchronous. The callback measures the views looked up in onCreateView when the row has
     * been created; otherwise it only keeps the points.
     */
    public final void updateVoucherInfo() {
        BeatApp.getInstance().then(
                new UserService(getContext()).getRemainPoints(),
                new CompleteCallback() {
                    @Override
                    protected final void onSuccess(final Object data) {
                        final Pair<Integer, Integer> point = (Pair<Integer, Integer>) data;
                        if (btnVoucher == null) {
                            // The row has no view yet (not laid out or off screen): keep the points for onCreateView.
                            if (point != null) {
                                downloadPoint = point.first;
                                heartPoint = point.second;
                            }
                            return;
                        }
                        btnVoucher.measure(100, View.MeasureSpec.AT_MOST);
                        txtTitle.measure(100, View.MeasureSpec.AT_MOST);
                        // Space for the counts is the measured button width minus
                        // ScreenUtil.toPx(10) for each title character. For example, a 600 px
                        // button, an 8-character title and toPx(10) returning 30 give 600 - 240 =
                        // 360.
                        final int maxWidth = btnVoucher.getMeasuredWidth() - txtTitle.getText().length() * ScreenUtil.toPx(10);

                        // A null result leaves the cached counts and the shown text untouched and
                        // also skips the abbreviation check below.
                        if (point != null) {
                            downloadPoint = point.first;
                            heartPoint = point.second;
                            // The full-length numbers are written before the children are
                            // measured, so the widths summed below are those of the unabbreviated
                            // text.
                            setData();
                        }

                        imgDownload.measure(100, View.MeasureSpec.AT_MOST);
                        imgHeart.measure(100, View.MeasureSpec.AT_MOST);
                        txtDownload.measure(100, View.MeasureSpec.AT_MOST);
                        txtHeart.measure(100, View.MeasureSpec.AT_MOST);
                        // Combined width of both icons and both count texts. This is compared with
                        // maxWidth, e.g. 400 against 360.
                        int preferencelayoutWidth = imgDownload.getMeasuredWidth() +
                                imgHeart.getMeasuredWidth() +
                                txtDownload.getMeasuredWidth() +
                                txtHeart.getMeasuredWidth();

                        // 공간이 부족하면 축약된 숫자로 표시
                        if (point != null && maxWidth < preferencelayoutWidth) {
                            txtDownload.setText(TextUtil.abbrNumStr(point.first));
                            txtHeart.setText(TextUtil.abbrNumStr(point.second));
                        }
                    }
                }
        );
    }

    /**
     * Formats the cached counts with TextUtil.numStr. Before onCreateView both text views are
     * null, and the call changes nothing.
     */
    public final void setData() {
        if (txtDownload != null) {
            txtDownload.setText(TextUtil.numStr(downloadPoint));
        }

        if (txtHeart != null) {
            txtHeart.setText(TextUtil.numStr(heartPoint));
        }
    }
}
