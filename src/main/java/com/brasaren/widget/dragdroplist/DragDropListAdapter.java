package com.brasaren.widget.dragdroplist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter that hands count, items and view binding to a DragDropListAdapterHelper; it holds no
 * data of its own.
 */
public final class DragDropListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int itemLayout;
    private DragDropListAdapterHelper helper;

    /**
     * Constructor for the DragDropListAdapter
     * @param context       Context linked to this object
     * @param itemLayout    Layout of each item of the list
     * @param helper        helper object
     */
    public DragDropListAdapter(Context context, int itemLayout, DragDropListAdapterHelper helper) {
        this.inflater= LayoutInflater.from(context);
        this.itemLayout=itemLayout;
        this.helper=helper;
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return helper.getCount();
    }

    /**
     * {@inheritDoc}
     */
    public Object getItem(int position) {
        return helper.getItem(position);
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position) {
        // Ids are positions, so they change when a row moves.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled(int position)  {
        // Every row reports itself disabled, so the list gives no item click or selection for
        // rows, though areAllItemsEnabled still returns true.
        return false;
   }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Tells the helper whether the view is freshly inflated, so one-time setup can be done
        // only then.
        boolean bCreate= false;

        // Only create new view if the convertView not usable
        if (convertView == null) {
            bCreate= true;
            convertView = inflater.inflate(itemLayout, null);
        }

        // Update view
        helper.updateView(convertView, getItem(position), bCreate);

        return convertView;
    }
}
