package com.brasaren.widget.dragdroplist;

import android.view.View;

/**
 *  Listener implemented to manage the drag & drop operation
 */
public interface DragDropListListener {
    /**
     * Called when a drag operation is about to start
     * @param from          Position of the item moved
     * @param fromView      View of the item moved
     * @return              true if the drag operation can be started, false else
     */
    public boolean onDragStart(int from, View fromView);

    /**
     * Called when a drag operation is in progress
     * @param prev          Position of the previous item moved
     * @param current       Position of the current item moved
     * @param prevView      View of the previous item moved
     * @param currentView   View of the current item moved
     */
    public void onDragging(int prev, int current, View prevView, View currentView);

    /**
     * Called when a drag operation is stopped
     * @param prev          Position of the previous item moved
     * @param final_pos     Final position of the item moved
     * @param prevView      View of the previous item moved
     * @param currentView   View of the current item moved
     */
    public void onDragStop(int prev, int final_pos, View prevView, View currentView);
}
