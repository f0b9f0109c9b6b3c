package com.eltevio.nightlynews.network;

import android.util.Log;

import com.eltevio.nightlynews.application.NightlyNewsApplication;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the XML documents of the older screens (the ad manifest and the ads).
 */
public class RestClient {

	/**
	 * Sent with every request; NightlyNews fills it in from a WebView's default.
	 */
	public static String userAgent;

	/**
	 * Setting, in the same "AppConfig" preferences as the app-config URL: a base URL that takes
	 * the place of the scheme and host of every URL the older screens fetch. Unset, URLs are used
	 * as they are.
	 */
	private static final String SERVER_PREF = "oldServerUrl";

	public static String pointed(String url) {
		String server = NightlyNewsApplication.getInstance().getSharedPreferences("AppConfig", 0)
				.getString(SERVER_PREF, null);
		if (server == null) {
			return url;
		}
		URL u;
		try {
			u = new URL(url);
		} catch (java.net.MalformedURLException e) {
			return url;
		}
		return server + u.getFile();
	}

	/**
	 * Returns null when the document can't be fetched or parsed.
	 */
	public static Document connectAndGetXML(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(pointed(url)).openConnection();
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			InputStream in = conn.getInputStream();
			try {
				return new SAXReader().read(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w("RestClient", "Can't load " + url, e);
			return null;
		}
	}
}
