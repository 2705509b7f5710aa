/*
 * Makes blocking HTTP GET and POST requests through URLConnection and returns a DataHolder with
 * the response body, every header joined into a string, and any lowercase set-cookie header.
 * Errors are logged rather than thrown, so callers get a holder filled only as far as the request
 * got.
 */
package com.calrolix.SinisterPlanet;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public final class HttpClient {
	
	public static DataHolder get(String url) {
		StringBuffer objResponse = new StringBuffer();
		String line = null;
		DataHolder holder = new DataHolder();
		try {
			URL objURL = new URL(url);
			URLConnection objUCON = objURL.openConnection();
			// Lines are appended without their line breaks.
			BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(objUCON.getInputStream()));
			while ((line = responseBuffer.readLine()) != null)
				objResponse.append(line);
			holder.body = objResponse.toString();
			// Header values are stored as the List's string form, with brackets and commas.
			Map<String, List<String>> headers =  objUCON.getHeaderFields();
		    Iterator<Entry<String, List<String>>> it = headers.entrySet().iterator(); 
		    while (it.hasNext()) {
		        Map.Entry<String, List<String>> pairs = it.next();
		        holder.headers.put(pairs.getKey(), pairs.getValue()
		                .toString());
		        // Header keys keep the server's case, so only a lowercase "set-cookie" key is
		        // copied into cookies.
		        if ("set-cookie".equals(pairs.getKey())) {
		            holder.cookies.put(pairs.getKey(), pairs.getValue().toString());
		        }
		    }
		} catch (Exception e) {
			Log.e("HttpRequest", e.toString());
		}
		return holder;
	}

	public static DataHolder post(String url, String postData) {
		StringBuffer response = new StringBuffer();
		DataHolder dataH = new DataHolder();
		try {
			URL objURL = new URL(url);
			URLConnection objUCON = objURL.openConnection();
			// Enables a request body; writing to the output stream makes the request a POST.
			objUCON.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(objUCON
					.getOutputStream());
			wr.write(postData);
			wr.flush();

			// Reading headers sends the request, so the body must be written and flushed before
			// this point.
			Map<String, List<String>> headers =  objUCON.getHeaderFields();
		    Iterator<Entry<String, List<String>>> it = headers.entrySet().iterator(); 
		    while (it.hasNext()) {
		        Map.Entry<String, List<String>> pairs = it.next();
		        Log.w("HEADER_KEY", new StringBuilder().append(pairs.getKey()).toString()); 
		        dataH.headers.put(pairs.getKey(), pairs.getValue()
		                .toString());
		        if ("set-cookie".equals(pairs.getKey())) {
		            dataH.cookies.put(pairs.getKey(), pairs.getValue().toString());
		        }
		    }

			// The body is read after the headers, from the same response.
			String s;
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					objUCON.getInputStream()));
			while ((s = rd.readLine()) != null) {
				response.append(s);
			}
			wr.close();
			rd.close();
		} catch (Exception e) {
			Log.e("HTTPRequest", e.getMessage());
		}
		// body holds the response with line breaks removed, since readLine drops them.
		dataH.body = (response.toString());
		return dataH;
	}
}
