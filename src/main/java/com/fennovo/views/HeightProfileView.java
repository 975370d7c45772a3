/*
 * Draws the profile in three layers on one shared Paint: a gradient-filled area under the altitude
 * curve, then the axis lines with their labels, then the marker of the selected point. xOf and yOf
 * map a segment index and an altitude to view pixels, and both onDraw and the touch handler use
 * them, so the marker sits exactly on the curve. setHeight replaces all data at once and clears
 * the selection; a touch picks the nearest segment and reports it.
 */
package com.fennovo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fennovo.core.SettingManager;
import com.fennovo.data.model.ElevationSettings;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The elevation profile of a route. The segments are the route's points, one per profile column,
 * each with its altitude; bottom and top are the altitudes at the bottom and the top of the view.
 * Each axis line lies at a Position from 0 to 1 (horizontal lines from the bottom, vertical lines
 * from the left) and is labelled with its Value. A touch marks the point under it and reports it to
 * the GeoPointSelectedListener. Colours and sizes come from routes.elevationProfile.
 */
public class HeightProfileView extends View {

	public interface GeoPointSelectedListener {
		void onGeoPointSelected(GeoPoint geo);
	}

	public static class Line {
		public float Position;
		public int Value;
		public boolean Horizontal;
	}

	private List<GeoPoint> mSegments = new ArrayList<GeoPoint>();
	private List<Line> mLines = new ArrayList<Line>();
	private float mBottom;
	private float mTop;
	/**
	 * -1 means nothing is selected; setHeight resets to it because an old index may not exist in
	 * the new segments.
	 */
	private int mSelected = -1;
	private GeoPointSelectedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HeightProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Stores the given lists themselves, not copies, so changing them later changes what the next
	 * draw shows.
	 */
	public void setHeight(List<GeoPoint> segments, float bottom, float top, List<Line> lines) {
		mSegments = segments;
		mBottom = bottom;
		mTop = top;
		mLines = lines;
		mSelected = -1;
		invalidate();
	}

	public void setGeoPointSelectedListener(GeoPointSelectedListener listener) {
		mListener = listener;
	}

	final float xOf(int index) {
		// Spreads the segments evenly from edge to edge: width 300 with 4 segments puts index 2 at
		// 2 * 300 / 3 = 200; fewer than two segments all sit at x = 0.
		return mSegments.size() < 2 ? 0 : index * (float) getWidth() / (mSegments.size() - 1);
	}

	final float yOf(double altitude) {
		// Linear from bottom to top: height 200, bottom 100, top 300 and altitude 200 give 200 -
		// 100 / 200 * 200 = 100; equal bottom and top put every point on the bottom edge instead
		// of dividing by zero.
		return mTop == mBottom ? getHeight() : (float) (getHeight() - (altitude - mBottom) / (mTop - mBottom) * getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ElevationSettings style = SettingManager.getInstance(getContext()).routesSettings.elevationProfile;
		// An area needs at least two points; with fewer only the axes and the marker are drawn.
		if (mSegments.size() > 1) {
			Path area = new Path();
			// Starting and ending on the bottom edge closes the curve into a shape that can be
			// filled down to the base.
			area.moveTo(0, getHeight());
			for (int i = 0; i < mSegments.size(); i++) {
				area.lineTo(xOf(i), yOf(mSegments.get(i).getAltitude()));
			}
			area.lineTo(getWidth(), getHeight());
			area.close();
			mPaint.setStyle(Paint.Style.FILL);
			// The gradient runs from elevationColorTop at the top of the view to elevationColor at
			// the bottom, whatever the curve's own height.
			mPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), style.elevationColorTop, style.elevationColor, Shader.TileMode.CLAMP));
			canvas.drawPath(area, mPaint);
			// Cleared so the lines, text and marker that follow use plain colours instead of the
			// gradient.
			mPaint.setShader(null);
		}
		mPaint.setStrokeWidth(style.axisLineWidth);
		mPaint.setTextSize(style.axisFontSize);
		for (Line line : mLines) {
			mPaint.setColor(style.axisColor);
			// A horizontal line's Position counts up from the bottom: 0.25 on a 200 px view gives
			// y = 150; a vertical line's gives x = Position * width.
			float x = line.Horizontal ? 0 : line.Position * getWidth();
			float y = line.Horizontal ? getHeight() - line.Position * getHeight() : getHeight();
			if (line.Horizontal) {
				canvas.drawLine(0, y, getWidth(), y, mPaint);
			} else {
				canvas.drawLine(x, 0, x, getHeight(), mPaint);
			}
			mPaint.setColor(style.fontColor);
			// Labels sit numberPadding right of and above where the line starts: at the left edge
			// for horizontal lines, at the bottom for vertical ones.
			canvas.drawText(String.valueOf(line.Value), x + style.numberPadding, y - style.numberPadding, mPaint);
		}
		// The bounds check keeps a stale index from failing a draw if the segments list changed
		// without setHeight.
		if (mSelected >= 0 && mSelected < mSegments.size()) {
			float x = xOf(mSelected);
			float y = yOf(mSegments.get(mSelected).getAltitude());
			mPaint.setColor(style.elevationMarkerBorderColor);
			// The border is a larger circle drawn first, with the marker body drawn over it,
			// leaving a ring elementBorderWidth wide.
			canvas.drawCircle(x, y, style.elevationMarkerSize / 2f + style.elevationMarkerBorderWidth, mPaint);
			mPaint.setColor(style.elevationMarkerBackgroundColor);
			canvas.drawCircle(x, y, style.elevationMarkerSize / 2f, mPaint);
			mPaint.setColor(style.currentElevationFontColor);
			mPaint.setTextSize(style.currentElevationFontSize);
			canvas.drawText(mSegments.get(mSelected).getAltitude() + "", x + style.labelPadding, y - style.labelPadding, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An empty profile or a view not yet laid out cannot map a touch, so the event is left to
		// others.
		if (mSegments.isEmpty() || getWidth() == 0) {
			return false;
		}
		// Reverses xOf and rounds to the nearest segment: x 160 on width 300 with 4 segments gives
		// 160 / 300 * 3 = 1.6, so index 2.
		int index = Math.round(event.getX() / getWidth() * (mSegments.size() - 1));
		// Clamped so that touches dragged past either edge select the first or the last point.
		mSelected = Math.max(0, Math.min(mSegments.size() - 1, index));
		invalidate();
		if (mListener != null) {
			mListener.onGeoPointSelected(mSegments.get(mSelected));
		}
		return true;
	}
}
