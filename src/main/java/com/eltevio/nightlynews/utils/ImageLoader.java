/*
 * Loads a bitmap from a URL, either into an ImageView or by signalling a callback, and caches
 * decoded bitmaps in a static map keyed by URL. Each constructor stores its fields and then calls
 * setup. setup either posts a cached bitmap to the view's UI thread or starts a background thread
 * that runs run. run downloads the image with an HTTP GET, decodes it, stores it in the cache, and
 * then either calls the callback's addImageToView or posts the bitmap to the view.
 */
package com.eltevio.nightlynews.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.eltevio.nightlynews.ImageAddInterface;

import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader implements Runnable {

	private ImageView iv = null;

	private String urlString;

	private ImageAddInterface ri = null;

	/**
	 * Shared by all loaders and their threads, so every access is synchronized; once it holds more
	 * than 15 bitmaps, the next setup drops the whole cache.
	 */
	private static Map<String, Bitmap> img_cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public void setup(){
		if(img_cache.size() > 15){
			img_cache.clear();
		}
		
		// A cache hit is used only when there is a view, so the callback constructor always
		// downloads, even for a cached URL.
		if(iv != null && img_cache.containsKey(urlString) ){
			final Bitmap bm = img_cache.get(urlString); 
			iv.post(new Runnable() {
				public void run() {
					iv.setImageBitmap(bm);
					iv.forceLayout();
					iv.postInvalidate();
				}
			});
		} else {
			Thread thread = new Thread(this);
			thread.start();
		}
	}
	
	public ImageLoader(String urlString, ImageAddInterface _ri) { 
		this.ri = _ri;
		this.urlString = urlString;
		
		setup();
	}

	public ImageLoader(ImageView iv, String urlString) { 
		this.iv = iv;
		this.urlString = urlString;
		
		setup();
	}
	
	public void run() {
		try {
			HttpClient httpClient = new DefaultHttpClient();
	        HttpGet method = new HttpGet(new URI(this.urlString));
	        HttpResponse response = httpClient.execute(method);
	        HttpEntity entity = response.getEntity();
	        InputStream inputStream = entity.getContent();
	        
	        Bitmap bm = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
	        // The bitmap is stored before anyone is notified, so the posted runnable can read it
	        // back from the cache by URL.
	        img_cache.put(this.urlString, bm);
	        
	        if(ri != null){
	        	ri.addImageToView();
	        } else {
	        	if(iv != null){
	        		iv.post(new Runnable(){
						public void run() {
							iv.setImageBitmap(img_cache.get(urlString));
							iv.forceLayout();
							iv.postInvalidate();
							// Only the download path resets alpha to fully opaque; the cached path
							// in setup leaves alpha as it was.
							iv.setAlpha(255);
						}});
	  
	        	}
	        }
		} catch (Exception e) {
		}
	}
		
	
}
