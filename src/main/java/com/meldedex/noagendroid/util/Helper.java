/*
 * Static helpers shared across the app: a lazily created Handler, Joda-Time conversions that
 * render timestamps in the device zone from Constants, Gson persistence of episodes and the
 * episode feed in app-private files, a duration formatter and a network check. Each loader returns
 * null instead of throwing when its file is missing or unreadable, and failed file writes are
 * logged. Episodes are saved under their id and loaded by number, so the two must match for a
 * saved episode to be found.
 */
package com.meldedex.noagendroid.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.meldedex.noagendroid.model.rss.Rss;
import com.meldedex.noagendroid.model.shownotes.Episode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class Helper {
	
	private static Handler handler;
	
	/**
	 * The Handler binds to the Looper of the thread that makes the first call, so that call
	 * decides where every later post runs.
	 */
	public static Handler getHandler() {
		if (handler == null) {
			handler = new Handler();
		}
		return handler;
	}
	
	public static String toTimeString(String s) {
		// The string is parsed as ISO 8601 by Joda's converter. A value ending in T14:05:00Z
		// prints in the device zone, for example 09:05 AM on a device at UTC-5. Unparseable input
		// throws IllegalArgumentException.
		DateTime dt = new DateTime(s, Constants.TIME_ZONE);
		return Constants.LIVE_TIME_FORMAT.print(dt);
	}

	public static String toDayString(String s) {
		DateTime dt = new DateTime(s, Constants.TIME_ZONE);
		return Constants.LIVE_DAY_FORMAT.print(dt);
	}
	
	public static String toDateString(String s) {
		try {
			// The parse result is moved into TIME_ZONE, so the printed day is the device's: 23:30
			// at offset -05:00 prints as the next day on a device at UTC.
			DateTime dt = Constants.LONG_DATE_FORMAT.parseDateTime(s);
			s = Constants.SHORT_DATE_FORMAT.print(dt);
		} catch (IllegalArgumentException e) {
			// unparseable dates are returned unchanged
		}
		return s;
	}
	
	public static boolean sameDay(String s1, String s2) {
		DateTime dt1 = new DateTime(s1, Constants.TIME_ZONE);
		DateTime dt2 = new DateTime(s2, Constants.TIME_ZONE);
		// Days are compared in the device zone, so two instants an hour apart across local
		// midnight count as different days.
		return dt1.toLocalDate().equals(dt2.toLocalDate());
	}
	
	public static Episode loadEpisodeFromJson(Context context, int episodeNumber) {
		Episode episode = null;
		
		try {
            String filename = episodeNumber + ".json";
            // Throws FileNotFoundException when no episode with this number has been saved; the
            // first catch turns that into a null result without logging.
            FileInputStream in = context.openFileInput(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(in)));
            StringBuffer stringBuffer = new StringBuffer();

            String line = null;
            // readLine drops line breaks. That does no harm to JSON, where breaks between tokens
            // are only whitespace and Gson escapes breaks inside strings.
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line);
            };
            reader.close();
            String json = stringBuffer.toString();

            Gson gson = new GsonBuilder().create();
            episode = gson.fromJson(json, Episode.class);
        } catch (FileNotFoundException e) {
			// expected if file doesn't exist
		} catch (Exception e){
            Log.e(Constants.LOG_TAG, "Error Reading JSON: " + e);
        }
		
		return episode;
	}
	
	public static void saveEpisodeToJson(Context context, Episode episode) {
		Gson gson = new GsonBuilder().create();
		String json = gson.toJson(episode);
		
		try {
            // The file name comes from episode.id, matching the number loadEpisodeFromJson is
            // given. A null episode fails here and is only logged.
            String filename = episode.id + ".json";
            // MODE_PRIVATE replaces any earlier file with the same name, so each save overwrites
            // the previous copy.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // getBytes() uses the platform default charset, which matches the default-charset
            // InputStreamReader used by the loaders.
            out.write(json.getBytes());
            out.close();
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, "Error Writing JSON: " + e);
        }
	}
	
	public static Rss loadEpisodeFeed(Context context) {
		Rss feed = null;
		
		try {
            // Unlike the episode loader, this one does not treat a missing file separately, so a
            // missing feed file is logged as a read error and null is returned.
            FileInputStream in = context.openFileInput(Constants.FEED_JSON);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(in)));
            StringBuffer stringBuffer = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line);
            };
            reader.close();
            String json = stringBuffer.toString();
            
            Gson gson = new GsonBuilder().create();
            feed = gson.fromJson(json, Rss.class);
        } catch (Exception e){
            Log.e(Constants.LOG_TAG, "Error Reading Feed: " + e);
        }
		
		return feed;
	}
	
	public static void saveEpisodeFeed(Context context, Rss feed) {
		try {
			Gson gson = new GsonBuilder().create();
            String json = gson.toJson(feed);
            FileOutputStream out = context.openFileOutput(Constants.FEED_JSON, Context.MODE_PRIVATE);
            out.write(json.getBytes());
            out.close();
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, "Error Writing Feed: " + e);
        }
	}
	
	/**
	 * Example: 3,725,000 ms gives hh = 1, m = 62, mm = 62 - 60 = 2 and ss = 3725 - 3720 = 5,
	 * printed as 01:02:05. Hours do not wrap, so 100 hours prints as 100:00:00.
	 */
	public static String millisToShortHMS(long millis) {
		long hh = TimeUnit.MILLISECONDS.toHours(millis);
		long m = TimeUnit.MILLISECONDS.toMinutes(millis);
		long mm = m - TimeUnit.HOURS.toMinutes(hh);
		long ss = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(m);
		return String.format(Locale.ENGLISH, Constants.HHMMSS_FORMAT, hh, mm, ss);
	}


	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo() returns null when no network is active, which counts as
		// unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
