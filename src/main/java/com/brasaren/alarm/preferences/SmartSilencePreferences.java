/*
 * Keeps smart-silence groups as bits in one int preference, SsGroupMap, with bit i set when group
 * index i (0 to 15) is enabled. Indexes 0 to 4 and 15 are built-in groups whose names come from
 * string resources. Indexes 5 to 14 are user groups that can be toggled and renamed, with names
 * and SMS texts saved under keys that have the index appended. Three numberings are converted into
 * one another: index, id (index plus 10, with 15 mapped to 0x8000), and list position, which puts
 * the first five built-ins at positions 0 to 4 and then each enabled group after them in index
 * order. The static totalGroups caches the enabled count in memory, and the enable and disable
 * methods keep it in step.
 */
package com.brasaren.alarm.preferences;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrLog;
import com.brasaren.dock.SonrPreferences;

public class SmartSilencePreferences {
	/**
	 * The map uses 16 bits, so indexes run from 0 to 15.
	 */
	private static final int MAX_GROUPS = 16;
	private static final String TAG = SmartSilencePreferences.class.getSimpleName();
	/**
	 * A value of 0 means the count has not been computed. It lives only in memory, not in
	 * preferences.
	 */
	private static int totalGroups = 0;
	
	/**
	 * Bit map of enabled smart silence groups
	 */
	private static void setGroupMap(int groupMap) {
		SonrPreferences.savePreference(AlarmApplication.ctx, "SsGroupMap", groupMap);
	}
	
	private static int getGroupMap() {
		// The default 0x8000 | 0x001F (0x801F) sets bits 0 to 4 and 15, so every built-in group
		// starts enabled and every user group starts disabled.
		return SonrPreferences.getPreference(AlarmApplication.ctx, "SsGroupMap", 0x8000 | 0x001F);
	}
		
	public static void enableGroup(final int groupIndex) {
	    
	    // Only user indexes 5 to 14 can be toggled; any other index returns without a change.
	    if (groupIndex < 5 || groupIndex >= 15) 
	        return;
	    
	    int groupMap = getGroupMap();  
	    // a zero count is not cached yet and gets computed on demand
	    if (totalGroups != 0 && (groupMap & (1 << groupIndex)) == 0)
	        totalGroups ++;
		groupMap = groupMap | (1 << groupIndex);
		setGroupMap(groupMap);
	}
	
	public static void disableGroup(final int groupIndex) {
	    
	    if (groupIndex < 5 || groupIndex >= 15) 
            return;
	    
        int groupMap = getGroupMap();	    
        // The cached count falls only when the bit was set before, which matches the check in
        // enableGroup.
        if (totalGroups != 0 && (groupMap & (1 << groupIndex)) != 0)
            totalGroups --;
        groupMap = groupMap & (~(1 << groupIndex));
        setGroupMap(groupMap);
	}
	
	public static boolean isGroupEnabled(final int groupIndex) {
	    
	    // Unlike the setters, this accepts every index from 0 to 15, built-ins included.
	    if (groupIndex < 0 || groupIndex >= MAX_GROUPS)
	        return false;

	    int groupMap = getGroupMap();  
		return (groupMap & (1 << groupIndex)) != 0;
	}
	
	public static void setGroupName(int groupIndex, String groupName) {
	    
	    // Names are stored only for user indexes; built-in names always come from resources.
	    if (groupIndex < 5 || groupIndex >= 15) 
            return;
	    
	    String key = "SsGroupName" + groupIndex;
	    SonrPreferences.savePreference(AlarmApplication.ctx, key, groupName);
	}
	
	public static String getGroupName(int groupIndex) {
	    
	    // Indexes 0 to 4 and 15 get fixed resource strings, and indexes 5 to 14 read the saved
	    // name.
	    if (groupIndex < 0 || groupIndex > 15)
	        return null;
	    
	    String groupName;
		switch (groupIndex) {
		case 0:
			groupName =  AlarmApplication.ctx.getString(R.string.always_ring);
			break;
		case 1:
			groupName =  AlarmApplication.ctx.getString(R.string.never_ring);
			break;
		case 2:
		    groupName =  AlarmApplication.ctx.getString(R.string.friends);
		    break;
		case 3:
		    groupName =  AlarmApplication.ctx.getString(R.string.family);
		    break;
		case 4:
		    groupName =  AlarmApplication.ctx.getString(R.string.coworkers);
		    break;
		case 15:
		    groupName =  AlarmApplication.ctx.getString(R.string.blacklist);
		    break;
		default:
		    String key = "SsGroupName" + groupIndex;
		    // A user group whose name was never saved yields an empty string.
		    groupName = SonrPreferences.getPreference(AlarmApplication.ctx, key, "");
		}
		return groupName;
	}
	
	public static void setGroupSms(int groupIndex, String groupSms) {
	    
	    // Indexes 0 and 1 have no SMS text. There is no upper bound, so any index of 2 or more is
	    // stored.
	    if (groupIndex < 2) 
            return;
	    
	    String key = "SsGroupSms" + groupIndex;
	    String sms = groupSms;
	    // A null text is replaced by the coworkers SMS and the fixed auto-reply suffix, joined by
	    // a space, which is the same text getGroupDefaultSms gives for user indexes.
	    if (groupSms == null)
		sms = AlarmApplication.ctx.getString(R.string.coworkers_sms) + " " +
		      AlarmApplication.ctx.getString(R.string.auto_reply_sms_fixed);
	    SonrPreferences.savePreference(AlarmApplication.ctx, key, sms);
	}
	
	public static String getGroupSms(int groupIndex) {
        if (groupIndex < 2) 
            return null;
        String key = "SsGroupSms" + groupIndex;
        String sms = SonrPreferences.getPreference(AlarmApplication.ctx, key, "");
        // An empty saved text falls back to the default, so saving "" works the same as a reset.
        if (sms.length() < 1)
            sms = getGroupDefaultSms(groupIndex);
        return sms;
    }
	
	public static String getGroupDefaultSms(int groupIndex) {
        if (groupIndex < 2) {
            SonrLog.w(TAG, "invalid request: " + groupIndex);
            return null;
        }
	    String sms;
        switch (groupIndex) {
        case 2:
            sms =  AlarmApplication.ctx.getString(R.string.friends_sms) +
                    " " +
                   AlarmApplication.ctx.getString(R.string.auto_reply_sms_fixed);
            break;
        case 3:
            sms =  AlarmApplication.ctx.getString(R.string.family_sms) +
                   " " +
                   AlarmApplication.ctx.getString(R.string.auto_reply_sms_fixed);
            break;
        case 15:
            sms = AlarmApplication.ctx.getString(R.string.blacklist_note);
            break;
        // This branch covers index 4 and every user index, so they all share the coworkers
        // wording.
        default:
            sms = AlarmApplication.ctx.getString(R.string.coworkers_sms) +
                  " " +
                  AlarmApplication.ctx.getString(R.string.auto_reply_sms_fixed);
        }
        return sms;
    }
	
	public static int getNextAvailableGroupIndex() {
	    
	    int groupMap = getGroupMap();
	    //to skip default groups
	    int groupIndex = 5;
	    // Scans indexes 5 through 15 and returns the first one whose bit is clear, or -1 when all
	    // of them are set.
	    while (groupIndex < MAX_GROUPS) {
	        if ((groupMap & (1 << groupIndex)) == 0) return groupIndex;
	        groupIndex++;
	    }
	    return -1;
	}
	
	public static int getMaxNumberOfGroups() {
	    return MAX_GROUPS;
	}
	
	/**
	 * Positions 0 to 4 map straight to indexes. A later position counts down through the set bits
	 * from index 5 upward. With the default map 0x801F, position 5 skips the clear bits 5 to 14
	 * and returns 15. With map 0x80BF (bits 0 to 5 and 7 set), position 6 becomes 1, index 5
	 * brings it to 0, index 6 is clear, and index 7 is returned.
	 */
	public static int getGroupIndexFromPosition(int position) {
	    if (position < 5)
	        return position;
	    /* think that first five groups are default and not changable */
	    int groupMap = getGroupMap();
        groupMap = groupMap >> 5;
        position = position - 5;
        for (int i = 5; i < MAX_GROUPS; ++i) {
            if ((groupMap & 1) == 1) { 
                if (position == 0) { 
                    return i;
                }
                position --;
            }
            groupMap = groupMap >> 1;
        }
        SonrLog.w(TAG, "unable to find group with id: " + position);
	    return -1;
	}
	/**
	 * Maps an index to an id, so index 7 gives id 17 and index 15 gives 0x8000.
	 * getGroupIndexFromId reverses this.
	 */
	public static int getGroupIdFromIndex(int index) {
	    if (index == 15)
	        return 0x8000;
	    return 10 + index;
	}
	
    public static int getGroupIndexFromId(int id) {
        if (id == 0x8000)
            return 15;
        return id - 10;
    }
	
    public static int getGroupPositionFromId(int id) {
        return getGroupPositionFromIndex(getGroupIndexFromId(id));
    }
    
	/**
	 * Starts at 4 and adds one for each set bit from index 5 up to and including the given index.
	 * With map 0x80BF, index 7 counts bits 5 and 7 and gives 6, which matches
	 * getGroupIndexFromPosition(6). If no bit in that range is set, the result stays at 4 and is
	 * turned into -1.
	 */
	public static int getGroupPositionFromIndex(int index) {
	    if (index < 5) 
	        return index;
	    
	    int position = 4; /* first five groups are default, positions are 0-4 */
	    int groupMap = getGroupMap();
	    groupMap = groupMap >> 5;
	    for (int i = 5; i <= index; ++i) {
	        if ((groupMap & 1) == 1) {
	            position ++;
	        }
	        groupMap = groupMap >> 1;
	    }
	    if (position <=4) position = -1;
	    if (position == -1)
	        SonrLog.w(TAG, "unable to locate group position for: " + index);
	    return position;
	}
	
	/**
	 * Counts the 5 built-in positions plus the set bits from 5 to 15, so the default map 0x801F
	 * gives 5 + 1 = 6. The result is cached in totalGroups.
	 */
	public static int getNumberOfGroups() {
	    if (totalGroups != 0) 
	        return totalGroups;
	    int groupsCount = 5;
	    int groupMap = getGroupMap();
	    groupMap = groupMap >> 5;
	    for (int i = 5; i < MAX_GROUPS; ++i) {
	        if ((groupMap & 1) == 1) {
	            groupsCount ++;
	        }
	        groupMap = groupMap >> 1;
	    }
	    totalGroups = groupsCount;
	    return groupsCount;
	}
	
	public static void setDefaultAction(int id) {
	    SonrPreferences.savePreference(AlarmApplication.ctx, "DefaultAction", id);
	}
	
	public static int getDefaultAction() {
	    // The default id 11 is group index 1. Ids above 14 point at user indexes 5 and up, and
	    // when that group's bit is clear the action falls back to 11.
	    int defaultActionId = SonrPreferences.getPreference(AlarmApplication.ctx, "DefaultAction", 11);
	    if (defaultActionId > 14 && !isGroupEnabled(defaultActionId - 10)) 
	        defaultActionId = 11;
	    return defaultActionId;
	}
	
    public static void setTrackAndAutoReplySms(boolean state) {
        SonrPreferences.savePreference(AlarmApplication.ctx,
                "SsTrackAndReplySms", state);
    }
    
    public static boolean getTrackAndAutoReplySms() {
        return SonrPreferences.getPreference(AlarmApplication.ctx,
                "SsTrackAndReplySms", false);
    }
    
    public static void setNewLog(boolean state) {
        SonrPreferences.savePreference(AlarmApplication.ctx,
        		"SsNewLog", state);
    }
    
    /**
     * Defaults to false until a value is saved.
     */
    public static boolean getNewLog() {
        return SonrPreferences.getPreference(AlarmApplication.ctx,
        		"SsNewLog", false);
    }
}
