/*
 * Static helpers for URLs and the device. parseUrl and parseQuery turn query and fragment
 * parameters into a Bundle, and encodeUrl builds a form-encoded query string from a ParamList.
 * showAlert shows a titled message dialog, and isWifi reports whether the active network is Wi-Fi.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class HttpUtils {
	/**
	 * @param url
	 * @return 一个包含key/value的bundle结构(query与ref中的参数合并)
	 */
	public static Bundle parseUrl(String url) {
		try {
			URL u = new URL(url);
			Bundle b=parseQuery(u.getQuery());
			// putAll runs after the query is parsed, so a fragment parameter replaces a query
			// parameter with the same key; for example, ?a=1#a=2 gives a=2.
			b.putAll(parseQuery(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
			// A malformed URL yields an empty Bundle instead of an exception.
			return new Bundle();
		}
	}

	public static String encodeUrl(ParamList parameters) {
		if (parameters != null) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			// A null value is skipped together with its separator, so a=1, b=null, c=3 encodes as
			// "a=1&c=3".
			for (int i = 0; i < parameters.size(); i++) {
				String key=parameters.keyAt(i);
				if(parameters.get(key)==null){
					Log.i("encodeUrl", "key:"+key+" 's value is null");
				} else {
					if (first)
						first = false;
					else
						sb.append("&");
					// The single-argument encode and decode calls use the platform default
					// charset.
					sb.append(URLEncoder.encode(parameters.keyAt(i)) + "="
							+ URLEncoder.encode(parameters.valueAt(i)));
				}
			}
			return sb.toString();
		} else
			return "";
	}

	public static void showAlert(Context context, String title, String text) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(text);
		alertBuilder.create().show();
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, getActiveNetworkInfo returns null, which counts as not Wi-Fi.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	public static Bundle parseQuery(String urlQuery) {
		Bundle params = new Bundle();
		// A null query yields an empty Bundle, and a repeated key keeps its last value.
		if (urlQuery != null) {
			// A bare "flag", an empty value, or an empty query has no v[1] and maps to an empty
			// string. In "a=b=c" everything after "b" is dropped.
			String array[] = urlQuery.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				params.putString(URLDecoder.decode(v[0]), v.length > 1 ? URLDecoder
						.decode(v[1]) : "");
			}
		}
		return params;
	}

	private static char[] base64Chars = new String(
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/")
			.toCharArray();
	private static byte[] decodeTable = new byte[256];

}
