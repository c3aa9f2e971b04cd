/*
 * RoboSpice request that fetches a public Google Calendar feed as JSON through the Spring
 * RestTemplate and converts it into a GoogleCalendar. It asks for at most 25 future single events
 * in ascending start-time order.
 */
package com.meldedex.noagendroid.request;

import com.meldedex.noagendroid.model.calendar.GoogleCalendar;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class GoogleCalendarRequest extends SpringAndroidSpiceRequest<GoogleCalendar> {
	public GoogleCalendarRequest() {
		super(GoogleCalendar.class);
	}

	@Override
	public GoogleCalendar loadDataFromNetwork() throws Exception {
		return getRestTemplate().getForObject("http://www.google.com/calendar/feeds/YOUR_CALENDAR_ID@group.calendar.google.com/public/full?alt=json&orderby=starttime&max-results=25&singleevents=true&sortorder=ascending&futureevents=true", GoogleCalendar.class);	
	}
}
