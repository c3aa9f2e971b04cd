/*
 * A plain data holder pairing a link title with its URL; toString prints both.
 */
package com.meldedex.noagendroid.model.shownotes;

/**
 * A titled link of a shownote article or a clip category.
 */
public class Link {
	public String title;
	public String url;

	@Override
	public String toString() {
		return "Link [title=" + title + ", url=" + url + "]";
	}
}
