/*
 * Wraps a JSON object whose text sits under the "$t" key; toString returns that raw text.
 */
package com.meldedex.noagendroid.model.calendar;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class TextValue {

	@JsonProperty("$t")
	public String value;

	@Override
	public String toString() {
		return value;
	}
	
}
