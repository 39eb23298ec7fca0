/*
 * Static helpers shared across the app: network state, clock, device identity, screen metrics,
 * location distances, hashing, string and stream utilities, notifications and named timers.
 * Network state and date-time can be overridden by setDebugNetworkConnection and
 * setDebugDateAndTime; while set, getNetworkConnection and getDateAndTime return the stored value
 * instead of asking the system. init must run before the dp and px conversions, since both scale
 * by mDensity, which starts at 0. isTablet caches its first answer in mIsTablet, and the timers
 * share one Record keyed by name.
 */
package com.dalmeria.studio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dalmeria.studio.data.Record;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Various useful functions
 */
public final class Global {
	/**
	 * Screen diagonal in inches at or above which isTablet reports a tablet.
	 */
	public static final float TABLET_MIN_DIAMETER = 5.7f;
	
	/**
	 * Connection codes; hasNetworkConnection treats 1 and 2 as connected and 0 or 99 as not.
	 */
	public static final int NETWORK_ERROR = 99;
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_MOBILE = 1;
	public static final int NETWORK_WIFI = 2;
	
	/**
	 * Debug overrides; null means the real value is used.
	 */
	private static String debugDateAndTime = null;
	private static Integer debugNetworkConnection = null;
	public static float mDensity = 0f;
	public static Boolean mIsTablet = null;
	
	/**
	 * Start times in milliseconds by timer name, shared by startTimer and endTimer.
	 */
	private static Record activeTimers = new Record();
	
	public static void init(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
	}
	
	public static boolean hasNetworkConnection(Context context) {
		int connection = getNetworkConnection(context);
		// E.g. WIFI (2) gives true, NONE (0) and ERROR (99) give false.
		return connection >= NETWORK_MOBILE && connection != NETWORK_ERROR;
	}
	
	public static Integer getNetworkConnection(Context context) {
		if (debugNetworkConnection != null) {
			Log.w("Global", "Network connection read from debug value!");
			return debugNetworkConnection;
		} else {
			try {
				if (context == null) return NETWORK_ERROR;
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
				// Networks are checked in the order the system returns them; the first connected
				// WIFI or MOBILE entry decides, so with both up the result depends on that order.
				for (NetworkInfo netInfo: networkInfo) {
					if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
						if (netInfo.isConnected()) return NETWORK_WIFI;
					if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
						if (netInfo.isConnected()) return NETWORK_MOBILE;
				}
				// No connected WIFI or MOBILE network; networks with other type names are not
				// counted.
				return NETWORK_NONE;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only when the lookup throws.
			return NETWORK_ERROR;
		}
	}
	
	public static Boolean isLandscape(Context context) {
		// The configuration's orientation, not the display's rotation: a device whose natural
		// orientation is landscape is in landscape at rotation 0.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public static String getDateAndTime() {
		String result;
		if (debugDateAndTime != null) {
			Log.w("Global", "Date and time read from debug value!");
			result = debugDateAndTime;
		} else {
			// HH is 24-hour, so 3 pm formats as 15:00:00.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Calendar cal= Calendar.getInstance();
			result = sdf.format(cal.getTime());
		}
		return result;
	}

	// Attempt to return a valid URL
	// Adds "http://" if needed and removes line breaks
	// Returns an empty string for missing or too short input
	public static String validURL(String url) {
		// E.g. null, "ab" or "null" yield ""; "  ab " does too, since trimming leaves two
		// characters.
		if (url == null || url.trim().length() <= 2 || url.equals("null")) return "";
				
		// Add "http://"
		if (Global.match("^(s?ftp|https?)://", url, 0) == null)
			url = "http://"+url.trim();
		
		url = url.trim();
		// Removes line feeds anywhere in the string; carriage returns are kept.
		url = url.replaceAll("\n","");
		return url; 
	}
	
	@SuppressLint("MissingPermission")
	public static String getDeviceKey(Activity context) {
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getDeviceId();
	}
	
	public static float getDensity() {
		return mDensity;
	}
	  
	@SuppressLint("MissingPermission")
	public static String getUUID(Context context) {
		final TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Missing IDs become empty strings, whose hash code is 0, so the UUID can still be built.
		String tmDevice = telManager.getDeviceId() == null ? "" : telManager.getDeviceId();
		String tmSerial = telManager.getSimSerialNumber() == null ? "" : telManager.getSimSerialNumber();
		String androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		// The ANDROID_ID hash fills the high 64 bits; the low 64 bits combine the device id hash,
		// shifted left 32, with the SIM serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		
		return deviceUuid.toString(); 
	}
	    
	public static final int getMemoryClass(Context context) {
	   return ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
	
	/**
	 * selected network option will be forced until it is set to null
	 */
	public static void setDebugNetworkConnection(Integer type) {
		if (type != null)
			Log.w("Global", "Network connection set to custom value!");
		else
			Log.w("Global", "Network connection reverted to real values.");
		debugNetworkConnection = type;		
	}
	
	/**
	 * datetime should be defined in format "yyyy-MM-dd HH:mm:ss"
	 */
	public static void setDebugDateAndTime(String dateAndTime) {
		// The string is stored unchecked and returned as is by getDateAndTime; passing null
		// returns to the real clock.
		Log.w("Global", "Date and time set to custom value!");
		debugDateAndTime = dateAndTime;
	}
	  
	public static Record startTimer(String timerName) {
		// Starting a name that is already running overwrites its start time. The shared Record
		// itself is returned.
		activeTimers.put(timerName, System.currentTimeMillis());
		return activeTimers;
	}
	
	public static long endTimer(String timerName) {
		long timer = -1;
		// Unknown or already ended names log an error and return -1.
		if (!activeTimers.containsKey(timerName)) {
			Log.e("Timer", "Timer with name "+timerName+" not found in active timers.");
		} else {
			timer = System.currentTimeMillis()-activeTimers.getLong(timerName);
			// E.g. 1500 ms logs as 1.5 s; the entry is then removed, so a second endTimer on the
			// same name returns -1.
			LogCat.info("T "+timerName+": "+1.00*timer/1000.00+" s");
			activeTimers.remove(timerName);
		}
		return timer;
	}
	
	public static String md5(String string) {
		String result = null;
		try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.reset();
	        // getBytes uses the platform default charset.
	        md.update(string.getBytes());
	        byte[] bytes = md.digest();
	        int length = bytes.length;
	        // Two hex characters per byte, so the 16 MD5 bytes give 32.
	        StringBuilder hexString = new StringBuilder(length<<1);
	         
	        for (int i = 0; i < length ; i++) {
	            // High nibble first, then low, in lowercase; e.g. byte 0x3F gives "3f". The masks
	            // keep negative bytes from sign-extending.
	            hexString.append(Character.forDigit((bytes[i] & 0xF0) >> 4, 16));
	            hexString.append(Character.forDigit((bytes[i] & 0x0F), 16));
	        }
	        result = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			// The result stays null if MD5 is unavailable.
			e.printStackTrace();
		}
		return result;
	}
	
	public static boolean isTablet(Activity activity) {
		// Cached after the first call, so later calls skip measuring even if the display changes.
		if (mIsTablet != null) return mIsTablet;
		
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Pixels over dots per inch give inches. E.g. 1080x1920 at 480 dpi is 2.25 by 4 inches, a
		// diagonal of about 4.59, below 5.7, so not a tablet.
		float heightInches = (float) metrics.heightPixels / metrics.densityDpi;
		float widthInches = (float) metrics.widthPixels / metrics.densityDpi;
		double diagonalInches = Math.sqrt((heightInches * heightInches) + (widthInches * widthInches));

		return (mIsTablet = (diagonalInches >= TABLET_MIN_DIAMETER));
	}
	
	public static ArrayList<String> match(String regex, String string, int flags) {
		Pattern pattern = Pattern.compile(regex, flags);
		Matcher matcher = pattern.matcher(string);
		ArrayList<String> result = null;
		// Only the first match is used; null when nothing matches.
		if (matcher.find()) {
			result = new ArrayList<String>();
			// Index 0 is the whole match, then each capture group; a group that took no part adds
			// null.
			for (int i = 0; i <= matcher.groupCount(); i++) {
				result.add(matcher.group(i));
			}
		}
		return result;
	}
	
	public static void setNotification(Context context, int id, String title, String description, Intent intent, Notification notification) {
		// Auto-cancel removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, title, description, PendingIntent.getActivity(context, 0, intent, 0));
	    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(id, notification);
	}
	
	public static int getDpFromPx(int px) {
		// Truncates toward zero; e.g. 15 px at density 2.0 gives 7 dp.
		return (int)(px/mDensity);
	}
	
	public static int getPxFromDp(int dp) {
		// Returns 0 for every input until init has set mDensity.
		return (int)(dp*mDensity);
	}
	
	@SuppressLint("MissingPermission")
	public static Double[] getLocation(Activity context){
	    //array that returns [0]-latitude, [1]-longitude
		double myLatitude = 0;
		double myLongitude = 0;
		// Uses only the last location the network provider cached; no new fix is requested.
		Location location = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE))
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			myLatitude = location.getLatitude();
			myLongitude = location.getLongitude();
		}

		// Null when no location is known, so no distance is computed from 0,0.
	    return location == null ? null : new Double[] { myLatitude, myLongitude };
	}
	
	
	public static Double getDistance(Activity context, String gpsLocation) {
		Double d = null;
		try {
			// Expects "lat,lon", e.g. "45.5, 13.7"; a missing part or bad number prints the trace
			// and returns null.
			String[] gpsArray = gpsLocation.split(",");
			double latFromPOI = Double.parseDouble(gpsArray[0].trim());
			double lonFromPOI = Double.parseDouble(gpsArray[1].trim());
			d = getDistance(context, latFromPOI, lonFromPOI);
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	public static Double getDistance(Activity context, double latFromPOI, double lonFromPOI) {
		Double d = null;
		try {
			final Double[] gpsLocations = getLocation(context);
			// With no known location the distance is null rather than measured from 0,0.
			if (gpsLocations == null)
				return null;

			double dLat = Math.toRadians(gpsLocations[0] - latFromPOI);
			double dLng = Math.toRadians(gpsLocations[1] - lonFromPOI);
			// Haversine term: the squared half-chord between the current position and the point.
			double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(gpsLocations[0]))
					* Math.cos(Math.toRadians(latFromPOI)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			// Miles become meters at 1609 m per mile, e.g. 1 mile gives 1609.
			double dist = 3958.75 * c; // Earth radius in miles
			d = 1609 * dist; //meters
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	public static String join(String separator, String[] strings) {
		// An empty array gives "".
		if (strings.length == 0) return "";
		
		StringBuilder stringBuilder = new StringBuilder();
		int i;
		// Empty elements before the last are skipped along with their separator; the last is
		// always appended. E.g. {"a","","b"} gives "a,b", while {"a",""} gives "a,".
		for (i = 0; i < strings.length-1; i++) {
			if (strings[i].length() > 0)
				stringBuilder.append(strings[i]+separator);
		}
		stringBuilder.append(strings[i]);
		return stringBuilder.toString();
	}
	
	public static boolean isMyServiceRuning(Class<?> myService, Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Matches by fully qualified class name against every running service the system reports.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (myService.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	public static void sendEmail(Context context, String email, String message) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Debug: "+context.getPackageName());
		context.startActivity(Intent.createChooser(intent, "Send debug message"));
	}
	
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
	        final int BUFFER_SIZE = 1024;
	        byte[] buffer = new byte[BUFFER_SIZE];

	        int n = 0;
	        // Copies in 1 KB chunks until read returns -1; neither stream is flushed or closed
	        // here.
	        while (-1 != (n = input.read(buffer, 0, BUFFER_SIZE))) {
	            output.write(buffer, 0, n);
	        }
	}
	
	public static void noSleep(Activity activity) {
		// Keeps the screen on only while this activity's window is shown.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
		
	/**
	 * Same haversine as getDistance but between two given points, using a 6371 km radius and
	 * returning meters.
	 */
	public static double getDistanceFromLatLonInMeter(double latitude1, double longitude1, double latitude2, double longitude2) {
		final double EARTH_RADIUS = 6371; // Radius of the earth in km
		double dLat = deg2rad(latitude2 - latitude1);  // deg2rad below
		double dLon = deg2rad(longitude2 - longitude1); 
		double a = 
		    Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(deg2rad(latitude1)) * Math.cos(deg2rad(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2); 
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)); 
		double d = EARTH_RADIUS * c; // Distance in km
		return d*1000;
	}
	 
	private static double deg2rad(double deg) {
	  return deg * (Math.PI/180);
	}
	
	/**
	 * Google Play Services check is disabled; always returns false.
	 */
	public static boolean isGooglePlayServicesAvailable(Context context) {
		return false;
	}
	
	public static boolean isTelephonyEnabled(Context context) {
	    // True when the device declares the telephony feature.
	    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
}
