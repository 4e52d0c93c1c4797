/*
 * Static helpers for the SDK: logging, a network check, text, number and date formatting, image
 * loading, notification dismissal, status bar collapse and IPv4 checking. Debug and DebugException
 * log only when MelrerelManager reports debug mode, while Log, Warn and Error always log.
 * checkForDynamicText is the main path through the formatters. It fills each {field-format}
 * placeholder in push text with a value from the shared preferences, or with a default from the
 * "default_values" JSON. Each value is then formatted as a number, a date or plain text, by
 * handleNumberFormat, handleDateFormat or handleStringFormat. dismissNotification passes ids on to
 * NotificationPriorityQueue, which removes them from its queue and cancels the notification.
 */
package com.melrerel.utils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.melrerel.MelrerelManager;
import com.melrerel.exceptions.MelrerelClientException;
import com.melrerel.push.notificationqueue.NotificationPriorityQueue;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
public class Utils {

	// Log tag used by every logging helper in this class.
	private static final String SDK_TAG = "Melrerel SDK";
	
	public static final String FORMATTER_SEPARATOR = "-";
	public static final String DAYS_AGO_FORMAT = "days_ago";
	public static final String TODAY ="today";
	public static final String YESTERDAY = "yesterday";
	public static final String DAYS_AGO = " days ago";
	public static final String TOMORROW = "tomorrow";
	// 86,400,000; the int product fits before it is widened to long.
	public static final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24;
	// Pattern used by parseDate.
	public static final String inputFormat = "HH:mm";
	
	public static void setupLogger() {
	}

    public static ConnectivityManager getConnectivityManager(final Context context) {

        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkInfo getActiveNetworkInfo(final Context context) {

        return getConnectivityManager(context).getActiveNetworkInfo();
    }

    // Returns true only when the active network is both available and connected; the network type
    // only changes what is logged.
    public static boolean isNetworkingAvailable(Context context) {

    	NetworkInfo info = getActiveNetworkInfo(context);

    	if ((info != null) && (context != null)) {

    		boolean isAvailableAndConnected = (info.isAvailable() && info.isConnected());

    		int networkType = info.getType();

    		if (networkType == ConnectivityManager.TYPE_MOBILE) {
    			Utils.Debug(SDK_TAG + " - Detected Mobile Connection,isAvailableAndConnected = " + Boolean.toString(isAvailableAndConnected));
    		}

    		// Log WiFi
    		if (networkType == ConnectivityManager.TYPE_WIFI) {
    			Utils.Debug(SDK_TAG + " - Detected WiFi Connection,isAvailableAndConnected = " + Boolean.toString(isAvailableAndConnected));
    		}

    		return isAvailableAndConnected;

    	}


    	return false;
    }
    
    public static void DebugException(Exception ex)
	{
		if(MelrerelManager.isDebug())
		{
			Log.e(SDK_TAG, "Error: ", ex);
		}
		
	}
    
    public static final boolean checkForParallelExecutionCapability() {
    	
    	// HONEYCOMB is API level 11, so true on that level and above.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			
    		return true;
    	}
    	
    	return false;
    }
	
	// Info level, written whether or not debug mode is on.
	public static void Log(String message)
	{
		if (message != null)
		{
			Log.i(SDK_TAG, message);
		}
		
		
	}

	// Output appears only when MelrerelManager reports debug mode; a null message is dropped.
	public static void Debug(String message)
	{
		if(MelrerelManager.isDebug() && message != null)
		{
		
			Log.d(SDK_TAG, message);
			
		}
	}
	
	public static void Error(String message)
	{
		if (message != null) {
			Log.e(SDK_TAG, message);
		}
		
	}
	
	public static void Warn(String message)
	{
		if (message != null)
		{
			Log.w(SDK_TAG, message);	
		}
	}
	
	public static boolean Validate(final String time){
		
		if (time != null) 
		{
			
			// The pattern must match the whole string through matches(): "9:05" and "23:59" pass,
			// while "24:00" and "9:5" fail.
			String TIME24HOURS_PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
			
			Pattern pattern = Pattern.compile(TIME24HOURS_PATTERN);
			
			Matcher matcher = pattern.matcher(time);
			
			return matcher.matches();
			
		}
		
		return false;
	}
	
	// An unparseable or null input falls back to Date(0), the epoch, instead of throwing.
	public static Date parseDate(String date) {
		SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat, Locale.US);
		try {
			return inputParser.parse(date);
		} catch (Exception e) {
			return new Date(0);
		}
	}
	
	// Uses the default-locale number format, so in a US locale "1234.5" becomes "1,234.5$" for
	// "currency" and "1,234.5" for "comma". Any other format, such as "regular", returns val
	// unchanged. A non-numeric val makes parseDouble throw to the caller.
	public static String handleNumberFormat(String val,String format)
	{
		Debug("handleNumberFormat() -> val(before) = " + val +",format = " + format);

		if(format != null)
		{
			if(format.equals("currency"))
			{
				NumberFormat defaultFormat = DecimalFormat.getNumberInstance();
				val = defaultFormat.format(Double.parseDouble(val));
				val += "$";
				
			}
			else if(format.equals("comma"))
			{
				NumberFormat defaultFormat = DecimalFormat.getNumberInstance();
				val = defaultFormat.format(Double.parseDouble(val));
				val =val.replace("$","");
			}
		}
		
		Debug("handleNumberFormat() -> val(after) = " + val);
		
		return val;
	}
	
	// A null format returns val as it is. "caps" (any case) capitalizes each word. "firstCap"
	// (exact case) uppercases only the first character of a non-empty val. "upper" and "lower"
	// (any case) change the whole string. An unknown format, or "firstCap" on an empty val,
	// returns val unchanged.
	@SuppressLint({ "NewApi", "DefaultLocale" })
	public static String handleStringFormat(String val,String format)
	{
		String res = "";
		
		Debug("handleStringFormat() -> val = " + val +",format = " + format);

		if (format == null)
		{
			res = val;
		}
		else if(format.equals("caps") || format.equalsIgnoreCase("caps"))
		{
			res = capitalizeString(val);
		}
		else if(format.equals("firstCap") && !val.isEmpty())
		{
			res = Character.toUpperCase(val.charAt(0)) + val.substring(1);
		}
		else if(format.equalsIgnoreCase("upper"))
		{
			res = val.toUpperCase();
		}
		else if(format.equalsIgnoreCase("lower"))
		{
			res= val.toLowerCase();
		} else {
			res = val;
		}
		Debug("handleStringFormat() -> val = " + val +",result = " + res);

		return res;
	}
	
	// Lowercases everything, then uppercases the first letter at the start and after each
	// whitespace, '.' or apostrophe: "hELLO o'neil" becomes "Hello O'Neil". Null or empty input
	// gives "".
	public static String capitalizeString(String text) {
		
	    if (text != null && !text.equalsIgnoreCase("")) 
	    {
	     char[] chars = text.toLowerCase().toCharArray();
	     boolean found = false;
	     
	     for (int i = 0; i < chars.length; i++) 
	     {
	      if (!found && Character.isLetter(chars[i])) {
	       chars[i] = Character.toUpperCase(chars[i]);
	       found = true;
	      } else if (Character.isWhitespace(chars[i]) || chars[i] == '.' || chars[i] == '\'') {
	       found = false;
	      }
	     }
	     
	     return String.valueOf(chars);
	    }
	    
	    return "";

	 }
	
	// Text starting with '0' or '+' is rejected outright, so "0", "0.5" and "+5" are false.
	// Otherwise the text is numeric only when the default-locale NumberFormat parse uses up every
	// character: "12a" stops at index 2 of 3, so it is false.
	public static boolean isNumeric(final String text) {
		
		if (text != null && !text.equalsIgnoreCase("")) {
			
			final char charToCheck = text.charAt(0);
			
			if ((charToCheck != '0') && (charToCheck != '+')) {

				final NumberFormat formatter = NumberFormat.getInstance();

				final ParsePosition pos = new ParsePosition(0);

				formatter.parse(text, pos);

				return ( text.length() == pos.getIndex() );
			} else {
				return false;
			}
			
		} else {
			
			return false;
			
		}
		
	}
	
	// Text and placeholders are logged with Debug only. A null or empty text returns "" without
	// any lookups.
	public static String checkForDynamicText(String text) {
		
		Utils.Debug("aPushParam : " + text);
		
		if (text != null 
				&& !text.equalsIgnoreCase("")) {
			
		 	String pushText = text;
			// Lazy matching keeps "{a-x} and {b-y}" as two placeholders instead of one that spans
			// both.
			Pattern pattern = Pattern.compile("\\{(.*?)\\}");
			Matcher fieldMatcher = pattern.matcher(pushText);
			// A second matcher over the same original text, so the replacements made to pushText
			// below never shift or hide later matches.
			Matcher placeholderMatcher = pattern.matcher(pushText);
			boolean found =false;
			ArrayList<String> fieldsToGet = new ArrayList<String>();
			JSONObject response = null;
			JSONObject defaultValues = null;
			
			while(fieldMatcher.find()){
				String dynamic  = fieldMatcher.group(1);
				String[] resArray = dynamic.split(FORMATTER_SEPARATOR);
				String field = resArray[0];
				fieldsToGet.add(field);
			}
			
			try {
				try
				{
					// A missing entry gives "", which the JSONObject constructor rejects; the
					// catch logs it and defaultValues stays null.
					defaultValues = new JSONObject(MelrerelManager.getSharedPreferences().getString("default_values",""));
				}
				catch(Exception e)
				{
					Error("Cannot get from Cache DefaultValues of DynamicText");
				}
			} catch (MelrerelClientException ex) {

				ex.printStackTrace();
			}
			
			while(placeholderMatcher.find()){
				String dynamic  = placeholderMatcher.group(1);
				Utils.Debug("DynamicText: " + dynamic);
				Utils.Debug("Response: " + response);
				try
				{
					// The part before the first '-' is the preference key and the part after it is
					// the format. A placeholder with no '-' throws on resArray[1], and the outer
					// catch logs it and leaves that placeholder in the text.
					String[] resArray = dynamic.split(FORMATTER_SEPARATOR);
					String field = resArray[0];
					String type = resArray[1];
					
					Utils.Debug("DynamicText: Field = " + field + ", type=" + type);
					
					String customValue = null;
					
					String defaultValue = "";
					
					try {
						// If the defaults JSON failed to load, defaultValues is null; the
						// exception is caught and the default stays "".
						defaultValue = defaultValues.getString(field);
					} catch (Exception defaultValueException) {
						Error("defaultValueException : " + defaultValueException.getMessage());
					}
					
					String storedValue = "";
					
					/* Change the Cache Lookup to a Default Value Parameters + Cache Lookup
					 * 
					 * First Look up the Default Value then look up the cache Value and override the default , if missing use
					 * default value instead, Note that if either value is of numeric type and when combined together will not be 
					 * read properly from the cache, take caution that this does not occur.
					 */
					
					boolean isNumericType = isNumericTypeByFormat(type);
					
					// Only "comma", "currency" and "regular" formats take the numeric path.
					if (isNumericType) {

						Utils.Debug("isNumnericTypeFlag = True");
						
						Integer ivalue = null;
						
						Long lvalue = null;

	    				Float fvalue = null;
						
	    				try {

	    					Utils.Debug("Checking for Integer Value ");
	    					
	    					if (!defaultValue.equalsIgnoreCase("") || MelrerelManager.getSharedPreferences().contains(field)) {
	    						// The stored value is looked up under the field name, with the
	    						// parsed default as fallback; if the default does not parse as an
	    						// int, or the stored type differs, the long and then float
	    						// attempts follow. With no default, only a stored value is read.
	    						ivalue = MelrerelManager.getSharedPreferences().getInt(field, defaultValue.equalsIgnoreCase("") ? 0 : Integer.parseInt(defaultValue));	
	    						storedValue = ivalue.toString();
	    						Utils.Debug(field + " Exists in Melrerel SDK Cache (User Value - Integer) : " + storedValue);
	    					} else {
	    						Utils.Debug("Checking for Integer Value Missing? ");
	    					}

						} catch (Exception eInteger) {

							Utils.Error(field + " Error in Melrerel SDK Cache (User Value - Int)");

							try {

								Utils.Debug("Checking for Long Value ");
								
								if (!defaultValue.equalsIgnoreCase("") || MelrerelManager.getSharedPreferences().contains(field)) {

									lvalue = MelrerelManager.getSharedPreferences().getLong(field, defaultValue.equalsIgnoreCase("") ? 0L : Long.parseLong(defaultValue));
									
									storedValue = lvalue.toString();
									
									Utils.Debug(field + " Exists in Melrerel SDK Cache (User Value - Long) : " + storedValue);
									
								} else {
									Utils.Debug("Checking for Long Value Missing? ");
								}
								
								

							} catch (Exception eLong) {

								Utils.Error(field + " Error in Melrerel SDK Cache (User Value - Long)");

								try {

									
									Utils.Debug("Checking for Float Value ");
									
									if (!defaultValue.equalsIgnoreCase("") || MelrerelManager.getSharedPreferences().contains(field)) {
										
										fvalue = MelrerelManager.getSharedPreferences().getFloat(field, defaultValue.equalsIgnoreCase("") ? 0f : Float.parseFloat(defaultValue));

										storedValue = fvalue.toString();

										Utils.Debug(field + " Exists in Melrerel SDK Cache (User Value - Float) : " + storedValue);
									}
									

								} catch (Exception eFloat) {

									Utils.Error(field + " Error in Melrerel SDK Cache (User Value - Float)");
								}
							}
						}
						
					} else {
						
						Utils.Debug("isNumnericTypeFlag = False");
						
						// Text formats read a String preference, with the JSON default when the
						// key is absent.
						storedValue = MelrerelManager.getSharedPreferences().getString(field, defaultValue);

					}
					
					// With neither a stored value nor a default, the placeholder is simply
					// deleted.
					if(storedValue.equalsIgnoreCase("") && defaultValue.equalsIgnoreCase(""))
					{
						pushText = pushText.replace("{"+dynamic+"}","");
					}
					else
					{
						// The value counts as a number if it parses as an int, long, float or
						// double, tried in that order; "42" passes at the int step and "3.5" at
						// the float step.
						boolean isNumber = false;
					    try {
					        Integer.parseInt(storedValue);
					        isNumber = true;
					    } catch(Exception e) {
					    	isNumber = false;
					    }
					    
					    if (!isNumber) {
					    	try {
						        Long.parseLong(storedValue);
						        isNumber = true;
						    } catch(Exception e) {
						    	isNumber = false;
						    }
					    }
					    
					    if (!isNumber) {
					    	try {
						        Float.parseFloat(storedValue);
						        isNumber = true;
						    } catch(Exception e) {
						    	isNumber = false;
						    }
					    }
					    
					    if (!isNumber) {

					    	try {
						        Double.parseDouble(storedValue);
						        isNumber = true;
						    } catch(Exception e) {
						    	isNumber = false;
						    }
					    }
						if(isNumber)
						{
							
							Utils.Debug("DynamicText: resFromJSON is a number->" + storedValue);
							customValue =handleNumberFormat(storedValue,type);
						}
						else
						{
							Utils.Debug("DynamicText: resFromJSON is a String/Date->" + storedValue);
	 				        // A non-number is tried as a date in this pattern. A parse failure, or
	 				        // a format that handleDateFormat rejects, lands in the catch and
	 				        // formats the value as plain text.
	 				        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
	 				        try {
	 				        	Date date =sdf.parse(storedValue);
	 				        	Utils.Debug("manipulatePushString(resFromJSON) instanceof Date : " + date );
	 				        	customValue = handleDateFormat(date,type);

	 				        } catch (Exception e) {
	 				        	Utils.Debug("manipulatePushString(resFromJSON) Not Date : " + e.getMessage() );
	 				        	customValue = handleStringFormat(storedValue,type);
	 				        }
	 				        
						}
						if(customValue != null)
						{
							// String.replace replaces every copy of this exact placeholder, so
							// later copies found by the matcher are already filled in.
							pushText = pushText.replace("{"+dynamic+"}",customValue);
						}
						else
						{
							pushText = pushText.replace("{"+dynamic+"}","");

						}
					}	
				}catch(Exception ex){
					Utils.Error("DynamicText: resFromJSON Error->" + ex.getMessage());
					Utils.DebugException(ex);
				}
				// Set after every match, even one whose substitution threw.
				found = true;
			}
			
			if(!found)
			{
				Utils.Debug("No match found In entire Msg for Dynamic Text");
			}
			
			Utils.Debug("manipulatePushString() push message : " + pushText);
			
			return pushText;
		}
		else
		{
			return "";
		}
	}

	// Case-insensitive comparison; any other format is treated as text.
	private static boolean isNumericTypeByFormat(final String formatType) {

		if(formatType.equalsIgnoreCase("comma"))
		{
			return true;
		}
		else if(formatType.equalsIgnoreCase("currency"))
		{
			return true;
		}
		else if(formatType.equalsIgnoreCase("regular"))
		{
			return true;
		}
		
		return false;
	}
	
 	private static String handleDateFormat(Date date, String format) 
 	{
		String res ="";
		
		// A null format gives Date.toString output. "days_ago" gives a relative phrase. Any other
		// format becomes the SimpleDateFormat pattern through applyPattern, replacing the initial
		// one.
		if(format == null){
			
			res = date.toString();
			
 		} 
		else if(format.equals(DAYS_AGO_FORMAT)){
			
 		 		long timeFromDate = date.getTime();
 		 		long timeFromCurrentDate = new Date().getTime();
 		 		// Long division truncates toward zero before Math.round, so 36 hours ago gives 1
 		 		// ("yesterday"), 30 hours ahead gives -1 ("tomorrow"), 50 hours ahead gives -2
 		 		// ("in 2 days"), and under a day either way gives "today".
 		 		Long days = (long) Math.round((timeFromCurrentDate-timeFromDate)/MILLIS_IN_DAY);
 		 		if(days == -1)
 		 		{
 		 			res = TOMORROW;
 		 		}
 		 		else if(days<-1)
 		 		{
 		 			res = "in " + Math.abs(days) + " days";
 		 		}
 		 		else if(days == 0){
 	 				res = TODAY;
 	 			}
 		 		 else if(days == 1){
 		 				res = YESTERDAY;
 		 			} 
 		 		 else {
 	 				res = days + DAYS_AGO;
 	 			} 	
 		 		
 		 	} 
 		 else {
		 	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		 	simpleDateFormat.applyPattern(format);
		 	res = simpleDateFormat.format(date);
		 		
 		}
		
		return res;		
	}

	// Blocking network I/O on the calling thread. A null or empty url, any exception, or data that
	// BitmapFactory cannot decode gives null.
	public static Bitmap getImageBitmap(String url) {

		Bitmap bitmap = null;

		if ((url != null) &&
				!url.equalsIgnoreCase("")) {

			try {

				URL imageUrl = new URL(url);

				URLConnection conn = imageUrl.openConnection();

				conn.connect();

				InputStream is = conn.getInputStream();

				BufferedInputStream bis = new BufferedInputStream(is);

				bitmap = BitmapFactory.decodeStream(bis);

				bis.close();
				
				is.close();
				
			} catch (Exception e) {

				Utils.DebugException(e);
			}

			return bitmap;
		}

		return bitmap;
	}
	
	public static Bitmap drawableToBitmap(Drawable drawable) 
	{
		// A BitmapDrawable returns its own backing bitmap; any other drawable is drawn into a new
		// ARGB_8888 bitmap at its intrinsic size.
		if (drawable instanceof BitmapDrawable) 
		{
			return ((BitmapDrawable) drawable).getBitmap();
		}

		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() );
		drawable.draw(canvas);

		return bitmap;
	}
	
	public static boolean isThisDateValid(String dateToValidate, String dateFormat)
	{

		if(dateToValidate == null){
			return false;
		}

		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		// Strict parsing makes out-of-range fields, such as a day of 32 or a month of 13, fail
		// instead of rolling over.
		sdf.setLenient(false);

		try {

			//if not valid, it will throw ParseException
			Date date = sdf.parse(dateToValidate);
			System.out.println(date);

		} catch (Exception e) {
			
			e.printStackTrace();
			
			return false;
		}

		return true;

	}

	public static void dismissNotification(final int id) {
		
		// Goes through NotificationPriorityQueue, so the id also leaves the queue and its cache
		// when the queue is enabled; the int id widens to long.
		NotificationManager notificationManager = (NotificationManager) MelrerelManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationPriorityQueue.getInstance().removeMessageFromNotificationManager(notificationManager, id);

	}

	public static void collpasePanel(Context context)
	{
		try {
		    @SuppressWarnings("rawtypes")
			Object statusBarService = context.getSystemService("statusbar");
		    @SuppressWarnings("rawtypes")
			Class statusBarManagerClass = Class.forName("android.app.StatusBarManager");
		
		    Method collapseMethod;
		    // JELLY_BEAN_MR1 (API 17) and later use "collapsePanels"; earlier levels use
		    // "collapse". Both are looked up by reflection on the status bar service.
		    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		        collapseMethod = statusBarManagerClass.getMethod("collapsePanels");
		    }else{
		        collapseMethod = statusBarManagerClass.getMethod("collapse");
		    }
		    collapseMethod.invoke(statusBarService);
		
		} catch (ClassNotFoundException e) {
		    e.printStackTrace();
		} catch (NoSuchMethodException e) {
		    e.printStackTrace();
		} catch (IllegalArgumentException e) {
		    e.printStackTrace();
		} catch (IllegalAccessException e) {
		    e.printStackTrace();
		} catch (InvocationTargetException e) {
		    e.printStackTrace();
		}
	}
	
	public static final boolean checkIPv4(final String ip) {

        boolean isIPv4;

        try {

            final InetAddress inet = InetAddress.getByName(ip);
            
            // True only when the input is an IPv4 literal whose canonical text equals it exactly;
            // a hostname resolves but its address text differs, and an IPv6 address fails the type
            // check.
            isIPv4 = ((inet.getHostAddress().equals(ip)
                    && inet instanceof Inet4Address));

        } catch (final Exception e) {
        	
            isIPv4 = false;
        }

        return isIPv4;
    }

}
