/*
 * Shows a dialog listing playlists, remembers the tapped row, and reports it to a caller-supplied
 * listener when the save or cancel button is clicked. The constructor stores the context, the
 * listener and a resource id array. onCreate inflates the layout, attaches
 * PlaylistPickerListAdapter to the list and registers the dialog as click handler for the list and
 * both buttons. onItemClick records the position, and onClick passes it to the listener and then
 * dismisses the dialog. The ids array needs at least eight entries in the order described below.
 */
package com.brasaren.widget.playlistpicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasaren.dock.SonrLog;
import com.brasaren.widget.interfaces.ISonrDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Define a dialog to pick a playlist.
 *
 */
public class PlaylistPickerDialog extends Dialog
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG= PlaylistPickerDialog.class.getSimpleName();

    //*****************************************************************************
    //*****************************************************************************
    //*****************       VARIABLES
    //*****************************************************************************
    //*****************************************************************************

    /*
     * Resource ids: 0 dialog layout, 1 item layout, 2 save button, 3 cancel button,
     * 4 playlist text, 5 duration text, 6 songs text, 7 playlist list
     */
    private int[] ids;
    public Context context;

    //****************  CLICK MANAGEMENT
    private ISonrDialog.OnClickListener clickListener;

    //****************  ELEMENT OF THE INTERFACE *********************

    private TextView saveBtn, cancelBtn;

    private ListView playlistTable;

    /**
     * Stays 0 until a row is tapped, so pressing save with no row tapped reports position 0.
     */
    private int selectedPlaylist;


    //*****************************************************************************
    //*****************************************************************************
    //*****************       CONSTRUCTOR
    //*****************************************************************************
    //*****************************************************************************

    /**
     * Constructor for the class PlaylistPickerDialog
     *
     * @param context   Context linked to this object
     * @param ids       resource ids used by the dialog
     * @param onClick   listener called when a button is clicked
     */
    public PlaylistPickerDialog(Context context, int[] ids, ISonrDialog.OnClickListener onClick) {
        super(context);
        this.context = context;
        this.clickListener = onClick;
        this.ids = ids;
    }

    //*****************************************************************************
    //*****************************************************************************
    //*****************       PUBLIC FCT
    //*****************************************************************************
    //*****************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this must
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ids[0]);

        // Any exception here is only logged and onCreate returns normally, so the steps after the
        // failing one are skipped and their views stay unwired.
        try {

            // Set Playlist Picker information in the dialog

            playlistTable = (ListView) findViewById(ids[7]);
            // The adapter reads its three text ids in this order: name (ids[4]), duration (ids[5])
            // and song count (ids[6]); ids[1] is the layout inflated for each row.
            playlistTable.setAdapter(new PlaylistPickerListAdapter(context,
                    ids[1],
                    new int[] {ids[4],
                            ids[5],
                            ids[6]
                    }));
            playlistTable.setOnItemClickListener(this);

            // connect buttons to the xml

            saveBtn = (TextView) findViewById(ids[2]);
            saveBtn.setOnClickListener(this);
            cancelBtn = (TextView) findViewById(ids[3]);
            cancelBtn.setOnClickListener(this);


        } catch(Exception err) {
            SonrLog.e(TAG, "unexpected error: " + err.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only records the position; the listener hears nothing until a button is clicked.
        selectedPlaylist= position;
    }
    //*****************************************************************************
    //*****************************************************************************
    //*****************       INTERFACE View.OnClickListener
    //*****************************************************************************
    //*****************************************************************************

    /**
     * {@inheritDoc}
     */
    public void onClick(View v) {
        int id= v.getId();

        // Holds exactly one Integer, the selected position, for both save and cancel.
        List<Integer> al= new ArrayList<Integer>();

        al.add(selectedPlaylist);

        // A click from any view other than the two buttons matches neither branch, so it neither
        // notifies the listener nor dismisses the dialog.
        if ( id == ids[2]) {
            clickListener.onClick(context, 0, ISonrDialog.BUTTON_POSITIVE, al);
            // The dialog is dismissed only after the listener returns, so the listener runs while
            // the dialog is still showing.
            leave();
        } else if (id == ids[3]) {
            clickListener.onClick(context, 0, ISonrDialog.BUTTON_NEGATIVE, al);
            leave();
        }
    }

    private void leave() {
        dismiss();
    }
}
