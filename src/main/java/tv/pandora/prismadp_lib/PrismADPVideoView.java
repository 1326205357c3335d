/*
 * Lets a caller fix the size this VideoView reports during layout: setDimensions stores the pair,
 * and the next measure pass puts it in place of the size the parent's specs produced.
 */
package tv.pandora.prismadp_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

@SuppressWarnings("unused")
public class PrismADPVideoView extends VideoView {

    private int mForceWidth = 0;
    private int mForceHeight = 0;

    public PrismADPVideoView(Context context) {
        super(context);
    }

    public PrismADPVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrismADPVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Forces the measured size of the VideoView; only applied when both values are non-zero.
     */
    public void setDimensions(int w, int h) {
        mForceWidth = w;
        mForceHeight = h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The parent measure runs first so a size is always set, and the check below may then
        // replace it; for example, setDimensions(640, 0) keeps the parent's result.
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);

        if(mForceWidth!=0 && mForceHeight !=0){
            setMeasuredDimension(mForceWidth, mForceHeight);
        }
    }
}
