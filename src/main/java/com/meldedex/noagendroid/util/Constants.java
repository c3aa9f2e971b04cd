/*
 * Holds app-wide constants: names, Joda-Time formatters for feed and live-stream times, remote
 * endpoints, cache settings and the keys used for intent and bundle extras. Most are static final.
 * FEED_JSON and the cache expiries are plain static fields that any class may reassign.
 */
package com.meldedex.noagendroid.util;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Constants {

	/**
	 * A compile-time constant, so the compiler can drop code guarded by it while it is false.
	 */
	public static final boolean DEBUG  = false;

	// Basic
	public static final String VERSION = "2.1.9 20180123";
	/**
	 * The tag passed to Log calls, such as the read and write errors in Helper.
	 */
	public static final String LOG_TAG = "itm";
	public static final String EMPTY_STRING = "";

	// App Specific
	public static final String NO_AGENDA    = "No Agenda";
	public static final String NO_AGENDROID = "No Agendroid";
	public static final String STREAM_TITLE = "No Agenda Live Stream";
		
	/********************************************************************
	 * DateTimeFormats
	 ********************************************************************/

	public static final String HHMMSS_FORMAT = "%02d:%02d:%02d";
	public static final DateTimeFormatter GMT_DATE_FORMAT   = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss z");
	/**
	 * Read once when the class loads, so the device zone in force at that moment is used for the
	 * rest of the process, and every formatter below is bound to it.
	 */
	public static final DateTimeZone TIME_ZONE              = DateTimeZone.forTimeZone(TimeZone.getDefault());
	/**
	 * A 12-hour clock with an AM/PM marker: 14:05 in the device zone prints as 02:05 PM in an
	 * English locale.
	 */
	public static final DateTimeFormatter LIVE_TIME_FORMAT  = DateTimeFormat.forPattern("hh:mm a").withZone(TIME_ZONE);
	public static final DateTimeFormatter LIVE_DAY_FORMAT   = DateTimeFormat.forPattern("EEEE MMMM dd").withZone(TIME_ZONE);
	/**
	 * ZZ reads and writes the offset with a colon, such as +01:00. Helper.toDateString parses feed
	 * dates with this format and reprints them with SHORT_DATE_FORMAT.
	 */
	public static final DateTimeFormatter LONG_DATE_FORMAT  = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss ZZ").withZone(TIME_ZONE);
	public static final DateTimeFormatter SHORT_DATE_FORMAT = DateTimeFormat.forPattern("dd MMMM yyyy").withZone(TIME_ZONE);

	/********************************************************************
	 * Application properties
	 ********************************************************************/

	// General
	public static final String PACKAGE_NAME = "com.meldedex.noagendroid";
	public static final int AUTOSAVE_INTERVAL_SEC = 15;

	// Usage by Player skip button navigation
	public static final int SKIPBACK_LENGTH_SEC = 30;

	// Config
	public static String FEED_JSON = "feed.json";

	// External Links
	public static final String EPISODE_FEED_URL = "http://feed.nashownotes.com/rss.xml";
	public static final String STREAM_URL = "http://listen.noagendastream.com:80/noagenda";
	public static final String STREAM_INFO_URL = "http://listen.noagendastream.com/status.xsl";
	public static final String CALENDAR_URL = "http://www.google.com/calendar/feeds/q31cdncglckug84rcv3nc259os@group.calendar.google.com/public/full?alt=json&orderby=starttime&max-results=25&singleevents=true&sortorder=ascending&futureevents=true";

	public static final String NANATION_URL = "http://www.noagendanation.com";
	public static final String NANEWS_URL = "http://www.noagendanewsnetwork.com";
	public static final String NAART_URL = "http://noagendaartgenerator.com/artworks";
	/**
	 * Only a host suffix starting with a dot, not a complete URL, so it has to be joined to a host
	 * name before use.
	 */
	public static final String SHOWNOTES_URL = ".noagendanotes.com";
	public static final String GPLUS_URL = "http://plus.google.com/u/0/communities/101292674006572799842";
	public static final String AC_TWITTER_URL = "https://twitter.com/adamcurry";
	public static final String JCD_TWITTER_URL = "https://twitter.com/THErealDVORAK";
	public static final String DONATE_URL = "http://www.dvorak.org/na";

	// Cache Expiry
	public static int EPISODE_FEED_CACHE_EXPIRY = 45;
	/**
	 * Not final, so these values can be changed at run time.
	 */
	public static int STREAM_CALENDAR_CACHE_EXPIRY = 60;

	/********************************************************************
	 * Bundle and Intent Extras
	 ********************************************************************/

	public static final String ARG_SECTION_NUMBER = "sectionNumber";

	// Episode Number
	public static final String TAG_EPISODE_NUMBER = "epNumber";
	/**
	 * Holds a different key string from TAG_EPISODE_NUMBER, so an extra put under one cannot be
	 * read back with the other.
	 */
	public static final String EX_EPISODE_NUMBER = "episodeId";
	public static final String TAG_EPISODE_NAME = "epName";

	// Article Id
	public static final String TAG_ARTICLE_ID = "articleId";

	// Fragments
	public static final String TAG_NAV_DIALOG = "navDialog";
	
}
