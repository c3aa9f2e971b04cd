/*
 * Fetches an episode's show notes page, follows the link in its byline block to an OPML outline,
 * parses that outline into an Episode, and saves the Episode as JSON before returning it to
 * RoboSpice. loadDataFromNetwork does both downloads. buildEpisodeFromOpml then fills the Episode
 * from the RSS item and passes the outline root to the builders for credits, show notes and clips.
 * Each builder picks its top-level outline node by that node's text. The show notes path goes down
 * through the category, note and line builders.
 */
package com.meldedex.noagendroid.request;

import android.app.Activity;
import android.os.Build;
import android.text.Html;

import com.meldedex.noagendroid.model.opml.OpmlElement;
import com.meldedex.noagendroid.model.rss.Item;
import com.meldedex.noagendroid.model.shownotes.Episode;
import com.meldedex.noagendroid.model.shownotes.Link;
import com.meldedex.noagendroid.model.shownotes.LinkContainer;
import com.meldedex.noagendroid.model.shownotes.NoteContainer;
import com.meldedex.noagendroid.model.shownotes.NoteContent;
import com.meldedex.noagendroid.util.Constants;
import com.meldedex.noagendroid.util.Helper;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.retry.RetryPolicy;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class ShownotesRequest extends SpiceRequest<Episode> {
	
	/**
	 * Every plain text line ends up wrapped in these tags, so the text fields hold HTML
	 * paragraphs.
	 */
	private static final String OPEN_P = "<p>";
	private static final String CLOSE_P = "</p>";
	
	/**
	 * Supplies the id, title, date and mp3 link, and its link field is overwritten with the show
	 * notes address during the load.
	 */
	private Item episodeInfo;
	/**
	 * Used only to save the finished Episode as JSON.
	 */
	private Activity context;
	
	@Override
	public RetryPolicy getRetryPolicy() {
		return null;
	}

	public ShownotesRequest(Activity context, Item episodeInfo){
		super(Episode.class);
		this.context = context;
		this.episodeInfo = episodeInfo;
	}
	
	@Override
	public Episode loadDataFromNetwork() throws Exception {
		
		// disable keep-alive on old platform versions
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
		    System.setProperty("http.keepAlive", "false");
		}
		
		// The host name begins with the episode number, so each episode's notes are fetched from
		// its own address.
		this.episodeInfo.link = "http://"+episodeInfo.getEpisodeNumber()+Constants.SHOWNOTES_URL;

		URL url = new URL(this.episodeInfo.link);
		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		String shownotes;
		try {
			// Reads the whole body into memory with the platform default charset; the connection
			// is closed even if the read throws.
			shownotes = IOUtils.toString(urlConnection.getInputStream());
		} finally {
			urlConnection.disconnect();
		}
		int index = shownotes.indexOf("<div class=\"obyline\">");
		// Adding 6 skips over href=" so the substring starts at the address, e.g. href="u" gives
		// index at u and indexEnd at the closing quote.
		index = shownotes.indexOf("href", index) + 6;
		int indexEnd = shownotes.indexOf("\"", index);
		String opmlLocation = shownotes.substring(index, indexEnd);

		url = new URL(opmlLocation);
		urlConnection = (HttpURLConnection) url.openConnection();
		try {
			shownotes = IOUtils.toString(urlConnection.getInputStream());
		} finally {
			urlConnection.disconnect();
		}
		StringReader sr = new StringReader(shownotes);

		OpmlReader reader = new OpmlReader();
		OpmlElement root = reader.readDocument(sr);
		// The second download replaces the page text with the OPML source, which the reader parses
		// into a tree of elements.
		return buildEpisodeFromOpml(root);
	}

	/**
	 * Clips are built last because buildClips also sets the album art links on the Episode, and
	 * the JSON is saved only after every field is set.
	 */
	private Episode buildEpisodeFromOpml(OpmlElement root) {
		Episode episode = new Episode();
		episode.id = episodeInfo.getEpisodeNumber();
		episode.title = episodeInfo.getTitle();
		episode.pubDate = episodeInfo.pubDate;
		episode.mp3Link = episodeInfo.enclosure.url;
		episode.credits = buildCredits(root);
		episode.shownotes = buildShownotes(root);
		episode.clips = buildClips(root, episode);
		Helper.saveEpisodeToJson(context, episode);

		return episode;
	}

	private NoteContent buildCredits(OpmlElement root) {
		NoteContent content = new NoteContent();
		content.title = "CREDITS";
		
		OpmlElement creditsElement = null;
		// The loop does not stop at a match, so if several top-level nodes are named Credits the
		// last one is used.
		for (OpmlElement elem : root.children) {
			if ((elem.text != null) && (elem.text.equalsIgnoreCase("Credits"))) {
				creditsElement = elem;
			}
		}

		if (creditsElement == null) {
			content.text = "";
		} else {
			StringBuffer buffer = new StringBuffer();
			for (OpmlElement e : creditsElement.children) {
				// Only the first script block in each credit line is cut out, along with the text
				// between the tags.
				int scriptStart = e.text.indexOf("<script>");
				if (scriptStart != -1) {
					int scriptEnd = e.text.indexOf("</script>");
					e.text = e.text.substring(0, scriptStart)
							+ e.text.substring(scriptEnd
									+ "</script>".length());
				}

				buffer.append(OPEN_P);
				buffer.append(e.text);
				buffer.append(CLOSE_P);
			}
			content.text = buffer.toString();
		}
		return content;
	}

	private ArrayList<LinkContainer> buildClips(OpmlElement root,
			Episode episode) {
		ArrayList<LinkContainer> clips = new ArrayList<LinkContainer>();
		OpmlElement clipsElement = null;
		for (OpmlElement elem : root.children) {
			// Matching is case-sensitive and by substring, so any top-level text holding "Clips"
			// qualifies, and the last such node wins.
			if ((elem.text != null) && (elem.text.contains("Clips"))) {
				clipsElement = elem;
			}
		}
		if (clipsElement != null) {
			for (OpmlElement clipCategoryElement : clipsElement.children) {
				LinkContainer clipCategory = new LinkContainer();
				clipCategory.episodeId = episodeInfo.getEpisodeNumber();
				clipCategory.name = clipCategoryElement.text;
				for (OpmlElement linkElement : clipCategoryElement.children) {
					Link link = new Link();
					link.url = linkElement.url;
					// Html.fromHtml drops the markup, e.g. "<b>Clip</b>" becomes "Clip"; a line
					// that is all markup ends up empty and is skipped below.
					link.title = Html.fromHtml(linkElement.text).toString();

					if ((link.title == null) || (link.title.isEmpty())) {
						continue;
					}

					if (link.url == null) {
						// Without a url attribute, the first double-quoted string in the raw text
						// is taken as the address.
						int firstQ = linkElement.text.indexOf("\"");
						int secondQ = linkElement.text.indexOf("\"",
								firstQ + 1);
						// A url needs both quotes; text with fewer keeps a row without one.
						if (firstQ != -1 && secondQ != -1) {
							link.url = linkElement.text.substring(firstQ + 1,
									secondQ);
							if (link.url.contains("artbig")) {
								episode.largeAlbumArtLink = link.url;
							}
							if (link.url.contains("artsm")) {
								episode.albumArtLink = link.url;
							}
							link.title = link.url;
						}
					} else {
						// For url attributes the art is recognised by file-name endings, while
						// quoted addresses are matched on "artbig" and "artsm" above.
						if (link.url.contains("big.jpg")) {
							episode.largeAlbumArtLink = link.url;
						}
						if (link.url.contains("sm.jpg")) {
							episode.albumArtLink = link.url;
						}
					}

					clipCategory.links.add(link);
				}

				// The Art category is still scanned so that it sets the album art fields, but it
				// is not shown as a clip list.
				if (!clipCategory.name.equals("Art")) {
					clips.add(clipCategory);
				}
			}
		}
		return clips;
	}
	
	private ArrayList<NoteContainer> buildShownotes(OpmlElement root) {
		ArrayList<NoteContainer> shownotes = new ArrayList<NoteContainer>();
		OpmlElement shownotesElement = null;
		for (OpmlElement elem : root.children) {
			if ((elem.text != null) && (elem.text.equalsIgnoreCase("Shownotes"))) {
				shownotesElement = elem;
			}
		}
		if (shownotesElement != null) {
			for (OpmlElement categoryElement : shownotesElement.children) {

				//some clean up
				if ((categoryElement.text.contains("search.nashownotes"))
						|| categoryElement.text.contains("<script")) {
					// Categories that mention the search site or hold a script tag are dropped
					// whole.
					continue;
				}

				NoteContainer shownoteCategory = buildShownoteCategory(categoryElement);
				if (shownoteCategory != null) {
					shownotes.add(shownoteCategory);
				}
			}
		}
		return shownotes;
	}
	
	private NoteContainer buildShownoteCategory(OpmlElement categoryElement) {
		String catName = categoryElement.text;
		NoteContainer category = new NoteContainer();
		category.episodeId = this.episodeInfo.getEpisodeNumber();
		category.name = catName;
		
		ArrayList<NoteContent> notes = new ArrayList<NoteContent>();
		for(OpmlElement noteElement : categoryElement.children){
			NoteContent noteContent = buildNoteContent(noteElement);
			if(noteContent != null){
				notes.add(noteContent);
			}
		}
		
		// Stays true only if no note has an href in its title, any links or any body text.
		boolean onlyPins = true;

		for (NoteContent note : notes) {
			if ((note.title.contains("href"))) {
				onlyPins = false;

			}
			if (!note.links.isEmpty()) {
				onlyPins = false;
			}
			if ((note.text != null) && (note.text.length() > 0)) {
				onlyPins = false;
			}
		}

		// Bare titles are folded into one note named after the category; e.g. category "Iran" with
		// notes "Oil" and "Sanctions" becomes one note "Iran" with text
		// "<p>Oil</p><p>Sanctions</p>". With no notes at all, the result is one note with empty
		// text.
		if (onlyPins) {
			NoteContent newNote = new NoteContent();
			newNote.title = catName;
			StringBuilder sb = new StringBuilder();
			for (NoteContent note : notes) {
				if (note.links.size() > 0) {
					newNote.links.addAll(note.links);
				} else {
					sb.append(OPEN_P).append(note.title)
							.append(CLOSE_P);
				}
			}
			newNote.text = sb.toString();
			notes.clear();
			notes.add(newNote);
		}
		category.articleLines = notes;
		return category;
	}
	
	private NoteContent buildNoteContent(OpmlElement element){
		NoteContent content = null;
		// An element with no children or with one child is a single line, and a lone child is
		// ignored; two or more children make a full note.
		if((element.children.isEmpty()) || (element.children.size() == 1)){
			content = new NoteContent();
			String title = element.text;
			boolean foundLetter = false;
			for (char ch : title.toCharArray()) {
				if (Character.isLetter(ch)) {
					foundLetter = true;
				}
			}
			// A title with no letters, such as "---", returns null and is left out by the caller.
			if (!foundLetter) {
				content = null;
			} else {
				if ((element.url != null) && (!element.url.isEmpty())) {
					content.addLink(element.text, element.url);
				}
				// The check is > 0, so an href at the very start of the text does not yield a
				// link; the +6 skips href=" as in loadDataFromNetwork.
				if (element.text.indexOf("href") > 0) {

					int index = element.text.indexOf("href") + 6;
					int indexEnd = element.text.indexOf("\"", index);
					String url = element.text.substring(index, indexEnd);
					content.addLink(url, url);
				}
				content.title = title;
			}

		} else {
			content = buildShownote(element);
		}
		return content;
	}
	
	/**
	 * Children with a url become links and the rest become paragraphs, so one outline node yields
	 * both a link list and body text.
	 */
	private NoteContent buildShownote(OpmlElement shownoteElement) {
		NoteContent articleContent = new NoteContent();
		articleContent.title = shownoteElement.text;

		StringBuffer sb = new StringBuffer();
		for (OpmlElement e : shownoteElement.children) {
			if ((e.url != null) && (!e.url.isEmpty())) {
				String linkTitle = e.text;
				String url = e.url;
				articleContent.addLink(linkTitle, url);
			} else {
				String line = e.text;
				sb.append(OPEN_P).append(line).append(CLOSE_P);
			}
		}
		articleContent.text = sb.toString();

		// When every child was a link, the body is rebuilt as one clickable paragraph per link,
		// each showing its address.
		if (articleContent.text.isEmpty()) {
			sb = new StringBuffer();

			for (Link l : articleContent.links) {
				sb.append(OPEN_P).append("<a href='").append(l.url)
						.append("'>").append(l.url).append("</a>")
						.append(CLOSE_P);
			}
			articleContent.text = sb.toString();
		}
		return articleContent;
	}
	
}
