package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (not served by a registry): the menu ("behind") view lies
 * under the content ("above") view; showing the menu slides the content right by the behind
 * width, showing the content slides it back and then calls the OnClosedListener. While the menu
 * shows, a tap on the content closes it.
 */
public class SlidingMenu extends FrameLayout {
	public interface OnClosedListener {
		void onClosed();
	}

	private static final int DURATION = 250;
	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mBehindWidth;
	private Drawable mShadow;
	private int mShadowWidth;
	private boolean mMenuShowing;
	private boolean mSlidingEnabled = true;
	private OnClosedListener mOnClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				return mMenuShowing && mSlidingEnabled;
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				if (mMenuShowing && mSlidingEnabled) {
					if (ev.getAction() == MotionEvent.ACTION_UP) {
						showContent();
					}
					return true;
				}
				return super.onTouchEvent(ev);
			}
		};
		mBehindWidth = context.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		addView(mBehind, new LayoutParams(mBehindWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(View.INVISIBLE);
	}

	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setContent(View content) {
		mAbove.removeAllViews();
		mAbove.addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		mBehind.getLayoutParams().width = width;
		mBehind.requestLayout();
		if (mMenuShowing) {
			mAbove.setTranslationX(width);
		}
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	/**
	 * Here this only switches off the tap that closes the menu, since there is no drag gesture; in
	 * the SlidingMenu library it turns off swiping the menu open and shut.
	 */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		slideTo(mBehindWidth, animate, null);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		// Already closed: nothing slides and the listener is not called.
		if (!mMenuShowing && mAbove.getTranslationX() == 0) {
			return;
		}
		mMenuShowing = false;
		slideTo(0, animate, new Runnable() {
			@Override
			public void run() {
				mBehind.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void slideTo(final float x, boolean animate, final Runnable end) {
		mAbove.animate().cancel();
		final Runnable done = new Runnable() {
			@Override
			public void run() {
				if (end != null) {
					end.run();
				}
				if (x == 0 && mOnClosedListener != null) {
					mOnClosedListener.onClosed();
				}
			}
		};
		if (animate) {
			mAbove.animate().translationX(x).setDuration(DURATION).withEndAction(done);
		} else {
			mAbove.setTranslationX(x);
			done.run();
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadow != null && mShadowWidth > 0 && mAbove.getTranslationX() > 0) {
			int left = (int) mAbove.getTranslationX();
			mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadow.draw(canvas);
		}
	}
}
