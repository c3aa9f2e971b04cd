/*
 * A process-wide registry, created on the first instance() call, that holds episodes by id, RSS
 * items by derived episode number and article lines by UUID. Lookups return null for unknown keys.
 */
package com.meldedex.noagendroid.model.shownotes;

import android.util.SparseArray;

import com.meldedex.noagendroid.model.rss.Item;

import java.util.HashMap;
import java.util.UUID;

public class Episodes {
	private SparseArray<Episode> episodes;
	private SparseArray<Item> episodeInfos;
	private HashMap<UUID, NoteContent> articles;
	private static Episodes INSTANCE;
	

	private Episodes() {
		episodes = new SparseArray<Episode>(25);
		episodeInfos = new SparseArray<Item>(25);
		articles = new HashMap<UUID, NoteContent>(25);
	}
	
	public static Episodes instance() {
		if (INSTANCE == null) {
			INSTANCE = new Episodes();
		}
		return INSTANCE;
	}
	
	public void putEpisode(Episode e) {
		episodes.put(e.id, e);
		
		// Only articleLines are indexed, not textLines, so getArticle finds an episode's articles
		// once putEpisode has run.
		for (NoteContainer nc : e.shownotes) {
			for (NoteContent articleLine : nc.articleLines) {
				articles.put(articleLine.id, articleLine);
			}
		}
	}
	
	public void putAllEpisodeInfos(Item[] infos) {
		for (Item item : infos) {
			// Items whose number cannot be derived all share key 0, and a later item with the same
			// number replaces the earlier one.
			episodeInfos.put(item.getEpisodeNumber(), item);
		}
	}
	
	public Episode getEpisode(int id) {
		return episodes.get(id);
	}
	
	public Item getEpisodeInfo(int id) {
		return episodeInfos.get(id);
	}
	
	public NoteContent getArticle(UUID id) {
		return articles.get(id);
	}
	
	public void putArticle(NoteContent nc) {
		articles.put(nc.id, nc);
	}
}
