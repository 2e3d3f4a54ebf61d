/*
 * Fetches tag lists from the server, either all tags or only the visible ones. Each call runs the
 * GET on a new thread, parses the body with TagParser, and passes the list to onSuccess, or the
 * response message to onFail, on that thread.
 */
package com.melnoza.melnoza.managers.serverapi;

import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.RemoteResponseString;
import com.melnoza.melnoza.parsers.TagParser;

import java.util.List;

public class TagControllerApi extends AbstractServerControllerConnector {

	public synchronized void getTags(final TAction<List<String>> onSuccess, final TAction onFail) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				RemoteResponseString response = performHTTPGet(getBaseUrl() + "/tags/");
				if(response.isSuccess()) {
					List<String> tags = new TagParser().parse(response.getMessage());
					onSuccess.execute(tags);
				} else {
					onFail.execute(response.getMessage());
				}
			}
		}).start();
	}

	public synchronized void getVisibleTags(final TAction<List<String>> onSuccess, final TAction onFail) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Same flow as getTags; only the endpoint path differs.
				RemoteResponseString response = performHTTPGet(getBaseUrl() + "/tags/visible");
				if(response.isSuccess()) {
					List<String> tags = new TagParser().parse(response.getMessage());
					onSuccess.execute(tags);
				} else {
					onFail.execute(response.getMessage());
				}
			}
		}).start();
	}
}
