/*
 * Shows podcast feed items as list rows and loads each row's cover art in the background through a
 * RoboSpice manager that the constructor starts and onDestroy stops. getView fills in the texts,
 * resets the image to a placeholder and starts a request whose kind depends on the last scroll
 * state: cache only while flinging, network otherwise. When a fling ends, onScrollStateChanged
 * walks the visible rows and requests art over the network for any row still empty or cache-only.
 * Each row's tag holds a ViewMetaData whose pendingRequest the listener compares with its own, so
 * a reply meant for a recycled row is dropped.
 */
package com.meldedex.noagendroid.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.model.rss.Item;
import com.meldedex.noagendroid.model.shownotes.Episode;
import com.meldedex.noagendroid.model.shownotes.Episodes;
import com.meldedex.noagendroid.request.ImageLoaderRequestFactory;
import com.meldedex.noagendroid.service.ImageLoaderSpiceService;
import com.meldedex.noagendroid.util.Helper;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Locale;

public class EpisodeAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * Starts empty so getCount returns 0 before the first updateEntries call; the array passed in
     * later is kept as is, not copied.
     */
    private Item[] entries = new Item[0];
    private final Context context;
    private final Drawable defaultCoverArt;
    private final Drawable placeholderCoverArt;
    /**
     * Last scroll state seen by onScrollStateChanged. getView reads it to choose cache-only
     * loading during a fling, and leaving a fling triggers the network reload.
     */
    private int lastScrollState = SCROLL_STATE_IDLE;

    // -- Spice fields
    private final SpiceManager spiceManager;
    private final ImageLoaderRequestFactory imageLoaderRequestFactory;

    // -- Constructors
    public EpisodeAdapter(Context context) {
        this.context = context;
        imageLoaderRequestFactory = new ImageLoaderRequestFactory(context);
        // Requests run in the image loader service; the manager started here must be stopped
        // through onDestroy.
        spiceManager = new SpiceManager(ImageLoaderSpiceService.class);
        spiceManager.start(context);

        // The default art is shown when a row has no art link at all, and the placeholder is shown
        // while a request is outstanding.
        defaultCoverArt = context.getResources().getDrawable(R.drawable.default_cover_art);
        placeholderCoverArt = context.getResources().getDrawable(R.drawable.placeholder_cover_art);
    }

    // -- Public methods
    public void updateEntries(Item[] entries) {
        // The array must not be null, because getCount reads its length.
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * Stops the image manager started in the constructor; the owner calls it when it is destroyed.
     */
    public void onDestroy() {
        spiceManager.shouldStop();
    }

    // -- BaseAdapter methods
    @Override
    public int getCount() {
        return entries.length;
    }

    @Override
    public Item getItem(int position) {
        return entries[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // First element is of different type due to new element marker
        return (position == 0) ? 0 : 1;
    }

    /**
     * Two types match the two layouts chosen in getView, so the list only passes back a recycled
     * view of the same kind as the position.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // -- Initialize UI widgets with data from the Item entry
        Item entry = entries[position];
        // Only freshly inflated views get a new ViewMetaData; a recycled view keeps its tag, and
        // the code below reuses it.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            if (position == 0) {
                convertView = inflater.inflate(R.layout.listview_new_episode, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.listview_episode, parent, false);
            }
            ViewMetaData viewMetaData = new ViewMetaData(convertView, entry.getEpisodeNumber());
            convertView.setTag(viewMetaData);
        }

        // -- Set values from feed
        TextView titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
        titleLabel.setText(entry.getTitle());
        TextView episodeNumberLabel = (TextView) convertView.findViewById(R.id.episodeNumberLabel);
        episodeNumberLabel.setText(String.valueOf(entry.getEpisodeNumber()));
        TextView pubDateLabel = (TextView) convertView.findViewById(R.id.pubDateLabel);
        // Upper-casing with a fixed locale keeps the date text independent of the device language.
        pubDateLabel.setText(Helper.toDateString(entry.pubDate).toUpperCase(Locale.US));

        // -- Image
        ViewMetaData viewMetaData = (ViewMetaData) convertView.getTag();
        // Reset before any request so a recycled row never shows the previous episode's art. EMPTY
        // marks the row for the end-of-fling pass.
        viewMetaData.image.setImageDrawable(placeholderCoverArt);
        viewMetaData.imageState = ImageState.EMPTY;

        String albumArtLink = getAlbumArtLink(entry);

        if (albumArtLink != null) {
            // While flinging no requests over network, just pick cache item
            boolean cacheOnly = (lastScrollState == SCROLL_STATE_FLING);
            if (cacheOnly) {
                executeImageRequest(entry.getEpisodeNumber(), albumArtLink, viewMetaData, true);
            } else {
                executeImageRequest(entry.getEpisodeNumber(), albumArtLink, viewMetaData, false);
            }
        } else {
            // With no link, the row is marked complete so the end-of-fling pass skips it. Clearing
            // pendingRequest makes any late reply for the episode previously shown here be
            // ignored.
            viewMetaData.imageState = ImageState.LOADING_COMPLETE;
            viewMetaData.image.setImageDrawable(defaultCoverArt);
            viewMetaData.pendingRequest = null;
        }

        return convertView;
    }

    /**
     * The row's art link, read by getView and again at the end of a fling.
     */
    private String getAlbumArtLink(Item entry) {
        String albumArtLink = entry.getAlbumArtLink();

        // Episode does not have album art, try to find one in shownotes
        if (albumArtLink == null) {
            // Falls back to the show notes entry for the same episode number; if none exists the
            // link stays null.
            Episode e = Episodes.instance().getEpisode(entry.getEpisodeNumber());
            if (e != null)
                albumArtLink = e.albumArtLink;
        }
        return albumArtLink;
    }

    /**
     * The request is stored on the row before it is sent, because the listener captures
     * pendingRequest when it is built and later compares against it. The cache-only path reads by
     * the request's cache key and duration and never touches the network.
     */
    private void executeImageRequest(int id, String imageUrl, ViewMetaData viewMetaData, boolean cacheOnly) {
        viewMetaData.pendingRequest = imageLoaderRequestFactory.create(imageUrl);
        BitmapRequestListener requestListener = new BitmapRequestListener(viewMetaData);
        if (cacheOnly) {
            viewMetaData.imageState = ImageState.LOADING_CACHE_ONLY;
            spiceManager.getFromCache(viewMetaData.pendingRequest.getResultType(), viewMetaData.pendingRequest.getRequestCacheKey(), viewMetaData.pendingRequest.getCacheDuration(), requestListener);
        } else {
            viewMetaData.imageState = ImageState.LOADING_WITH_NETWORK;
            spiceManager.execute(viewMetaData.pendingRequest, requestListener);
        }
    }

    // -- OnScrollListener methods
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Only the step out of a fling triggers the reload. For example, after a fling stops with
        // rows 10 to 17 visible, start is 10, end is 17, numVisible is 8, and children 0 to 7 map
        // to adapter positions 10 to 17.
        if (scrollState != SCROLL_STATE_FLING && lastScrollState == SCROLL_STATE_FLING) {
            int start = absListView.getFirstVisiblePosition();
            int end = absListView.getLastVisiblePosition();
            int numVisible = end - start + 1;

            for (int count = 0; count < numVisible; ++count) {
                int adapterItemPosition = start + count;
                // getChildAt counts from the first visible child, so it takes count rather than
                // the adapter position.
                View visibleItem = absListView.getChildAt(count);
                ViewMetaData viewMetaData = (ViewMetaData) visibleItem.getTag();

                // Rows still EMPTY, such as those where a cache lookup returned nothing, and rows
                // still waiting on a cache-only read are sent again over the network. Rows already
                // loading over the network or complete are left alone.
                boolean image = viewMetaData.imageState == ImageState.EMPTY;
                boolean cacheOnly = viewMetaData.imageState == ImageState.LOADING_CACHE_ONLY;

                if (image || cacheOnly) {
                    executeImageRequest(entries[adapterItemPosition].getEpisodeNumber(), getAlbumArtLink(entries[adapterItemPosition]), viewMetaData, false);
                }
            }
        }

        // Stored after the check so that the comparison above sees the previous state.
        lastScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Binds one request to one row. The request captured at construction is checked on every reply
     * against the row's current pendingRequest.
     */
    private class BitmapRequestListener implements RequestListener<Bitmap> {

        private final ViewMetaData target;
        private final CachedSpiceRequest<Bitmap> request;

        public BitmapRequestListener(ViewMetaData target) {
            this.target = target;
            request = target.pendingRequest;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A row recycled since this request was made waits for its own request instead.
            if (target.pendingRequest != request) {
                return;
            }
            target.imageState = ImageState.LOADING_COMPLETE;
            target.image.setImageResource(R.drawable.default_cover_art);
        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            if (target.pendingRequest != request) {
                return;
            }
            // A null result leaves the placeholder in place and sets EMPTY, so the next
            // end-of-fling pass fetches it over the network.
            if (bitmap == null) {
                target.imageState = ImageState.EMPTY;
            } else {
                target.imageState = ImageState.LOADING_COMPLETE;
                target.image.setImageBitmap(bitmap);
            }
            // Clearing the pending request means that any further reply carrying this same request
            // fails the check above.
            target.pendingRequest = null;
        }
    }

    /**
     * EMPTY and LOADING_CACHE_ONLY are the states the end-of-fling pass retries over the network.
     */
    private enum ImageState {
        EMPTY,
        LOADING_WITH_NETWORK,
        LOADING_CACHE_ONLY,
        LOADING_COMPLETE
    }

    /**
     * Per-row state kept in the row view's tag and shared between getView, the scroll handler and
     * the request listener.
     */
    private class ViewMetaData {
        public int episodeNumber;
        public ImageState imageState;
        public ImageView image;
        public CachedSpiceRequest<Bitmap> pendingRequest;

        public ViewMetaData(View itemView, int episodeNumber) {
            image = (ImageView) itemView.findViewById(R.id.imgIcon);
            this.episodeNumber = episodeNumber;
        }
    }
}
