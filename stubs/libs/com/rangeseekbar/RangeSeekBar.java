package com.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the RangeSeekBar widget (not served by a registry): a bar with two thumbs between
 * an absolute minimum and maximum; dragging the nearer thumb changes the selected range and tells
 * the listener.
 */
public class RangeSeekBar<T extends Number> extends View {
	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private final T mAbsoluteMin;
	private final T mAbsoluteMax;
	private double mNormalizedMin = 0d;
	private double mNormalizedMax = 1d;
	private boolean mDraggingMin;
	private OnRangeSeekBarChangeListener<T> mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mThumbRadius;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		mAbsoluteMin = absoluteMin;
		mAbsoluteMax = absoluteMax;
		mThumbRadius = 12 * context.getResources().getDisplayMetrics().density;
		setFocusable(true);
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		mListener = listener;
	}

	public T getSelectedMinValue() {
		return valueOf(mNormalizedMin);
	}

	public T getSelectedMaxValue() {
		return valueOf(mNormalizedMax);
	}

	public void setSelectedMinValue(T value) {
		mNormalizedMin = Math.max(0d, Math.min(mNormalizedMax, normalized(value)));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		mNormalizedMax = Math.min(1d, Math.max(mNormalizedMin, normalized(value)));
		invalidate();
	}

	private double normalized(T value) {
		double min = mAbsoluteMin.doubleValue();
		double max = mAbsoluteMax.doubleValue();
		return max == min ? 0d : (value.doubleValue() - min) / (max - min);
	}

	@SuppressWarnings("unchecked")
	private T valueOf(double normalized) {
		double v = mAbsoluteMin.doubleValue() + normalized * (mAbsoluteMax.doubleValue() - mAbsoluteMin.doubleValue());
		if (mAbsoluteMin instanceof Integer) {
			return (T) Integer.valueOf((int) Math.round(v));
		} else if (mAbsoluteMin instanceof Long) {
			return (T) Long.valueOf(Math.round(v));
		} else if (mAbsoluteMin instanceof Float) {
			return (T) Float.valueOf((float) v);
		}
		// Other Number types come back as Double here; the RangeSeekBar library also handles
		// Short, Byte and BigDecimal and rejects unknown types.
		return (T) Double.valueOf(v);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (mThumbRadius * 3));
	}

	private float xOf(double normalized) {
		return (float) (mThumbRadius + normalized * (getWidth() - 2 * mThumbRadius));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		mPaint.setStrokeWidth(mThumbRadius / 3);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawLine(mThumbRadius, y, getWidth() - mThumbRadius, y, mPaint);
		mPaint.setColor(Color.rgb(21, 101, 192));
		canvas.drawLine(xOf(mNormalizedMin), y, xOf(mNormalizedMax), y, mPaint);
		canvas.drawCircle(xOf(mNormalizedMin), y, mThumbRadius, mPaint);
		canvas.drawCircle(xOf(mNormalizedMax), y, mThumbRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getWidth() <= 2 * mThumbRadius) {
			return false;
		}
		double normalized = Math.max(0d, Math.min(1d, (event.getX() - mThumbRadius) / (getWidth() - 2 * mThumbRadius)));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Any touch picks the nearer thumb here; the RangeSeekBar library reacts only to a
			// press on a thumb.
			mDraggingMin = Math.abs(normalized - mNormalizedMin) < Math.abs(normalized - mNormalizedMax)
					|| (mNormalizedMin == mNormalizedMax && normalized < mNormalizedMin);
			getParent().requestDisallowInterceptTouchEvent(true);
			// fall through: the thumb jumps to the touch
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (mDraggingMin) {
				mNormalizedMin = Math.min(normalized, mNormalizedMax);
			} else {
				mNormalizedMax = Math.max(normalized, mNormalizedMin);
			}
			invalidate();
			// Notifies on every move here; the RangeSeekBar library by default notifies only when
			// the touch lifts.
			if (mListener != null) {
				mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			}
			return true;
		default:
			return false;
		}
	}
}
