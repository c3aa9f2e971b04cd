/*
 * Shows calendar entries as a list, with a day heading above the first entry of each day. getView
 * compares an entry's first start time with the previous entry's to pick the heading layout or the
 * plain layout, then fills in a start–end time range and the title. Each call inflates a new view
 * rather than reusing convertView.
 */
package com.meldedex.noagendroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.model.calendar.GoogleCalendarEntry;
import com.meldedex.noagendroid.util.Helper;

public class GoogleCalendarEntryAdapter extends BaseAdapter {

    private GoogleCalendarEntry[] entries = new GoogleCalendarEntry[0];
    private final Context context;

    // -- Constructors
    public GoogleCalendarEntryAdapter(Context context) {
        this.context = context;
    }

    // -- Public methods
    public void updateEntries(GoogleCalendarEntry[] entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.length;
    }

    @Override
    public GoogleCalendarEntry getItem(int position) {
        return entries[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoogleCalendarEntry entry = getItem(position);
        // For a null entry, convertView is returned unchanged, and it may be null.
        if (entry != null) {

            // Only the first element of when is read, so every entry needs at least one.
            String startTimeString = entry.when[0].startTime;
            String endTimeString = entry.when[0].endTime;

            // Draw a day marker for every new day
            GoogleCalendarEntry lastEntry = position == 0 ? null : getItem(position - 1);
            // For example, entries at 09:00 and 14:00 on the same day give newDay false and a
            // plain row; a 10:00 entry on the following day gives a heading. Position 0 always
            // gets a heading.
            boolean newDay = lastEntry != null ? !Helper.sameDay(startTimeString, lastEntry.when[0].startTime) : false;

            if (newDay || position == 0) {
                // Entry is first entry of current day
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_calendar_entry_day, parent, false);
                TextView dayView = (TextView) convertView.findViewById(R.id.listview_calendar_entry_day);
                dayView.setText(Helper.toDayString(startTimeString));
            } else {
                // Entry is follower of other event
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_calendar_entry, parent, false);
            }

            TextView timeView = (TextView) convertView.findViewById(R.id.listview_calendar_entry_time);
            // Start and end go on two lines, such as the start time, a dash, a line break and then
            // the end time.
            String timeString = Helper.toTimeString(startTimeString) + " -\n" + Helper.toTimeString(endTimeString);
            timeView.setText(timeString);

            TextView titleView = (TextView) convertView.findViewById(R.id.listview_calendar_entry_title);
            titleView.setText(entry.title.value);
        }
        return convertView;
    }
}
