package com.eltevio.nightlynews.adsupport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.eltevio.nightlynews.application.NightlyNewsApplication;
import com.eltevio.nightlynews.network.RestClient;
import com.eltevio.nightlynews.utils.FlushedInputStream;
import com.eltevio.nightlynews.utils.GlobalVals;
import com.eltevio.nightlynews.utils.IntentFactory;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dom4j.Document;
import org.dom4j.Node;

public class AdRetrievalTask extends AsyncTask<ImageView,ImageView,ImageView> {

	private String adPosition;
	private Uri adImage;
	private Uri adClick;
	private Document adDocument;

	Bitmap bitmap = null;

	public AdRetrievalTask(String adPosition) {

		this.adPosition = adPosition;

	}

	@Override
	protected ImageView doInBackground(ImageView... params) {

		try {

			retreiveAdDocument();

			if (adDocument != null) {

				extractAdNavigation();
				extractAdImage();

				if (adImage != null) {

					extractAndFireImpressionTracking();
					createAdBitmap();

				}

			}

		} catch (Exception ex) {

		}
		
		return params[0]; //we need to return the ImageView so the onPostExecute method can operate on it

	}

	private void retreiveAdDocument() {

		final String[] site_zone = AdController.getInstance().site_zones.get(adPosition);

		Log.v("NNV", adPosition);

		adDocument = RestClient.connectAndGetXML(String.format(GlobalVals.QUERY_STRING_AD_SLATE, site_zone[0], site_zone[1],
				300, 50));
	}

	private void extractAndFireImpressionTracking() {

		Uri adTracking = extractUrlNode(GlobalVals.XPATH_AD_TRACKING);

		if (adTracking != null) {

			try {

				//anything that is HTTP needs to be off the main thread
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet method = new HttpGet(adTracking.toString());
				httpClient.execute(method);

			} catch (ClientProtocolException ce) {

				ce.printStackTrace();

			} catch (IOException ie) {

				ie.printStackTrace();

			}

		}

	}

	//download the ad image and decode it into the bitmap
	void createAdBitmap() {

		try {
			
			//anything that is HTTP needs to be off the main thread
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet method = new HttpGet(adImage.toString());
			HttpResponse response = httpClient.execute(method);
			HttpEntity entity = response.getEntity();

			//create the bitmap that will be set when the onPostExecute method runs
			InputStream inputStream = entity.getContent();
			bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));

		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	private void extractAdImage() {

		adImage = extractUrlNode(GlobalVals.XPATH_AD_IMAGE);

	}

	private void extractAdNavigation() {

		adClick = extractUrlNode(GlobalVals.XPATH_AD_URL);

	}

	private Uri extractUrlNode(String xpath) {

		Node node = adDocument.selectSingleNode(xpath);
		Uri uri = null;

		if (node != null) {

			String url = node.getText();

			if (url != null && url.length() > 0) {

				uri = Uri.parse(url);

			}

		}

		return uri;

	}

	//here we check to be sure we have a result and then process that result with the same ImageView used when we started the task
	@Override
	protected void onPostExecute(ImageView v) {

		if (v != null) {

			addClickEvent(v);
			addImageToView(v);

		}

	}

	private void addClickEvent(ImageView v) {

		v.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				IntentFactory.fireAdIntent(NightlyNewsApplication.getInstance(), adClick);

			}

		});

	}

	private void addImageToView(ImageView v) {

		v.setImageBitmap(bitmap);
		v.forceLayout();

	}
}
