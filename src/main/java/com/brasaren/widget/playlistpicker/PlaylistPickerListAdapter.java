package com.brasaren.widget.playlistpicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brasaren.utils.SonrHelpers;
import com.brasaren.utils.SonrPlaylistAll;

/**
 * Adapter used to match a playlist to the layout and the sonr data
 */
public final class PlaylistPickerListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int itemLayout;
    private int[] ids;
    /**
     * Playlist data is created once in the constructor and is not refreshed by this adapter.
     */
    private SonrPlaylistAll spa;

    /**
     * Constructor for the PlaylistPickerListAdapter
     * @param context       Context linked to this object
     * @param itemLayout    Layout of each item of the list
     * @param ids           ids of the name, duration and song count texts
     */
    public PlaylistPickerListAdapter(Context context, int itemLayout, int[] ids) {
        this.inflater= LayoutInflater.from(context);
        this.itemLayout=itemLayout;
        this.ids=ids;

        spa= new SonrPlaylistAll(context);
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return spa.getCount();
    }

    /**
     * {@inheritDoc}
     */
    public Object getItem(int position) {
        // Always null; getView reads its data straight from spa.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only create new view if the convertView not usable
        if (convertView == null) {
            // Inflated without a parent, so the layout's root layout parameters are not applied.
            convertView = inflater.inflate(itemLayout, null);
        }

        ((TextView)convertView.findViewById(ids[0])).setText(spa.getName(position));
        ((TextView)convertView.findViewById(ids[1])).setText(SonrHelpers.durationToHMS(spa.getDuration(position)));
        ((TextView)convertView.findViewById(ids[2])).setText(Integer.toString(spa.getCount(position)));

        return convertView;
    }
}
