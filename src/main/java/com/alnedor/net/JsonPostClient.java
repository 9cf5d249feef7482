/*
 * Executes one prepared Apache HttpClient request and returns the response body as trimmed UTF-8
 * text, or null when the call or the read fails. The constructor may redirect the request's host
 * before getResult sends it.
 */
package com.alnedor.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class JsonPostClient {
	private final String TAG = getClass().getSimpleName();
	private HttpRequestBase mRequestObject;
	private DefaultHttpClient mHttpClient;

	public JsonPostClient(HttpRequestBase request) {
		mRequestObject = request;
		// The system property visittag.server, when set, sends every request to that base instead
		String server = System.getProperty("visittag.server");
		if (server != null) mRequestObject.setURI(URI.create(server + request.getURI().getRawPath() + "?" + request.getURI().getRawQuery()));
		mHttpClient = new DefaultHttpClient();
	}

	public String getResult() {
		HttpResponse response;
		String result = null;
		try {
			// Each call to getResult executes the request again.
			response = mHttpClient.execute(mRequestObject);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		HttpEntity entity = response.getEntity();
		if (entity != null) {
			StringBuilder sb = new StringBuilder();
			try {
				InputStream inStream = entity.getContent();
				BufferedReader rd = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
				String strLine = null;
				while ((strLine = rd.readLine()) != null) {
					// Lines are rejoined with \n whatever line ending the server used, and trim
					// then drops the final \n and any surrounding whitespace.
					sb.append(strLine + "\n");
				}		
				result = sb.toString().trim();
				if (entity != null) {
					inStream.close();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		// Stays null when the response carries no entity; an entity with an empty body gives an
		// empty string.
		return result;
	}
}
