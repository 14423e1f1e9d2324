/*
 * Wraps the Adjust SDK in static state so callers never hold an instance. RegisterActivity,
 * SetProductionMode and SetCoppa must run before Initialize, because Initialize reads those fields
 * once to build the AdjustConfig and then ignores later changes. Start and Stop forward to
 * Adjust.onResume and Adjust.onPause, but only after Initialize and only when the started flag
 * actually changes. Each Event method tracks one fixed event token and does not check whether
 * Initialize has run.
 */
package com.telvaza.app.analytics;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.telvaza.app.TartNativeActivity;

public class eventTracerAdjust
{
	/**
	 * Context passed to AdjustConfig; it stays null unless RegisterActivity is called before
	 * Initialize.
	 */
	private static TartNativeActivity activity = null;
	private static boolean productionMode = false;
	/**
	 * Set only at the end of a completed Initialize, and later calls to Initialize then do
	 * nothing.
	 */
	private static boolean initialized = false;
	/**
	 * Tracks whether onResume was last forwarded, so repeated Start or Stop calls do not send
	 * duplicate lifecycle calls to the SDK.
	 */
	private static boolean started = false;
	private static boolean coppaEnabled = false;

	/**
	 * Builds a new AdjustEvent from its fixed token on every call; the Event methods below follow
	 * the same pattern with their own tokens.
	 */
	public static void EventChargeMonthly()
	{
		AdjustEvent event = new AdjustEvent("3qrszn");
		Adjust.trackEvent(event);	
	}
	
	public static void EventCharge_114000()
	{
		AdjustEvent event = new AdjustEvent("vrbymx");
		Adjust.trackEvent(event);
	}

	public static void EventCharge_1200()
	{
		AdjustEvent event = new AdjustEvent("t9x2y2");
		Adjust.trackEvent(event);
	}
	
	public static void EventCharge_20200()
	{
		AdjustEvent event = new AdjustEvent("jlyndk");
		Adjust.trackEvent(event);
	}

	public static void EventCharge_4900()
	{
		AdjustEvent event = new AdjustEvent("h8t1q5");
		Adjust.trackEvent(event);
	}

	public static void EventCharge_49200()
	{
		AdjustEvent event = new AdjustEvent("qulrpd");
		Adjust.trackEvent(event);
	}

	public static void EventCharge_9800()
	{
		AdjustEvent event = new AdjustEvent("xohnwi");
		Adjust.trackEvent(event);
	}

	public static void EventDeliveryExpress_01()
	{
		AdjustEvent event = new AdjustEvent("dv38er");
		Adjust.trackEvent(event);
	}

	public static void EventDeliveryExpress_10()
	{
		AdjustEvent event = new AdjustEvent("29kxzw");
		Adjust.trackEvent(event);
	}

	public static void EventDeliveryNormal()
	{
		AdjustEvent event = new AdjustEvent("3i6kcn");
		Adjust.trackEvent(event);
	}
	
	public static void EventFirstCharge()
	{
		AdjustEvent event = new AdjustEvent("wcej4g");
		Adjust.trackEvent(event);
	}

	public static void EventLogin()
	{
		AdjustEvent event = new AdjustEvent("rhroyr");
		Adjust.trackEvent(event);
	}

	public static void EventTrackingSDKAccept()
	{
		AdjustEvent event = new AdjustEvent("pf1zns");
		Adjust.trackEvent(event);
	}

	public static void EventTutorialEnd()
	{
		AdjustEvent event = new AdjustEvent("jjqttb");
		Adjust.trackEvent(event);
	}

	public static void EventTutorialStart()
	{
		AdjustEvent event = new AdjustEvent("dfqe43");
		Adjust.trackEvent(event);
	}
	
	public static void Initialize()
	{
		if ( initialized ) {

			return;
		}
		
		// Production mode selects the production environment, and anything else selects the
		// sandbox environment.
		String mode = IsProductionMode() ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
	    AdjustConfig config = new AdjustConfig(activity, "YOUR_ADJUST_APP_TOKEN", mode);

		if ( coppaEnabled ) {
			
			config.enableCoppaCompliance();
		}
	    
	    // Verbose SDK logging is turned on only outside production mode.
	    if ( IsProductionMode() == false ) 
	    {
	    	config.setLogLevel(LogLevel.VERBOSE);
	    }
	    
	    Adjust.initSdk(config);
	    
	    initialized = true;
	}

	public static boolean IsInitialized()
	{
		return initialized;
	}

	public static boolean IsProductionMode()
	{
		return productionMode;
	}
	
	public static boolean IsStarted()
	{
		return started;
	}
	
	public static void RegisterActivity(TartNativeActivity in_activity)
	{
		activity = in_activity;
	}

	public static void SetCoppa(boolean in_coppaEnabled)
	{
		coppaEnabled = in_coppaEnabled;
	}

	public static void SetProductionMode(boolean in_productionMode)
	{
		productionMode = in_productionMode;
	}

	/**
	 * Does nothing before Initialize. After that, only a stopped-to-started change calls
	 * Adjust.onResume, so Start, Start sends one resume.
	 */
	public static void Start()
	{
		if ( initialized == false ) {
			
			return;
		}
		
		if ( started == false ) {
			
		    Adjust.onResume();
		}
		
		started = true;
	}

	/**
	 * Mirror of Start: before Initialize this does nothing, and only a started-to-stopped change
	 * calls Adjust.onPause.
	 */
	public static void Stop()
	{
		if ( initialized == false ) {
			
			return;
		}
		
		if ( started ) {
			
		    Adjust.onPause();
		}
		
		started = false;
	}
}
