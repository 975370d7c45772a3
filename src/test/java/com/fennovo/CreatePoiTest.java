/*
 * Drives the POI creation screen under Robolectric, from a geocoded place to the submitted form.
 * Setup stores login preferences, gives HostGeocoder a Berlin address, launches the activity,
 * waits until the map has chosen a location, presses Next and waits until the address fields show
 * Berlin. Each test then fills the form, presses Create where it may, waits until the activity
 * finishes and checks the fields the server recorded. Host drives the looper with time limits, and
 * idleUntil returns whether its condition came true.
 */
package com.fennovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennovo.activities.CreatePOIActivity;
import com.fennovo.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/** The POI editor: a place on the map, then the form, sent to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CreatePoiTest {
	StubServer server;
	ActivityController<CreatePOIActivity> controller;
	CreatePOIActivity activity;

	@Before
	public void start() throws Exception {
		// Each test starts its own server, whose created list records every submitted form.
		server = Host.start();
		// commit writes synchronously, so the activity launched below already sees these
		// credentials.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_username", "fb100001").putString("pref_password", "token").putString("pref_fbId", "100001").commit();
		Address place = new Address(Locale.GERMANY);
		place.setFeatureName("Alexanderplatz 1");
		place.setLatitude(52.5219);
		place.setLongitude(13.4132);
		place.setAddressLine(0, "Alexanderplatz 1");
		place.setPostalCode("10178");
		place.setLocality("Berlin");
		place.setCountryName("Germany");
		place.setCountryCode("DE");
		// Registered before launch so that the address look-up after Next finds this place.
		HostGeocoder.places.add(place);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatePOIActivity.class);
		intent.putExtra("options", "bikemap");
		controller = Host.launch(CreatePOIActivity.class, intent);
		activity = controller.get();
		// The map settles on its centre, which becomes the place; Next then looks up its address.
		final java.lang.reflect.Field location = CreatePOIActivity.class.getDeclaredField("mLocation");
		location.setAccessible(true);
		Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return location.get(activity) != null;
			}
		}, 20000);
		// The city field turning into "Berlin" shows that the look-up ran and filled the form;
		// every test relies on that state.
		activity.findViewById(R.id.next).performClick();
		Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Berlin".equals(text(R.id.city));
			}
		}, 20000);
	}

	@After
	public void stop() {
		// Runs the full lifecycle down so the next test starts with no activity left over.
		controller.pause().stop().destroy();
	}

	/**
	 * The condition is never true, so this always idles for the whole time given.
	 */
	static void idle(long millis) throws Exception {
		Host.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, millis);
	}

	/** The editor closes, as it does once the server took the place. */
	Callable<Boolean> finished() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aFilledFormEnablesCreateAndTheServerGetsEverything() throws Exception {
		((EditText) activity.findViewById(R.id.title)).setText("Bike repair corner");
		((EditText) activity.findViewById(R.id.extrainfo)).setText("Pump and tools");
		((EditText) activity.findViewById(R.id.description)).setText("Next to the fountain");
		// The photo arrives as a result with a small bitmap in the "data" extra, the same way a
		// camera app returns its preview.
		activity.findViewById(R.id.choosePhoto).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		Host.idle(200);
		// Create is enabled only after a title, extra info and the address are all present.
		assertTrue(activity.findViewById(R.id.create).isEnabled());

		activity.findViewById(R.id.create).performClick();
		assertTrue(Host.idleUntil(finished(), 20000));
		Map<String, String> form = server.created.get(0);
		assertEquals("Bike repair corner", form.get("title"));
		// No category was picked, so the spinner's first entry, "shop", is sent.
		assertEquals("shop", form.get("category_type"));
		// The extra info field is sent under the server's "plugs" key.
		assertEquals("Pump and tools", form.get("plugs"));
		assertEquals("Next to the fountain", form.get("description"));
		assertEquals("Alexanderplatz 1", form.get("street"));
		assertEquals("10178", form.get("zip"));
		assertEquals("Berlin", form.get("city"));
		assertEquals("DE", form.get("country"));
		assertEquals("image/jpeg", form.get("image_type"));
		assertTrue(form.get("image").length() > 0);
		// The expected username is the stored pref_fbId, not the "fb100001" stored as
		// pref_username.
		assertEquals("100001", new JSONObject(form.get("api_user")).getString("username"));
	}

	@Test
	public void aRecreatedFormWithAPhotoAndAnotherCategoryIsSentAsShown() throws Exception {
		// Recreating checks that the form still works after a configuration change has rebuilt the
		// activity.
		controller.recreate();
		activity = controller.get();
		Host.idle(200);
		((EditText) activity.findViewById(R.id.title)).setText("Pump station");
		activity.findViewById(R.id.choosePhoto).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888)));
		((Spinner) activity.findViewById(R.id.category)).setSelection(1);
		// The 800 x 500 photo is large on purpose, and spinner position 1 should be sent as
		// "repair".
		Host.idle(200);
		assertTrue(activity.findViewById(R.id.create).isEnabled());
		// What the system keeps when the app goes to the background must fit a binder transaction.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// As raw ARGB_8888 pixels the photo alone is 800 * 500 * 4 = 1,600,000 bytes, so staying
		// under 500 KiB means the saved state does not hold it uncompressed.
		assertTrue(parcel.dataSize() < 500 * 1024);

		activity.findViewById(R.id.create).performClick();
		assertTrue(Host.idleUntil(finished(), 20000));
		// Reads the most recent submission, since the list is checked by position.
		assertEquals("repair", server.created.get(server.created.size() - 1).get("category_type"));
	}

	@Test
	public void aMissingTitleKeepsCreateDisabled() throws Exception {
		((EditText) activity.findViewById(R.id.extrainfo)).setText("Pump and tools");
		Host.idle(200);
		// The street is filled from the geocoded address, so only the missing title keeps the form
		// incomplete.
		assertEquals("Alexanderplatz 1", text(R.id.street));
		assertFalse(activity.findViewById(R.id.create).isEnabled());
	}
}
