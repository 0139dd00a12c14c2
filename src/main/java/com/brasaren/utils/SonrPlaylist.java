/*
 * Wraps the members of one MediaStore playlist on the external volume. Reads go through one lazily
 * opened cursor over the members, sorted by ascending play order: moveTo picks a row, and the
 * column getters read from that row without moving it. add and the delete methods write through
 * the content resolver to the same members URI. Calling flush closes the cursor, and the next
 * cursor-based call re-queries, so rows written since then become visible. Every method catches
 * its own exceptions, logs them, and returns false, -1 or null instead.
 */
package com.brasaren.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.brasaren.dock.SonrLog;

public class SonrPlaylist {
		
	private static final String TAG                 = SonrPlaylist.class.getSimpleName();
    private ContentResolver resolver                = null;
	/**
	 * Playlist row id, used to build the members URI and to look up the name.
	 */
	private long id                                 = -1;
	/**
	 * Cached playlist name; null means getName has to query for it.
	 */
	private String name                             = null;
	private Uri uri                                 = null;
	/**
	 * Shared by moveTo and every per-row getter; it stays open until flush.
	 */
	private Cursor cursor                           = null;
	
    public SonrPlaylist(Context context,long id,String name) {
    	this.init(context, id);
    	// Assigned after init because init resets name to null; swapping these two lines would
    	// lose the given name.
    	this.name = name;
	}

    public SonrPlaylist(Context context,long id) {
    	this.init(context, id);
	}
    
    private void init(Context context, long id) {
    	try {
    		this.id 		= id;
    		// All member queries, inserts and deletes in this class go through this per-playlist
    		// URI.
    		this.uri 		= MediaStore.Audio.Playlists.Members.getContentUri("external",id);
    		this.resolver 	= context.getContentResolver();
    		this.name 		= null;
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage()); 
    	}   	
    }

    /**
     * Projection order matters, because getId reads column 0 and so relies on _ID being first.
     * Sorting by PLAY_ORDER ascending makes position 0 the first track to play. If the query
     * throws, cursor stays null, and later calls fail inside their own catch and return their
     * default.
     */
    private void openCursor() {
		try {
			this.cursor = resolver.query(this.uri, new String[] {MediaStore.Audio.Playlists.Members._ID,
																 MediaStore.Audio.Playlists.Members.TITLE,
																 MediaStore.Audio.Playlists.Members.DURATION,
																 MediaStore.Audio.Playlists.Members.PLAY_ORDER,
																 MediaStore.Audio.Playlists.Members.DATA,
																 MediaStore.Audio.Playlists.Members.AUDIO_ID 
																},null,null,MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
		} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage()); 
		}
    }
    
    /**
     * Nulling the field after closing is what makes the next moveTo or getter re-open a fresh
     * query, for example after add or a delete.
     */
    public final void flush() {
		if(this.cursor != null) {
			this.cursor.close();
			this.cursor = null;
		}
    }
    
    /**
     * id is an audio id from the audio table, not a member row id, and order becomes the member's
     * PLAY_ORDER. Nothing checks for duplicates. The result shows only whether insert threw, and
     * the open cursor is not refreshed.
     */
    public final boolean add(long id, long order) {
    	boolean result = false;
    	try {
    		ContentValues cv = new ContentValues();
    		cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, 	id);
    		cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 	order);    		
    		this.resolver.insert(this.uri, cv);
    		result = true;
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage()); 
    	}
    	return result;
    }
    
    /**
     * moveToPosition returns false for a negative position or one at or past the row count. So
     * looping i = 0, 1, 2... until false visits every member exactly once.
     */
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
    
    /**
     * Matches the member row _ID (the value getId returns), not the audio id. For example, id 42
     * deletes where _id = '42'.
     */
    public final boolean deleteTrackById(int id) {
    	boolean result = false;
    	try {
    		String selection       = MediaStore.Audio.Playlists.Members._ID + "=?";
    		String[] selectionArgs 	   = new String[1];
    		selectionArgs[0] = Integer.toString(id);
    		this.resolver.delete(this.uri, selection, selectionArgs);
    		result = true;
    	} catch(Exception e) {
    		SonrLog.e(TAG,"unexpected error: "+e.getMessage());
    	}
    	return result;
    }
    
    /**
     * A null selection removes every member row under this playlist's URI.
     */
    public final boolean deleteAllTracks() {
    	boolean result = false;
    	try {
    		this.resolver.delete(this.uri, null, null);
    		result = true;
    	} catch(Exception e) {
    		SonrLog.e(TAG,"unexpected error: "+e.getMessage());
    	}
    	return result;    	
    }
    
    /**
     * Returns the cached name without a query. Otherwise it looks the playlist up by id and
     * accepts the answer only when exactly one row matches. A non-null name found this way is
     * cached for later calls.
     */
    public final String getName() {
    	String result = null;
    	if(this.name != null) {
    		result = this.name;
    	} else {
    		try {
	    		String where 			= MediaStore.Audio.Playlists._ID + "=?";
	    		String[] whereVal 	 	= {Long.toString(this.id) };
	    		Cursor csr = this.resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Playlists._ID,MediaStore.Audio.Playlists.NAME},where,whereVal,null);
	    		if(csr != null && csr.getCount() == 1) {
	    			csr.moveToFirst();
	    			result = csr.getString(csr.getColumnIndex(MediaStore.Audio.Playlists.NAME));
	    			csr.close();
	    			if(result != null) {
	    				this.name = result;
	    			}
	    		}	    		
			} catch(Exception e) {
				SonrLog.e(TAG, "unexpected error: " + e.getMessage());
			}
    	}
    	return result;
    }
    
    /**
     * Like the other per-row getters, this reads the row the last moveTo selected. It opens the
     * cursor if needed but does not position it.
     */
    public final long getAudioId() {
    	long result = -1;
    	try {
    		if(this.cursor == null) this.openCursor();
    		result = this.cursor.getLong(this.cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage());
    	}
    	return result;
    }

    public final long getPlayOrder() {
    	long result = -1;
    	try {
    		if(this.cursor == null) this.openCursor();
    		result = this.cursor.getLong(this.cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage());
    	}
    	return result;
    }
    
    public final long getDuration() {
    	long result = -1;
    	try {
    		if(this.cursor == null) this.openCursor();
    		result = this.cursor.getLong(this.cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION));
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage());
    	}
    	return result;    	
    }
    
    public final String getTitle() {
    	String result = null;
    	try {
    		if(this.cursor == null) this.openCursor();
    		result = this.cursor.getString(this.cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE));
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage());
    	}
    	return result;    	
    }
    
    public final String getPath() {
    	String result = null;
    	try {
    		if(this.cursor == null) this.openCursor();
    		result = this.cursor.getString(this.cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage());
    	}
    	return result;    	
    }

    /**
     * Column 0 is the member _ID, because of the projection order in openCursor. This is the value
     * deleteTrackById expects.
     */
    public final int getId() {
    	int result = -1;
    	try {
    		if(this.cursor == null) this.openCursor();
    		result = this.cursor.getInt(0);
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage());
    	}
    	return result;    	
    }
    
    /**
     * Number of members as of the moment the cursor was opened.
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
    
    /**
     * Uses its own short-lived cursor sorted by descending play order, so the first row holds the
     * highest value, and the shared cursor is left untouched. For example, orders 1, 2 and 5 give
     * 5. An empty playlist or a null cursor gives 0; only an exception gives -1.
     */
    public final long getLastPlayOrder() {
    	long result = -1;
        String[] PROJECTION_PLAYLISTMEMBERS_PLAYORDER = {MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Playlists.Members.PLAY_ORDER};
    	try {
    		Cursor cus = resolver.query(this.uri,PROJECTION_PLAYLISTMEMBERS_PLAYORDER,null,null,MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC ");
			int order = 0;
			if(cus != null) {
				if(cus.moveToFirst()) {
					order = cus.getInt(cus.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));									
				}
				cus.close();
			}
    		result = order; 
    	} catch(Exception e) {
    		SonrLog.e(TAG, "unexpected error: " + e.getMessage());
    	}
    	return result;    	    	
    }    
}
