/*
 * Maps an RSS enclosure element to its required url attribute; other attributes are ignored.
 */
package com.meldedex.noagendroid.model.rss;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Enclosure {
	@Attribute
	public String url;	
	@Override
	public String toString() {
		return "Enclosure{" +
				"url='" + url + '\'' +
				'}';
	}
}
