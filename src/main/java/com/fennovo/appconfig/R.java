package com.fennovo.appconfig;

/**
 *  automatically generated R file
 */
public final class R {
	public static final class raw
	{
		public static final int config_bikecomputer = 2131165184;
		public static final int config_bikemap = 2131165185;
		public static final int config_general = 2131165186;
		public static final int config_inlinemap = 2131165187;
		public static final int config_mopedmap = 2131165188;
		public static final int config_rad_navi_europe = 2131165189;
		public static final int config_rad_navi_niedersachsen = 2131165190;
		public static final int config_runmap = 2131165191;
		public static final int config_wandermap = 2131165192;
		public static final int config_wlanmap = 2131165193;
		public static final int config_youthhotspot = 2131165194;
		public static final int ios_map_config = 2131165195;
		public static final int ios_map_config_fallback = 2131165196;
		public static final int readme = 2131165197;
	}
}
