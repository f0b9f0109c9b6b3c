/*
 * Downloads the playlist index XML on a background thread and reads the ad interval. It then
 * parses each playlist's RSS feed and hands every category with more than two entries to the
 * NightlyNews activity through its Handler. Two fixed categories without items follow.
 * parseVideoRSS turns a feed into a VideoItem array with placeholder ad rows inserted at fixed
 * positions, and loadXMLDocument fetches and parses a URL, returning null on failure. A failed
 * index load broadcasts SHOW_AND_KILL, and the progress bar is hidden on the UI thread in every
 * case.
 */
package com.eltevio.nightlynews;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.eltevio.nightlynews.activities.NightlyNews;
import com.eltevio.nightlynews.network.RestClient;
import com.eltevio.nightlynews.utils.GlobalVals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NightlyNewsResources {
	/**
	 * Wall-clock milliseconds of the last successful index download; it stays 0 until one
	 * succeeds.
	 */
	public static long loadedTime = 0;
	
	private NightlyNewsResources() {	
	}
	
	/**
	 * loadCategories posts this task to the activity's handler, and run posts again to the same
	 * handler, so handleCategory runs on that handler's thread two queue turns later.
	 */
	static class NewCategoryTask implements Runnable {
		NightlyNews nightlyNews;
		VideoCategory cat;

		public NewCategoryTask(NightlyNews nightlyNews, VideoCategory cat) {
			this.nightlyNews = nightlyNews;
			this.cat = cat;
		}

		@Override
		public void run() {
			final Handler mHandler = nightlyNews.getHandler();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					nightlyNews.handleCategory(cat);
					
				}
			});
		}
	}
	
	/** 
	 * Asynchronously loads the categories from the configuration URL.
	 */
	public static void loadCategories(final NightlyNews nightlyNews) {
		Runnable catLoader = new Runnable() {
			

			@Override
			public void run() {
				try {
				  // A null document means the fetch or parse failed; the SHOW_AND_KILL broadcast
				  // then asks for the failure dialog, and the return still passes through finally.
				  Document doc = loadXMLDocument(RestClient.pointed(GlobalVals.playlistIndexURL));
				  if (doc == null)
				  {
					  Log.d("NNV", "Can't load config");
					  Intent intent = new Intent();
					  intent.setAction(NightlyNewsReceiver.SHOW_AND_KILL);
					  nightlyNews.sendBroadcast(intent);
					  return;
				  }
				
				  // Set only once a document has been parsed.
				  loadedTime = (new Date()).getTime();
				  // read the ad interval
				  XPathFactory factory = XPathFactory.newInstance();
				  XPath xpath = factory.newXPath();
				  XPathExpression expr = xpath.compile("/playlistIndex/adInterval");
				  NodeList interval = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
				  // Reads the time attribute of the first adInterval element; if it is missing or
				  // not an integer, the exception skips every category and lands in the outer
				  // catch, and the progress bar is still hidden.
				  GlobalVals.adIntervalMillis = Integer.parseInt(interval.item(0).getAttributes().getNamedItem("time").getTextContent());
				  
				  expr = xpath.compile("/playlistIndex/playlist");
				  NodeList categories = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
				  // assume categories.length > 0
				  Log.d("NNV", categories.getLength()+" categories");
				  for (int i = 0; i < categories.getLength(); i++)
				  {
					 Node category = categories.item(i);
					 VideoCategory cat = new VideoCategory();
					 cat.name = category.getAttributes().getNamedItem("name").getTextContent();
					 cat.items = parseVideoRSS(category.getAttributes().getNamedItem("url").getTextContent());
					 // Categories whose feed failed to load (null) or has two or fewer entries, ad
					 // rows included, are dropped; e.g. a feed of 3 stories gives 4 entries
					 // because an ad follows index 2, so it is kept.
					 if ( (cat.items != null) && (cat.items.length > 2))
					 {
						 try {
							 Runnable task = new NewCategoryTask(nightlyNews, cat);
							 nightlyNews.getHandler().post(task);
						 }
						 catch (Exception e) {
							 Log.e("NNVV", "Error adding category", e);
						 }
						 // The splash handler gets message 0 only when the first playlist in the
						 // index is kept; if that one is dropped, no message is sent here.
						 if (i==0) {
							Message message = new Message();
							message.what = 0;
							nightlyNews.getSplashHandler().sendMessage(message);
						 }
					 }
				  }
				  
				  // Posted only after the feed loop completes, with null item arrays.
				  VideoCategory[] otherCats = { new VideoCategory(NightlyNews.BRIANS_BLOG, null),
						  						new VideoCategory(NightlyNews.ELTEVIO_COM, null) }; 
				  for (VideoCategory cat : otherCats) {
					  try {
						  Runnable task = new NewCategoryTask(nightlyNews, cat);
						  nightlyNews.getHandler().post(task);
					  }
					  catch (Exception e) {
						  Log.e("NNVV", "Error adding category", e);
					  }
				  }
	    		  
					} catch (Exception e) {
						Log.e("NNVV", "Error loading categories", e);
					}
					finally {
						// The view is looked up on the worker thread, and only the visibility
						// change is posted to the UI thread.
						final android.view.View progressbar = nightlyNews.findViewById(R.id.progressBar);
		    		    nightlyNews.runOnUiThread(new Runnable () {
							@Override public void run() {
								progressbar.setVisibility(View.INVISIBLE);   
							}
						});
					}
			}
		};
		
		// Each call starts a new thread and returns at once without waiting for it.
		Thread th = new Thread(catLoader);
		th.start();
	}
	
	/**
	 * Returns null only when the document cannot be loaded; an exception midway is printed and the
	 * entries gathered so far are still returned.
	 */
	public static VideoItem[] parseVideoRSS(final String url)
	{
		List<VideoItem> items = new ArrayList<VideoItem>(32);
		Document doc = loadXMLDocument(url);
		Log.d("NNV", "Opening "+url);
			  
		if (doc == null)
		{
			Log.d("NNV", "Can't parse");
			return null;
		}
		else
		{
			try {
				XPathFactory factory = XPathFactory.newInstance();
				XPath xpath = factory.newXPath();
				XPathExpression expr = xpath.compile("/rss/channel/item");
				NodeList videoItems = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
				
				Log.d("NNV", videoItems.getLength()+" items");
				for (int i = 0; i < videoItems.getLength(); i++)
				{
					Node videoItem = videoItems.item(i);
					NodeList children = videoItem.getChildNodes();
					VideoItem listItem = new VideoItem();
					// Each child element of an item sets one field chosen by its element name, and
					// unknown elements are ignored; the url and duration attributes are read for
					// every child but used only by media:content and media:thumbnail.
					for (int j = 0; j < children.getLength(); j++)
					{
						Node node = children.item(j);
						String nodeName = node.getNodeName();
						String nodeText = node.getTextContent();
						Node urlNode = null;
						Node durationNode = null;
						if (node.getAttributes() != null) {
							urlNode = node.getAttributes().getNamedItem("url");
							durationNode = node.getAttributes().getNamedItem("duration");
						}
						String urlText = null;
						String durationText = null;
						if (urlNode != null)
							urlText = urlNode.getTextContent();
						if (durationNode != null)
							durationText = durationNode.getTextContent();
						
						// pubDate must be a plain long number; prettyDate keeps only its first
						// character upper-cased and lowers the rest, e.g. "tONIGHT" becomes
						// "Tonight".
						if (nodeName.equals("pubDate")) 
							listItem.pubDate = Long.parseLong(nodeText);
						else if (nodeName.equals("eltevio:prettyDate"))  // rss prettyDate is sometimes mucked up
							listItem.prettyDate = nodeText.substring(0,1).toUpperCase() + nodeText.substring(1).toLowerCase();
						else if (nodeName.equals("eltevio:docId"))
							listItem.docId = Integer.parseInt(nodeText);
						else if (nodeName.equals("eltevio:filename"))
							listItem.fileName = nodeText;
						else if (nodeName.equals("media:title")) 
						{
							listItem.title = nodeText;
						}
						else if (nodeName.equals("media:description")) 
							listItem.description = nodeText;
						else if (nodeName.equals("media:content")) {
							// media:content supplies the video URL and duration from attributes,
							// while the media:thumbnail branch rewrites its URL by replacing the
							// ".jpg" and "/i/" substrings.
							listItem.videoURL = urlText;
							listItem.duration = durationText;
						}
						else if (nodeName.equals("media:thumbnail"))
							listItem.thumbnailURL = urlText.replace(".jpg", ".vmod.jpg").replace("/i/", "/j/");
					}
					items.add(listItem);
					// pre-fill some ads manually
					if ( (i == 2) || ((i > 7) && (i==videoItems.getLength()/2)) || ((i > 4) && (i == videoItems.getLength()-1)) ) {
						// An ad row follows item 2 ("Top Ad"), the middle item i == n/2 when i >
						// 7, and the last item when i > 4, with at most one ad per item; e.g. n =
						// 20 gives ads after items 2, 10 and 19, for 23 entries, while n = 5 gives
						// only the top ad.
						listItem = new VideoItem();
						listItem.title = "ADVERTISEMENT";
						if (i == 2)
							listItem.description = "Top Ad";
						else if ((i > 7) && (i==videoItems.getLength()/2))
							listItem.description = "Middle Ad";
						else if ((i > 4) && (i == videoItems.getLength()-1))
							listItem.description = "Bottom Ad";
						items.add(listItem);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} 
				
		    // The 32 passed to the ArrayList is just its initial capacity; the array matches the
		    // actual entry count.
		    VideoItem itemAry[] = new VideoItem[items.size()];
		    items.toArray(itemAry);
		    return itemAry;
		}
	}
	
	/**
	 * Returns null when the URL is malformed or the connection or parse fails; exceptions are
	 * printed, not thrown.
	 */
	static Document loadXMLDocument(String url) {
		Document doc = null;
		try
		{
			URL u = new URL(url);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// don't resolve external entities from downloaded documents
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser doesn't support these features
			}
			// The builder is created after the entity features are set, so they apply to this
			// parse.
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setDoInput (true);
			doc = db.parse(conn.getInputStream());
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return doc;
	}
}
