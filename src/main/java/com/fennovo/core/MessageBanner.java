/*
 * Shows queued messages one at a time in a sliding banner. enqueue displays a message at once when
 * the queue is empty and otherwise appends it. display styles the layout and schedules a
 * DismissTask on the Timer, and the animation listeners then hide the banner, remove the shown
 * message and show the next. The last constructed instance serves the static show methods, so a
 * banner must be built before they are called. The message on screen stays at the head of the
 * queue until its hide animation ends.
 */
package com.fennovo.core;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennovo.R;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class MessageBanner {
	private static MessageBanner instance;

	/**
	 * Pending dismissal of the current message. It is null after the hide animation ends.
	 */
	TimerTask hideTask;
	Timer timer = new Timer();

	RelativeLayout layout;
	private ImageView icon;
	private TextView titleView;
	private TextView subtitleView;
	private Activity activity;
	LinkedList<Message> queue;
	Animation hideAnimation;
	private Animation showAnimation;
	private int padding;

	public MessageBanner(RelativeLayout layout, Activity activity) {
		instance = this;

		this.layout = layout;
		icon = (ImageView) layout.findViewById(R.id.errorimage);
		titleView = (TextView) layout.findViewById(R.id.errortitle);
		subtitleView = (TextView) layout.findViewById(R.id.errorsubtitle);
		this.activity = activity;
		queue = new LinkedList<Message>();

		this.layout.setOnClickListener(new BannerClickListener(this));
		showAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.crostini_in);
		hideAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.crostini_out);

		padding = activity.getResources().getDimensionPixelSize(R.dimen.marginH);

		showAnimation.setAnimationListener(new ShowAnimationListener(this));
		hideAnimation.setAnimationListener(new HideAnimationListener(this));
	}

	public static void show(String title, String message, int priority) {
		instance.enqueue(title, message, priority);
	}

	public static void showResources(int title, int message, int priority) {
		Resources res = instance.activity.getResources();
		// A negative resource id, such as -1, stands for an empty string.
		String t = (title >= 0) ? res.getString(title) : "";
		String m = (message >= 0) ? res.getString(message) : "";
		instance.enqueue(t, m, priority);
	}

	public void enqueue(String title, String message, int priority) {
		Message m = new Message(title, message, priority);
		// An empty queue means nothing is on screen, so the message shows at once; otherwise it
		// waits. A message equal to the last queued one (same type, and title and text equal
		// ignoring case) is dropped, so two identical errors in a row are queued once.
		if (queue.isEmpty()) {
			queue.add(m);
			display(m);
		} else if (!m.equals(queue.get(queue.size() - 1)))
			queue.add(m);
	}

	public void dismissAll()
	{
		queue.clear();
		if(hideTask != null) hideTask.run();
		// Replaces the timer because a cancelled Timer rejects new tasks.
		timer.cancel();
		timer = new Timer();
	}

	final static int INFO = 0;
	final static int SUCCESS = 1;
	final static int WARNING = 2;
	final static int ERROR = 3;

	final void display(Message m) {
		SettingManager settings = SettingManager.getInstance(activity);
		// Messages stay 4000 ms and errors 6000 ms. An unknown type keeps the previous background
		// and style.
		int timeout = 4000;
		switch (m.type) {
		case INFO:
			layout.setBackgroundResource(R.drawable.not_message);
			settings.messageSettings.applyStyle(layout, icon, titleView, subtitleView);
			break;
		case SUCCESS:
			layout.setBackgroundResource(R.drawable.not_success);
			settings.successSettings.applyStyle(layout, icon, titleView, subtitleView);
			break;
		case WARNING:
			layout.setBackgroundResource(R.drawable.not_warning);
			settings.warningSettings.applyStyle(layout, icon, titleView, subtitleView);
			break;
		case ERROR:
			layout.setBackgroundResource(R.drawable.not_error);
			settings.errorSettings.applyStyle(layout, icon, titleView, subtitleView);

			timeout = 6000;
			break;
		}
		layout.setPadding(padding, padding, padding, padding);
		titleView.setText(m.title);
		subtitleView.setText(m.text);

		// A message with empty text hides the subtitle row.
		if (m.text.length() == 0) {
			subtitleView.setVisibility(View.GONE);
		} else {
			subtitleView.setVisibility(View.VISIBLE);
		}
		layout.startAnimation(showAnimation);

		hideTask = new DismissTask();
		timer.schedule(hideTask, timeout);
	}

	/**
	 * Runs on the Timer's thread, so it posts the hide animation to the layout's UI thread instead
	 * of touching views directly.
	 */
	class DismissTask extends TimerTask {
		final MessageBanner banner;

		private DismissTask() {
			super();
			this.banner = MessageBanner.this;
		}

		@Override
		public void run() {
			layout.post(new StartHideRunnable(this));
		}
	}

	static class Message {
		public Message(String title, String text, int type) {
			super();
			this.title = title;
			this.text = text;
			this.type = type;
		}

		public String title;
		public int type;
		public String text;

		@Override
		public boolean equals(Object o) {
			if (o instanceof Message) {
				Message m = (Message) o;
				return (m.type == type)
						&& m.title.equalsIgnoreCase(title)
						&& m.text.equalsIgnoreCase(text);
			}
			return false;
		}
	}
}
