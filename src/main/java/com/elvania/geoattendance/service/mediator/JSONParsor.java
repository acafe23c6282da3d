/*
 * Sends an HTTP POST with no body to a URL through the Apache DefaultHttpClient and returns the
 * response body as text without parsing it. Request failures become ApplicationException with a
 * localized message. The stream and the resulting text are held in static fields shared by every
 * instance.
 */
package com.elvania.geoattendance.service.mediator;

import android.content.Context;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class JSONParsor {

	/**
	 * Static, so a call on any instance replaces the stream and text seen by all instances.
	 */
	static InputStream inputStream = null;
	static JSONObject jObj = null;
	static String json = "";
	Context context = null;

	public JSONParsor(Context context) {
		this.context = context;
	}

	// function get json from url
	// by making an HTTP POST request
	public String getJSONFromUrl(String url) throws ApplicationException {
		// A non-null value after the request holds the mapped message, which is thrown only after
		// the try.
		String errorMessage = null;
		
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			inputStream = httpEntity.getContent();
		} catch (UnsupportedEncodingException e) {
			errorMessage = AndroidAppUtil.getString(context, R.string.errorProcessingRequest);
		} catch (ClientProtocolException e) {
			errorMessage = AndroidAppUtil.getString(context, R.string.errorProcessingRequest);
		} catch (UnknownHostException e) {
			errorMessage = AndroidAppUtil.getString(context, R.string.internetNotAvailable);			
		} catch (IOException e) {
			errorMessage = AndroidAppUtil.getString(context, R.string.errorProcessingRequest);
		}
		
		if(errorMessage != null) {
			throw new ApplicationException(errorMessage);
		}

		try {
			// Read as ISO-8859-1 with an 8-character buffer. readLine strips each line ending and
			// the loop adds \n, so a body of a\r\nb returns a\nb\n.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			json = sb.toString();
			inputStream.close();
		} catch (Exception e) {
			AppLoggingUtility.logError(context, e.getMessage());
			throw new ApplicationException(AndroidAppUtil.getString(context, R.string.errorProcessingRequest));
		}

		// return JSON String
		return json;

	}
}
