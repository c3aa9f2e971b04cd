/*
 * RoboSpice request that reads the calendar feed at Constants.CALENDAR_URL with the Spring
 * RestTemplate and converts the response into a GoogleCalendar.
 */
package com.meldedex.noagendroid.request;

import com.meldedex.noagendroid.model.calendar.GoogleCalendar;
import com.meldedex.noagendroid.util.Constants;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class LiveStreamInfoRequest extends SpringAndroidSpiceRequest<GoogleCalendar> {
	public LiveStreamInfoRequest() {
		super(GoogleCalendar.class);
	}

	@Override
	public GoogleCalendar loadDataFromNetwork() throws Exception {
		return getRestTemplate().getForObject(Constants.CALENDAR_URL, GoogleCalendar.class);	
	}
}
