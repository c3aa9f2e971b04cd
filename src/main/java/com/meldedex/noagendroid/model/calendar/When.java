/*
 * Start and end time pair, kept as unparsed strings.
 */
package com.meldedex.noagendroid.model.calendar;

public class When {

	public String startTime;
	public String endTime;

	@Override
	public String toString() {
		return startTime + " - " + endTime;
	}
	
}
