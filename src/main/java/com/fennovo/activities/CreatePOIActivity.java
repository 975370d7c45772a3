/*
 * Runs a two-page wizard for creating a point of interest: page one (ChoosePlaceFragment) picks a
 * location and page two (EnterDataFragment) collects its details. Draft values live in default
 * SharedPreferences under the t_pref_ keys, so an unfinished draft survives restarts; a change of
 * versionCode discards it. Locations, entered data and creation progress arrive as sticky EventBus
 * events. Moving to page two reverse-geocodes the location on a background thread and posts
 * AddressEvents. Create starts CreatePOIThread, which posts form fields to the configured server
 * and reports Started and Stopped through one CreationStatus object.
 */
package com.fennovo.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fennovo.R;
import com.fennovo.core.MapHelper;
import com.fennovo.core.MessageBanner;
import com.fennovo.core.SettingManager;
import com.fennovo.event.AddressEvent;
import com.fennovo.event.EnterDataEvent;
import com.fennovo.event.LocationEvent;
import com.fennovo.fragments.ChoosePlaceFragment;
import com.fennovo.fragments.EnterDataFragment;
import com.fennovo.fragments.FennovoFragment;
import com.fennovo.net.WlanHttpClient;
import com.fennovo.views.CustomViewPager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import de.greenrobot.event.EventBus;

public class CreatePOIActivity extends BaseActivity
{
    private static final String TAG = "CreatePOIActivity";

    /**
     * Has two pages. Swiping stays disabled while page one is shown.
     */
    CustomViewPager mPager;
    private Button mNext, mPrevious, mCreate;
    /**
     * Set once creation has finished, so onStop clears the draft again.
     */
    private boolean mShouldClear = false;
    ProgressDialog mDialog;
    /**
     * Chosen location in microdegrees. It is restored from preferences in onCreate or replaced by
     * each LocationEvent, and it is read by the Next handler and the create thread.
     */
    GeoPoint mLocation;
    /**
     * Latest data from the details page. It is handed to CreatePOIThread when Create is pressed.
     */
    EnterDataEvent mLastEvent;

    /**
     * VERSION holds the versionCode under which the current draft was written; the other keys hold
     * draft fields.
     */
    public static final String VERSION = "t_pref_version";
    public static final String TITLE = "t_pref_title";
    public static final String STREET = "t_pref_street";
    public static final String POSTAL = "t_pref_postal";
    public static final String CITY = "t_pref_city";
    public static final String COUNTRY = "t_pref_country";
    public static final String CCODE = "t_pref_ccode";
    public static final String DESCRIPTION = "t_pref_desc";
    public static final String LATITUDE = "t_pref_lat";
    public static final String LONGITUDE = "t_pref_lon";
    public static final String CATEGORY = "t_pref_cat";
    public static final String EXTRAINFO = "t_pref_extra";

    /**
     * Advances one page. On reaching the last page it swaps the buttons and saves the location. It
     * then always starts a new address lookup.
     */
    private View.OnClickListener mNextClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);

            // getCount is 2, so this is true on page index 1.
            if (mPager.getCurrentItem() == mPager.getAdapter().getCount() - 1)
            {
                setStatePageTwo();

                // Stores integer microdegrees, e.g. 48.137154° is saved as 48137154. onCreate
                // later uses the presence of LATITUDE to reopen on page two.
                PreferenceManager.getDefaultSharedPreferences(CreatePOIActivity.this).edit().putInt(LATITUDE, mLocation.getLatitudeE6())
                        .putInt(LONGITUDE, mLocation.getLongitudeE6()).commit();
            }

            // getFromLocation blocks on I/O, so it runs off the UI thread at background priority.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    Geocoder geocoder = new Geocoder(CreatePOIActivity.this);

                    // The same event is posted twice: first with loading true so page two can show
                    // progress, then with the result. Being sticky, the last one still reaches
                    // subscribers that register later.
                    AddressEvent e = new AddressEvent();
                    e.loading = true;
                    EventBus.getDefault().postSticky(e);

                    try
                    {
                        // Dividing by 1E6 turns microdegrees into degrees (48137154 becomes
                        // 48.137154). At most one result is requested.
                        List<Address> address = geocoder.getFromLocation(mLocation.getLatitudeE6() / 1E6, mLocation.getLongitudeE6() / 1E6, 1);

                        // If there is no match or an IOException occurs, address stays unset on
                        // the event.
                        if (address.size() == 1)
                        {
                            e.address = address.get(0);
                        }
                    }
                    catch (IOException e1)
                    {
                        // nothing to do here
                    }

                    // Reposting even after a failure means the loading state is always cleared.
                    e.loading = false;
                    EventBus.getDefault().postSticky(e);
                }
            }).start();
        }
    };

    /**
     * Steps back one page and restores the page-one buttons on arrival at index 0.
     */
    private View.OnClickListener mPreviousClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);

            if (mPager.getCurrentItem() == 0)
            {
                setStatePageOne();
            }
        }
    };

    /**
     * The thread is built here on the UI thread, so its constructor encodes the image and posts
     * Started before any network work begins in run.
     */
    private View.OnClickListener mCreateClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            CreatePOIThread thread = new CreatePOIThread(mLastEvent, mLocation, CreatePOIActivity.this);
            thread.start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_createpoi);


        // Attaches the banner to the errorview container, which showResources later uses for
        // errors.
        new MessageBanner((RelativeLayout) findViewById(R.id.errorview), this);

        mNext = (Button) findViewById(R.id.next);
        mPrevious = (Button) findViewById(R.id.previous);
        mCreate = (Button) findViewById(R.id.create);

        mCreate.setOnClickListener(mCreateClickedListener);
        mNext.setOnClickListener(mNextClickedListener);
        mPrevious.setOnClickListener(mPreviousClickedListener);

        mPager = (CustomViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        // Starts locked so the user cannot swipe past page one. onPageSelected unlocks it on page
        // two.
        mPager.setPagingEnabled(false);
        mPager.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // Removes itself so it runs only after the first layout. It then raises
                        // the error banner above the pager.
                        mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        findViewById(R.id.errorview).bringToFront();
                    }
                });
        setStatePageOne();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // The transformer uses View alpha, scale and translation setters that exist from API
            // 11.
            mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        }

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Returning to page 0 locks swiping again, so leaving page one needs the Next
                // button.
                if (position == 0)
                {
                    mPager.setPagingEnabled(false);
                    setStatePageOne();
                }
                else
                {
                    mPager.setPagingEnabled(true);
                    setStatePageTwo();
                }
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stays -1 if the package lookup fails.
        int localVersion = -1;
		try
		{
			localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

        // A draft saved under another versionCode is cleared. For example, a stored 5 with
        // installed 6 clears everything, including VERSION, and the next launch records 6.
        if (prefs.contains(VERSION))
        {
            if (prefs.getInt(VERSION, 0) != localVersion)
            {
                clearTempData();
            }
        }
        else
        {
            prefs.edit().putInt(VERSION, localVersion).commit();
        }

        // A saved latitude means page one was completed earlier, so the wizard resumes on page two
        // with the saved point. A missing longitude reads as 0.
        if (prefs.contains(LATITUDE))
        {
            mPager.setCurrentItem(1);
            mLocation = new GeoPoint(prefs.getInt(LATITUDE, 0), prefs.getInt(LONGITUDE, 0));
        }
    }

    /**
     * Removes every draft key, VERSION included, and deletes the cached wlanimage file.
     */
    private void clearTempData()
    {
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(VERSION).remove(TITLE).remove(EXTRAINFO).remove(DESCRIPTION).remove(CATEGORY).remove(STREET)
                .remove(POSTAL).remove(CITY).remove(COUNTRY).remove(CCODE).remove(LATITUDE).remove(LONGITUDE).commit();
        new File(this.getCacheDir(), "wlanimage").delete();
    }

    final void setStatePageOne()
    {
        mPrevious.setVisibility(View.GONE);
        mNext.setVisibility(View.VISIBLE);
        mCreate.setVisibility(View.GONE);
    }

    final void setStatePageTwo()
    {
        mPrevious.setVisibility(View.VISIBLE);
        mNext.setVisibility(View.GONE);
        mCreate.setVisibility(View.VISIBLE);
    }

    /**
     * Serves ChoosePlaceFragment at position 0 and EnterDataFragment for any other position. Both
     * get the intent extras with optionsmenu set to false.
     */
    private class MyAdapter extends FragmentPagerAdapter
    {
        public MyAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public Fragment getItem(int position)
        {
            Bundle args = getIntent().getExtras();
            args.putBoolean("optionsmenu", false);

            FennovoFragment f;

            if (position == 0)
            {
                f = new ChoosePlaceFragment();
                f.setArguments(args);
            }
            else
            {
                f = new EnterDataFragment();
                f.setArguments(args);
            }

            return f;
        }
    }

    /**
     * position is the page's offset from the centered page: 0 is centered, -1 is one page to the
     * left and 1 is one page to the right. Pages beyond that are hidden.
     */
    @TargetApi(11)
    private static class ZoomOutPageTransformer implements ViewPager.PageTransformer
    {
        private static float MIN_SCALE = 0.85f;
        private static float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position)
        {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1)
            { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            }
            else if (position <= 1)
            { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example: position 0.1 gives scaleFactor max(0.85, 0.9) = 0.9. A 1000 px high
                // page then gets vertMargin 50, and a 600 px wide page gets horzMargin 30.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Shifts the shrunken page toward the centre: left pages move right and right
                // pages move left. With the example above, a right page moves by -30 + 25 = -5 px.
                if (position < 0)
                {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                }
                else
                {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // With scaleFactor 0.9, the alpha below is 0.5 + (0.05 / 0.15) * 0.5, about 0.67.
                // It reaches 1 only at scale 1.
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            }
            else
            { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Paired with EventBus.getDefault().unregister(this) in onStop.
        EventBus.getDefault().registerSticky(this);
        // Registration still happens first, and onStop unregisters it.
        if (!MapHelper.isLoggedIn(this))
        {
            finish();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        EventBus.getDefault().unregister(this);
        // Clears the draft again after a finished creation, in case a sticky event rewrote values
        // in between.
        if (mShouldClear)
        {
            clearTempData();
        }
    }

    // Location Eventbus event
    public void onEventMainThread(LocationEvent e)
    {
        // Consumed here so the same location is not delivered again on the next registerSticky.
        EventBus.getDefault().removeStickyEvent(LocationEvent.class);

        mLocation = e.location;

        SharedPreferences current = PreferenceManager.getDefaultSharedPreferences(this);

        // Acts only when the location is new or differs from the saved one, and only while page
        // two is showing. Running the Next handler keeps the pager on the last page, because
        // ViewPager clamps the index to count - 1. It also saves the new point and geocodes it
        // again.
        if (!current.contains(LATITUDE) || current.getInt(LATITUDE, 0) != mLocation.getLatitudeE6()
                || current.getInt(LONGITUDE, 0) != mLocation.getLongitudeE6())
        {
            if (mPager.getCurrentItem() == 1)
            {
                // The listener ignores its View argument, so null is accepted.
                mNextClickedListener.onClick(null);
            }
        }
    }

    // EnterData Eventbus event
    public void onEventMainThread(EnterDataEvent e)
    {
        EventBus.getDefault().removeStickyEvent(EnterDataEvent.class);
        // Create is usable only while the details page reports its data complete.
        mCreate.setEnabled(e.complete);
        mLastEvent = e;
    }

    // CreationStatus Eventbus event
    public void onEventMainThread(CreationStatus e)
    {
        EventBus.getDefault().removeStickyEvent(CreationStatus.class);

        // Started shows a progress dialog that cannot be cancelled. Stopped dismisses it, clears
        // the draft, and either finishes on success or shows an error banner.
        if (e.State == CreationStatus.States.Started)
        {
            mDialog = new ProgressDialog(this);
            mDialog.setMessage(getResources().getString(R.string.creatingPOI));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        if (e.State == CreationStatus.States.Stopped)
        {
            if (mDialog != null)
            {
                mDialog.dismiss();
            }

            clearTempData();
            mShouldClear = true;

            if (e.Success)
            {
                finish();
            }
            else
            {
                MessageBanner.showResources(R.string.error, -1, 3);
            }
        }
    }

    /**
     * State carries the request phase. Success becomes true only after an HTTP 200 response.
     */
    private static class CreationStatus
    {
        public enum States
        {
            Stopped, Started, Successful, Failed
        }

        public States State;
        public boolean Success = false;
    }

    /**
     * All request data is gathered in the constructor on the calling thread; run only sends it. A
     * single CreationStatus instance is posted as Started, then as Stopped.
     */
    static class CreatePOIThread extends Thread
    {
        private HttpClient mClient;
        private CreationStatus mCreationStatus;
        private List nameValuePairs = new ArrayList(2);

        public CreatePOIThread(EnterDataEvent event, GeoPoint location, Context context)
        {
            // Profile fields come from preferences, and any missing one is sent as "".
            JSONObject fbJson = new JSONObject();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            try
            {
                fbJson.put("username", prefs.getString("pref_fbId", ""));
                fbJson.put("first_name", prefs.getString("pref_fbFirstname", ""));
                fbJson.put("last_name", prefs.getString("pref_fbLastname", ""));
                fbJson.put("link", prefs.getString("pref_fbLink", ""));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            String stringImg = null;
            // The image is optional. When present it is sent as a Base64 JPEG at quality 95.
            if (event.image != null)
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG quality is 95. Base64 DEFAULT wraps lines every 76 characters.
                event.image.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                byte[] bytes = stream.toByteArray();
                stringImg = Base64.encodeToString(bytes, Base64.DEFAULT);
            }

            nameValuePairs.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
            nameValuePairs.add(new BasicNameValuePair("api_user", fbJson.toString()));
            // Coordinates go out as degree strings, e.g. 48137154 becomes "48.137154".
            nameValuePairs.add(new BasicNameValuePair("longitude", "" + (location.getLongitudeE6() / 1E6)));
            nameValuePairs.add(new BasicNameValuePair("latitude", "" + (location.getLatitudeE6() / 1E6)));
            // City, zip, country code and street come from the geocoded Address in the event. The
            // street is its first address line.
            nameValuePairs.add(new BasicNameValuePair("city", event.address.getLocality()));
            nameValuePairs.add(new BasicNameValuePair("zip", event.address.getPostalCode()));
            nameValuePairs.add(new BasicNameValuePair("country", event.address.getCountryCode()));
            nameValuePairs.add(new BasicNameValuePair("title", event.title));
            nameValuePairs.add(new BasicNameValuePair("street", event.address.getAddressLine(0)));
            nameValuePairs.add(new BasicNameValuePair("category_type", event.category));
            nameValuePairs.add(new BasicNameValuePair("plugs", event.plugs));
            nameValuePairs.add(new BasicNameValuePair("description", event.description));
            // The image fields are added only when a bitmap was supplied.
            if (stringImg != null)
            {
                nameValuePairs.add(new BasicNameValuePair("image", stringImg));
                nameValuePairs.add(new BasicNameValuePair("image_type", "image/jpeg"));
            }

            mCreationStatus = new CreationStatus();
            mCreationStatus.State = CreationStatus.States.Started;

            mClient = new WlanHttpClient(context);
            // Posting Started from the constructor shows the dialog before the thread starts.
            EventBus.getDefault().postSticky(mCreationStatus);
        }

        @Override
        public void run()
        {
            // The endpoint is the base URL followed by the create service name, both read from
            // SettingManager's existing instance.
            HttpPost httpPost = new HttpPost(SettingManager.getExistingInstance().poiEditorSettings.baseUrl + SettingManager.getExistingInstance().poiEditorSettings.createServiceName);

            try
            {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            HttpResponse response = null;
            try
            {
                // A failed request leaves response null, so Success stays false.
                response = mClient.execute(httpPost);
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if (response != null)
            {
                try
                {
                    // The body is only logged and has no effect on the outcome. Read errors are
                    // ignored.
                    InputStream inputStream = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    try
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            sb.append(line);
                        }
                        Log.i(TAG, "Created POI: " + sb.toString());
                    }
                    catch (Exception e)
                    {
                    }
                }
                catch (Exception e)
                {
                }

                // Success depends on status 200 alone.
                if (response.getStatusLine().getStatusCode() == 200)
                {
                    mCreationStatus.Success = true;
                }
            }
            // Stopped is posted on every path, so the dialog is dismissed even after a failure.
            mCreationStatus.State = CreationStatus.States.Stopped;

            EventBus.getDefault().postSticky(mCreationStatus);
        }
    }
}
