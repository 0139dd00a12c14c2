package com.brasaren.widget.dragdroplist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brasaren.dock.SonrLog;
import com.brasaren.utils.SonrViewUtils;

/**
 * ListView whose rows can be dragged to a new position. A drag is armed by touching down left of
 * touchX or by a long press anywhere. A translucent picture of the row then follows the finger in
 * its own window.
 */
public class DragDropListView extends ListView {
    private static final String TAG= DragDropListView.class.getSimpleName();

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    /**
     *  Current position of the dragged item
     */
    private int stopItem=-1;

    /**
     *  View of the current position of the dragged item
     */
    private View stopView;

    /**
     * Width in pixels of the drag zone from the left edge. It starts at 200 and only ever shrinks.
     */
    private int touchX=200;

    /**
     * true when a drag operation is allowed or in progress
     */
    private boolean bDragEnabled;

    /**
     * false when a drag operation has not yet been started
     */
    private boolean bDragStarted;

    /**
     * Distance between top of the item view and touch point
     */
    int mDragPointOffset;		//Used to adjust drag view location
    ImageView mDragView;

    /**
     * Set when a drag starts to two thirds of the row height. A touch within this many pixels of
     * the top or bottom edge scrolls the list.
     */
    private int scrollThreshold;

    /**
     *  Gesture detector to detect long press event
     */
    private final GestureDetector gestureDetector= new GestureDetector(
        getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override public void onLongPress(MotionEvent e) {
                bDragEnabled=true;
            }
    });

    /**
     * Listener to complete drag operation
     */
    private DragDropListListener listener;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        final int position_x= (int) ev.getX();
        final int point_y = (int) ev.getY();

        /* check if the touch point is on the left side to activate drag operation */
        if (action == MotionEvent.ACTION_DOWN && position_x < touchX) {
            bDragEnabled=true;
        }

        boolean onTouch= false;

        /* true when the drag operation was enabled by a long press */
        boolean armedByLongPress= false;

        /* if the drag operation has not yet been started -> check if it can be started */
        if (bDragEnabled == false) {
            gestureDetector.onTouchEvent(ev);

            if (bDragEnabled == true) {
                // A long press arms the drag wherever the finger is, so the zone check below must
                // not disarm it.
                armedByLongPress= true;
            }
        }

        /* if the drag operation has not been authorized -> use super class */
        if (bDragEnabled == false) {
                onTouch= super.onTouchEvent(ev);
        /* else handle drag operation */
        } else {
            onTouch= true;
            // pointToPosition gives -1 outside any row; the last tracked row is used instead.
            int position= this.pointToPosition(position_x, point_y);
            View view_current;

            /* check if the item is still visible and keep last valid position */
            if (position == -1) {
                position= stopItem;
                view_current= stopView;
            } else {
                view_current= this.getChildAt(position - this.getFirstVisiblePosition());
            }

            switch(action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if ((bDragStarted == false) && (bDragEnabled == true)) {
                        if (position != -1) {
                            // The row view must be a ViewGroup with at least one child.
                            int width= ((ViewGroup)view_current).getChildAt(0).getWidth();
                            // For example, a first child 60 px wide gives a 90 px zone.
                            width= width * 3 / 2;

                            /* narrow the drag zone to the width of the item's first child */
                            if ((width > 0) && (width < touchX)) {
                                touchX= width;

                                // Once the zone has narrowed, a touch outside it is refused unless
                                // it came from a long press.
                                if ((armedByLongPress == false) && (touchX < position_x)) {
                                    bDragEnabled=false;
                                    break;
                                }
                            }

                            // Computed before prepareToDrag, which uses it. Subtracting the list's
                            // screen offset makes the picture's top match the row's screen top.
                            // For example, list at screen y 100, row top 40, touch y 70: offset =
                            // 30 - 100 = -70, so picture y = 70 + 70 = 140.
                            mDragPointOffset = point_y - view_current.getTop();
                            mDragPointOffset -= ((int)ev.getRawY()) - point_y;

                            // A refusal from the listener or a failure building the picture
                            // disarms the drag.
                            bDragStarted= prepareToDrag(position, point_y, view_current);

                            if (bDragStarted == false) {
                                bDragEnabled=false;
                                break;
                            }

                            // stopItem and stopView track the row under the finger; drag()
                            // compares against them.
                            stopItem= position;
                            stopView= view_current;

                            // x is always 0, so the picture moves only vertically.
                            drag(position, 0, point_y, view_current);
                        }
                    } else {
                        drag(position, 0, point_y, view_current);
                    }
                    break;
                // Any action other than down or move, such as up or cancel, ends the drag.
                default:
                    bDragEnabled=false;
                    bDragStarted=false;
                    // Must run before stopItem and stopView are cleared, because stopDrag reads
                    // them.
                    stopDrag(position, view_current);
                    stopItem=-1;
                    stopView= null;

                break;
            }
        }

        return (onTouch);
    }

    /**
     * Define listener to get drag & drop events
     * @param listener  object which implement listener to get drag & drop events
     */
    public void setListener(DragDropListListener listener) {
        this.listener=listener;
    }

    /**
     * Prepare to drag the item by creating a picture which contains the item (picture linked to the touch point)
     * @param invPoint  Position of the dragged item
     * @param top_y     Position y of the touch point
     * @param view      View of the dragged item
     * @return          true if the drag operation was started
     */
    private boolean prepareToDrag(int invPoint, int top_y, View view) {
        boolean bRetour= false;

        try {
            /* Ask permission to get Drag & Drop events of the object moved */
            if ((listener != null) && (listener.onDragStart(invPoint, view) == false)) {
                return false;
            }

            // For example, a 90 px row gives 60 px.
            scrollThreshold = view.getHeight() * 2 / 3;

            /* Store item picture */
            view.setDrawingCacheEnabled(true);
            Bitmap bm = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            /* Create window parameter to use with window manager to create item picture */
            WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
            mWindowParams.gravity = Gravity.TOP;
            mWindowParams.x = 0;
            // Same formula as drag(), so the picture starts exactly over the row.
            mWindowParams.y = top_y - mDragPointOffset;

            mWindowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mWindowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            // FLAG_NOT_TOUCHABLE lets touches pass through to the list, so onTouchEvent keeps
            // receiving move events.
            mWindowParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE				// Window can't get focus
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE				// Touch doesn't use window
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON			// Keep screen on
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN 			// use full screen
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;			// draw out of the display content of window

            mWindowParams.format = PixelFormat.TRANSLUCENT;
            mWindowParams.windowAnimations = 0;

            Context context = getContext();
            ImageView v = new ImageView(context);
            v.setImageBitmap(bm);

            /* Set alpha (transparency value) to be able to see objects behind */
            SonrViewUtils.setAlpha(v, 0.8f);

            /* Add picture into the window manager */
            WindowManager mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.addView(v, mWindowParams);
            mDragView = v;
            // The real row is hidden so only the floating picture shows it.
            view.setVisibility(View.INVISIBLE);

            bRetour=true;
        } catch(Exception err) {
            /* Error -> Stop Drag & Drop management */
            SonrLog.e(TAG, "unexpected error: " + err.getMessage());
            bRetour=false;
        }

        return(bRetour);
    }

    /**
     * Update drag & drop item picture view
     * @param position  Item position
     * @param x         Position x of the current point
     * @param touch_y   Position y of the current point
     * @param view      Item view
     */
    private void drag(int position, int x, int touch_y, View view) {
        try {
            if (mDragView != null) {

                /* if the drag item can be scrolled up -> scroll it */
                if (touch_y < scrollThreshold / 3) {
                    this.smoothScrollBy(view.getHeight() * -4, 1500);
                } else if (touch_y < scrollThreshold) {
                    this.smoothScrollBy(view.getHeight() * -1, 1000);

                /* if the drag item can be scrolled down -> scroll it */
                } else if (touch_y > this.getHeight() - (scrollThreshold / 3)) {
                    this.smoothScrollBy(view.getHeight() * 4, 1500);
                } else if (touch_y > this.getHeight() - scrollThreshold) {
                    this.smoothScrollBy(view.getHeight() * 1, 1000);
                }

                /* Get data linked to the picture used to move into the window manager */
                WindowManager.LayoutParams mWindowParams = (WindowManager.LayoutParams) mDragView.getLayoutParams();
                mWindowParams.x = x;
                mWindowParams.y = touch_y - mDragPointOffset;

                /* Apply new parameters to the picture used to move into the window manager*/
                WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                mWindowManager.updateViewLayout(mDragView, mWindowParams);

                /* if the drag item has changed position -> update listener */
                if ((position != -1) && (stopItem != position)) {
                    view.setVisibility(View.INVISIBLE);
                    stopView.setVisibility(View.VISIBLE);

                    if (listener != null) {
                        listener.onDragging(stopItem, position, stopView, view);
                    }

                    stopItem=position;
                    stopView=view;
                }
            }
        } catch(Exception err) {
            SonrLog.e(TAG, "unexpected error: " + err.getMessage());
        }
    }

    /**
     * Stop the drag operation by removing picture of the drag item
     * @param position  Stop position
     * @param view      Item view stop
     */
    private void stopDrag(int position, View view) {
        try {
            if (mDragView != null) {
                // Shows the row hidden during the drag, and also the row under the drop point when
                // it differs.
                stopView.setVisibility(View.VISIBLE);
                if (stopItem != position) {
                    view.setVisibility(View.VISIBLE);
                }

                mDragView.setVisibility(View.GONE);
                WindowManager wm = (WindowManager)getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(mDragView);
                // Releases the bitmap held by the picture.
                mDragView.setImageDrawable(null);
                mDragView = null;

                // The listener is told only after the picture window is removed.
                if (listener != null) {
                    listener.onDragStop(stopItem, position, stopView, view);
                }
            }
        } catch(Exception err) {
            SonrLog.e(TAG, "unexpected error: " + err.getMessage());
        }
    }
}
