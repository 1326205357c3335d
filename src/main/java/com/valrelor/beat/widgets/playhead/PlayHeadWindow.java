/*
 * Shows a floating system-alert overlay for playback that switches between a wide control strip
 * (PlayheadView) and a small head (FloatingPlayingView), both children of one FrameLayout added to
 * the WindowManager. The window position lives in params, and moves go through moveSafe, which
 * clamps y with ensureMovableArea and applies it with updateViewLayout. onTouch sets pressed
 * states by hit-testing, feeds a GestureDetector for long press and fling, treats small motions as
 * taps that switch modes or open screens, and treats larger ones as vertical drags. The mode and
 * window width change in the start listeners of the show animations, and the fade and slide
 * animations remove the window when they end. Pushing a hideable head further against an edge it
 * already rests on removes it and posts a hide-awhile event, whose sticky state this window also
 * receives.
 */
package com.valrelor.beat.widgets.playhead;

import com.valrelor.beat.widgets.LayoutHelper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.PlayHeadService;
import com.valrelor.beat.utils.AnimUtil;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.utils.ScreenUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import de.greenrobot.event.EventBus;

public class PlayHeadWindow extends FrameLayout implements View.OnTouchListener {
    private final static String TAG = "beat.playhead";
    /**
     * Distance in pixels converted from 30dp; at density 3 it is 90 px. A gesture that stays under
     * it on both axes counts as a tap on ACTION_UP, and crossing it on either axis starts a drag.
     */
    private final float MOVE_THRESHOLD = ScreenUtil.toPx(30);

    /**
     * Holds a MODE value, or 0 before any mode is set; onMeasure sizes 0 like the small mode,
     * while attachToWindow gives every mode except PLAYHEAD_SMALL the wide width.
     */
    private int mode;
    public final static class MODE {
        public static final int PLAYHEAD_WIDE = 1;
        public static final int PLAYHEAD_SMALL = 2;
        private static final int[] VALUES = {PLAYHEAD_WIDE, PLAYHEAD_SMALL};

        public static int[] values() {
            // Returns a copy, so a caller that edits the returned array cannot change VALUES.
            return VALUES.clone();
        }

        protected MODE(){}
    }

    /**
     * Layout of the overlay window. With gravity RIGHT|TOP, x is the offset from the right edge
     * and y the offset from the top, and both are read back by backup.
     */
    public WindowManager.LayoutParams params;
    private final PlayheadView wideView;
    private final FloatingPlayingView floatingPlayView;

    private WindowManager windowManager;
    private GestureDetector gestureDetector;

    /**
     * Last playing state pushed to the children; it turns false only when the delayed pause
     * runnable runs.
     */
    private boolean playing;

    /**
     * When false, flings return false and ACTION_MOVE does not drag the window.
     */
    public boolean movable;
    /**
     * Allows edge pushes to remove the window, allows the slide removal to run, and allows the
     * guide popup to show.
     */
    public boolean hideable;
    /**
     * Fraction of the display width used by the wide view before 12dp is subtracted.
     */
    public float widthRatio;
    /**
     * In the foreground the head is pinned near the bottom, cannot be dragged or flung, and a tap
     * on the small head opens a screen.
     */
    private boolean foreground;
    public boolean forceVisible;
    private boolean ignorePlanting;

    // private flags
    private boolean detached;
    /**
     * Mirrors the last PlayHeadHideAwhileEvent received; while true, a touch down posts a catch
     * event instead of starting a gesture.
     */
    private boolean hideAwhile;

    // effective when movable == true;
    private boolean skipDelta;
    /**
     * Raw screen position of ACTION_DOWN, the origin of every tap and drag delta in the gesture.
     */
    private float startRawX;
    private float startRawY;
    /**
     * Set at the first move past the threshold, so the drag axis is chosen only once per gesture.
     */
    private boolean moveConsuming;
    /**
     * Chosen axis of the current drag; a horizontal drag keeps y at lastY and does not move the
     * window.
     */
    private boolean moveHorizontalOnly;

    /**
     * Set by the detector's long press; the rest of that gesture then neither drags nor taps.
     */
    private boolean longClicked;
    /**
     * Set once a fling is handled; later fling callbacks in the gesture do nothing, and ACTION_UP
     * does not re-place the window.
     */
    private boolean flingConsumed;
    /**
     * True while a fling slide timer runs, so ACTION_MOVE cannot fight the timer for the position.
     */
    private boolean catchLocked;

    /**
     * Window position saved at each touch down; attachToWindow also uses it to place the window
     * again.
     */
    private int lastX;
    private int lastY;

    /**
     * Height of 58dp used to measure both children and as the window height in the fling bounds.
     */
    private final int windowHeight;
    /**
     * Only stored here and copied out by backup.
     */
    public boolean hideOnPause;

    /**
     * Created in the instance initializer, which runs before the constructor body, so setPlaying
     * never sees it null.
     */
    private Runnable playStatusChangeRunnable;
    private int preferredWidth;
    /**
     * Display size less the status bar height, so y limits are measured below the status bar.
     */
    private Point screenSize;
    /**
     * Area the window y is clamped into: full width, and height less a 6dp bottom margin.
     */
    private RectF movableRect;

    /**
     * Frame size of the small view, null until initHeadSize runs; attachToWindow runs it before
     * adding the window, and the show listeners and onMeasure read it afterwards.
     */
    private Point smallSize;
    /**
     * Width is kept equal to preferredWidth; height is 56dp.
     */
    private Point headViewSize;

    /**
     * Inflated only while the preference says the guide has not been shown, and dropped when the
     * window is detached with the guide showing.
     */
    private PlayheadGuidePopup guidePopup;
    public boolean guideShown;
    /**
     * Created on the thread that builds the window; it runs the delayed mode, hide and pause
     * runnables.
     */
    private Handler handler;
    /**
     * Drives the stepwise slide of a fling; the latest fling replaces it.
     */
    private CountDownTimer countDownTimer;

    private AnimatorSet showControlAnimSet;
    private AnimatorSet showHandleAnimSet;
    private AnimatorSet tossHandleAnimSet;
    private AnimatorSet hideAlphaAnim;

    private AnimatorSet slideUpAnim;
    private AnimatorSet slideDownAnim;

    /**
     * Lets onAttachedToWindow place the head at the bottom only the first time the window is
     * attached.
     */
    private boolean attachFirstTime = true;

    public PlayHeadWindow(Context context) {
        super(context);
        // A sticky registration delivers the last posted hide-awhile event at once, so hideAwhile
        // is correct before the first touch.
        EventBus.getDefault().registerSticky(this);

        handler = new Handler();
        movableRect = new RectF();

        // The screen size must be set before initMovableArea reads it.
        screenSize = ScreenUtil.getDisplaySize();
        screenSize.y -= ScreenUtil.getStatusBarHeight(BeatApp.getInstance());
        initMovableArea();

        movable = true;
        hideable = true;
        widthRatio = 1f;
        hideOnPause = true;

        ScreenUtil.density();
        // Both children are inflated without attaching, then added below; the later child, the
        // small head, is drawn above the wide view.
        floatingPlayView = (FloatingPlayingView) LayoutInflater.from(getContext()).inflate(R.layout.playhead_floating, this, false);
        wideView = (PlayheadView) LayoutInflater.from(getContext()).inflate(R.layout.playhead_content_view, this, false);
        floatingPlayView.setupView();
        wideView.setupView();

        // For example, a 1080 px display with ratio 1 and 12dp equal to 36 px gives 1044 px.
        preferredWidth = ((int) (ScreenUtil.getDisplaySize().x * widthRatio)) - ScreenUtil.toPx(12);

        windowHeight = ScreenUtil.toPx(58);

        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Any touch dismisses the guide popup; returning false leaves the result to
                // onTouch, which sets its own value.
                if (guideShown) removeGuidePopup();
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Only records the long press; onTouch then ends the gesture without a tap or
                // drag.
                longClicked = true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return PlayHeadWindow.this.onFling(e1, e2, velocityX, velocityY);
            }
        });
        gestureDetector.setIsLongpressEnabled(true);

        // Width and height start at 0 and are set in attachToWindow. NOT_TOUCH_MODAL passes
        // touches outside the window to the windows behind, and NOT_FOCUSABLE leaves key input
        // with the app behind.
        params = new WindowManager.LayoutParams(
                0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                PixelFormat.TRANSLUCENT);

        setLayoutAnimation(null);
        // With RIGHT|TOP gravity, params.x counts from the right edge, so ensureMovableArea keeps
        // the head 6dp from the right.
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        setOnTouchListener(this);

        // Starts both children with no play context.
        setPlayContext(null);
        addView(wideView);
        addView(floatingPlayView);

        if( !BeatPreference.isPlayheadGuideShown(BeatApp.getInstance()) ) {
            guidePopup = (PlayheadGuidePopup) LayoutInflater.from(getContext()).inflate(R.layout.playhead_guide_popup, this, false);
        }

        showControlAnimSet = new AnimatorSet();
        showHandleAnimSet = new AnimatorSet();
        tossHandleAnimSet = new AnimatorSet();
        hideAlphaAnim = new AnimatorSet();
        slideUpAnim = new AnimatorSet();
        slideDownAnim = new AnimatorSet();

        // Switching to the small mode happens at animation start: the pending return to small is
        // cancelled, the width is set to the small size, and moveSafe pushes the new width to the
        // window.
        showHandleAnimSet.setDuration(300);
        showHandleAnimSet.addListener(new AnimUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                handler.removeCallbacks(dribbleHeadRunnable);
                mode = MODE.PLAYHEAD_SMALL;
                floatingPlayView.setSelected(true);
                floatingPlayView.setVisibility(View.VISIBLE);
                wideView.setVisibility(View.INVISIBLE);
                params.width = smallSize.x;
                detached = false;
                moveSafe(params.x, params.y);
            }
        });

        // Switching to the wide mode at start sets the wide width while the small head stays
        // visible but unselected.
        showControlAnimSet.setDuration(300);
        showControlAnimSet.addListener(new AnimUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mode = MODE.PLAYHEAD_WIDE;
                floatingPlayView.setSelected(false);
                floatingPlayView.setVisibility(View.VISIBLE);
                wideView.setVisibility(View.VISIBLE);
                params.width = preferredWidth;
                detached = false;
                moveSafe(params.x, params.y);
            }
        });


        AnimUtil.SimpleAnimatorListener listener;
        // The toss listener hides the small head before its first frame and cancels both show
        // animations so their start listeners cannot reset the mode or width. The wide view is set
        // GONE, and the small head's opacity is restored at the end.
        listener = new AnimUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                floatingPlayView.setAlpha(0f);
                handler.removeCallbacks(dribbleHeadRunnable);
                showControlAnimSet.cancel();
                showHandleAnimSet.cancel();
                if (wideView.getVisibility() == View.VISIBLE) {
                    wideView.setVisibility(View.GONE);
                }
                floatingPlayView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                floatingPlayView.setAlpha(1f);
            }
        };

        tossHandleAnimSet.setDuration(400);
        tossHandleAnimSet.addListener(listener);

        // Removes the window when a fade or slide ends; cancelling such an animation also reaches
        // onAnimationEnd, so it removes the window too.
        listener = new AnimUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The window may already have been removed by another path, so removal runs only
                // while it is attached.
                if (isAttached()) {
                    try {
                        windowManager.removeView(PlayHeadWindow.this);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        };

        hideAlphaAnim.setDuration(400);
        hideAlphaAnim.playTogether(
                ObjectAnimator.ofFloat(wideView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(floatingPlayView, "alpha", 1f, 0f)
        );
        hideAlphaAnim.addListener(listener);

        // Both slides share the removal listener, so each one ends with the window removed.
        slideDownAnim.setDuration(400);
        slideDownAnim.playTogether(
                ObjectAnimator.ofFloat(wideView, "translationY", 0f, 1f),
                ObjectAnimator.ofFloat(floatingPlayView, "translationY", 0f, 1f),
                ObjectAnimator.ofFloat(wideView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(floatingPlayView, "alpha", 1f, 0f)
        );

        slideDownAnim.addListener(listener);

        slideUpAnim.setDuration(400);
        slideUpAnim.playTogether(
                ObjectAnimator.ofFloat(wideView, "translationY", 1f, 0f),
                ObjectAnimator.ofFloat(floatingPlayView, "translationY", 1f, 0f),
                ObjectAnimator.ofFloat(wideView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(floatingPlayView, "alpha", 1f, 0f)
        );
        slideUpAnim.addListener(listener);
        
    }

    /**
     * Runs 3 seconds after dribbleHead to fall back from the wide view to the small head.
     */
    private Runnable dribbleHeadRunnable = new Runnable() {
        @Override
        public void run() {
            showHandle();
        }
    };

    /**
     * Runs 4 seconds after attachToWindowAwhile and fades the window out only if hide-awhile is
     * still set.
     */
    private Runnable attachToWindowAwhileRunnable = new Runnable() {
        @Override
        public void run() {
            if (hideAwhile) {
                detachFromWindow(0);
            }
        }
    };

    /**
     * Recomputes the wide width on each pass, so ratio or rotation changes apply, measures both
     * children to exact sizes, and sizes itself by mode. The wide mode takes the wide width and
     * the small height; any other mode falls through to the small size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        preferredWidth = ((int) (ScreenUtil.getDisplaySize().x * widthRatio)) - ScreenUtil.toPx(12);
        headViewSize.x = preferredWidth;

        // do not use heightMeasureSpec to measure height.
        measureChild(floatingPlayView,
                MeasureSpec.makeMeasureSpec(smallSize.x, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(windowHeight, MeasureSpec.EXACTLY));
        measureChild(wideView,
                MeasureSpec.makeMeasureSpec(preferredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(windowHeight, MeasureSpec.EXACTLY));

        switch (mode) {
            case MODE.PLAYHEAD_WIDE:
                setMeasuredDimension(LayoutHelper.getFrameWidth(wideView), LayoutHelper.getFrameHeight(floatingPlayView));
                break;
            default :
            case MODE.PLAYHEAD_SMALL:
                setMeasuredDimension(LayoutHelper.getFrameWidth(floatingPlayView), LayoutHelper.getFrameHeight(floatingPlayView));
                break;
        }
    }

    /**
     * If attachToWindow returns early because hiding outside applies, the show methods below log
     * and return because there is no parent. A mode of 0 skips showAs.
     */
    public final void attachAs(int mode) {
        attachToWindow();
        if (mode != 0) showAs(mode, false);
    }

    public final void showAs(int mode, boolean visible) {
        // The mode is stored at once; the animation start listeners set it again.
        this.mode = mode;

        floatingPlayView.setPlaying(playing);
        switch (mode) {
            case MODE.PLAYHEAD_WIDE:
                showControl();
                break;

            case MODE.PLAYHEAD_SMALL:
                if (visible) {
                    if (getParent() == null) {
                        Log.e(TAG, " tossHandle() -- > attach first");
                    } else {
                        // The small head starts windowHeight pixels below its place and fully
                        // transparent, so it rises into view while fading in.
                        tossHandleAnimSet.playTogether(
                                ObjectAnimator.ofFloat(floatingPlayView, "alpha", 0f, 1f),
                                ObjectAnimator.ofFloat(floatingPlayView, "translationY", windowHeight, 0f)
                        );
                        tossHandleAnimSet.start();
                    }
                } else {
                    // Without a visible toss, the small mode is reached through the normal fade to
                    // the handle.
                    showHandle();
                }
                break;

            default: break;
        }
    }

    /**
     * Does nothing unless attached. The wide view fades out from its current opacity. The small
     * head fades in from its own opacity when the wide view is hidden, and from 0 when the wide
     * view shows, so it appears as the wide view fades.
     */
    private void showHandle() {
        if (getParent() == null) {
            Log.e(TAG, " showHandle() -- > attach first");
            return;
        }

        showHandleAnimSet.playTogether(
                ObjectAnimator.ofFloat(wideView, "alpha", wideView.getAlpha(), 0f),
                ObjectAnimator.ofFloat(floatingPlayView, "alpha",
                    wideView == null || wideView.getVisibility() != VISIBLE
                    ? floatingPlayView.getAlpha() : 0f,
                    1f)
        );
        showHandleAnimSet.start();

    }

    /**
     * Fades both views to full opacity from their current values; the start listener switches the
     * window to the wide width.
     */
    private void showControl() {
        if (getParent() == null) {
            Log.e(TAG, " showControl() -- > attach first");
            return;
        }
        showControlAnimSet.playTogether(
                ObjectAnimator.ofFloat(wideView, "alpha", wideView.getAlpha(), 1f),
                ObjectAnimator.ofFloat(floatingPlayView, "alpha", floatingPlayView.getAlpha(), 1f)
        );
        showControlAnimSet.start();
    }

    /**
     * The view has a parent only while the WindowManager holds it.
     */
    public final boolean isAttached() {
        synchronized (this) {
            synchronized (this) {
                return (getParent() != null);
            }
        }
    }

    /**
     * Starts the fade-out removal through detachFromWindow(false, 0) when attached.
     */
    public final synchronized void detachFromWindow(int animNumber) {
        if (isAttached()) {
            detachFromWindow(false, 0);
        }
    }

    /**
     * Removes the guide popup first. Immediate removal is synchronous; otherwise 0 fades out and 1
     * slides out, and the window is removed when the 400 ms animation ends, so isAttached stays
     * true until then.
     */
    public final synchronized void detachFromWindow(
            boolean immediately, int animNumber /* 1 for slide anim */) {

        if (isAttached()) {
            if (guideShown && guidePopup != null) {
                guidePopup.removeGuide();
                guidePopup = null;
            }
            try {
                if (immediately) {
                    windowManager.removeViewImmediate(this);
                } else {
                    switch (animNumber) {
                        case 0:
                            hideAlphaAnim.start();
                            return;
                        case 1:
                            if (hideable) {
                                // Picks the slide by screen half: with a 1800 px screen height, y
                                // 500 is under 900 and slides up.
                                if (params.y < screenSize.y / 2) {
                                    slideUpAnim.start();
                                } else {
                                    slideDownAnim.start();
                                }
                            }
                            return;
                        default:
                            return;
                    }
                }
            } catch (final IllegalStateException e) {
                Log.e(TAG, "Error on PlayHeadWindow#detachFromWindow()", e);
            } catch (final NullPointerException e1) {
                Log.e(TAG, "Error on PlayHeadWindow#detachFromWindow()", e1);
            }
        }
    }

    /**
     * Attaches if needed, shows the wide view, and restarts the 3 second return to the small head,
     * so repeated calls keep it wide longer.
     */
    private synchronized void dribbleHead() {
        if (!isAttached()) {
            attachToWindow();
        }

        showControl();
        handler.removeCallbacks(dribbleHeadRunnable);
        handler.postDelayed(dribbleHeadRunnable, 3000);
    }

    /**
     * Shows the wide view for 3 seconds, then the small head, then fades out at 4 seconds while
     * hide-awhile is set; each call restarts both timers.
     */
    public final synchronized void attachToWindowAwhile() {
        dribbleHead();
        handler.removeCallbacks(attachToWindowAwhileRunnable);
        handler.postDelayed(attachToWindowAwhileRunnable, 4000);
    }

    /**
     * Leaves guidePopup and guideShown unchanged.
     */
    public final synchronized void removeGuidePopup() {
        if (guidePopup != null) guidePopup.removeGuide();
    }

    /**
     * Needs a non-null guidePopup, which attachToWindow checks. The popup is its own window
     * anchored bottom-right, 56/3 dp from the right edge and 56dp from the bottom, and it handles
     * its own clicks.
     */
    private synchronized void showGuidePopup () {
        if (!hideable || foreground) return;
        guidePopup.windowManager = (WindowManager) guidePopup.getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        params.x = ScreenUtil.toPx(56 / 3f);
        params.y = ScreenUtil.toPx(56);

        guidePopup.windowManager.addView(guidePopup, params);
        guidePopup.setOnClickListener(guidePopup);
        guidePopup.waitRemove();
        guideShown = true;
    }

    public void setForceVisible(boolean forceVisible) {
        this.forceVisible = forceVisible;
    }

    public void setHideOnPause(boolean hideOnPause) {
        this.hideOnPause = hideOnPause;
    }

    public void setIgnorePlanting(boolean ignorePlanting) {
        this.ignorePlanting = ignorePlanting;
    }

    /**
     * Returns without attaching when the app is in the background, hiding outside is enabled and
     * the window is not forced visible.
     */
    public final synchronized void attachToWindow() {
        // hide outside
        if (!foreground && BeatPreference.isPlayheadHideOutside(getContext()) && !forceVisible) {
            return;
        }
        // A fade-out still running would remove the window at its end: cancelling it removes the
        // window now, and it is added back below.
        hideAlphaAnim.cancel();

        // Sizes are recomputed before the width and the y clamp below use smallSize and
        // preferredWidth.
        wideView.initViews();
        initHeadSize();

        // ensureMovableArea later overwrites x with 6dp, so only the saved y survives.
        params.x = lastX;
        if (foreground) {
            // Example at density 3: screen height 1776, small height 174 and 12dp of 36 give 1566.
            // ensureMovableArea then moves it to 1758 - 168 = 1590, because 1566 + 168 exceeds
            // 1758 - 168.
            params.y = screenSize.y - smallSize.y - ScreenUtil.toPx(12);
        } else {
            params.y = lastY;
        }

        params.width = mode == MODE.PLAYHEAD_SMALL ? smallSize.x : preferredWidth;

        // The window is 72dp tall, taller than the 58dp children, which onLayout centres
        // vertically.
        params.height = ScreenUtil.toPx(72);

        ensureMovableArea();

        if (wideView.NARROW) {
            wideView.hideMusicInfo(false);
        }

        if (!foreground
                && !guideShown
                && guidePopup != null) {
            showGuidePopup();
        }

        // An attached window only gets its new layout; a new one is added and brought to the small
        // head through showHandle.
        if (isAttached()) {
            try {
                windowManager.updateViewLayout(PlayHeadWindow.this, params);
                setPlayingState();
            } catch (final IllegalStateException e) {
                Log.e(TAG, "Error on PlayHeadWindow#AttachToWindow", e);
            }
        } else {
            try {
                windowManager.addView(PlayHeadWindow.this, params);
                setPlayingState();
                showHandle();
            } catch (final IllegalStateException e) {
                Log.e(TAG, "Error on PlayHeadWindow#AttachToWindow", e);
            }
        }
    }

    /**
     * Rotation changes the display size, so the screen size, head sizes, child measurements and
     * movable area are all recomputed. The window is not moved here; the next moveSafe clamps it
     * to the new area.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screenSize = ScreenUtil.getDisplaySize();
        screenSize.y -= ScreenUtil.getStatusBarHeight(BeatApp.getInstance());

        initHeadSize();
        measureChild(floatingPlayView,
                MeasureSpec.makeMeasureSpec(smallSize.x, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(windowHeight, MeasureSpec.EXACTLY));
        measureChild(wideView,
                MeasureSpec.makeMeasureSpec(preferredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(windowHeight, MeasureSpec.EXACTLY));
        invalidate();
        initMovableArea();
    }

    private void initHeadSize() {
        preferredWidth = ((int) (ScreenUtil.getDisplaySize().x * widthRatio)) - ScreenUtil.toPx(12);
        // Size of the small view's frame as LayoutHelper reports it.
        smallSize = new Point(LayoutHelper.getFrameWidth(floatingPlayView), LayoutHelper.getFrameHeight(floatingPlayView));
        headViewSize = new Point(
                preferredWidth,
                ScreenUtil.toPx(56)
        );
    }

    private synchronized void initMovableArea() {
        movableRect.left = 0;
        movableRect.top = 0;
        movableRect.right = screenSize.x;
        // The 6dp margin keeps the bottom limit off the screen edge.
        movableRect.bottom = screenSize.y - ScreenUtil.toPx(6);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A window shown again after its removal takes events again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
        // The screen size may have changed while detached, so the area is rebuilt, and a stale
        // edge flag is cleared so it cannot remove the window again.
        initMovableArea();
        detached = false;

        // The first attach places the head at the bottom of the movable area. moveSafe then clamps
        // it to bottom - 56dp and 6dp from the right edge, where it rests: a later show is no toss.
        if (attachFirstTime) {
            attachFirstTime = false;
            lastY = (int) movableRect.bottom;
            moveSafe(movableRect.left, lastY);
            // Stores the clamped y, so later attaches reuse the resting position.
            lastY = params.y;
            showHandle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A removed window takes no events, so a discarded one is not kept by the event bus.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * move head_small to android flinged direction.
     *
     * @see GestureDetector.OnGestureListener
     */
    private boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling without a start event (e1 null) throws inside the try and returns false.
        boolean ret = false;
        float distX = 0, distY = 0;
        float destY = 0;
        try {
            distX = e1.getRawX() - e2.getRawX();
            distY = e1.getRawY() - e2.getRawY();
            destY = screenSize.y;
        }
        catch (final NullPointerException e3) {
            return ret;
        }

        /**
         * this gesture also dispatched to the leaf views.
         * and also it is captured by the PlayHead, velocity handling is needed.
         *
         * prohibit from flinging while playing in the foreground.
         */
        if (((Math.abs(velocityX) < (screenSize.x * 0.6))
                && (Math.abs(velocityY) < (screenSize.y * 0.6)))
                || !movable
                || foreground
                ) {
            // Reached when both velocities, in pixels per second, are under 60% of the screen
            // size, or when the head cannot move. For example, with a 1080 px width, a horizontal
            // fling needs at least 648 px/s.
            return ret;
        }

        // dist is start minus end, so an upward swipe gives a positive distY. For example, a
        // finger moving 100 px left and 300 px up gives atan2(300, 100) ≈ 71.6°, which falls in
        // the 30..150 sector, so the head slides to the top.
        double angle = Math.toDegrees(Math.atan2((double) distY, (double) distX));

        // Downward swipes between -150 and -30 degrees go to the bottom, upward swipes go to the
        // top, and mostly horizontal swipes keep y, which ends the fling without moving.
        if ((angle < -30 && angle > -150)) {
            destY = screenSize.y;
        }
        else if ((angle < 150 && angle >= 30)) {
            destY = 0;
        }
        else if ((angle <= -150)
                   || (angle >= 150)) {
            destY = params.y;
        }
        else if ((angle < 30 && angle >= -30)) {
            destY = params.y;
        }

        // Runs once per gesture; ACTION_DOWN clears flingConsumed. catchLocked stops drags while
        // the timer moves the window.
        if (!flingConsumed) {
            catchLocked = true;
            final float finalDestY = destY;
            if (destY == params.y) {
                flingConsumed = true;
                catchLocked = false;
                return ret;
            }
            if (finalDestY == 0) {
                if (params.y > 0) {
                    // Every 10 ms for 500 ms, y is halved (800, 400, 200, ...) until it reaches
                    // the top.
                    countDownTimer = new CountDownTimer(500, 10) {

                        public void onTick(long millisUntilFinished) {
                            int point = (int) (params.y * 0.5);

                            if ((point <= 0) && (params.x != 0)) {
                                moveSafe(params.x, 0);
                            } else if (params.y > 0) {
                                moveSafe(params.x, point);
                            }
                        }

                        public void onFinish() {
                            catchLocked = false;
                            lastY = params.y;
                        }
                    };
                    countDownTimer.start();
                }
                else {
                    // Already at the top, the head jumps to the finger's raw y less the window
                    // height, and moveSafe clamps the result.
                    moveSafe(lastX, e2.getRawY() - windowHeight);
                    catchLocked = false;
                }
            }

            if (finalDestY == screenSize.y) {
                if (params.y < screenSize.y) {
                    // Every 10 ms for 500 ms, y grows by half (400, 600, 900, 1350). Once y plus
                    // the window height would pass the screen height, it moves to
                    // movableRect.bottom, which moveSafe clamps to 56dp above it.
                    countDownTimer = new CountDownTimer(500, 10) {

                        public void onTick(long millisUntilFinished) {
                            int point = (int) (params.y * 1.5);
                            int ry = (int) movableRect.bottom;

                            if ((!((point + windowHeight) < screenSize.y)) && params.y != (ry - windowHeight)) {
                                moveSafe(params.x, movableRect.bottom);
                            }
                            else if (params.y < screenSize.y) {
                                moveSafe(params.x, point);
                            }
                        }

                        public void onFinish() {
                            // Storing the final y makes it the rest position for the next drag and
                            // the next attach.
                            catchLocked = false;
                            lastY = params.y;
                        }
                    };
                    countDownTimer.start();
                }
                else {
                    moveSafe(lastX, e2.getRawY());
                    catchLocked = false;
                }
            }

            flingConsumed = true;
        }

        // A fling ends any tap, so the pressed look is cleared on both views.
        floatingPlayView.setUnPressed();
        wideView.setUnPressed();

        ret = flingConsumed;
        return ret;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        // Position of the window when this event arrives; ACTION_UP passes it back through
        // moveSafe after a drag.
        float moveY = params.y;
        float moveX = params.x;

        /** proceed pressed effect */
        {
            FloatingPlayingView floatingPlayingView = this.floatingPlayView;
            // Pressed states are set by hit-testing: ACTION_DOWN presses, ACTION_UP releases, a
            // move inside keeps the state, and any event outside clears it.
            if (floatingPlayingView.touchEventOccurredOnView(event)) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        floatingPlayingView.touchFeedback.setPressed(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        floatingPlayingView.touchFeedback.setPressed(false);
                        break;
                }
            } else {
                floatingPlayingView.touchFeedback.setPressed(false);
            }

            PlayheadView wideView = this.wideView;
            FrameLayout.LayoutParams params = (LayoutParams) wideView.getLayoutParams();
            RectF tempRect = new RectF();
            View children[] = { wideView.infoView, wideView.buttonPrev,
                    wideView.buttonPlay, wideView.buttonNext };

            for (int idx = 0; idx < children.length; ++idx) {
                View child = children[idx];

                // add horizontal translation.
                tempRect.left = params.leftMargin + child.getLeft();
                // Rectangles use this window's coordinates. The prev, play and next buttons sit
                // inside controlView, so its left offset is added; for example, margin 0,
                // controlView left 300 and button left 120 give 420. Only the horizontal offset is
                // added.
                tempRect.left +=
                            (idx == 1 || idx == 2 || idx == 3)
                        ? wideView.controlView.getLeft()
                        : 0
                ;
                tempRect.top = params.topMargin + child.getTop();
                tempRect.right = tempRect.left + PlayheadView.getViewSize(child, true);
                tempRect.bottom = tempRect.top + PlayheadView.getViewSize(child, false);

                if (tempRect.contains(event.getX(), event.getY())) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            child.setPressed(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            child.setPressed(false);
                            break;
                    }
                } else {
                    child.setPressed(false);
                }
            }
        }

        // Every event goes to the detector so long press and fling are seen; its result is
        // replaced for down, up and move.
        boolean shouldConsume = gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records the start of the gesture and clears all flags of the previous one.
                lastX = params.x;
                lastY = params.y;
                startRawX = rawX;
                startRawY = rawY;
                skipDelta = false;
                flingConsumed = false;
                moveConsuming = false;
                longClicked = false;

                if (hideAwhile) {
                    // While hidden for a while, a touch posts a catch event instead, and returning
                    // false on ACTION_DOWN tells the framework this view does not take the
                    // gesture.
                    EventBus.getDefault().post(new Events.PlayHeadHideAwhileEvent().catchPlayHead());
                    shouldConsume = false;
                } else {
                    shouldConsume = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // A long press ends with no tap and no move.
                if (longClicked) {
                    shouldConsume = false;
                    break;
                }

                float deltaX = Math.abs(rawX - startRawX);
                float deltaY = Math.abs(rawY - startRawY);

                // A tap is under the threshold on both axes with no drag started; for example, a
                // 20 px wobble at a 90 px threshold counts as a tap.
                if ((deltaX < MOVE_THRESHOLD && deltaY < MOVE_THRESHOLD) && !skipDelta) {
                    boolean opened = false;

                    // In the wide mode the wide view gets the first chance to take the tap.
                    if (mode == MODE.PLAYHEAD_WIDE && wideView.tryConsumeClick(event)) {
                        opened = true;
                    } else if (floatingPlayView.touchEventOccurredOnView(event) && foreground) {
                        // open the default channel when nothing is playing, else the now playing screen
                        if (floatingPlayView.playContext == null) {
                            // Without a shown activity, the application context is used; starting
                            // an activity from it needs FLAG_ACTIVITY_NEW_TASK.
                            Context context = ScreenObserver.getRecentShownActivity();
                            Intent intent;
                            if (context == null) {
                                context = BeatApp.getInstance();
                                intent = FloatingPlayingView.getDefaultPlayChannelIntent(context);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            } else {
                                intent = FloatingPlayingView.getDefaultPlayChannelIntent(context);
                            }
                            context.startActivity(intent);
                        } else if (floatingPlayView.playContext != null) {
                            floatingPlayView.playContext.openNowPlaying();
                        }
                        opened = true;
                    }

                    // A tap that opened nothing switches between the wide view and the small head,
                    // but only in the background.
                    if (!opened) {
                        if (!foreground) {
                            if (wideView.getVisibility() != View.VISIBLE) {
                                showControl();
                            } else {
                                showHandle();
                            }
                        }
                    }

                } else {
                    // After a drag, the final position goes through moveSafe so clamping and edge
                    // removal run, and y is kept for the next gesture. After a fling the timer
                    // owns the position, and in the foreground the head does not move.
                    if (!flingConsumed && !foreground) {
                        moveSafe(moveX, moveY);
                        lastY = (int) moveY;
                    }
                }
                shouldConsume = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // Drags are ignored after a long press, during a fling slide, when not movable,
                // and in the foreground.
                if (longClicked || catchLocked || !movable || foreground) {
                    shouldConsume = false;
                    break;
                }

                {
                    deltaX = rawX - startRawX;
                    deltaY = rawY - startRawY;
                    float absDX = Math.abs(deltaX);
                    float absDY = Math.abs(deltaY);

                    // Once an edge push has flagged removal, later moves are swallowed.
                    if (detached) {
                        shouldConsume = true;
                        break;
                    }
                    if (skipDelta ||
                            ((absDX > MOVE_THRESHOLD) || (absDY > MOVE_THRESHOLD))) {

                        if (!moveConsuming) {
                            // The larger delta picks the axis: dx 100 and dy 40 give a horizontal
                            // drag.
                            moveHorizontalOnly = absDX > absDY;
                            moveConsuming = true;
                        }

                        if (moveHorizontalOnly) {
                            params.y = lastY;

                            // A rightward horizontal drag on a narrow wide view slides the
                            // controls out to the right; InfoSlideListener receives the slide-in
                            // animation that starts one parent width to the left.
                            if (rawX > startRawX && wideView.NARROW) {
                                TranslateAnimation anim =
                                        new TranslateAnimation(
                                                Animation.RELATIVE_TO_PARENT,
                                                -1.0f,
                                                Animation.RELATIVE_TO_PARENT,
                                                0.0f,
                                                Animation.RELATIVE_TO_PARENT,
                                                0.0f,
                                                Animation.RELATIVE_TO_PARENT,
                                                0.0f);
                                anim.setDuration(500);
                                anim.setFillAfter(false);

                                TranslateAnimation animHide =
                                        new TranslateAnimation(
                                                Animation.RELATIVE_TO_PARENT,
                                                0.0f,
                                                Animation.RELATIVE_TO_PARENT,
                                                1.0f,
                                                Animation.RELATIVE_TO_PARENT,
                                                0.0f,
                                                Animation.RELATIVE_TO_PARENT,
                                                0.0f);
                                animHide.setDuration(500);
                                animHide.setFillAfter(false);
                                animHide.setAnimationListener(new InfoSlideListener(wideView, anim));
                                wideView.controlView.startAnimation(animHide);
                            }
                        }
                        else {
                            // A vertical drag follows the finger from the start y; moveSafe clamps
                            // it and may remove the window at an edge.
                            params.y = lastY + (int) (deltaY);
                            if (isAttached()) moveSafe(params.x, params.y);
                        }
                        // Marks the drag as started, so smaller later moves keep dragging and
                        // ACTION_UP is not a tap.
                        skipDelta = true;
                    }
                }
                shouldConsume = true;
                break;
        }

        return shouldConsume;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
        if (foreground) {
            // Sets y only; the window moves at the next attach or moveSafe, and attachToWindow
            // computes its own foreground y.
            params.y = (int) movableRect.bottom;
        }
    }

    private void ensureMovableArea() {
        // Above the top, y is clamped to the top. Removal is flagged only when hideable, in the
        // background, y has changed, and the gesture started already at the top, so the first push
        // only clamps.
        if (params.y < movableRect.top) {
            if (hideable &&
                    !foreground &&
                    params.y != lastY &&
                    params.y <= movableRect.top && lastY <= movableRect.top) {
                detached = true;
            }
            params.y = (int) movableRect.top;
        }

        // Any y past bottom - 112dp is set to bottom - 56dp. With bottom 1758 at density 3, a y of
        // 1500 passes 1422 and becomes 1590.
        if ((params.y + ScreenUtil.toPx(56)) > (movableRect.bottom - ScreenUtil.toPx(56))) {
            // Removal is flagged when both the new y and the start y are within one small-head
            // height of the bottom. For example, resting at 1590 (at least 1758 - 174 = 1584) and
            // dragging to 1650 sets it.
            if (hideable &&
                    !foreground &&
                    params.y != lastY &&
                    (params.y >= movableRect.bottom - smallSize.y && lastY >= movableRect.bottom - smallSize.y)) {
                detached = true;
            }
            params.y = (int) movableRect.bottom - ScreenUtil.toPx(56);
        }

        // The horizontal offset is always 6dp from the right edge, so the head never moves
        // sideways.
        params.x = ScreenUtil.toPx(6);
    }

    private void moveSafe(float x, float y) {
        // Only moves an attached window; otherwise nothing changes, not even params.
        if (getParent() != null) {
            params.x = (int) x;
            params.y = (int) y;
            ensureMovableArea();
            try {
                windowManager.updateViewLayout(this, params);
                // An edge push fades the window out and posts the hide-awhile state, which returns
                // through the sticky event handler and sets hideAwhile. The flag is then cleared.
                if (detached && hideable) {
                    detachFromWindow(0);
                    EventBus.getDefault().post(new Events.PlayHeadHideAwhileEvent().setHideAwhile());
                    detached = false;
                }
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed only when this view's bounds change.
        if (!changed) return;

        /** layout children */
        FrameLayout.LayoutParams params;

        params = (LayoutParams) floatingPlayView.getLayoutParams();
        // The small head is aligned to the right edge and centred vertically in the 72dp window.
        int floatLeft = right - floatingPlayView.getMeasuredWidth(),
                floatTop = (bottom - top - floatingPlayView.getMeasuredHeight()) / 2;

        floatingPlayView.layout(
                floatLeft,
                floatTop,
                floatLeft
                + floatingPlayView.getMeasuredWidth() - params.rightMargin,
                floatTop
                + floatingPlayView.getMeasuredHeight() + params.topMargin + params.bottomMargin
        );


        params = (LayoutParams) wideView.getLayoutParams();
        // The wide view starts at the area's left edge plus its margin, is preferredWidth wide,
        // and is centred vertically.
        int wideLeft = (int) movableRect.left + params.leftMargin,
                wideTop = (bottom - top - wideView.getMeasuredHeight()) / 2;
        wideView.layout(
                wideLeft,
                wideTop,
                wideLeft + preferredWidth,
                wideTop + wideView.getMeasuredHeight()
        );
    }


    /**
     * Registered sticky in the constructor and again on each attach, so the last posted
     * hide-awhile state is applied as soon as the window is created or shown again.
     */
    public void onEventMainThread(Events.PlayHeadHideAwhileEvent event) {
        // The event sets the flag and clears it again.
        this.hideAwhile = event.isHideAwhile();
    }

    public void setPlayable(IBeatPlayable playable) {
        // A null playable reaches only the small head; the wide view keeps its previous one.
        floatingPlayView.setPlayable(playable);
        if (playable != null) {
            wideView.setPlayable(playable);
        }
    }

    public void setPlayContext(IBeatPlayContext playContext) {
        wideView.setPlayContext(playContext);
        floatingPlayView.setPlayContext(playContext);
    }

    public void setPlaying(boolean playing) {
        // Any pending pause is cancelled first. Play applies at once, and pause applies 5 seconds
        // later, so a pause followed by play within 2 seconds never shows as paused.
        if (playStatusChangeRunnable != null) {
            handler.removeCallbacks(playStatusChangeRunnable);
        }

        if (playing) {
            this.playing = true;
            setPlayingState();
        }
        else {
            // apply the paused state only after a delay
            handler.postDelayed(playStatusChangeRunnable, 5000);
        }
    }

    /**
     * Pushes the current playing flag to both children so they show the same state.
     */
    private void setPlayingState() {
        wideView.setPlaying(playing);
        floatingPlayView.setPlaying(playing);
    }

    public void setLocation(int x, int y) {
        lastX = x;
        lastY = y;

        // Saves the position and applies it when attached; when detached it is only saved, and
        // attachToWindow keeps the y but resets x to 6dp.
        moveSafe(lastX, lastY);
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public void setWidthRatio(float widthRatio) {
        this.widthRatio = widthRatio;
        // Reruns the configuration handler so preferredWidth and the child measurements follow the
        // new ratio.
        onConfigurationChanged(getContext().getResources().getConfiguration());
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    {
        // Runs before the constructor body, so the pause runnable exists before any call to
        // setPlaying.
        playStatusChangeRunnable = new Runnable() {
            @Override
            public void run() {
                playing = false;
                setPlayingState();
            }
        };
    }

    /**
     * Copies the flags and the current window offsets into the given client and returns that same
     * client; X is the offset from the right edge.
     */
    final public PlayHeadService.PlayheadClient backup(
            PlayHeadService.PlayheadClient client) {
        client.IGNORE_PLANTING = ignorePlanting;
        client.HIDE_ON_PAUSE = hideOnPause;
        client.FORCE_VISIBLE = forceVisible;
        client.MOVABLE = movable;
        client.HIDEABLE = hideable;

        client.WIDTH_RATIO = widthRatio;
        client.X = params.x;
        client.Y = params.y;

        return client;
    }
}
