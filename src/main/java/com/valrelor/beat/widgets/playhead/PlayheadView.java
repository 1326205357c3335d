/*
 * Compact player bar that shows either a login or recommendation prompt, or the current track's
 * title and artist with previous, play/pause and next buttons. setupView must run first to bind
 * and measure the child views. setPlayContext, setPlayable and setPlaying then supply state, and
 * initViews chooses which parts are visible from the login state and whether a play context is
 * set. Touches are hit-tested by tryConsumeClick, which reaches the player service asynchronously
 * through BeatApp and sends commands directly or as EventBus events. Layout is done by hand in
 * layoutHandler, which switches to a stacked arrangement when the controls would not fit.
 */
package com.valrelor.beat.widgets.playhead;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Handler;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.SplashActivity;
import com.valrelor.beat.commons.RepeatMode;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.RadioStreamPlayable;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.LayoutUtil;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.MarqueeTextView;

import de.greenrobot.event.EventBus;

public class PlayheadView extends FrameLayout {
	/**
	 * Context this bar controls; while it is null the bar shows its prompt instead of track info
	 * and controls.
	 */
	IBeatPlayContext playContext;

	ImageView buttonPrev;
	ImageView buttonPlay;
	ImageView buttonNext;

	MarqueeTextView titleView;
	MarqueeTextView artistView;
	MarqueeTextView loginView;
	MarqueeTextView playRecommView;

	LinearLayout infoView;
	LinearLayout controlView;

	private View background;
	private ImageView beatIconView;
	/**
	 * Created in setupView; InfoSlideListener posts its delayed hide through it.
	 */
	Handler viewHandler;
	private int playheadSize;
	/**
	 * Track id from the last setPlayable that reached a connected service; it is used to detect a
	 * track change.
	 */
	private String trackId;
	private boolean repeatSingle = false;

	/**
	 * Gate for the three buttons; setPlaying clears it while a radio ad plays, and taps are still
	 * consumed while it is false.
	 */
	boolean clickable = true;
	/**
	 * Set by the layout pass when it falls back to the stacked arrangement.
	 */
	boolean NARROW = false;

	public PlayheadView(Context context) {
		this(context, null);
	}

	public PlayheadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PlayheadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Runs only if this bar's context is allowed to skip and is also the context the service is
	 * currently playing. A SINGLE repeat mode is passed through toggleRepeat before the skip, and
	 * exceptions from the service are printed and swallowed.
	 */
	void clickRewindOrNext(final boolean prev) {
		if(playContext == null) return;
		BeatApp.isMusicExplicitPlay = true;
		BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
			@Override
			public final void onConnectedExpress(IBeatPlayerService service) throws RemoteException {
				if (service == null) return;
				if (playContext == null || !playContext.isNextAllowed(service)) return;

				try {
					if (playContext.equals(service.getPlayContext())) {
						if (prev) {
							if (service.getRepeat() == RepeatMode.SINGLE.code)
								toggleRepeat(service);
							service.prev(true);
						} else {
							if (service.getRepeat() == RepeatMode.SINGLE.code)
								toggleRepeat(service);
							service.next();
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setupView() {
		// Width reserved for the bar's icon area, in pixels converted from 58 units.
		playheadSize = ScreenUtil.toPx(58);

		beatIconView = (ImageView) findViewById(R.id.beat_icon);
		infoView = (LinearLayout) findViewById(R.id.info_view);
		controlView = (LinearLayout) findViewById(R.id.control_view);
		background = findViewById(R.id.playhead_background);

		titleView = (MarqueeTextView) findViewById(R.id.text_title);
		artistView = (MarqueeTextView) findViewById(R.id.text_artist);
		loginView = (MarqueeTextView) findViewById(R.id.text_login);
		playRecommView = (MarqueeTextView) findViewById(R.id.text_play_music);

		buttonPrev = (ImageView) findViewById(R.id.btn_playhead_prev);
		buttonPlay = (ImageView) findViewById(R.id.btn_playhead_playpause);
		buttonNext = (ImageView) findViewById(R.id.btn_playhead_next);
		titleView.setMarquee(true);
		artistView.setMarquee(true);

		// UNSPECIFIED specs give each view its natural content size, and tryConsumeClick later
		// reads those measured sizes as hit-box extents.
		beatIconView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		controlView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		infoView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		// A Handler created with no arguments binds to the calling thread's Looper, so this must
		// run on a thread that has one.
		viewHandler = new Handler();
	}

	public final void initViews() {
		UserResolver userAccessor = UserResolver.i(getContext());
		boolean isLogined = userAccessor.isAuthenticatedSync();
		// Logged in: without a context the icon and recommendation prompt show, and with a context
		// the info and controls show instead.
		if (isLogined) {
			beatIconView.setVisibility(playContext == null ? VISIBLE : GONE);
			playRecommView.setVisibility(playContext == null ? VISIBLE : GONE);
			loginView.setVisibility(GONE);
			infoView.setVisibility(playContext == null ? GONE : VISIBLE);
			controlView.setVisibility(playContext == null ? GONE : VISIBLE);
		} else {
			beatIconView.setVisibility(VISIBLE);
			playRecommView.setVisibility(GONE);
			loginView.setVisibility(VISIBLE);
			infoView.setVisibility(GONE);
			controlView.setVisibility(GONE);
		}
		onConfigurationChanged(getContext().getResources().getConfiguration());
	}
	
	/** 재생 패널에서의 반복모드 */
	public static RepeatMode getPlayRepeatMode() {
		SharedPreferences pref = BeatApp.getInstance().getSharedPreferences("hprmode.pref", Context.MODE_MULTI_PROCESS);
		int code = pref.getInt("prmode", RepeatMode.NONE.code);
		return RepeatMode.asCode(code);
	}

	/**
	 * Callers check playContext first, because it is dereferenced here. The new mode comes from
	 * the stored preference, not from the service's current mode: a stored NONE makes the service
	 * SINGLE, and any other stored mode makes it NONE.
	 */
	private void toggleRepeat(IBeatPlayerService service) throws RemoteException {
		if (service == null ||!playContext.equals(service.getPlayContext())) {
			return;
		}
		repeatSingle = PlayheadView.getPlayRepeatMode().code == RepeatMode.NONE.code;
		service.setRepeat((repeatSingle ? RepeatMode.SINGLE : RepeatMode.NONE).code);
	}

	/**
	 * Returns measured rather than laid-out size, so results depend on the last measure pass, such
	 * as the one in setupView.
	 */
	public static float getViewSize(View view, boolean width) {
		return (width) ? view.getMeasuredWidth() : view.getMeasuredHeight();
	}

	/**
	 * Tests the touch against the info panel and the three buttons in that order, in this view's
	 * parent coordinates: layout margins plus each view's left and top. The buttons sit inside
	 * controlView, so its left offset is added for indices 1 to 3. Returns true as soon as a hit
	 * is handled, even when clickable is false.
	 */
	public final boolean tryConsumeClick(MotionEvent event) {
		final LayoutParams params = (LayoutParams) getLayoutParams();
		final RectF hitRect = new RectF();
		View[] views = { infoView, buttonPrev, buttonPlay, buttonNext };
		for (int i = 0; i < views.length; i++) {
			hitRect.left = params.leftMargin + views[i].getLeft();
			hitRect.left += (i == 1 || i == 2 || i == 3) ? controlView.getLeft() : 0;
			hitRect.top = params.topMargin + views[i].getTop();
			hitRect.right = hitRect.left + getViewSize(views[i], true);
			hitRect.bottom = hitRect.top + getViewSize(views[i], false);

			if (hitRect.contains(event.getX(), event.getY())) {
				switch(i) {
					case 0:
						if (infoView.getVisibility() == VISIBLE) {
							if (playContext != null) playContext.openNowPlaying();
						} else if (loginView.getVisibility() == VISIBLE || playRecommView.getVisibility() == VISIBLE) {
							// Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called
							// from a context that is not an Activity.
							Intent intent = SplashActivity.start(getContext());
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(intent);
						} else {
							// A hidden info panel with no prompt showing does not consume the tap,
							// so the loop goes on to test the buttons.
							continue;
						}
						return true;
					case 1:
						if (clickable) clickRewindOrNext(true);
						return true;
					case 2:
						if (clickable) {
							BeatApp.isMusicExplicitPlay = true;
							BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
								@Override
								public final void onConnectedExpress(IBeatPlayerService service) throws RemoteException {
									// With no service or no context yet, the play request is
									// queued to run once the player connects, and playContext is
									// checked again at that time.
									if (service == null || playContext == null) {
										Runnable requestRunnable = new Runnable() {
											@Override
											public void run() {
												if (playContext != null) {
													playContext.setStartsWith(0);
													EventBus.getDefault().post(new Events.RequestPlayEvent(playContext));
												}
											}
										};
										BeatApp.getInstance().addAfterPlayerConnected(requestRunnable);
										return;
									}
									try {
										// If the service already plays this context, the tap is
										// sent as a control event. Otherwise this context is
										// requested to play from position 0.
										if (playContext.equals(service.getPlayContext())) {
											EventBus.getDefault().post(new Events.PlayerControlEvent(0));
										} else {
											if (playContext != null) {
												playContext.setStartsWith(0);
												EventBus.getDefault().post(new Events.RequestPlayEvent(playContext));
											}
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							});
						}
						return true;
					case 3:
						if (clickable) clickRewindOrNext(false);
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Clears the pressed state on the same four views that tryConsumeClick hit-tests.
	 */
	public void setUnPressed() {
		View[] views = { infoView, buttonPrev, buttonPlay, buttonNext };
		for (View view : views) {
			view.setPressed(false);
		}
	}

	/**
	 * Visibility is recomputed after any view animation on this bar finishes.
	 */
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		initViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The bar takes the parent's spec sizes whatever the spec mode is, and this method
		// measures no children.
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(parentWidth, parentHeight);
	}

	public synchronized void setPlaying(boolean playing) {
		if (playing) {
			buttonPlay.setImageResource(R.drawable.btn_playhead_pause);
		} else {
			buttonPlay.setImageResource(R.drawable.btn_playhead_play);
		}
		// Only the exact RadioPlayContext class is checked, not subclasses. A RadioStreamPlayable
		// reporting isAd disables the buttons, any other playable enables them, and other contexts
		// leave clickable unchanged.
		if (playContext != null && playContext.getClass().equals(RadioPlayContext.class)) {
			IBeatPlayable playable = PlayerServiceHelper.getCurrentPlayableSync();
			clickable = !(playable instanceof RadioStreamPlayable) || !((RadioStreamPlayable) playable).isAd();
		}
		titleView.setSelected(true);
		artistView.setSelected(true);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutHandler.setLayoutBounds(l, t, r, b);
		layoutHandler.layout();
	}

	private LayoutUtil.FlatLayoutHandler layoutHandler = new LayoutUtil.FlatLayoutHandler(this) {

		@Override
		public final void layout(int l, int t, int w, int h, int iconWidth, int iconHeight) {
			// Places the icon near the right edge, playheadSize in from the width, and keeps its
			// width for the space calculation below.
			int beatIconwidth = layoutSpecific(beatIconView, w - playheadSize + ScreenUtil.toPx(2), t);

			layoutView(background, l, t, w - ScreenUtil.toPx(4), h - ScreenUtil.toPx(8));

			final int CONTROL_GAP = ScreenUtil.toPx(10);
			final int ICON_SIZE = ScreenUtil.toPx(45);
			final int CONTROL_WIDTH = ICON_SIZE * 3;
			int origin;
			// Width left for the text column. For example, at one pixel per unit with l=0, w=400,
			// iconWidth=40 and an icon width of 50: origin=20 and
			// controlPivot=400-40-20-135-50-10=145, and the controls start at x=165.
			int controlPivot = w - iconWidth - (origin = l + ScreenUtil.toPx(20)) - CONTROL_WIDTH - beatIconwidth - CONTROL_GAP;

			layoutView(infoView, origin, t + ScreenUtil.toPx(2), controlPivot, iconHeight - ScreenUtil.toPx(12));
			// When a prompt is visible the controls are hidden, so the prompt gets half the
			// controls' width as extra room.
			layoutView(loginView, origin, t, controlPivot + (loginView.getVisibility() == VISIBLE ? CONTROL_WIDTH / 2 : 0), iconHeight - ScreenUtil.toPx(8));
			layoutView(playRecommView, origin, t, controlPivot + (playRecommView.getVisibility() == VISIBLE ? CONTROL_WIDTH / 2 : 0), iconHeight - ScreenUtil.toPx(8));
			layoutView(controlView, origin + controlPivot, t, CONTROL_WIDTH - playheadSize + controlPivot, iconHeight - ScreenUtil.toPx(8));
			// The info panel is hidden whenever a prompt is showing, even if initViews made it
			// visible.
			infoView.setVisibility(playRecommView.getVisibility() == VISIBLE || loginView.getVisibility() == VISIBLE ? GONE : VISIBLE);

			NARROW = false;
			// The threshold is 135/1.5=90 units. In the example, w=320 gives controlPivot=65, so
			// origin becomes 20-65=-45, the new width is 320-40+45=325, and the prompt, info and
			// controls are all stacked over that same span with the info hidden.
			if (controlPivot < CONTROL_WIDTH / 1.5) {
				origin = origin - controlPivot;
				controlPivot = w - iconWidth - origin;
				infoView.setVisibility(View.INVISIBLE);
				layoutView(playRecommView, origin, t + ScreenUtil.toPx(2), controlPivot, iconHeight - ScreenUtil.toPx(8));
				layoutView(loginView, origin, t, controlPivot, iconHeight - ScreenUtil.toPx(8));
				layoutView(infoView, origin, t + ScreenUtil.toPx(2), controlPivot, iconHeight - ScreenUtil.toPx(12));
				layoutView(controlView, origin, t, controlPivot, iconHeight - ScreenUtil.toPx(8));
				NARROW = true;
			}

			float marginLeft = ScreenUtil.toPx(7);
			playRecommView.setSelected(playRecommView.getVisibility() == VISIBLE);
			loginView.setSelected(loginView.getVisibility() == VISIBLE);
		}
	};

	/**
	 * Needs a non-null playable; the text updates at once, and the repeat check waits for the
	 * service connection.
	 */
	public void setPlayable(final IBeatPlayable playable) {
		initViews();
		titleView.setText(playable.getTitle());
		artistView.setText(playable.getArtist());
		titleView.setSelected(true);
		artistView.setSelected(true);

		BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
			@Override
			public final void onConnectedExpress(IBeatPlayerService service) throws RemoteException {
				if (service == null) return;
				if (playContext == null) return;
				// Only a change from a previously recorded track counts; the first call just
				// records the id. While the stored mode is SINGLE outside radio, the repeat mode
				// is toggled on each track change.
				if (trackId != null && !trackId.equals(playable.getTrackId())) {
					if (PlayheadView.getPlayRepeatMode() == RepeatMode.SINGLE && !(playContext instanceof RadioPlayContext)) {
                        try {
                            toggleRepeat(service);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
				}
				// Not reached when the service or the context is null, so trackId keeps the older
				// id in those cases.
				trackId = playable.getTrackId();
			}
		});
	}

	/**
	 * Does not refresh visibility; that happens on the next initViews, for example through
	 * setPlayable or onAnimationEnd.
	 */
	public void setPlayContext(IBeatPlayContext playContext) {
		this.playContext = playContext;
	}

	public void setOrientation() {
		// A new layout pass recomputes the widths and the narrow arrangement for the new size.
		requestLayout();
	}

	/**
	 * Animated path over 500 ms: the controls slide in from one parent width to the right while
	 * the title and artist slide one width out to the left, and the info becomes invisible at the
	 * end. fillAfter is false on both animations, so visibility alone keeps the final state.
	 */
	public final void hideMusicInfo(boolean anim) {
		if (anim) {
			final TranslateAnimation startAnimation1 = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, -1,
					TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
			startAnimation1.setDuration(500);
			startAnimation1.setFillAfter(false);

			final TranslateAnimation startAnimation2 = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, 1, TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
			startAnimation2.setDuration(500);
			startAnimation2.setFillAfter(false);

			startAnimation2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The controls are shown at the start of their slide so the incoming motion is
					// visible, and the outgoing text animation starts in step with it.
					controlView.setVisibility(View.VISIBLE);
					titleView.startAnimation(startAnimation1);
					artistView.startAnimation(startAnimation1);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					infoView.setVisibility(View.INVISIBLE);
				}
			});
			controlView.startAnimation(startAnimation2);
		} else {
			infoView.setVisibility(View.INVISIBLE);
		}
	}
}
