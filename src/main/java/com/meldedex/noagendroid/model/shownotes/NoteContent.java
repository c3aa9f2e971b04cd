/*
 * A show-notes entry with a title, text and links, identified by a random UUID set at
 * construction. addLink wraps a name and url in a new Link and appends it.
 */
package com.meldedex.noagendroid.model.shownotes;

import java.util.ArrayList;
import java.util.UUID;

public class NoteContent {
	public UUID id;
	public String title;
	public ArrayList<Link> links = new ArrayList<Link>();
	public String text;

	public NoteContent() {
		id = UUID.randomUUID();
	}
	
	public void addLink(String linkName, String url) {
		Link l = new Link();
		l.title = linkName;
		l.url = url;
		links.add(l);
	}
	
	@Override
	public String toString() {
		return "NoteContent [title=" + title + ", link=" + links + ", text=" + text + "]";
	}
}
