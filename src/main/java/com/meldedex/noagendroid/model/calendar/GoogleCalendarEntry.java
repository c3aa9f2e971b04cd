/*
 * One calendar event: title and content text objects plus the "gd$when" time ranges. toString
 * joins the title with the ranges and ends with a newline.
 */
package com.meldedex.noagendroid.model.calendar;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GoogleCalendarEntry {

	public TextValue title;
	public TextValue content;
	
	@JsonProperty("gd$when") 
	public When[] when;
	
	@Override
	public String toString() {
		return title + " " + Arrays.toString(when) + "\n";
	}
	
}
