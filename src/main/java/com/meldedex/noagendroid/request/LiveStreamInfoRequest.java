package com.meldedex.noagendroid.request;

import com.meldedex.noagendroid.model.calendar.GoogleCalendar;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

/**
 * Fetches the same calendar query as GoogleCalendarRequest: up to 25 future events sorted by start
 * time.
 */
public class LiveStreamInfoRequest extends SpringAndroidSpiceRequest<GoogleCalendar> {
	public LiveStreamInfoRequest() {
		super(GoogleCalendar.class);
	}

	@Override
	public GoogleCalendar loadDataFromNetwork() throws Exception {
		return getRestTemplate().getForObject("http://www.google.com/calendar/feeds/YOUR_CALENDAR_ID@group.calendar.google.com/public/full?alt=json&orderby=starttime&max-results=25&singleevents=true&sortorder=ascending&futureevents=true", GoogleCalendar.class);	
	}
}
