/*
 * Maps an RSS channel element for Simple XML: a required title plus every item element directly
 * inside it, with unknown elements ignored because strict is off.
 */
package com.meldedex.noagendroid.model.rss;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Channel {
	@Element
	public String title;
	@ElementList(entry = "item", inline = true)
	public ArrayList<Item> items = new ArrayList<Item>();
	
	@Override
	public String toString() {
		return "Channel{" +
				"title='" + title + '\'' +
				", items=" + items +
				'}';
	}
}
