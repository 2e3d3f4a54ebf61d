/*
 * Gives subclasses GET and DELETE helpers that run on one static pooled Apache HttpClient. Every
 * result, exceptions included, is folded into a RemoteResponseString. Helpers also read a stream
 * as text and turn dates into millisecond strings. Each request blocks the calling thread until
 * the body is read.
 */
package com.melnoza.melnoza.managers.serverapi;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.models.RemoteResponseString;
import com.melnoza.melnoza.utils.RLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Base of every controller: all requests go through one HTTP client shared by all threads.
 */
public abstract class AbstractServerControllerConnector {

	/**
	 * The pooling connection manager lets requests from several threads share this one client at
	 * the same time.
	 */
	private static final HttpClient httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());

	protected HttpClient getHTTPClient() {
		return httpClient;
	}

	/**
	 * The server root from the string resource server_base_url, with no trailing slash.
	 */
	protected String getBaseUrl() {
		return MelnozaApplication.getContext().getString(R.string.server_base_url);
	}

	protected RemoteResponseString performHTTPGet(String url) {
		return performHTTPRequest(new HttpGet(url));
	}

	protected RemoteResponseString performHTTPDelete(String url) {
		return performHTTPRequest(new HttpDelete(url));
	}

	/**
	 * Success only for a 2xx status; the message is the body either way, or the exception text
	 * when the request fails.
	 */
	private RemoteResponseString performHTTPRequest(HttpUriRequest request) {
		try {
			HttpResponse response = getHTTPClient().execute(request);
			int status = response.getStatusLine().getStatusCode();
			// A response with no entity gives an empty body rather than null.
			String body = response.getEntity() != null ? convertStreamToString(response.getEntity().getContent()) : "";
			RLog.d("HTTPsss", request.getMethod() + " " + request.getURI() + " " + status + " " + body);
			// Example: 204 counts as success; 302 and 404 do not.
			return new RemoteResponseString(status >= 200 && status < 300, body);
		} catch (Exception e) {
			RLog.d("HTTPsss", request.getMethod() + " " + request.getURI() + " failed " + e.getMessage());
			// The message may be null when the exception carries none.
			return new RemoteResponseString(false, e.getMessage());
		}
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	protected String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		// Reads in 4096-char chunks; the finally block closes the reader, and with it the stream,
		// even if a read throws.
		char[] buffer = new char[4096];
		int read;
		try {
			while ((read = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * Epoch milliseconds of the date.
	 */
	protected String formatToDateToSend(Date date) {
		// Example: one second after the epoch gives "1000".
		return String.valueOf(date.getTime());
	}

	/**
	 * Epoch milliseconds shifted by the local zone offset, so the local wall time reads as GMT.
	 */
	protected String formatToDateToSendWithoutGMTFix(Date date) {
		// Example: at 10:00 local in a zone two hours ahead of GMT the instant is 08:00 GMT;
		// adding the 7200000 ms offset yields the millis of 10:00 GMT. getOffset is taken at this
		// date, so daylight saving at that moment is included.
		return String.valueOf(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
	}
}
