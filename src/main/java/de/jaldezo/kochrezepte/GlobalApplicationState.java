/*
 * Sets up app-wide services when the process starts and gives the rest of the app access to them.
 * onCreate sets the web service base URL, starts a Mint session, configures Adjust from string
 * resources, creates the shared image loader and records the maximum heap size. Later callers
 * reach the image cache, Google Analytics event and screen hits, and Adjust revenue and lifecycle
 * calls through this instance, so those members need onCreate to have run first. XOR-plus-Base64
 * helpers convert strings both ways, and getGPK joins two decoded fields around a literal.
 */
package de.jaldezo.kochrezepte;

import android.app.Application;
import android.content.Context;
import android.os.Debug;
import android.util.Base64;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;

import java.text.DecimalFormat;

public class GlobalApplicationState extends Application
{		
	// Google Analytics property id
	private static final String PROPERTY_ID = "UA-00000000-0";
	/**
	 * Maximum heap size in whole megabytes. It is null until onCreate sets it.
	 */
	private Double mDeviceMemory;
	/**
	 * Shared image loader behind the cache helpers below. It is null until onCreate runs.
	 */
	private UtilTCImageLoader mTCImageLoader;
	
	// Ids
	public String appid = "GAhkc3hTdn92UVtcWz4oaghGCXVwZXN2bHIaAmxgCXh6eH10c0p4FgB8dHBeD0RSRlRMYC0jHVtGcVoBfHRWSlEseXtbXF5Ec31mVUV5ZyZPW3gKenRsbAUVXRERGXJTYH94Wm5RaVANeRlHeHtCQlMFY0VDNw9vV3tTdGkCURtpcSQWdXoDflUBVm4=";
	/**
	 * Only characters 2 through 168 of this string are used: getGPK decodes that range with appid
	 * as the key.
	 */
	public String activityid = "7EcRYBBhFCJjFSCnpfLAIzCW4KUDpZEgY/Ly15PB8IfkoUDRwLMQ9XVSoCJWRWOWRgEwZGfBQJaXsuOy4ddkETJT8mIAxsEkI6DAZEFEhjHAw1OQU0YCM/SygzGjgeDQV9CnweLjVmN2BvGBc9MlUyLw83NjpXBQQfHBMUEwU=38NjpX8Bf9";
	public Boolean synchronizedOnStartUp = false;
	
	/**
	 * Converts byte counts to megabytes by dividing by 1048576 and prints them with exactly two
	 * decimals. For example, 3145728 bytes prints as "3.00MB". Everything is logged at error level
	 * under "tag".
	 */
	public static void logHeap() {
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
	    Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
	    Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;

	    DecimalFormat df = new DecimalFormat();
	    df.setMaximumFractionDigits(2);
	    df.setMinimumFractionDigits(2);

	    Log.e("tag", "debug. =================================");
	    Log.e("tag", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
	    Log.e("tag", "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory()/1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) +"MB free)");
	}
	
	/**
	 * Uses integer arithmetic, so the result is rounded down. For example, a 64 MB total against a
	 * 256 MB maximum gives 25.
	 */
	public static long getMemoryUsageInPercent() {
		return ( Runtime.getRuntime().totalMemory() * 100L) / Runtime.getRuntime().maxMemory();
	}
	
    @Override  
    public void onCreate() {
        super.onCreate();
        // Sets the server URL first, so it is already in place when any later setup or activity
        // uses UtilWS.
        UtilWS.sServerUrl = getString(R.string.ws_base_url);
        
        // init mint analytics (start session)
        Mint.initAndStartSession(this, "MINT_API_KEY");
        
        // init Adjust
		LogLevel _logLevel = LogLevel.INFO;
		String _environment; 
		// Only the exact resource value "production" selects the production environment. Any other
		// value falls back to sandbox.
		if(getResources().getString(R.string.adjustEnvironment).toString().equals("production"))
		{
			_environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
		} else {
			_environment = AdjustConfig.ENVIRONMENT_SANDBOX;
		}
		// Only "debug" raises logging to DEBUG. Any other value keeps INFO.
		if(getResources().getString(R.string.adjustLogLevel).toString().equals("debug")){ _logLevel = LogLevel.DEBUG; }
		AdjustConfig config = new AdjustConfig(this, getResources().getString(R.string.adjustToken), _environment);
		config.setLogLevel(_logLevel);
		Adjust.onCreate(config);
        
        // init image loader
        mTCImageLoader = new UtilTCImageLoader(this);
        
    	// Determine Max Memory of DalvikVM
    	mDeviceMemory = new Double((Runtime.getRuntime().maxMemory()/1048576));
    }
    
    @Override  
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    public Double  getDeviceMemory(){ return mDeviceMemory; }
    public UtilTCImageLoader getTCImageLoader() { return mTCImageLoader; }
    /**
     * This and the next two methods delegate to mTCImageLoader, so calling them before onCreate
     * throws NullPointerException.
     */
    public Boolean isBitmapInTCImageCache(final String _bitmapUrl) { return mTCImageLoader.isBitmapInCache(_bitmapUrl); }
    public void removeBitmapFromTCImageCache(final String _bitmapUrl){ mTCImageLoader.removeBitmapFromCache(_bitmapUrl); }
    public void clearTCImageCache(){ mTCImageLoader.evictAllInCache(); }
    
    // Assembles the key from a decoded part, a fixed part and a second decoded part
    public String getGPK(){ return (decode(appid, PROPERTY_ID) + "RMtnjfCMWGQZtVhLG4tOJ/hWTGTYDD0XoIetMCOuYXiKEcZa8Vfhx9ebvVZ0QlzubEswWsHi6A6ClylMCFZXS2HRw8hUXhavET8Ke2qPVOlRFoaPXbm8BdGTVPGyjn+" + decode(activityid.substring(2, 169), appid)); }
    
    /**
     * Asks GoogleAnalytics for a new tracker for PROPERTY_ID on every call instead of keeping one.
     */
    synchronized Tracker getTracker() { return GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID); }
    
    // ************ Methods ************
    public void doTracking(final String _cat, final String _action, final String _label)
    {
    	Tracker t = getTracker();
    	t.send(new HitBuilders.EventBuilder().setCategory(_cat).setAction(_action).setLabel(_label).build());	
    }
    
    public void doAdjustTracking(final boolean _isPremiumAbo) {
        double _revenue;
        String _token;
        if(_isPremiumAbo)
        {
        	// The price resource must parse as a double, or NumberFormatException is thrown. It is
        	// given in cents and passed in euros with currency EUR.
        	_revenue = Double.parseDouble(getResources().getString(R.string.AdjustPremiumAboPriceInCent)) / 100;
        	_token = getResources().getString(R.string.AdjustPremiumAboToken);
        } 
        else {
        	_revenue = Double.parseDouble(getResources().getString(R.string.AdjustCollectionPriceInCent)) / 100;
        	_token = getResources().getString(R.string.AdjustCollectionToken);
        }
    	
        // The token picked above decides which Adjust event receives the revenue.
        AdjustEvent event = new AdjustEvent(_token);
        event.setRevenue(_revenue, "EUR");
        Adjust.trackEvent(event);
    }
    
    public void doAdjustOnEvent(final boolean _isPause, final Context _context)
    {
		// True forwards to Adjust.onPause and false to Adjust.onResume.
		if(_isPause) { Adjust.onPause(); } else { Adjust.onResume(); }
    }
    
    public void doTrackingScreen(final String _screenTitle)
    {
    	Tracker t = getTracker();
    	
    	// The screen name is set on a tracker obtained just for this call, so it applies only to
    	// the hit sent next.
    	t.setScreenName(_screenTitle);
    	t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    /**
     * Uses the platform default charset to turn text into bytes, XORs those bytes with the key,
     * then Base64-encodes the result.
     */
    public String encode(final String _encrypt, final String key) { return base64Encode(xorWithKey(_encrypt.getBytes(), key.getBytes())); }
    /**
     * Reverses encode: Base64-decodes, then applies the same XOR, which undoes itself when the key
     * is the same.
     */
    public String decode(final String _decrypt, final String key) { return new String(xorWithKey(base64Decode(_decrypt), key.getBytes())); }
    /**
     * The key repeats cyclically. With a 3-byte key, input byte 4 uses key[1]. The output has the
     * same length as the input, and an empty key throws ArithmeticException from the modulo.
     */
    private byte[] xorWithKey(final byte[] a, final byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ key[i%key.length]);
        }
        return out;
    }
    /**
     * Base64.DEFAULT in both helpers wraps encoded output into lines, and decoding accepts that
     * form back.
     */
    private byte[] base64Decode(String s) { return Base64.decode(s, Base64.DEFAULT); }
    private String base64Encode(byte[] bytes) { return Base64.encodeToString(bytes, Base64.DEFAULT); }
    
}
