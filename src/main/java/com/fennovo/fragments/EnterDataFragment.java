/*
 * Collects the title, category, optional extra info, description, address and photo for a new
 * point of interest. It publishes them as a sticky EnterDataEvent whenever the form's completeness
 * is re-checked. mAllFilledOut is the single place that decides readiness; text edits, spinner
 * changes, a new photo and onStart all call it, and it calls setReady. The address comes in
 * through AddressEvent, and the AdressViewHolder watchers write user edits back into that same
 * Address object. Texts and the category position are stored in default SharedPreferences on pause
 * and reloaded when views are built. The photo is kept in a cache file and in the retained
 * instance.
 */
package com.fennovo.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.fennovo.R;
import com.fennovo.core.SettingManager;
import com.fennovo.core.SimpleTextWatcher;
import com.fennovo.data.model.CategoryConfig.CategoryItem;
import com.fennovo.event.AddressEvent;
import com.fennovo.event.EnterDataEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A fragment containing multiple editor fields for a new poi
 */
public class EnterDataFragment extends FennovoFragment {

    private static final String TAG = "EnterDataFragment";

    private TextView mTitle;
    Spinner mCategories;
    private TextView mExtraInfo;
    private TextView mDescription;
    /**
     * Text views checked by mAllFilledOut. A null tag marks a field as mandatory and any tag marks
     * it as optional. The list is cleared and refilled in onCreateView.
     */
    @SuppressWarnings("rawtypes") List mTextViews = new ArrayList();
    /**
     * Recreated in each onCreateView. It stays null until then, which is why onEventMainThread
     * checks it.
     */
    private AdressViewHolder mAdressViewHolder;
    ImageView mChoosePhoto;
    private Bitmap mChosenPicture;
    /**
     * Replaced by an AddressEvent or by saved state. It can become null when null was saved, and
     * then the address watchers stop writing into it.
     */
    Address mCurrentAddress = new Address(Locale.GERMAN);
    /**
     * Re-checks the whole form and posts the result through setReady. Other callers pass null, so
     * it must never read its Editable argument.
     */
    private SimpleTextWatcher mAllFilledOut = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable p_editable) {
            for (TextView view : ((List<TextView>) mTextViews)) {
                // views where the tag is null are mandatory
                if (view.getTag() == null && view.getText().length() == 0) {
                    setReady(false);
                    return;
                }
            }
            // An empty category list leaves the spinner with no selection, so the form is never
            // ready.
            if (mCategories.getSelectedItem() != null) {
                setReady(true);
            } else {
                setReady(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle p_savedInstanceState) {
        super.onCreate(p_savedInstanceState);
        // A retained instance keeps its fields across configuration changes and onCreate is not
        // called again. The file read below therefore only runs when a new instance is created.
        setRetainInstance(true);
        // if we have no bitmap, try to read a cached one from the filesystem
        if (mChosenPicture == null) {
            try {
                // The file is written by onActivityResult. On first use it does not exist, and the
                // FileNotFoundException is only printed, so mChosenPicture stays null.
                FileInputStream fis = new FileInputStream(new File(getActivity().getCacheDir(), "wlanimage"));
                mChosenPicture = BitmapFactory.decodeStream(fis);
                fis.close();
            } catch (FileNotFoundException p_e) {
                p_e.printStackTrace();
            } catch (IOException p_e) {
                p_e.printStackTrace();
            }
        }
    }

    @TargetApi(11)
    @Override
    public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        //noinspection InflateParams
        View v = p_inflater.inflate(R.layout.fragment_enterdata, null);
        // Views and viewholders
        mAdressViewHolder = new AdressViewHolder(v);
        mCategories = (Spinner) v.findViewById(R.id.category);
        mTitle = (TextView) v.findViewById(R.id.title);
        // The contains check keeps the layout's own text when nothing was stored yet.
        if (prefs.contains("t_pref_title")) {
            mTitle.setText(prefs.getString("t_pref_title", ""));
        }
        // The instance is retained: the views of an earlier onCreateView are dropped.
        mTextViews.clear();
        mTextViews.add(mTitle);
        mExtraInfo = (TextView) v.findViewById(R.id.extrainfo);
        if (prefs.contains("t_pref_extra")) {
            mExtraInfo.setText(prefs.getString("t_pref_extra", ""));
        }
        // Any non-null tag makes the field optional for mAllFilledOut.
        mExtraInfo.setTag(new Object());
        mTextViews.add(mExtraInfo);
        mDescription = (TextView) v.findViewById(R.id.description);
        if (prefs.contains("t_pref_desc")) {
            mDescription.setText(prefs.getString("t_pref_desc", ""));
        }
        mDescription.setTag(new Object());
        mTextViews.add(mDescription);
        // add the textwatcher
        for (TextView tv : ((List<TextView>) mTextViews)) {
            // Every edit of these fields re-evaluates readiness and posts a new event.
            tv.addTextChangedListener(this.mAllFilledOut);
        }
        // If we're restored, restore picture and address
        if (p_savedInstanceState != null) {
            // Saved state replaces the address. If it was saved as null, it stays null. The picture
            // stays with the retained instance, or onCreate reads it back from the cache file.
            mCurrentAddress = (Address) p_savedInstanceState.get("address");
        }
        // The holder's fields are filled and enabled only when an address exists. Otherwise they
        // keep their stored text and state.
        if (mCurrentAddress != null) {
            mAdressViewHolder.setAddress(mCurrentAddress);
            mAdressViewHolder.setEnabled(true);
        }
        mChoosePhoto = (ImageView) v.findViewById(R.id.choosePhoto);
        if (mChosenPicture != null) {
            mChoosePhoto.setImageBitmap(mChosenPicture);
        }
        // Opens a chooser whose main entry picks any image through ACTION_GET_CONTENT, with camera
        // capture added as an extra choice. Request code 1 is the one onActivityResult handles.
        mChoosePhoto.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(View p_v) {
                Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                Intent chooserIntent = Intent.createChooser(galleryIntent, getResources().getString(R.string.cameraOrChoose));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivityForResult(chooserIntent, 1);
            }
        });
        ArrayAdapter<CategoryItem> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // ArrayAdapter.addAll exists only from API 11, so older devices add the categories one at
        // a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            adapter.addAll(SettingManager.getInstance(getActivity()).poiEditorSettings.categories);
        } else {
            for (CategoryItem category : SettingManager.getInstance(getActivity()).poiEditorSettings.categories) {
                adapter.add(category);
            }
        }
        mCategories.setAdapter(adapter);
        // A changed category is sent with the next ready state.
        mCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p_parent, View p_view, int p_position, long p_id) {
                mAllFilledOut.afterTextChanged(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p_parent) {
                mAllFilledOut.afterTextChanged(null);
            }
        });
        if (prefs.contains("t_pref_cat")) {
            // Restores the spinner position saved in onPause. Setting it triggers onItemSelected,
            // which re-checks readiness.
            mCategories.setSelection(prefs.getInt("t_pref_cat", 0));
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle p_outState) {
        super.onSaveInstanceState(p_outState);
        // Address is Parcelable. A null address is saved as null and read back as null in
        // onCreateView.
        p_outState.putParcelable("address", mCurrentAddress);
    }

    /**
     * Updates the address fields with the address from the event.
     *
     * @param p_event The address event.
     */
    public void onEventMainThread(AddressEvent p_event) {
        // Removing the sticky event stops it from being delivered again on a later registration.
        EventBus.getDefault().removeStickyEvent(AddressEvent.class);
        if (mAdressViewHolder != null) {
            // The address fields are disabled while a lookup is loading.
            mAdressViewHolder.setEnabled(!p_event.loading);
        }
        // An event without an address only changes the enabled state and keeps the current
        // address.
        if (p_event.address != null) {
            mCurrentAddress = p_event.address;
            if (mAdressViewHolder != null) {
                mAdressViewHolder.setAddress(mCurrentAddress);
            }
        }
    }

    @Override
    public void onActivityResult(int p_requestCode, int p_resultCode, Intent p_data) {
        super.onActivityResult(p_requestCode, p_resultCode, p_data);
        switch (p_requestCode) {
            case 1:
                if (p_resultCode == Activity.RESULT_OK) {
                    // A gallery pick returns a content Uri. A camera capture without an output
                    // target returns no Uri but a small bitmap under the "data" extra, handled in
                    // the else branch.
                    Uri selectedImage = p_data.getData();
                    Bitmap bmap = null;
                    if (selectedImage != null) {
                        try {
                            // The image is first downsampled while decoding to limit memory, then
                            // scaled exactly below.
                            bmap = decodeSampledBitmapFromResource(selectedImage, REQ_WIDTH, REQ_HEIGHT);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (p_data.getExtras().containsKey("data")) {
                            bmap = (Bitmap) p_data.getExtras().get("data");
                        }
                    }
                    if (bmap != null) {
                        int bmHeight = bmap.getHeight();
                        int bmWidth = bmap.getWidth();
                        // Width is tested against REQ_WIDTH and height against REQ_HEIGHT, and the
                        // smaller ratio is used. For example, a 1000 x 1000 image gives ratios 2
                        // and 1.25, so it is scaled to 800 x 800.
                        if (bmWidth > REQ_WIDTH || bmHeight > REQ_HEIGHT) {
                            float heightRatio = (float) bmHeight / (float) REQ_HEIGHT;
                            float widthRatio = (float) bmWidth / (float) REQ_WIDTH;
                            float sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
                            Log.v(TAG, sampleSize + " " + bmWidth);
                            bmap = Bitmap.createScaledBitmap(bmap, (int) (bmWidth / sampleSize), (int) (bmHeight / sampleSize), true);
                        }
                        mChosenPicture = bmap;
                        // The ready state is sent again so that it carries the new picture.
                        mAllFilledOut.afterTextChanged(null);
                        mChoosePhoto.setImageBitmap(bmap);
                        mChoosePhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        try {
                            // This is the file onCreate reads back when a new instance starts.
                            // JPEG quality 100 keeps the cached copy as close to the bitmap as
                            // JPEG allows.
                            FileOutputStream out = new FileOutputStream(new File(getActivity().getCacheDir(), "wlanimage"));
                            mChosenPicture.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // check the fields once at startup so the current ready state is sent
        mAllFilledOut.afterTextChanged(null);
    }

    /**
     * Posts a sticky EnterDataEvent; each post replaces the previous sticky event of that type.
     * When p_flag is false only complete is set and every other field keeps its default. The
     * category cast relies on mAllFilledOut passing true only when an item is selected.
     */
    final void setReady(boolean p_flag) {
        EnterDataEvent event = new EnterDataEvent();
        event.complete = p_flag;
        if (p_flag) {
            // Appending "" turns the CharSequence from the view into a String.
            event.title = mTitle.getText() + "";
            event.category = ((CategoryItem) mCategories.getSelectedItem()).value;
            event.plugs = mExtraInfo.getText() + "";
            event.description = mDescription.getText() + "";
            event.address = mCurrentAddress;
            event.image = mChosenPicture;
        }
        Log.v(TAG, "sending ready");
        EventBus.getDefault().postSticky(event);
    }

    private static final int REQ_WIDTH = 800, REQ_HEIGHT = 500;

    /**
     * Decodes in two passes: first only the bounds, to read the image size into options, then the
     * pixels with the computed inSampleSize. The stream is opened twice because the first decode
     * consumes it.
     */
    public Bitmap decodeSampledBitmapFromResource(Uri p_url, int p_reqWidth, int p_reqHeight) throws FileNotFoundException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream bounds = getActivity().getContentResolver().openInputStream(p_url);
        BitmapFactory.decodeStream(bounds, new Rect(), options);
        options.inSampleSize = calculateInSampleSize(options, p_reqWidth, p_reqHeight);
        options.inJustDecodeBounds = false;
        InputStream picture = getActivity().getContentResolver().openInputStream(p_url);
        Bitmap result = BitmapFactory.decodeStream(picture, new Rect(), options);
        try {
            bounds.close();
            picture.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the smaller of the two rounded ratios, so neither side shrinks far below its target.
     * For example, a 4000 x 2500 image gives heightRatio round(2500/500) = 5 and widthRatio
     * round(4000/800) = 5, so the result is 5. A 1600 x 500 image gives 1 and 2, so the result is
     * 1. BitmapFactory may round the value down to a power of two when decoding.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Everything is written in one commit so that onCreateView and AdressViewHolder reload a
        // consistent set. commit writes synchronously.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        prefs.putString("t_pref_title", mTitle.getText().toString());
        prefs.putString("t_pref_extra", mExtraInfo.getText().toString());
        prefs.putString("t_pref_desc", mDescription.getText().toString());
        // The spinner position is stored as an index into the category list, not as the category's
        // value.
        prefs.putInt("t_pref_cat", mCategories.getSelectedItemPosition());
        prefs.putString("t_pref_street", mAdressViewHolder.mStreet.getText().toString());
        prefs.putString("t_pref_postal", mAdressViewHolder.mPostalCode.getText().toString());
        prefs.putString("t_pref_city", mAdressViewHolder.mCity.getText().toString());
        prefs.putString("t_pref_country", mAdressViewHolder.mCountry.getText().toString());
        prefs.putString("t_pref_ccode", mAdressViewHolder.mCountryCode.getText().toString());
        prefs.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A convenience viewholder for the address
     */
    class AdressViewHolder {

        private TextView mCountryCode;

        private TextView mCountry;

        private TextView mCity;

        private TextView mPostalCode;

        private TextView mStreet;

        /**
         * Runs inside onCreateView. The address views it adds to mTextViews are removed again when
         * onCreateView clears the list.
         */
        public AdressViewHolder(View p_v) {
            mStreet = (TextView) p_v.findViewById(R.id.street);
            mTextViews.add(mStreet);
            // These watchers copy each edit into mCurrentAddress so it always matches what is
            // shown. They do nothing while the address is null.
            mStreet.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable p_editable) {
                    if (mCurrentAddress != null) {
                        mCurrentAddress.setAddressLine(0, p_editable.toString());
                    }
                }

            });
            mPostalCode = (TextView) p_v.findViewById(R.id.postalCode);
            // Postal code and city are tagged, so they count as optional.
            mPostalCode.setTag(new Object());
            mTextViews.add(mPostalCode);
            mPostalCode.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable p_editable) {
                    if (mCurrentAddress != null) {
                        mCurrentAddress.setPostalCode(p_editable.toString());
                    }
                }

            });
            mCity = (TextView) p_v.findViewById(R.id.city);
            mCity.setTag(new Object());
            mTextViews.add(mCity);
            mCity.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable p_editable) {
                    if (mCurrentAddress != null) {
                        mCurrentAddress.setLocality(p_editable.toString());
                    }
                }
            });
            mCountry = (TextView) p_v.findViewById(R.id.country);
            mTextViews.add(mCountry);
            mCountry.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable p_editable) {
                    if (mCurrentAddress != null) {
                        mCurrentAddress.setCountryName(p_editable.toString());
                    }
                }

            });
            mCountryCode = (TextView) p_v.findViewById(R.id.countryCode);
            mTextViews.add(mCountryCode);
            mCountryCode.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable p_editable) {
                    if (mCurrentAddress != null) {
                        mCurrentAddress.setCountryCode(p_editable.toString());
                    }
                }
            });
            // if we have stored values, load them!
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Only the street key is checked because onPause writes all five keys together. When
            // values are stored, the fields are enabled even without a fresh address.
            if (prefs.contains("t_pref_street")) {
                mStreet.setText(prefs.getString("t_pref_street", ""));
                mPostalCode.setText(prefs.getString("t_pref_postal", ""));
                mCity.setText(prefs.getString("t_pref_city", ""));
                mCountry.setText(prefs.getString("t_pref_country", ""));
                mCountryCode.setText(prefs.getString("t_pref_ccode", ""));
                setEnabled(true);
            }
        }

        /**
         * Setting the texts fires the watchers above, which write the same values back into the
         * current address.
         */
        public void setAddress(Address p_currentAddress) {
            if (mStreet != null && p_currentAddress != null) {
                mStreet.setText(p_currentAddress.getAddressLine(0));
                mPostalCode.setText(p_currentAddress.getPostalCode());
                mCity.setText(p_currentAddress.getLocality());
                mCountry.setText(p_currentAddress.getCountryName());
                mCountryCode.setText(p_currentAddress.getCountryCode());
            }
        }

        public void setEnabled(boolean p_flag) {
            mStreet.setEnabled(p_flag);
            mPostalCode.setEnabled(p_flag);
            mCity.setEnabled(p_flag);
            mCountry.setEnabled(p_flag);
            mCountryCode.setEnabled(p_flag);
        }
    }
}
