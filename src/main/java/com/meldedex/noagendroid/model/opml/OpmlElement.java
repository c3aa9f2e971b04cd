/*
 * One node of an outline tree read from OPML, holding its text, url and type attributes and its
 * nested child nodes.
 */
package com.meldedex.noagendroid.model.opml;

import java.util.ArrayList;

public class OpmlElement {
	public String text;
	public String url;
	public String type;
	public ArrayList<OpmlElement> children = new ArrayList<OpmlElement>();
	
	@Override
	public String toString() {
		return "oline{" +
				"text='" + text + '\'' +
				", url='" + url + '\'' +
				", type='" + type + '\'' +
				'}';
	}
}
