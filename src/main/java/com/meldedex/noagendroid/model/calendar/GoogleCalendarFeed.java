/*
 * Feed object holding the update time and the JSON "entry" array; toString reports only the entry
 * count and needs entries to be non-null.
 */
package com.meldedex.noagendroid.model.calendar;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GoogleCalendarFeed {

	public TextValue updated;
	
	@JsonProperty("entry") 
	public GoogleCalendarEntry[] entries;
	
	@Override
	public String toString() {
		return "GoogleCalendarFeed[entries:" + entries.length + "]";
	}
	
}
