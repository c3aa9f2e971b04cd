/*
 * Root of a Jackson-mapped calendar JSON document that ignores unknown keys; toString delegates to
 * the feed.
 */
package com.meldedex.noagendroid.model.calendar;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GoogleCalendar {
	
	public String encoding;
	public String version;
	public GoogleCalendarFeed feed;
	
	@Override
	public String toString() {
		return feed.toString();
	}
	
}
