package com.calrerel.android;

/**
 * Static data for application.
 */
public final class AppConstants
{
    /**
     * The static block sets MODE to exactly one of these two values, so MODE can be compared to
     * them with equals().
     */
    public static final String MODE_QA = "qa";
	public static final String MODE_PRODUCTION = "production";

    /** Build mode marker; the app runs in QA mode while it still contains "MODE_BUILD" */
	static final String MODE_BUILD = "production";
	/**
	 * Public and mutable, but the null initialiser is replaced in the static block below.
	 * Reassigning it afterwards leaves FLURRY_KEY unchanged.
	 */
	public static String MODE = null;
	
	/** Flurry keys for app in production mode */
	private static final String FLURRY_KEY_PRODUCTION = "";
	/** Flurry key for app in QA mode */
	private static final String FLURRY_KEY_QA = "YOUR_FLURRY_QA_KEY";

	/** Flurry key that should be used at given build */
	static final String FLURRY_KEY;
	
	/** set mode and flurry api variables */
	static
	{
		// MODE_BUILD currently holds "production", which lacks the marker, so MODE resolves to
		// production here. MODE is never null after class initialisation.
		MODE = MODE_BUILD.contains( "MODE_BUILD" ) ? MODE_QA : MODE_PRODUCTION;
		
		// This must run after MODE is set above, or equals() would be called on null. FLURRY_KEY
		// is fixed once when the class loads and does not follow later changes to MODE.
		FLURRY_KEY = MODE.equals( MODE_PRODUCTION ) ? FLURRY_KEY_PRODUCTION : FLURRY_KEY_QA;
	} //static




	//------------ Application preferences -------------
    /** App preference, to set flag once user has seen rate app message before */
    public static final String KEY_SHOWED_RATE_MESSAGE_BEFORE = "DisplayedRateMessage";
    /** App preference, to set flag if user wants rate app message displayed */
    public static final String KEY_SHOW_RATE_MESSAGE_BEFORE = "ShowRateMessage";
    /** App preference, to set flag if user wants exit application dialog displayed */
    public static final String KEY_SHOW_EXIT_MESSAGE = "ShowExitMessage";
    /** App preference, to get tell a friends message */
    public static final String KEY_TELL_FRIENDS = "TellFriends";
    /** App preference key for see more apps */
    public static final String KEY_SEE_MORE_APPS = "SeeMoreApps";
    /** App preference key for install apps */
    public static final String KEY_INSTALL_APPS = "InstallApps";


	/** Milliseconds to delay before showing banner type notifications */
	public static final int NOTIFICATION_DELAY = 5000;

    /** Maximum milliseconds to rotate loading icon */
	public static final int LOADING_ANIMATION_MAX_MILLISECONDS = 15000;

	
	//------------ Flags for ADs -------------
    /** Whether to show ads in this app or not, default: true */
	public static final boolean ENABLE_ADS = true;
	static final String ADWHIRL_KEY = "YOUR_ADWHIRL_KEY";

	
    /** Default encoding */
	public static final String UTF8_ENCODING = "UTF-8";
	/** Default animation duration */
	public static final int ANIMATION_DURATION = 800;


	//------------ Market related constants -------------
	/** The URL prefix of markets link like link: http://market.android.com/details?id=com.calrerel.android */
	public static final String MARKET_URL_PREFIX = "http://market.android.com/details?id=";
	/** The URL prefix of markets publisher link: http://market.android.com/developer?pub=YOUR+PUBLISHER+NAME */
	public static final String APP_PUBLISHER_MARKET_URL_PREFIX = "http://market.android.com/developer?pub=";
	
	
	//------------ Item type identifiers -------------
	public static final String ITEM_TYPE_PHOTOBUCKET = "photobucket";
	public static final String ITEM_TYPE_EMBED_CONTENT = "embed";
	public static final String ITEM_TYPE_TWITTER = "twitter";
	public static final String ITEM_TYPE_BLOG_RSS = "blogrss";
	public static final String ITEM_TYPE_FLICKR = "flickr";
	public static final String ITEM_TYPE_YAHOO_NEWS = "yahoonews";
	public static final String ITEM_TYPE_GOOGLE_NEWS = "googlenews";	
	public static final String ITEM_TYPE_YOUTUBE = "youtube";
}
