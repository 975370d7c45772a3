/*
 * Turns in-app links with the native: scheme into app actions for the fragment that showed them.
 * Depending on the link it opens the license screen, sends feedback on the current point, pushes a
 * nearby list onto the back stack, or hands a link to an external viewer. nativeUrl returns true
 * when it handled the link and false otherwise, so the caller can go on loading the link itself.
 */
package com.fennovo.fragments.urlview;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fennovo.R;
import com.fennovo.activities.LicenseActivity;
import com.fennovo.core.MapHelper;
import com.fennovo.core.SettingManager;
import com.fennovo.core.SupportLog;
import com.fennovo.data.model.PoiSettings;
import com.fennovo.feedback.FeedbackHelper;
import com.fennovo.fragments.NearbyViewFragment;

public class NativeMapper {

	/**
	 * The first four checks compare the whole link and ignore case, while the two prefix checks
	 * are case-sensitive. The feedback and list branches need the fragment to have an arguments
	 * bundle.
	 */
	public static boolean nativeUrl(String url, Fragment f){
		if (url.equalsIgnoreCase("native:acknowledgements")){
			Intent intent = new Intent(f.getActivity(), LicenseActivity.class);  					
			f.startActivity(intent);
			return true;
		}
		
		if (url.equalsIgnoreCase("native:pointWorks")){
			// remoteID is read from the fragment's arguments, and Bundle.getInt yields 0 when the
			// key is absent.
			FeedbackHelper.sendPointFeedback(f.getActivity(), SettingManager.getInstance(f.getActivity()), f.getArguments().getInt("remoteID"), true);
			return true;
		}

		if (url.equalsIgnoreCase("native:pointDoesNotWork")){
			FeedbackHelper.sendPointFeedback(f.getActivity(), SettingManager.getInstance(f.getActivity()), f.getArguments().getInt("remoteID"), false);
			return true;
		}
		
		if (url.equalsIgnoreCase("native:listDefaultResource")){
			NearbyViewFragment fragment = new NearbyViewFragment();
			// The arguments are cloned so the new list inherits them, while the changes below
			// never reach the current fragment.
			Bundle b = (Bundle)f.getArguments().clone();
			b.putBoolean("allowMainMenu", false);
			b.putBoolean("mapViewButton", true);
			b.putString("options", "wlanmap");
			b.putInt("color", Color.parseColor("#172983"));
			
			// set text to Wlan
			b.putString("nameNotNull", "Wlan");
			
			b.putBoolean("optionsmenu", true);
			fragment.setArguments(b);
	
			MapHelper.applyOpenTransition(f.getFragmentManager().beginTransaction())
					.replace(R.id.content, fragment)
					.addToBackStack(null)
					.commit();			
			
			return true;
		}

		if (url.startsWith("native:listResource")){
			try {
				// Only the value of the first query parameter is used and its name is ignored, so
				// native:listResource?id=parking&x=1 splits to id=parking and then to the key
				// parking.
				String[] splitResource = url.split("\\?")[1].split("&")[0].split("\\=");
				PoiSettings.PoiResource resource = SettingManager.getInstance(f.getActivity()).poiSettings.resources.get(splitResource[1]);
				NearbyViewFragment fragment = new NearbyViewFragment();
				Bundle b = (Bundle)f.getArguments().clone();
				b.putBoolean("allowMainMenu", false);
				b.putBoolean("mapViewButton", true);
				b.putString("options", splitResource[1]);
				// Integer.MIN_VALUE marks a resource without its own color, and in that case any
				// color inherited from the cloned arguments stays.
				if (resource.color != Integer.MIN_VALUE){
					b.putInt("color", resource.color);
				}
				if (resource.title != null){
					b.putString("title", resource.title);
				}
				b.putBoolean("optionsmenu", true);
				fragment.setArguments(b);
		
				MapHelper.applyOpenTransition(f.getFragmentManager().beginTransaction())
						.replace(R.id.content, fragment)
						.addToBackStack(null)
						.commit();				
				return true;
			} catch (Exception e){
				// A link without a query, or a key with no matching resource, lands here; the
				// failure is only logged and the method goes on to return false.
				SupportLog.logError(NativeMapper.class.getSimpleName(), e.getMessage());
				e.printStackTrace();
			}
		}
		
		if (url.startsWith("native:openInBrowser:")){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring("native:openInBrowser:".length())));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	        f.startActivity(intent);
	        return true;
		}

		return false;
	}
	
}
