/*
 * Defines the integer codes shared with the dock service: dock type identifiers, request codes,
 * and response codes formed by OR-ing a request code with RSPS_MASK. Every request code fits below
 * 0x1000, so setting the mask never collides with a request, and only some requests have a
 * matching response.
 */
package com.brasaren.dock;

public interface ISonrDock {

	// ==== other modules might be interested in these 
	static final int SONR_SPEAKER_DOCK = 0x00;
	static final int SONR_ALARM_DOCK = 0xA0;
	static final int SONR_USB_ALARM_DOCK = 0x10;
	static final int SONR_DOCK_TYPE_Unknown = 0xFF;
	// ====		
	
	static final int RQST_REGISTER_CLIENT 			= 0x0A;
	// remove/unregister self before exit!!!
	static final int RQST_UNREGISTER_CLIENT 		= 0x14;
	
	static final int RQST_INJECT_USER_MSG 			= 0x1E;	
	static final int RQST_DOCK_CONNECT_STATE 		= 0x28;		
	static final int RQST_DOCK_TYPE_REPORT 			= 0x32;
	static final int RQST_DOCK_VERSION_REPORT 		= 0x3C;	
	static final int RQST_BUTTON_REPORT 			= 0x46; // get latest button status
	static final int RQST_REOPEN_DOCK				= 0x50; 
	static final int RQST_DOCK_CONNECTED         =  0x78;

	// media control:	
	static final int RQST_MIC_LISTENING_START 		= 0x64;
	static final int RQST_MIC_LISTENING_STOP  		= 0x6E;
	static final int RQST_MEDIA_CONTROL 			= 0x63;
	
	// service misc:
	static final int RQST_invalid					= 0xFF;

	
	// Response messages are the request codes with RSPS_MASK set: 
	static final int RSPS_MASK						= 0x1000;
	/**
	 * For example, RSPS_INJECT_USER_MSG is 0x1000 | 0x1E = 0x101E, and clearing RSPS_MASK recovers
	 * the request code.
	 */
	static final int RSPS_INJECT_USER_MSG 			= RSPS_MASK | RQST_INJECT_USER_MSG;	
	static final int RSPS_DOCK_CONNECT_STATE 		= RSPS_MASK | RQST_DOCK_CONNECT_STATE;		
	static final int RSPS_DOCK_TYPE_REPORT 			= RSPS_MASK | RQST_DOCK_TYPE_REPORT;
	static final int RSPS_DOCK_VERSION_REPORT 		= RSPS_MASK | RQST_DOCK_VERSION_REPORT;	
	static final int RSPS_BUTTON_REPORT 			= RSPS_MASK | RQST_BUTTON_REPORT;
	static final int RSPS_MEDIA_CONTROL 			= RSPS_MASK | RQST_MEDIA_CONTROL;
}
