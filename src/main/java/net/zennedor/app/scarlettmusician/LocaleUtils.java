package net.zennedor.app.scarlettmusician;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Applies a chosen language to a context, and builds flag emoji for language entries.
 */
public class LocaleUtils {

	/**
	 * Returns a context whose configuration uses the given language.
	 */
	@SuppressWarnings("deprecation")
	public static Context wrap(Context context, String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration conf = new Configuration(context.getResources().getConfiguration());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			conf.setLocale(locale);
			return context.createConfigurationContext(conf);
		}
		conf.locale = locale;
		context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
		return context;
	}

	/**
	 * Changes the language of the context's own resources in place.
	 */
	@SuppressWarnings("deprecation")
	public static void setLocale(Context context, String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Resources res = context.getResources();
		Configuration conf = new Configuration(res.getConfiguration());
		conf.locale = locale;
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	/**
	 * The flag emoji for a two-letter country code, made of regional indicator letters.
	 */
	public static String getFlag(String countryCode) {
		String code = countryCode.toUpperCase(Locale.ROOT);
		StringBuilder flag = new StringBuilder();
		for (int i = 0; i < code.length(); i++) {
			flag.appendCodePoint(0x1F1E6 + code.charAt(i) - 'A');
		}
		return flag.toString();
	}
}
