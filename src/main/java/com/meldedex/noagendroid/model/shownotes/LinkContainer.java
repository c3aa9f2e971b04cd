/*
 * Named group of links for an episode id, given a random UUID at construction as its identifier.
 */
package com.meldedex.noagendroid.model.shownotes;

import java.util.ArrayList;
import java.util.UUID;

public class LinkContainer {
	public UUID id;
	public String name;
	public int episodeId;
	public ArrayList<Link> links = new ArrayList<Link>();
	
	public LinkContainer() {
		id = UUID.randomUUID();
	}
	
	@Override
	public String toString() {
		return "LinkContainer [name=" + name + ", links=" + links + "]";
	}

}
