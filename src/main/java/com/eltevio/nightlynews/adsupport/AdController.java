/*
 * Holds, as a lazily created singleton, the map from ad position name to a site and zone pair that
 * the ad requests format into their queries. getMoceanAdManifest fills that map on a new thread,
 * so site_zones stays null until the manifest has been fetched and parsed.
 */
package com.eltevio.nightlynews.adsupport;

import com.eltevio.nightlynews.application.NightlyNewsApplication;
import com.eltevio.nightlynews.R;
import com.eltevio.nightlynews.network.RestClient;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public final class AdController {

	private AdController() {

	}

	/**
	 * The holder class is loaded on the first getInstance call, which creates the single instance
	 * at that point.
	 */
	private static class AdControllerHolder {
		public static final AdController INSTANCE = new AdController();
	}

	public static AdController getInstance() {
		return AdControllerHolder.INSTANCE;
	}

	public HashMap<String, String[]> site_zones;

	public String adPosition;

	public static final String[] adPositions = { "Top Ad", "Middle Ad", "Bottom Ad" };

	public void getMoceanAdManifest() {
		new Thread(new Runnable() {
			public void run() {
				String mOcean_ad_manifest_uri = NightlyNewsApplication.getInstance().getString(R.string.mOcean_ad_manifest_uri);
				Document mOcean_manifest_xml = RestClient.connectAndGetXML(mOcean_ad_manifest_uri);
				if (mOcean_manifest_xml != null) {
					mOcean_manifest_xml = RestClient.connectAndGetXML(mOcean_ad_manifest_uri);
					List<Element> content_info_nodes = mOcean_manifest_xml.selectNodes("//DisplayAd/Content");
					List<Element> ad_location_nodes = mOcean_manifest_xml.selectNodes("//DisplayAd/AdLocation/p");

					site_zones = new HashMap<String, String[]>();
					
					// Content and AdLocation nodes are paired by index; for example, content
					// "Mocean 12: 34" becomes the key's value ["12", "34"] once the prefix is
					// removed and the text is split on ": ".
					for (int i = 0; i < content_info_nodes.size(); i++) {
						site_zones.put(ad_location_nodes.get(i).getText(),
						content_info_nodes.get(i).getText().replace("Mocean ", "").trim().split(": "));
					}
				}
			}
		}).start();
	}
}
