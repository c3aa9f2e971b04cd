/*
 * Show-notes data for one episode, stored by id in Episodes, which also indexes the article lines
 * of each NoteContainer in shownotes by UUID. toString reports only whether credits exist.
 */
package com.meldedex.noagendroid.model.shownotes;

import java.util.ArrayList;

public class Episode {
	public int id;
	public String title;
	public String shownotesLink;
	public String albumArtLink = null;
	public String largeAlbumArtLink = null;
	public String mp3Link;
	public String pubDate;
	public NoteContent credits;
	public ArrayList<NoteContainer> shownotes = new ArrayList<NoteContainer>();
	public ArrayList<LinkContainer> clips = new ArrayList<LinkContainer>();


	@Override
	public String toString() {
		return "Episode [id=" + id + ", title=" + title + ", snLink=" + shownotesLink + ", art=" + albumArtLink + ", large=" + largeAlbumArtLink + ", mp3=" + mp3Link + ", credits=" + (credits != null) + ", snotes=" + shownotes + "]";
	}
	
	
}
