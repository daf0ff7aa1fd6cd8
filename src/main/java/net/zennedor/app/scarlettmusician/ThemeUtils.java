/*
 * Gathers static helpers shared across the app's screens: orientation locking, geometric scaling
 * curves, theme attribute and colour lookups, dialog styling, view ID generation, locale and
 * resource access, and small parsing and list utilities. The methods are largely independent.
 * applyThemeStyle reads each of its colours through getThemeAttributeValue. idCounter is the only
 * shared state, and only the pre-API-17 path of generateViewId touches it.
 */
package net.zennedor.app.scarlettmusician;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import app.ui.dialog.DialogBuilder;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ThemeUtils {
	
	/**
	 * Next ID handed out by generateViewId below API 17; starts at 1, the same value the counter
	 * rolls over to.
	 */
	private final static AtomicInteger idCounter = new AtomicInteger(1);
	
	public static class OrientationHelper {
		@SuppressLint("SourceLockedOrientationActivity")
		public static void lockPortrait(Activity activity) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		public static void unlockOrientation(Activity activity) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		@SuppressLint("SourceLockedOrientationActivity")
		public static void lockLandscape(Activity activity) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		/**
		 * Maps a stored setting to an orientation request: 0 lets the system decide, 1 forces
		 * portrait, and 2 forces landscape in either direction using the sensor. Any other value
		 * leaves the current request unchanged.
		 */
		public static void applyOrientationMode(int orientationMode, Activity activity) {
			final int ORIENTATION_DYNAMIC = 0;
			final int ORIENTATION_PORTRAIT = 1;
			final int ORIENTATION_LANDSCAPE = 2;
			
			switch(orientationMode) {
			case ORIENTATION_DYNAMIC:
				unlockOrientation(activity);
				break;
			case ORIENTATION_PORTRAIT:
				lockPortrait(activity);
				break;
			case ORIENTATION_LANDSCAPE:
				lockLandscape(activity);
				break;
			}
		}
	}
	
	/**
	 * Undoes interpolateGeometric for the same a and b by computing a*(x/a)^(1/b); with a = 1 and
	 * b = 2, x = 16 gives 4.
	 */
	public static double inverseInterpolateGeometric(double x, double a, double b) {
		return a*Math.pow((x/a), 1/b);
	}
	
	public static float inverseInterpolateGeometric(float x, float a, float b) {
		return (float)inverseInterpolateGeometric((double)x, (double)a, (double)b);
	}
	
	public static int inverseInterpolateGeometric(int x, int a, float b) {
		return Math.round(inverseInterpolateGeometric((float)x, a, b));
	}
	
	public static float interpolateGeometric(float x, float a, float b) {
		return (float) interpolateGeometric((double)x, (double)a, (double)b);
	}
	
	public static int interpolateGeometric(int x, int a, float b) {
		return Math.round(interpolateGeometric((float)x, a, b));
	}
	
	/**
	 * Computes a*(x/a)^b, which returns x = a unchanged and bends away from it by exponent b; with
	 * a = 1 and b = 2, x = 4 gives 16. The int overloads round to the nearest whole number.
	 */
	public static double interpolateGeometric(double x, double a, double b) {
		return a*Math.pow((x/a), b);
	}
	
	/**
	 * Compares the fully qualified class name with each service the system reports as running;
	 * returns false when ActivityManager is unavailable.
	 */
	public static boolean isServiceRunning(Activity activity, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) activity.getApplicationContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Any DNS resolution of the fixed host to a non-empty address counts as online, and any
	 * exception returns false; the call blocks while the lookup runs.
	 */
	public static boolean hasInternetAccess() {
		try {
			final InetAddress address = InetAddress.getByName("google.com");
			return !address.getHostAddress().equals("");
		} catch(Exception e) {
			return false;
		}
	}
	
	public static boolean isFullscreen(Window window) {
		final boolean hideStatusBar = (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
		final boolean androidHideStatusBar = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0;
		return hideStatusBar;
	}
	
	/**
	 * Looks up the platform's own status_bar_height dimension by name and returns 0 when the
	 * system defines none.
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	/**
	 * Resolves the attribute through the current theme, following references, and returns the raw
	 * data word; for a colour attribute this is the ARGB value.
	 */
	public static int getThemeAttributeValue(int resId, Context context) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(resId, typedValue, true);
		return typedValue.data;
	}
	
	/**
	 * Returns the same builder, typed as its own subclass, so calls can be chained after styling.
	 */
	public static <T extends DialogBuilder<T>> T applyThemeStyle(T builder, Context context) {
		builder.setBackgroundColor(getThemeAttributeValue(R.attr.colourBackground, context));
		builder.setTitleTextSize(R.dimen.text_large);
		builder.setButtonTextSize(R.dimen.text_normal);
		builder.setTextColor(getThemeAttributeValue(R.attr.colourText, context));
		builder.setSeparatorColor(getThemeAttributeValue(R.attr.colourSeparator, context));
		builder.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		return builder;
	}
	
	public static int generateViewId() {
		//View.generateViewId() only exists from API 17, so older devices
		//fall back to a local counter
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return View.generateViewId();
		} else {
			// The compare-and-set retries whenever another thread moves the counter between get
			// and set, so each caller gets a distinct value. At 0x00FFFFFF, the caller receives
			// that value and the counter resets to 1.
			for (;;) {
				final int result = idCounter.get();
				// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
				int newValue = result + 1;
				if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
				if (idCounter.compareAndSet(result, newValue)) {
					return result;
				}
			}
		}
	}
	/**
	 * Modifies the list in place and returns it. LinkedHashSet keeps each item's first position,
	 * so [a, b, a, c] becomes [a, b, c].
	 */
	public static <T> ArrayList<T> removeDuplicates(ArrayList<T> items) {
		Set<T> temp = new LinkedHashSet<T>(items); //hack to remove duplicates
		
		items.clear();
		items.addAll(temp);
		
		return items;
	}
	
	/**
	 * Uses relative luminance on a 0 to 1 scale, so mid grey #808080, at about 0.22, counts as
	 * dark.
	 */
	public static boolean isLightColour(int colour) {
		return ColorUtils.calculateLuminance(colour) > 0.5;
	}
	
	public static int invertLightness(int colour) {
		float hsl[] = new float[3];
		ColorUtils.colorToHSL(colour, hsl);
		// Reduces to 1 - lightness: 0.2 becomes 0.8, 0.5 stays 0.5, and hue and saturation are
		// kept.
		hsl[2] = (0.5f+(-Math.signum(hsl[2]-0.5f))*Math.abs(hsl[2]-0.5f));
		return ColorUtils.HSLToColor(hsl);
	}
	
	/**
	 * A visibly different shade for a pressed key: light colours are darkened and dark ones
	 * lightened by a quarter of the lightness range.
	 */
	public static int getPressedColour(int colour) {
		float hsl[] = new float[3];
		ColorUtils.colorToHSL(colour, hsl);
		hsl[2] = hsl[2] > 0.5f ? hsl[2] - 0.25f : hsl[2] + 0.25f;
		return ColorUtils.HSLToColor(hsl);
	}
	
	/**
	 * True only if the trimmed string is exactly one integer in the given radix. "12 34" and "" are
	 * false. Scanner uses the default locale, so group separators may be accepted.
	 */
	public static boolean isSingleInt(String s, int radix) {
		Scanner scanner = new Scanner(s.trim());
		
		if(!scanner.hasNextInt(radix)) {
			return false;
		}
		
		scanner.nextInt(radix);
		return !scanner.hasNext();
	}
	
	/**
	 * When min exceeds max, min wins: clamp(5, 10, 3) returns 10.
	 */
	public static int clamp(int x, int min, int max) {
		return Math.max(min, Math.min(max,x));
	}
	
	@SuppressWarnings("deprecation")
	public static Locale getLocale(Context context) {
		Locale currLocale;
		// From API 24 the configuration holds a locale list, and its first entry is the primary
		// locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			currLocale = context.getResources().getConfiguration().getLocales().get(0);
		} else {
			currLocale = context.getResources().getConfiguration().locale;
		}
		return currLocale;
	}
	@SuppressWarnings("deprecation")
	public static Resources getLocalisedResources(Context context) {
		Configuration conf = context.getResources().getConfiguration();
		Configuration localConf = new Configuration(conf);
		// Sets the current locale on the copied configuration; a context built from that copy
		// supplies the returned resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			localConf.setLocale(getLocale(context));
			context = context.createConfigurationContext(localConf);
		} else {
			localConf.locale = getLocale(context);
		}
		return context.getResources();
	}
	public static void setBackgroundTint(View view, int colour) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			view.setBackgroundTintList(ColorStateList.valueOf(colour));
		} else {
			ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(colour));
		}
	}
	
	/**
	 * Colours the private Paint that NumberPicker draws its wheel values with, and the EditText
	 * showing the selected value, then sets that text's font. It stops after the first EditText it
	 * styles. If reflection throws, it prints the trace and tries the later children.
	 */
	public static void setPickerColour(NumberPicker numberPicker, int colour) {
		final int count = numberPicker.getChildCount();
		for(int i = 0; i < count; i++){
			final View child = numberPicker.getChildAt(i);
			if(child instanceof EditText){
				Field selectorWheelPaintField;
				try {
					selectorWheelPaintField = numberPicker.getClass()
						.getDeclaredField("mSelectorWheelPaint");
					selectorWheelPaintField.setAccessible(true);
					((Paint)selectorWheelPaintField.get(numberPicker)).setColor(colour);
					((EditText)child).setTextColor(colour);
					((EditText)child).setTypeface(ResourcesCompat.getFont(numberPicker.getContext(), R.font.noto_symbols_light));
					numberPicker.invalidate();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Each entry must read "key|value". Splitting at the first bar only lets values contain bars,
	 * so "a|b|c" maps a to "b|c". An entry with no bar throws ArrayIndexOutOfBoundsException, and
	 * a repeated key keeps its last value.
	 */
	public static HashMap<String, String> getStringArrayAsMap(final int resId, Context context) {
		final String[] stringArray = context.getResources().getStringArray(resId);
		final HashMap<String, String> map = new HashMap<String, String>(stringArray.length);
		
		for(String element: stringArray) {
			final String[] splitString = element.split("\\|", 2);
			map.put(splitString[0], splitString[1]);
		}
		
		return map;
	}
	
	/**
	 * Reads one colour attribute from a style resource rather than the current theme, giving 0
	 * when the style doesn't set it.
	 */
	public static int getThemeColour(int styleResource, int colourAttribute, Context context) {
		final TypedArray arr = context
                .obtainStyledAttributes(styleResource, new int[]{ colourAttribute });
		final int colour = arr.getColor(0,0);
		arr.recycle();
		return colour;
	}
	
	/**
	 * Display.getSize reports the app's usable area, so the width and height can exclude system
	 * bars.
	 */
	public static int getScreenWidth(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}
	
	public static int getScreenHeight(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size.y;
	}
}
