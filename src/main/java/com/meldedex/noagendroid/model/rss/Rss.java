/*
 * Root of the RSS document for Simple XML, holding the required channel element.
 */
package com.meldedex.noagendroid.model.rss;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Rss {
	@Element
	public Channel channel;
	
	@Override
	public String toString() {
		return "Rss{" +
				"channel=" + channel +
				'}';
	}
}
