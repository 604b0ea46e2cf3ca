/*
 * Sends one form-encoded POST to a submodule under baseURL and reduces the outcome to "ok",
 * "failed" or "error". Each call tags its URL with a fresh random UUID as the eol parameter and
 * counts the exchange as successful only if the response body is exactly that UUID. Failures are
 * not thrown. Instead they are recorded as httperrorcode and httperrorstring in the
 * "VendettaOnline" shared preferences, so the last error stays readable after an "error" result.
 */
package com.brimelio.vendetta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.UUID;

/**
 * Wrapper for Android's clunky HttpURLConnection.
 *
 */
public class VOWeb
{
	private static final String TAG = "VOWeb";
	private static final Boolean doLogging = true;

	/**
	 * Joins every Bundle key as key=value pairs separated by &, with both parts UTF-8 URL-encoded.
	 * For example, a="x y" and b="1" give "a=x+y&b=1" in the Bundle's iteration order, and an
	 * empty Bundle gives "".
	 */
	private String getQuery(Bundle data) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
		boolean first = true;
	
		for (String key : data.keySet()) {
			if (first) first = false; else sb.append("&");
			sb.append(URLEncoder.encode(key, "UTF-8")).append("=")
				.append(URLEncoder.encode(data.getString(key), "UTF-8"));
	    }
	
	    return sb.toString();
	}

	public String call(String submodule, Bundle data, Context ctx)
	{
		HttpURLConnection connection = null;
		String query = "";
		try
		{
			// The random identifier is also the expected response, which lets a real
			// acknowledgement be told apart from a 200 carrying unrelated content.
			String requestIdentifier = UUID.randomUUID().toString();
			query = getQuery(data);
			URL url = new URL(baseURL + submodule + "?eol=" + requestIdentifier);
			connection = (HttpURLConnection)url.openConnection();
			// Sets a 30-second limit for connecting and for each read.
			connection.setReadTimeout(30000);
			connection.setConnectTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// send the properties
			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
			        new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			// The body must be fully written and closed before getResponseCode, which completes
			// the request and waits for the reply.
			writer.close();
			os.close();

			// receive the response
			int responseCode = connection.getResponseCode();
			if(doLogging)Log.v(TAG, "responseCode = "+responseCode);
			// an HTTP error has no input stream: its status is recorded below
			BufferedInputStream is = new BufferedInputStream(responseCode == HttpURLConnection.HTTP_OK ? connection.getInputStream() : new java.io.ByteArrayInputStream(new byte[0]));
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			StringBuilder response = new StringBuilder();
			String l;
			// Lines are joined without separators, so a body of the UUID plus a trailing newline
			// still matches.
			while ((l = r.readLine()) != null)
			{
				response.append(l);
			}
			r.close();

			// return "ok" for correct received responses, "failed" for invalid, "error" for connection errors
			if(responseCode == HttpURLConnection.HTTP_OK)
			{
				// A 200 whose joined body differs from the UUID in any way counts as "failed" and
				// records no error details.
				boolean successfulResponse = response.toString().equals(requestIdentifier);
				return successfulResponse ? "ok" : "failed";
			}
			else
			{
				if(doLogging)Log.e(TAG,
						"Error "+responseCode+" while calling rpc with: "+ query);
											// The HTTP status and its message are stored here in
											// place of the small codes used by the catch blocks.
											SharedPreferences sharedPreferences = ctx.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
											SharedPreferences.Editor edit = sharedPreferences.edit();
											edit.putString("httperrorcode", String.valueOf(responseCode));
											edit.putString("httperrorstring", connection.getResponseMessage());
											edit.commit();
				return "error";
			}
		}
		catch (UnsupportedEncodingException e)
		{
			if(doLogging)Log.e(TAG, "Error while calling rpc: "+" "+e.toString());
			SharedPreferences sharedPreferences = ctx.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			// Code 1 marks an encoding failure, 2 an unresolvable host and 3 any other exception,
			// all values below any HTTP status code.
			edit.putString("httperrorcode", "1");
			edit.putString("httperrorstring", e.toString());
			edit.commit();
			return "error";
		}
		catch (UnknownHostException e)
		{
			if(doLogging)Log.e(TAG, "Error while calling rpc with: "+
					" "+ query + " Unknown Host");
													SharedPreferences sharedPreferences = ctx.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
													SharedPreferences.Editor edit = sharedPreferences.edit();
													edit.putString("httperrorcode", "2");
													edit.putString("httperrorstring", e.toString());
													edit.commit();
			return "error";
		}
		catch (Exception e)
		{
			if(doLogging)Log.e(TAG, "Error retrieving file from "+query+ " exception: "+e.toString());
			SharedPreferences sharedPreferences = ctx.getSharedPreferences("VendettaOnline", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putString("httperrorcode", "3");
			edit.putString("httperrorstring", e.toString());
			edit.commit();
			return "error";
		}
		finally
		{
			if (connection != null)
			{
				// Runs on every path, including the early returns inside try and catch, so the
				// connection is released after each call.
				connection.disconnect();
			}
		}
	}

// constants
	public static final String baseURL = System.getProperty("VOWeb.baseURL", "https://www.vendetta-online.com/x/");
	public static final int maxResultLength = 1000000;
}
