/*
 * Adapts a Playlist to a ListView. The setters replace the playlist or cache store and call
 * notifyDataSetChanged so visible rows rebind, and getView fills a recycled or newly inflated row
 * from the track at that position.
 */
package com.mivorio.dev274283.app265001;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track: its title, bold for the current track, and its cache state while a cache
 * store is set and knows the track.
 */
final class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private Playlist playlist;
    private CacheStore cacheStore;

    PlaylistAdapter(Context context, Playlist playlist, CacheStore cacheStore) {
        this.context = context;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist gives zero rows, so the list never calls getView, which reads the
        // playlist without a check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when tracks move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // attachToRoot is false because the ListView adds the row itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);
        AudioItem item = playlist.getItem(position);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        title.setText(item.getDisplayTitle());
        // Both styles are set because a recycled row may still be bold from the track it showed
        // before.
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        TextView status = (TextView) row.findViewById(android.R.id.text2);
        // GONE, not just empty text, so a recycled row neither shows another track's state nor
        // keeps that space.
        if (cacheStore != null && cacheStore.contains(item.getId())) {
            status.setText(cacheStore.getStatus(item.getId()).getLabel(context));
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.GONE);
        }
        return row;
    }
}
