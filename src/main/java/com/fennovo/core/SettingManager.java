/*
 * Builds one app-wide settings object from two raw JSON resources: a general config and a variant
 * chosen by the configName string resource. Both are wrapped in a JsonConfig, and its sections are
 * handed to typed settings classes stored in public fields. getInstance runs construction inside a
 * static lock, so concurrent first calls yield a single instance. Most parse failures are printed
 * and leave the affected fields at their defaults instead of propagating. The object also fills
 * placeholders in URLs and reads the distance-unit preference.
 */
package com.fennovo.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fennovo.R;
import com.fennovo.data.model.AnimationSettings;
import com.fennovo.data.model.BackgroundSettings;
import com.fennovo.data.model.CategoryConfig;
import com.fennovo.data.model.ElevationConfig;
import com.fennovo.data.model.IconSettings;
import com.fennovo.data.model.JsonConfig;
import com.fennovo.data.model.ListItemSettings;
import com.fennovo.data.model.LoginSettings;
import com.fennovo.data.model.MapSettings;
import com.fennovo.data.model.MarketConfig;
import com.fennovo.data.model.NotificationStyle;
import com.fennovo.data.model.PoiSettings;
import com.fennovo.data.model.ServiceConfig;
import com.fennovo.data.model.ShareSettings;
import com.fennovo.data.model.SidebarSettings;
import com.fennovo.data.model.ZoomSettings;
import com.fennovo.fragments.sidebar.MenuItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SettingManager {
	
	private static SettingManager instance;
	
	/**
	 * Mode identifiers 0 to 5, declared as non-final statics.
	 */
	public static int modeNone = 0;
	public static int modeMap = 1;
	public static int modeRoute = 2;
	public static int modePoi = 3;
	public static int modeSocial = 4;
	public static int modeLogin = 5;
	
	private static final Object lock = new Object();
	private static boolean initializing = false;
	
	public static SettingManager getInstance(Context context){
		// Construction happens entirely while holding lock, so another thread calling during it
		// blocks here and then sees the finished instance.
		synchronized (lock) {
			while(initializing){
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(instance == null){
		        initializing = true;

				instance = new SettingManager(context);
		        initializing = false;
		        lock.notifyAll();
			}
		}
		
		return instance;
	}
	
	/**
	 * Returns null until getInstance has completed; ImageCache's marker lookup tolerates this only
	 * because it catches the exception.
	 */
	public static SettingManager getExistingInstance(){
		return instance;
	}

	public MarketConfig apiSettings;

	public IconSettings pageSettings;

	public NotificationStyle successSettings;

	public NotificationStyle messageSettings;

	public NotificationStyle warningSettings;

	public NotificationStyle errorSettings;

	public AnimationSettings loadingIndicatorSettings;
	
	public ListItemSettings poiTableView;

	public SidebarSettings sidebarTableView;

	public MapSettings markerSettings;

	public PoiSettings poiSettings;

	public ShareSettings socialSettings;

	public ElevationConfig routesSettings;

	public ServiceConfig frameworksSettings;
	
	private ArrayList menuItems;
	private int clusterFontSize;

	private int sidebarWidth;
	private double anchorPointX;
	private double anchorPointY;
	public String appName;
	public String apiKey;
	public LoginSettings loginSettings;
	public String language;
	public BackgroundSettings loginTableSettings;
	public ZoomSettings informationSettings;
	/**
	 * Read before loadConfig because the sidebar width computation and the settings classes given
	 * this instance depend on it.
	 */
	public float density;
	private int defaultZoom;
	public int minZoom;
	public int maxZoom;
	public float scaledDensity;
	public int pointsFontSize;
	public int subPointsFontSize;
	public CategoryConfig poiEditorSettings;
	private float textScale;

	private SettingManager(Context context){
		
		this.density = context.getResources().getDisplayMetrics().density;
		this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		
		this.loadConfig(context);
		
		
	}
	
	/**
	 * A fixed step of 3, independent of the configuration.
	 */
	public int getZoomStep(){
		return 3;
	}

	/**
	 * Truncates toward zero: a font size of 11 at text scale 1.5 gives 16.5, returned as 16
	 * pixels.
	 */
	public int getClusterFontPixels(){
		return (int) (clusterFontSize * textScale);
	}
	
	public int getSidebarWidth(){
		return sidebarWidth;
	}
	
	public List getMenuItems(){
		return this.menuItems; 
	}
	
	private void loadConfig(Context context){
		// The text scale is the scaled density, so configured font sizes follow the user's
		// font-size setting.
		textScale = context.getResources().getDisplayMetrics().scaledDensity;
		// 260 dp in pixels, capped by the screen width less 20 pixels. At density 2 and 720 pixels
		// wide: min(520, 700) = 520.
		sidebarWidth = Math.min((int)(260f*density), context.getResources().getDisplayMetrics().widthPixels-20) ;
		BufferedReader reader;
		StringBuilder contents;
		String line;
		JSONObject configObj;
		Resources res = context.getResources();
		try{
			// Lines are concatenated without separators, which JSON tolerates since whitespace
			// between tokens is optional.
			InputStream in = res.openRawResource(R.raw.config_general);
			reader = new BufferedReader(new InputStreamReader(in));
			contents = new StringBuilder();
			while((line = reader.readLine()) != null) {
				contents.append(line);
			}
			reader.close();
			configObj = new JSONObject(new JSONTokener(contents.toString()));
			in = res.openRawResource(res.getIdentifier("config_" + res.getString(R.string.configName), "raw", context.getPackageName()));
			
			// The variant resource is "config_" plus the configName string. If no such raw
			// resource exists, getIdentifier yields 0 and openRawResource throws, which the outer
			// catch absorbs, so no section is loaded.
			reader = new BufferedReader(new InputStreamReader(in));
			contents = new StringBuilder();
			while((line = reader.readLine()) != null) {
				contents.append(line);
		    }
			reader.close();
			
			JSONObject configObjSpec = new JSONObject(new JSONTokener(contents.toString()));
			// The variant object is passed first and the general object second.
			JsonConfig mainConfig = new JsonConfig(configObjSpec, configObj);
			
			// Sections load in this order, general first so language and appName exist for later
			// use. The load helpers catch their own JSONException. An exception from any
			// constructor called directly here skips every later section, except social, which has
			// its own catch.
			this.loadGeneralConfig(context, mainConfig.getSubConfig("general"));
			frameworksSettings = new ServiceConfig(mainConfig.getSubConfig("frameworks"), context, this);
			informationSettings = new ZoomSettings( mainConfig.getSubConfig("information"), context, this);
			this.loadMapConfig(context, mainConfig.getSubConfig("map"));
			// Its body is empty, so the information section only feeds informationSettings above.
			this.loadInformationConfig(context, mainConfig.getSubConfig("information"));
			this.loadPoiConfig(context, mainConfig.getSubConfig("poi"));
			try {
				// Social settings are optional: any failure is logged and socialSettings stays
				// null.
				socialSettings = new ShareSettings( mainConfig.getSubConfig("social"), context, this);
			}catch (Exception e){
				Log.e("SettingManager", "No social options");
			}
			routesSettings = new ElevationConfig( mainConfig.getSubConfig("routes"), context, this);
			this.loadTableViewConfig(context, mainConfig.getSubConfig("style"));
			this.loadPointsConfig(context, mainConfig.getSubConfig("main"));

			loginSettings = new LoginSettings( mainConfig.getSubConfig("login"), context, this);

			poiEditorSettings = new CategoryConfig( mainConfig.getSubConfig("POIEditor"), context, this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static boolean isMetricUnits(Context context){
		SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(context);
        // Anything other than "meter", compared ignoring case, counts as non-metric; with no
        // stored value the default makes this true.
        String disUnits = settings.getString("pref_disunit", "meter");
        if(disUnits.equalsIgnoreCase("meter"))
            return true;
		else
		    return false;

	}
		

	private void loadGeneralConfig(Context context, JsonConfig generalConfig){
		try {
			appName = generalConfig.getString("name");
			JSONArray langArr = generalConfig.getJsonArray("languages");
			String deviceLang = context.getResources().getConfiguration().locale.getLanguage(); 
			// The first configured language equal to the device language ignoring case wins,
			// keeping the config's spelling: device "de" with ["en","DE"] gives "DE". If none
			// matches, defaultLanguage is used.
			for(int i = 0 ; i < langArr.length() ; i++){
				String item = langArr.getString(i);
				if(item.equalsIgnoreCase(deviceLang)){
					language = item;
					break;
				}
			}
			if(language == null){
				language = generalConfig.getString("defaultLanguage");
			}

			// A JSONException on name, languages or defaultLanguage skips the API key and
			// apiSettings as well.
			apiKey = generalConfig.getString("apikey");
			
			apiSettings = new MarketConfig(generalConfig, context);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadMapConfig(Context context, JsonConfig mapConfig){
		try {
			JsonConfig markerConfig = mapConfig.getSubConfig("marker");
			// Each key is required: the first missing one aborts the rest, leaving later fields at
			// 0 and markerSettings null.
			anchorPointX = markerConfig.getDouble("anchorPointX");
			anchorPointY = markerConfig.getDouble("anchorPointY");
			minZoom = mapConfig.getInt("minZoom");
			maxZoom = mapConfig.getInt("maxZoom");
			defaultZoom = mapConfig.getInt("defaultZoom");
			
			JsonConfig clusterConfig = mapConfig.getSubConfig("clustering");
			clusterFontSize = clusterConfig.getInt("clusterFontSize");
			
			markerSettings = new MapSettings( mapConfig, context, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadInformationConfig(Context context, JsonConfig infoConfig){
	}

	private void loadPoiConfig(Context context, JsonConfig poiConfig){
		try {
			poiSettings = new PoiSettings( poiConfig , context, this);
		}catch (JSONException e){
			e.printStackTrace();
		}
	}
	
	private void loadPointsConfig(Context context, JsonConfig infoConfig){
		// Reset first, so once this runs, getMenuItems returns an empty list rather than null even
		// when the points section is missing.
		menuItems = new ArrayList();
		try {
			JsonConfig pointsConfig = infoConfig.getSubConfig("points");
			
			pointsFontSize = pointsConfig.getInt("pointsFontSize");
			subPointsFontSize = pointsConfig.getInt("subPointsFontSize");
			
			// Main and sub points use separate try blocks, so a broken main list does not lose the
			// sub points. Within a list, items parsed before an error are kept. Main items come
			// first in menuItems.
			try{
				JSONArray mainPoints = pointsConfig.getJsonArray("mainPoints");
				for(int i = 0 ; i < mainPoints.length() ; i++){
					JSONObject mainMap = mainPoints.getJSONObject(i);
					MenuItem item = parseMenuItem(mainMap);
					menuItems.add(item);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			try{
				JSONArray subPoints = pointsConfig.getJsonArray("subPoints");
				for(int i = 0 ; i < subPoints.length() ; i++){
					JSONObject subMap = subPoints.getJSONObject(i);
					MenuItem item = parseMenuItem(subMap);
					item.isMainPoint = false;
					menuItems.add(item);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private MenuItem parseMenuItem(JSONObject map) throws JSONException{
		
		return new MenuItem(map, this);
	}

	public String getVersion() {
		return "1.0";
	}

	public String resolvePlaceholders(String url) {
		
		// Both "[lang]" and "[language]" become the language, and "[version]" is always "1.0".
		// With language "en", "api/[lang]/[version]" becomes "api/en/1.0". The language and
		// appName fields must be non-null, since String.replace throws on a null replacement.
		return url.replace("[lang]", this.language).
			replace("[version]", this.getVersion()).
			replace("[appname]", this.appName).
			replace("[language]", this.language);
	}

	private void loadTableViewConfig(Context context, JsonConfig tableViewConfig){
		try {
			
			JsonConfig tableViews = tableViewConfig.getSubConfig("tableViews");
			JsonConfig poiViewConfig = tableViews.getSubConfig("poi");
			poiTableView = new ListItemSettings(poiViewConfig, context);
			
			JsonConfig sidebarViewConfig = tableViews.getSubConfig("sidebar");
			sidebarTableView = new SidebarSettings(sidebarViewConfig, context);
			
			loadingIndicatorSettings = new AnimationSettings(tableViewConfig.getSubConfig("loadingIndicator"), context);
			loginTableSettings = new BackgroundSettings(tableViewConfig.getSubConfig("login"), context);

			// The page section is optional; when it is missing, IconSettings receives a null
			// config.
			try{
				pageSettings = new IconSettings(tableViewConfig.getSubConfig("page"), context);
			}catch (JSONException e){
				// set defaults
				pageSettings = new IconSettings(null, context);
			}
			
			// load notification settings
			loadNotificationConfig(context, tableViewConfig.getSubConfig("notifications"));
			
		}catch(JSONException e){
			e.printStackTrace();
		}
		
	}
	
	private void loadNotificationConfig(Context context, JsonConfig notificationConfig){
		try {
			// Built in this order; a missing style leaves it and every later style null.
			successSettings = new NotificationStyle(notificationConfig.getSubConfig("success"), context);
			messageSettings = new NotificationStyle(notificationConfig.getSubConfig("message"), context);
			warningSettings = new NotificationStyle(notificationConfig.getSubConfig("warning"), context);
			errorSettings = new NotificationStyle(notificationConfig.getSubConfig("error"), context);

		}catch(JSONException e){
			e.printStackTrace();
		}
		
	}
	
	
}
