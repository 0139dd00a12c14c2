package com.brasaren.widget.dragdroplist;

import android.view.View;

/**
 *  Helper implemented by the adapter to manage view updating
 */
public interface DragDropListAdapterHelper {
    /**
     * Return the number of items contained in the list
     *
     * @return  count of the items
     */
    public int getCount();

    /**
     * Return the object associated with a specific item in the list
     *
     * @param position  position of the itme
     * @return  object which contains the data to display
     */
    public Object getItem(int position);

    /**
     *  Update the view required to display an item
     *
     * @param view  View created or to update
     * @param b     object which contains data to display
     * @param bNew  true if the view was created
     */
    public void updateView(View view, Object b, boolean bNew);
}
