/*
 * Lists every playlist on the external volume through one lazily opened cursor sorted by name.
 * Position-based getters move that shared cursor to the requested row before reading, so each call
 * changes the current row. Member counts and total durations come from a temporary SonrPlaylist
 * built for one playlist id and flushed afterwards. As in SonrPlaylist, exceptions are logged and
 * turned into -1 or null.
 */
package com.brasaren.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.brasaren.dock.SonrLog;

public class SonrPlaylistAll {

	private static final String TAG 	= SonrPlaylistAll.class.getSimpleName();
	private Context context             = null;
	private Cursor cursor               = null;
	private ContentResolver resolver    = null;
	
    public SonrPlaylistAll(Context context) {
    	this.context 	= context;
    	this.resolver 	= context.getContentResolver();
	}
    
    private void openCursor() {
		try {
			// LOWER makes the order case-insensitive. _ID is placed first because getId and
			// getCount(int) read column 0.
			this.cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Playlists._ID,MediaStore.Audio.Playlists.NAME},null,null,"LOWER(" + MediaStore.Audio.Playlists.NAME + ") ASC");
		} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage()); 
		}
    }
       
    /**
     * Returns the shared cursor itself, so it becomes unusable after flush.
     */
    public Cursor getCursor() {
		if(this.cursor == null) {
			this.openCursor();
		}    	
		return this.cursor;
    }
    
    public final void flush() {
		if(this.cursor != null) {
			this.cursor.close();
			this.cursor = null;
		}
    }
    
    public final boolean moveTo(int position) {
    	boolean result = false;
		try {
			if(this.cursor == null) {
				this.openCursor();
			}
			result = (this.cursor.moveToPosition(position));
		} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage()); 
		}
    	return result;
    }
    
    public final long getDuration(int position) {
    	long result = -1;
    	try {
    		result = this.getDurationById(this.getId(position));
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage());
     	}
    	return result;
    }
    
    /**
     * Walks the temporary playlist from position 0 until moveTo fails, adding up each member's
     * duration. For example, members of 180000 and 240000 give 420000, and an empty playlist gives
     * 0.
     */
    public final long getDurationById(int id) {
    	long result = -1;
    	try {
    		result = 0;
    		SonrPlaylist sp = new SonrPlaylist(this.context, id);
    		int i = 0;
    		while(sp.moveTo(i++)) {
    			result += sp.getDuration(); 
    		}
    		sp.flush();
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage());
    		result = -1;
    	}
    	return result;    	
    }
    
    public final String getName(int position) {
    	String result = null;
    	try {
    		this.moveTo(position);
    		result = this.cursor.getString(this.cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage());
    	}
    	return result;
    }

    public final int getId(int position) {
    	int result = -1;
    	try {
    		this.moveTo(position);
    		result = this.cursor.getInt(0);
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage());
    	}
    	return result;
    }

    /**
     * Scans positions from 0 upward. It stops at a match, or when getId returns -1 once the
     * position runs past the last row. For example, with ids 7, 3, 9 a search for 3 returns 1, and
     * a search for 5 reaches index 3 and returns -1. The shared cursor is left on the last
     * position checked.
     */
    public final int getIndexById(int id) {
    	int index  = 0;
    	int result = -1;
    	while(true) {
    		int id2compare = this.getId(index);
    		if(id2compare == id) {
    			result = index;
    			break;
    		}
    		if(id2compare == -1) {
    			break;
    		}
    		index++;
    	}
    	return result;
    }
    
    /**
     * Member count of the playlist at this position, read from the playlist id in column 0.
     */
    public final int getCount(int position) {
    	int result = -1;
    	try {
    		this.moveTo(position);
    		SonrPlaylist sp = new SonrPlaylist(this.context,this.cursor.getInt(0));
    		result = sp.getCount();
    		sp.flush();
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage());
    	}
    	return result;
    }    
    
    /**
     * Number of playlists, not members.
     */
    public final int getCount() {
    	int result = -1;
    	try {
    		if(this.cursor == null) this.openCursor();
    		result = this.cursor.getCount();
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage());
    	}
    	return result;    	
    }

}
