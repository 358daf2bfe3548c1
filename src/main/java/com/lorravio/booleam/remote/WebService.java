package com.lorravio.booleam.remote;

import android.util.Log;

import com.lorravio.booleam.util.BooleamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebService {

	private final String webServiceDomain = BooleamUtils.domain;

	private final int MAX_TRIES = 5;

	/**
	 * Sends the variables as a POST form despite the method name
	 */
	protected JSONObject doHttpGet(ArrayList<NameValuePair> postVariables, String webService) {

		// try to send data 5 times maximun
		int didRepeat = 0;
		String response = "";

		while (didRepeat < MAX_TRIES) {

			++didRepeat;
			int timeoutConnection = 8000;
			int timeoutSocket = 8000;

			try {

				// create connection parameter
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				// create HttpClient
				HttpClient httpclient = new DefaultHttpClient(httpParameters);

				// make POST request to the given URL
				HttpPost httpPost = new HttpPost(webServiceDomain + webService);

				// add POST data, as UTF-8
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postVariables, "UTF-8");

				httpPost.setEntity(entity);

				// receive the response entity
				HttpResponse httpResponse = httpclient.execute(httpPost);

				HttpEntity httpEntity = httpResponse.getEntity();

				BufferedReader br = new BufferedReader(new InputStreamReader(httpEntity.getContent()));

				// convert BufferedReader to String, dropping what a failed try read
				String line;
				response = "";
				while ((line = br.readLine()) != null) {

					response += line + "\n";
				}

				// cleanup resources
				br.close();
				httpEntity.consumeContent();
				httpclient.getConnectionManager().shutdown();

				// end the cycle
				didRepeat = MAX_TRIES;

			} catch (ClientProtocolException e) {

				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		try {

			return new JSONObject(response);

		} catch (JSONException e) {

			Log.e("Server returned", response);
			return null;
		}

	}

	protected String doHttpPostWithFile(String webService, File file) {

		// try to send data 5 times maximun
		int didRepeat = 0;
		String response = "";

		while (didRepeat < MAX_TRIES) {

			++didRepeat;
			int timeoutConnection = 8000;
			int timeoutSocket = 8000;

			try {
				// create connection parameter
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addPart("uploaded_file", new FileBody(file, ""));

				// create HttpClient
				HttpClient httpclient = new DefaultHttpClient(httpParameters);

				// make POST request to the given URL
				HttpPost httpPost = new HttpPost(webServiceDomain + webService);
				httpPost.setEntity(entity);

				// receive the response entity
				HttpResponse httpResponse = httpclient.execute(httpPost);

				HttpEntity httpEntity = httpResponse.getEntity();

				BufferedReader br = new BufferedReader(new InputStreamReader(httpEntity.getContent()));

				// convert BufferedReader to String, dropping what a failed try read
				String line;
				response = "";
				while ((line = br.readLine()) != null) {

					response += line + "\n";
				}

				// cleanup resources
				br.close();
				entity.consumeContent();
				httpclient.getConnectionManager().shutdown();

				// end the cycle
				didRepeat = MAX_TRIES;

			} catch (ClientProtocolException e) {

				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		return response;

	}

	protected JSONObject doHttpPost(ArrayList<NameValuePair> postVariables, String webService) {

		// try to send data 5 times maximun
		int didRepeat = 0;
		String response = "";

		while (didRepeat < MAX_TRIES) {

			++didRepeat;
			int timeoutConnection = 8000;
			int timeoutSocket = 8000;

			try {

				// create connection parameter
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				// create HttpClient
				HttpClient httpclient = new DefaultHttpClient(httpParameters);

				// make POST request to the given URL
				HttpPost httpPost = new HttpPost(webServiceDomain + webService);

				// add POST data, as UTF-8
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postVariables, "UTF-8");

				httpPost.setEntity(entity);

				// receive the response entity
				HttpResponse httpResponse = httpclient.execute(httpPost);

				HttpEntity httpEntity = httpResponse.getEntity();

				BufferedReader br = new BufferedReader(new InputStreamReader(httpEntity.getContent()));

				// convert BufferedReader to String, dropping what a failed try read
				String line;
				response = "";
				while ((line = br.readLine()) != null) {

					response += line + "\n";
				}

				// cleanup resources
				br.close();
				httpEntity.consumeContent();
				httpclient.getConnectionManager().shutdown();

				// end the cycle
				didRepeat = MAX_TRIES;

			} catch (ClientProtocolException e) {

				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		try {
			return new JSONObject(response);

		} catch (JSONException e) {

			e.printStackTrace();
			return null;
		}

	}

	protected String doHttpPostWithFileAndParams(ArrayList<NameValuePair> postVariables, File file, String webService) {

		return "";
	}

	protected String doHttpGet(String webService) {

		// try to send data 5 times maximun
		int didRepeat = 0;
		String response = "";

		while (didRepeat < MAX_TRIES) {

			++didRepeat;
			int timeoutConnection = 8000;
			int timeoutSocket = 8000;

			try {

				// create connection parameter
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				// create HttpClient
				HttpClient httpclient = new DefaultHttpClient(httpParameters);

				// make GET request to the given URL
				HttpGet httpget = new HttpGet(webServiceDomain + webService);

				// receive the response entity
				HttpResponse httpResponse = httpclient.execute(httpget);

				HttpEntity httpEntity = httpResponse.getEntity();

				BufferedReader br = new BufferedReader(new InputStreamReader(httpEntity.getContent()));

				// convert BufferedReader to String, dropping what a failed try read
				String line;
				response = "";
				while ((line = br.readLine()) != null) {

					response += line + "\n";
				}

				// cleanup resources
				br.close();
				httpEntity.consumeContent();
				httpclient.getConnectionManager().shutdown();

				// end the cycle
				didRepeat = MAX_TRIES;

			} catch (ClientProtocolException e) {

				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		return response;

	}

}
