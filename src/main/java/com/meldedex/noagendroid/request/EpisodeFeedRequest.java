package com.meldedex.noagendroid.request;

import android.app.Activity;

import com.meldedex.noagendroid.model.rss.Rss;
import com.meldedex.noagendroid.util.Constants;
import com.meldedex.noagendroid.util.Helper;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.DateTime;

/**
 * Loads the saved feed and downloads a fresh one only when the server copy is newer.
 */
public class EpisodeFeedRequest extends SpringAndroidSpiceRequest<Rss> {

	private Activity context;

	public EpisodeFeedRequest(Activity context) {
		super(Rss.class);		
		this.context = context;
	}

	@Override
	public Rss loadDataFromNetwork() throws Exception {
		Rss result = Helper.loadEpisodeFeed(context);
		
		// Check last modified date
		if (result != null) {
			HttpClient httpclient = new DefaultHttpClient();
			// A HEAD request fetches only the headers, so the Last-Modified date can be checked
			// without downloading the feed.
			HttpHead request = new HttpHead(Constants.EPISODE_FEED_URL);
			HttpResponse response = httpclient.execute(request);
			httpclient.getConnectionManager().shutdown();
				
			// Any failure here, such as a missing header or a date that will not parse, falls
			// through to a full download.
			try {
				String last_modified_header = response.getFirstHeader("Last-Modified").getValue();
				DateTime lastModified = Constants.GMT_DATE_FORMAT.parseDateTime(last_modified_header);
				File file = context.getFileStreamPath(Constants.FEED_JSON);
				// Both dates are compared in the same time zone, so the file time and the header
				// time line up.
				DateTime fileModified = new DateTime(file.lastModified(), Constants.TIME_ZONE);
				
				// if the remote feed is not newer than the file, just return the local version
				if (!lastModified.isAfter(fileModified)) {
					return result;
				}
			} catch (Exception e) {}
			
		}
		
		// At this point, the local feed is missing or older than the remote feed
		result = getRestTemplate().getForObject(Constants.EPISODE_FEED_URL, Rss.class);
		if (result != null) {
			// Saving updates the local file time, which the next call compares against
			// Last-Modified.
			Helper.saveEpisodeFeed(context, result);
		}
		
		return result;
	}
}
