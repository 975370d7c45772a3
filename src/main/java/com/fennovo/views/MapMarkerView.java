/*
 * Inflates the callout layout into itself and keeps its four child views for the setters.
 * Visibility and animation go together: the view starts GONE, opening makes it visible before
 * growing, and closing hides it only when the shrink animation ends. The icon comes from
 * ImageCache and falls back to the resource id given at construction.
 */
package com.fennovo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennovo.core.ImageCache;
import com.sybevo.polaris.R;

import org.osmdroid.views.MapView;

/**
 * The callout of a POI on the map: icon, title, subtitle and a disclosure arrow in a bubble. A tap
 * on the bubble counts as a click on this view. It opens and closes with the polaris grow and
 * shrink animations and is hidden while closed.
 */
public class MapMarkerView extends FrameLayout {
	private final String mResourceId;
	private final TextView mTitle;
	private final TextView mSubtitle;
	private final ImageView mIcon;
	private final ImageView mDisclosure;

	public MapMarkerView(Context context, MapView mapView, String resourceId) {
		super(context);
		mResourceId = resourceId;
		LayoutInflater.from(context).inflate(R.layout.polaris__map_callout_view_merge, this, true);
		mTitle = (TextView) findViewById(R.id.polaris__title);
		mSubtitle = (TextView) findViewById(R.id.polaris__subtitle);
		mIcon = (ImageView) findViewById(R.id.polaris__content);
		mDisclosure = (ImageView) findViewById(R.id.polaris__disclosure);
		// Forwarding the inner callout's click to this view lets users register one listener on
		// the marker view itself.
		findViewById(R.id.polaris__callout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performClick();
			}
		});
		// Starts hidden until startOpenAnimation is called.
		setVisibility(View.GONE);
	}

	public void startOpenAnimation() {
		// Must become visible before the animation starts, or the grow animation would not be
		// seen.
		setVisibility(View.VISIBLE);
		startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.polaris__grow_fade_in_from_bottom));
	}

	public void startCloseAnimation() {
		// Closing a marker that is already hidden would replay the shrink animation on an
		// invisible view, so it is skipped.
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		Animation close = AnimationUtils.loadAnimation(getContext(), R.anim.polaris__shrink_fade_out_to_bottom);
		close.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding waits for the animation's end so the shrink stays visible; calling
				// startOpenAnimation meanwhile replaces this animation.
				setVisibility(View.GONE);
			}
		});
		startAnimation(close);
	}

	/** The title's colour; -1 or 0 (no colour given) keeps the default. */
	public void setColor(int color) {
		if (color != -1 && color != 0) {
			mTitle.setTextColor(color);
		}
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/** An empty subtitle takes no space. */
	public void setSubtitle(String subtitle) {
		mSubtitle.setText(subtitle);
		mSubtitle.setVisibility(subtitle == null || subtitle.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void showDisclosure(boolean show) {
		mDisclosure.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** The marker icon of the resource and category (ImageCache.loadMarkerIcon). */
	public void setIcon(String resource, String category) {
		// A null resource falls back to the resource id this marker was created with.
		Bitmap icon = ImageCache.getInstance(getContext()).loadMarkerIcon(resource == null ? mResourceId : resource, category);
		mIcon.setImageBitmap(icon);
	}
}
