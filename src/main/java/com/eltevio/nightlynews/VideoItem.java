/*
 * Plain data for one feed entry or ad placeholder, filled field by field by the RSS parser, with a
 * thumbnail image fetched lazily. getThumbnail downloads the image bytes on first use, decodes
 * them into a BitmapDrawable and caches the result. Because the method is synchronized, a second
 * concurrent caller waits and then reuses the cached drawable. isAd recognizes placeholder rows by
 * their title.
 */
package com.eltevio.nightlynews;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class VideoItem {

	private static final String ADVERTISEMENT = "ADVERTISEMENT";
	/**
	 * Buffer size in bytes for both buffered streams.
	 */
	private static final int BUFFER_IO_SIZE = 8000;
	public int docId;
	public long pubDate;
	public String prettyDate;
	public String title;
	public String description;
	public String thumbnailURL;
	public String fileName;
	public String videoURL;
	public String duration;
	public int position;
	public Drawable thumbnail;
	
	public synchronized Drawable getThumbnail() {
		
		// If loading fails, thumbnail stays null and the download is retried on the next call.
		if (thumbnail == null) {
			Log.d("NNVV", "Loading image thumbnail from "+thumbnailURL);
			try {
				URL url = new URL (thumbnailURL);
				BufferedInputStream bis = new BufferedInputStream(url.openStream(), BUFFER_IO_SIZE);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, BUFFER_IO_SIZE);
				copy(bis, bos);
				bos.flush();
				// The whole image is gathered in memory first, then decoded from the byte array.
				Bitmap bm = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
				thumbnail = new BitmapDrawable(bm);
				if (thumbnail == null)
					Log.v("NNVV", "null thumb");
			

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return thumbnail;
	}
	
	/**
	 * Copies 256-byte chunks until read returns -1 at end of stream.
	 */
	private void copy (InputStream bis, OutputStream baos) throws IOException {
		byte [] buf = new byte[256];
		while (true) {
			int l = bis.read(buf);
			if (l < 0) break;
			baos.write (buf, 0, l);
		}
	}
	
	public boolean isAd() {
		// Matches the title the RSS parser gives ad placeholder rows.
		return title.equals(ADVERTISEMENT);
	}
}
