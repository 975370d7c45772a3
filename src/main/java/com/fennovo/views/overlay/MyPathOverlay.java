package com.fennovo.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

import java.util.ArrayList;

public class MyPathOverlay extends PathOverlay {

	private Rect mPathBounds = new Rect();	
	private Paint mOutlinePaint;
	// Own copies of PathOverlay's private path state: the points as (latE6, lonE6), projected on
	// first draw.
	private final ArrayList<Point> mPoints = new ArrayList<Point>();
	private int mPointsPrecomputed;
	private final Path mPath = new Path();
	private final Rect mLineBounds = new Rect();
	private final Point mTempPoint1 = new Point();
	private final Point mTempPoint2 = new Point();
	
	public MyPathOverlay(int color, int outlineColor, Context ctx) {
		super(color, ctx);
		
		mOutlinePaint = new Paint();
		mOutlinePaint.setColor(outlineColor);
		mOutlinePaint.setStrokeWidth(2.0f);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		
		mPaint.setAntiAlias(true);
		mOutlinePaint.setAntiAlias(true);
	}
	
	public void setStrokeWidth(float width) {
		mPaint.setStrokeWidth(width);
		mOutlinePaint.setStrokeWidth(3f + width);
	}

	public MyPathOverlay(int color, ResourceProxy pResourceProxy) {
		super(color, pResourceProxy);
		// The outline takes the line's paint.
		mOutlinePaint = new Paint(mPaint);
	}

	@Override
	public void addPoint(int latitudeE6, int longitudeE6) {
		super.addPoint(latitudeE6, longitudeE6);
		mPoints.add(new Point(latitudeE6, longitudeE6));
	}

	@Override
	public void clearPath() {
		super.clearPath();
		// PathOverlay's constructor clears the path before this class's fields exist.
		if (mPoints != null) {
			mPoints.clear();
		}
		mPointsPrecomputed = 0;
	}

	/**
	 * Draws the part of the path that lies within the screen.
	 */
	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		if (shadow) {
			return;
		}

		final int size = this.mPoints.size();
		if (size < 2) {
			// nothing to paint
			return;
		}

		final MapView.Projection pj = mapView.getProjection();

		if (size > mPointsPrecomputed) {
			// precompute new points to the intermediate projection.
			for (int i = mPointsPrecomputed; i < size; i++) {
				final Point pt = this.mPoints.get(i);
				pj.toMapPixelsProjected(pt.x, pt.y, pt);
			}
			this.mPointsPrecomputed = size;
		}

		Point screenPoint0 = null; // points on screen
		Point screenPoint1;
		Point projectedPoint0; // points from the points list
		Point projectedPoint1;

		// clipping rectangle in the intermediate projection
		final Rect clipBounds = pj.fromPixelsToProjected(pj.getScreenRect());
		final Rect clipBoundsWithPadding = new Rect(pj.getScreenRect());
		this.mPath.rewind();
		projectedPoint0 = this.mPoints.get(size - 1);
		this.mLineBounds.set(projectedPoint0.x, projectedPoint0.y, projectedPoint0.x, projectedPoint0.y);

		this.mPathBounds = null;

		boolean needsDraw = false;
		for (int i = size - 2; i >= 0; i--) {
			// compute next points
			projectedPoint1 = this.mPoints.get(i);
			this.mLineBounds.union(projectedPoint1.x, projectedPoint1.y);

			if (Rect.intersects(clipBounds, this.mLineBounds) == false) {
				// skip this line, move to next point
				projectedPoint0 = projectedPoint1;
				screenPoint0 = null;
				continue;
			}

			// the starting point may be not calculated, because previous segment was out of
			// clip bounds
			if (screenPoint0 == null) {
				screenPoint0 = pj.toMapPixelsTranslated(projectedPoint0, mTempPoint1);
			}

			screenPoint1 = pj.toMapPixelsTranslated(projectedPoint1, mTempPoint2);

			if ((Math.abs(screenPoint1.x - screenPoint0.x) + Math.abs(screenPoint1.y - screenPoint0.y)) <= 1) {
				// skip this point, too close to previous point
				continue;
			}
			
			Point[] intersections = getIntersectionPoints(clipBoundsWithPadding, screenPoint0, screenPoint1);
			
			if (intersections[0] == null) {
				if (clipBoundsWithPadding.contains(screenPoint0.x, screenPoint0.y)) {
					if (!needsDraw) {
						mPath.moveTo(screenPoint0.x, screenPoint0.y);
					}
					mPath.lineTo(screenPoint1.x, screenPoint1.y);

					needsDraw = true;
				} 
			}
			else if (intersections[1] == null) {
				if (!needsDraw) {
					final boolean startInside = clipBoundsWithPadding.contains(screenPoint0.x, screenPoint0.y);
					final Point edgePoint = startInside ? screenPoint0 : screenPoint1;
						mPath.moveTo(intersections[0].x, intersections[0].y);
						mPath.lineTo(edgePoint.x, edgePoint.y);
					needsDraw = !startInside;
				}
				else {
					mPath.lineTo(intersections[0].x, intersections[0].y);
					needsDraw = false;
				}
			}
			else {
				mPath.moveTo(intersections[0].x, intersections[0].y);
				mPath.lineTo(intersections[1].x, intersections[1].y);
				needsDraw = false;				
			}

			// update starting point to next position
			projectedPoint0 = projectedPoint1;
			screenPoint0.x = screenPoint1.x;
			screenPoint0.y = screenPoint1.y;
			this.mLineBounds.set(projectedPoint1.x, projectedPoint1.y, projectedPoint1.x,
					projectedPoint1.y); // reset bounds for next intersection
		}
		drawPath(canvas, mPath);

	}		

	private void drawPath(final Canvas canvas, final Path path) {		
		// The outline colour first, the line colour over it.
		canvas.drawPath(path, mOutlinePaint);
		canvas.drawPath(path, mPaint);
	}	
	
	private static Point[] getIntersectionPoints(Rect r, Point a, Point b) {
		Point[] intersections = new Point[2];
		int i = 0;
		
		Point i1 = intersects(new Point(r.left, r.top), new Point(r.right, r.top), a, b);
		if (i1 != null) {
			intersections[0] = i1;
			i++;
		}
		
		// A line through a corner meets two edges there: that point counts once, and a line meets
		// the rectangle's outline at two points at most.
		Point i2 = intersects(new Point(r.right, r.top), new Point(r.right, r.bottom), a, b);
		if (i2 != null && !i2.equals(intersections[0])) {
			intersections[i] = i2;
			i++;
		}
		
		Point i3 = intersects(new Point(r.left, r.bottom), new Point(r.right, r.bottom), a, b);
		if (i3 != null && i < 2 && !i3.equals(intersections[0])) {
			intersections[i] = i3;
			i++;
		}

		Point i4 = intersects(new Point(r.left, r.top), new Point(r.left, r.bottom), a, b);
		if (i4 != null && i < 2 && !i4.equals(intersections[0])) {
			intersections[i] = i4;
			i++;
		}
		
		return intersections;
	}

	private static Point intersects(Point p1, Point p2, Point p3, Point p4) {
		
	    Point intersection = null;
	    
	    Point pA = new Point(p2.x - p1.x, p2.y - p1.y);
	    Point pB = new Point(p4.x - p3.x, p4.y - p3.y);

	    float d = pA.x * pB.y - pA.y * pB.x;
	    
	    if (d != 0) {
	        Point pX = new Point(p3.x - p1.x, p3.y - p1.y);
		    float t = (pX.x * pB.y - pX.y * pB.x) / d;
	        if (t >= 0 && t <= 1) {
	            float u = (pX.x * pA.y - pX.y * pA.x) / d;
	            if (u >= 0 && u <= 1) {
	                intersection = new Point((int) (p1.x + t * pA.x), (int) (p1.y + t * pA.y));
	            }
	        }
	    }
	    
	    return intersection;
	}
}
