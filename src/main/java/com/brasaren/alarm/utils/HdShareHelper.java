/*
 * Lets the user pick a share target and sends a text/plain ACTION_SEND with the subject and body
 * straight to that activity. share() fetches the share activities, and reorder() puts the favoured
 * apps first. reorder() also fills two parallel lists, which the selection dialog shows. The click
 * listener maps the chosen index back into both lists, so share() must have run before a selection
 * arrives.
 */
package com.brasaren.alarm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrAppUtils;
import com.brasaren.dock.SonrLog;
import com.brasaren.widget.interfaces.ISonrDialog;
import com.brasaren.widget.selection.SingleSelectionDialog;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class HdShareHelper
{
	private static final String TAG = HdShareHelper.class.getSimpleName();
	Context context;
	String subject;
	String body;	
	SingleSelectionDialog appDialog;
	/**
	 * acts and apps are parallel: apps[i] is always acts[i].applicationInfo, so one dialog index
	 * addresses both.
	 */
	private List<ActivityInfo> acts;
	private List<ApplicationInfo> apps;
	
	public HdShareHelper(Context ctx, String subj, String msg)
	{
		context = ctx;
		subject = subj;
		body = msg;		
	}
	/**
	 * Example trace: input [Gmail, Twitter, Facebook, Other]. Gmail goes to 0 (iAdded 1), Twitter
	 * to 0 (iAdded 2), Facebook to 0 (iAdded 3), and Other is appended, giving [Facebook, Twitter,
	 * Gmail, Other].
	 */
	private void reorder(List<ActivityInfo> lstActs)
	{
		boolean bFacebook = false;
		int iAdded = 0;
		// Both lists are rebuilt on every call, so a second share() starts from a fresh order.
		acts = new ArrayList<ActivityInfo>();
		apps = new ArrayList<ApplicationInfo>();
		for(ActivityInfo act : lstActs)
		{
			if(act.name.contains("Clipboard"))
				continue;//don't need this app
			if(act.applicationInfo.packageName.contains("facebook"))
			{//facebook must be the first item
				acts.add(0, act);
				bFacebook = true;
				iAdded++;
				continue;
			}
			if(act.applicationInfo.packageName.contains("twitter"))
			{//twitter must be the second or first item
				acts.add(bFacebook ? 1 : 0, act);
				iAdded++;
				continue;
			}
			if(act.name.contains("ComposeActivityGmail"))
			{//GMAIL goes right after the items placed so far
				acts.add(iAdded++, act);
				continue;
			}
			if(act.name.contains("plus") && act.applicationInfo.packageName.contains("com.google"))
			{//Google Plus goes right after the items placed so far
				acts.add(iAdded++, act);
				continue;
			}
			acts.add(act);
		}
		// apps is filled only after ordering is complete, which keeps its indexes aligned with
		// acts.
		for(ActivityInfo act :acts)
			apps.add(act.applicationInfo);
	}
	private ISonrDialog.OnClickListener appSelectListener = new ISonrDialog.OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(Context c, int iWhichButton, int id, List<?> message)
		{			
			// selection stays null if the message is empty, the cast fails or no bit is set, and
			// then nothing is sent.
			BitSet selection = null;
			int iIndex;
			if(!message.isEmpty())
			{//first message holds the selection bitset
				try{
					selection = (BitSet)message.get(0);
					if(selection.cardinality() == 0)
						selection = null;
				}catch (Exception e) {
					SonrLog.e(TAG, "unexpected error: "+e.getMessage());
				}
			}
			if(selection != null)
			{//send to the selected app
				// Only the lowest set bit is used, so one target is chosen.
				iIndex = selection.nextSetBit(0);
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_SEND);
						// Naming the package and activity explicitly sends the intent to that app
						// without a system chooser.
						intent.setClassName(apps.get(iIndex).packageName, acts.get(iIndex).name);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
						intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
						((Activity)c).startActivity(intent);					
					}
					catch(Exception ex){}
				}
			}
			// The dialog reference is dropped after every click, whether or not anything was sent.
			appDialog = null;
		}
	};
	public void share()
	{
		// This local shadows the field. reorder() fills the fields acts and apps from it.
		List<ActivityInfo> acts = null;
		try{
			acts = SonrAppUtils.getAllShare(context);
			reorder(acts);
			// The dialog receives these resources as one array read by position, including the -1
			// slot, so their order matters.
			int[] ids = new int[]{R.layout.single_selection_dialog, R.layout.single_selection_item, -1, R.id.save, R.id.cancel,
					R.id.selectnone, R.id.radioButton1, R.id.trackTitle, R.id.trackDuration, R.id.list,
					R.id.title, R.string.share_through, R.id.customDivider,
					R.id.icon
					};
			appDialog = null;
			// apps is the item list, so a selected index lines up with acts.
			appDialog = new SingleSelectionDialog(context, 
					0, apps, appSelectListener, ids, 0);
			appDialog.show();
		}
		catch(Exception e)
		{
			// On any failure the error is logged and no dialog is shown.
			SonrLog.e(TAG, "unexpected error: "+e.getMessage());
		}			
	}	
}
