/*
 * Loads a notification's look from config, including a bitmap from the image cache, and applies it
 * to an existing notification layout. The constructor does all parsing and loading. applyStyle
 * then only copies the stored values onto views, so it can run repeatedly without touching the
 * config or the cache.
 */
package com.fennovo.data.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennovo.core.ImageCache;

import org.json.JSONException;

public class NotificationStyle {

	public int contentFontSize;
	public int shadowColor;
	public int borderHeight;
	public int borderColor;
	public int titleFontSize;
	public Bitmap image;
	public int textColor;
	public float shadowOffsetX;
	public float shadowOffsetY;

	public NotificationStyle(JsonConfig notificationStyle, Context context) throws JSONException {

		Resources resources = context.getResources();
		ImageCache imageCache = ImageCache.getInstance(context);

		contentFontSize = notificationStyle.getInt("contentFontSize");
		shadowColor = Color.parseColor(notificationStyle.getString("shadowColor"));
		// Border height and shadow offsets are multiplied by the display density. Font sizes stay
		// raw, because TextView.setTextSize takes sp units by default.
		borderHeight = (int) (resources.getDisplayMetrics().density * notificationStyle.getInt("borderHeight"));
		borderColor = Color.parseColor(notificationStyle.getString("borderColor"));
		titleFontSize = notificationStyle.getInt("titleFontSize");

		// applyStyle hides the image view when this bitmap is null.
		image = imageCache.loadBitmap("notifications/" + notificationStyle.getString("imageName"));

		textColor = Color.parseColor(notificationStyle.getString("textColor"));

		shadowOffsetX = resources.getDisplayMetrics().density * notificationStyle.getInt("shadowOffsetX");
		shadowOffsetY = resources.getDisplayMetrics().density * notificationStyle.getInt("shadowOffsetY");
	}

	public void applyStyle(RelativeLayout layout, ImageView imageView, TextView titleTextView, TextView contentTextView) {
		// style the notification view
		titleTextView.setTextSize(titleFontSize);
		contentTextView.setTextSize(contentFontSize);

		titleTextView.setTextColor(textColor);
		contentTextView.setTextColor(textColor);

		// A tiny positive radius is passed because a radius of 0 removes the shadow layer
		// entirely.
		titleTextView.setShadowLayer(0.01f, shadowOffsetX, shadowOffsetY, shadowColor);
		contentTextView.setShadowLayer(0.01f, shadowOffsetX, shadowOffsetY, shadowColor);

		imageView.setImageBitmap(image);
		if (image == null) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.VISIBLE);
		}
	}

}
