package com.brasaren.widget.interfaces;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

/**
 * Callbacks declaration used by dialogs to handle click events.
 */
public interface ISonrDialog {
    /**
     *  Provide access to last current played cursor.
     */
    public interface OnGetCursor {
        /**
         * Get current cursor by name.
         *
         * @param name  cursor name
         * @return      cursor
         */
        public Cursor getCurrentCursor(String name);
    }

    //*******************  WIDGET DIALOG MANAGMENT ****************

    /**
     * Interface definition for a callback to be invoked when a view is clicked
     */
    public interface OnClickListener {
        /**
         * Called when a button is clicked.
         *
         * @param context       Context of the dialog that received the click
         * @param from          origin of the click
         * @param which         The button that was clicked (e.g.
        *         {@link ISonrDialog#BUTTON_POSITIVE})
         * @param properties    list of properties
         */
        void onClick(Context context, int from, int which, List<?> properties);
    }

    /**
     * Interface definition for a callback to be invoked when a dialog item is clicked
     */
    public interface OnItemClickListener {
        /**
         * Called when an item is clicked.
         *
         * @param context       Context of the dialog that received the click
         * @param item_selected position  of the item clicked
         * @param new_position  new position  of the item clicked
         * @param bInfoItem     whether the click was on an information item
         */
        void onClick(Context context, int item_selected, int new_position, boolean bInfoItem);
    }

    /**
     * Identifier of the button that was clicked.
     */
    public static final int BUTTON_POSITIVE = 0x100;
    /**
     * PlaylistPickerDialog sends BUTTON_POSITIVE for save and BUTTON_NEGATIVE for cancel as the
     * which argument, with a one-element list holding the selected position.
     */
    public static final int BUTTON_NEGATIVE = 0x101;
    public static final int BUTTON_NEUTRAL = 0x102;
}
