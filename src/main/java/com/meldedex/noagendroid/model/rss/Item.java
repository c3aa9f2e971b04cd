/*
 * One RSS item read by Simple XML, with every element optional. getTitle, getEpisodeNumber and
 * getAlbumArtLink derive display values from the raw title, link and description, and the last two
 * cache their results in private fields.
 */
package com.meldedex.noagendroid.model.rss;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Item {
	@Element(required = false)
	private String title;
	@Element(required = false)
	public String pubDate;
	@Element(required = false)
	public String link;
	@Element(data=true, required = false)
	public String description;
	@Element(required = false)
	public Enclosure enclosure;

	@Element(required = false)
	@Namespace(reference = "http://www.itunes.com/dtds/podcast-1.0.dtd", prefix = "itunes")
	public Image image;

	private String albumArtLink;
	/**
	 * -1 marks the number as not yet derived. A failed derivation returns 0 without caching, so it
	 * is tried again on each call.
	 */
	private int episodeNumber = -1;

	public String getTitle() {
		// Removes every three- or four-digit number followed by a colon and a space, so "512:
		// Title" becomes "Title".
		return title == null ? "" : title.replaceAll("\\d?\\d\\d\\d: ", "");
	}	
	
	public int getEpisodeNumber() {
		if (episodeNumber == -1) {
			try {
				// A null title, or a prefix that is not an integer, throws here and falls back to
				// the link.
				String numberString = title.substring(0, title.indexOf(':'));
				episodeNumber = Integer.valueOf(numberString);
			} catch (Exception e) {
				try {
					String numberString = link;
					numberString = numberString.substring(numberString.indexOf("//") + 2);
					numberString = numberString.substring(0,  numberString.indexOf('.'));
					numberString = numberString.replaceAll("[^\\d.]", "");
					episodeNumber = Integer.valueOf(numberString);
				} catch (Exception ex) {
					return 0;
				}
			}
		}
		return episodeNumber;
	}
	
	/**
	 * Takes the src of the first img tag in the description. The result is cached once found, and
	 * is null when there is no such tag or src.
	 */
	public String getAlbumArtLink() {
		if (albumArtLink == null) {
			if (description == null) { return null; }
			
			int sI = description.indexOf("<img");
			if (sI == -1) { return null; }
			sI = description.indexOf("src=\"", sI);
			if (sI == -1) { return null; }
			sI += 5;
			int eI = description.indexOf("\"", sI);
			if (eI == -1) { return null; }
			albumArtLink = description.substring(sI, eI);
		}
		return albumArtLink;
	}	
	
	@Override
	public String toString() {
		return "Item{" +
				"title='" + title + '\'' +
				", link='" + link + '\'' +
				'}';
	}
}
