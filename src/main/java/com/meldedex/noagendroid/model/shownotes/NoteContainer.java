/*
 * Named section of show notes for an episode, with plain text lines and article lines. Each
 * instance gets a random UUID, and toString reports only the line counts.
 */
package com.meldedex.noagendroid.model.shownotes;

import java.util.ArrayList;
import java.util.UUID;

public class NoteContainer {
	public UUID id;
	public String name = "";
	public int episodeId;
	public ArrayList<NoteContent> textLines = new ArrayList<NoteContent>();
	public ArrayList<NoteContent> articleLines = new ArrayList<NoteContent>();
	
	public NoteContainer() {
		id = UUID.randomUUID();
	}
	
	@Override
	public String toString() {
		return "NoteContainer [name=" + name + ", txtLines=" + textLines.size() + ", subs=" + articleLines.size() + "]";
	}
}
