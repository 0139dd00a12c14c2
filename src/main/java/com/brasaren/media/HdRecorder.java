/*
 * Records microphone clips as 3GP/AMR-NB files in a "hale" folder under the public alarms
 * directory on external storage, and manages that folder. Deletion works in two stages.
 * deleteVoice renames a file with a leading dot, which hides it from getAllVoices; undeleteVoice
 * renames it back; cleanUp permanently removes dot files other than .nomedia. startRecord picks an
 * unused dated name, records it in currentRecordingName and starts the shared MediaRecorder.
 * stopRecord releases the recorder, and cancelRecord also deletes the file.
 */
package com.brasaren.media;

import android.media.MediaRecorder;
import android.os.Environment;

import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HdRecorder {
	private static final String TAG = HdRecorder.class.getSimpleName();
	/**
	 * The active recorder between startRecord and stopRecord; it is null when idle.
	 */
	private static MediaRecorder recorder = null;
	/**
	 * Set by getVoiceName before recording starts, and read by cancelRecord to find the file to
	 * delete.
	 */
	private static String currentRecordingName;
	private static final String HALE_VOICE_ALARM = "hale";

	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/* Returns the voice alarm directory, or null if it is not available */
	public static File getVoiceStorageDir() {
		File dir = null;
		if (isExternalStorageWritable()) {
			File mediaDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
			dir = new File(mediaDir, HALE_VOICE_ALARM);
			// mkdirs returns false when the folder already exists, so isDirectory separates an
			// existing folder from a real failure.
			if (!dir.mkdirs() && !dir.isDirectory()) {
				SonrLog.e(TAG, "Directory not created");
				dir = null;
			} else {
				// also create a file to suppress the media scanner
				try {
					// createNewFile returns false if .nomedia is already there, and any failure is
					// ignored, so the folder is still returned.
					File nomedia = new File (dir.getAbsolutePath() + File.separator + ".nomedia");
					nomedia.createNewFile();
				} catch (Exception e) {}
			}
		}
		return dir;
	}

	private static boolean isStringInList(String needle, List<String> haystack) {
		boolean gotit = false;
		for (String s : haystack) {
			if (needle.contentEquals(s)) {
				gotit = true;
				break;
			}
		}
		return gotit;
	}

	private static String getAvailableVoiceName() {
		StringBuffer name = new StringBuffer("Voice ");
		name.append(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		List<String> voices = getAllVoices();
		int idx = 0;
		// For example, if "Voice <date>.3gp" and "Voice <date>.1.3gp" are both listed, the loop
		// settles on "Voice <date>.2.3gp".
		String candidate = name + ".3gp";
		while (isStringInList(candidate, voices)) {
			candidate = name + "." + (++idx) + ".3gp";
		}
		return candidate;
	}

	private static String getVoiceName() {
		String fname = null;
		File dir = getVoiceStorageDir();
		if (dir != null) {
			// The name is stored even if the recorder later fails to start.
			currentRecordingName = getAvailableVoiceName();
			fname = dir.getAbsolutePath() + File.separator + currentRecordingName;
		}
		return fname;
	}

	public static void deleteVoice(String voicename) {
		try {
			SonrLog.d(TAG, "deleting: " + voicename);
			File dir = getVoiceStorageDir();
			File source = new File(dir, voicename);
			// For example, "Voice A.3gp" becomes ".Voice A.3gp", which getAllVoices then skips.
			File target = new File(dir, "." + voicename);
			if (!source.renameTo(target)) {
				SonrLog.w(TAG, "unable to delete: " + voicename);
			}
		} catch (Exception e) {
			SonrLog.e(TAG, "unable to delete: " + e.getMessage());
		}
	}	

	public static void undeleteVoice(String voicename) {
		try {
			File dir = getVoiceStorageDir();
			File source = new File(dir, "." + voicename);
			File target = new File(dir, voicename);
			// The result of the rename is ignored, so a missing hidden file fails silently.
			source.renameTo(target);
		} catch (Exception e) {
			SonrLog.d(TAG, "unable to undelete: " + e.getMessage());
		}	
	}	

	public static void removeVoice(String voicename) {
		try {
			File dir = getVoiceStorageDir();
			// If storage is unavailable, dir is null and the resulting exception is swallowed.
			File oldf = new File(dir.getAbsolutePath() + File.separator + voicename);
			oldf.delete();
		} catch (Exception e) {}
	}

	public static void renameVoice(String oldname, String newname) {
		try {
			File dir = getVoiceStorageDir();
			File source = new File(dir, oldname);
			File target = new File(dir, newname);
			SonrLog.d(TAG, "rename from: " + source.getAbsolutePath() + " to: " + target.getAbsolutePath());
			// The result of the rename is not checked.
			source.renameTo(target);
		} catch (Exception e) {
			SonrLog.d(TAG, "unable to undelete: " + e.getMessage());
		}	
	}	

	public static void cleanUp() {
		try {
			File dir = getVoiceStorageDir();
			if (dir != null) {
				File[] entries = dir.listFiles();
				for (File e : entries) {
					if (e.isDirectory()) {
						continue;
					}
					String fname = e.getName();
					// Only soft-deleted entries are removed; the .nomedia marker is kept.
					if (fname.startsWith(".") && !fname.contentEquals(".nomedia")) {
						e.delete();
					}
				}
			}
		} catch (Exception e) {}
	}	

	public static List<String> getAllVoices() {
		List<String> voices = new ArrayList<String>();
		File dir = getVoiceStorageDir();
		if (dir != null) {
			File[] entries = dir.listFiles();
			for (File e : entries) {
				if (e.isDirectory()) {
					continue;
				}
				String fname = e.getName();
				// Dot-prefixed names, including .nomedia and soft-deleted clips, are left out of
				// the list.
				if (!fname.startsWith(".")) {
					voices.add(fname);
				}
			}
		}
		return voices;
	}

	public static boolean startRecord() {
		// Recording is refused while the dock is connected.
		if (SonrDock.isConnected()) {
			return false;
		}
		boolean report = true;
		String recordTo = getVoiceName();
		SonrLog.d(TAG, "recording to: " + recordTo);

		if (recordTo == null) {
			// error
			report = false;
		} else {
			try {
				recorder = new MediaRecorder();
				// MediaRecorder needs this order: source, format, encoder, output file, prepare,
				// start.
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(recordTo);
				recorder.prepare();
				recorder.start();
			} catch (Exception e) {
				// Releases the partly set-up recorder; currentRecordingName still holds the name
				// chosen for this attempt.
				stopRecord();
				SonrLog.e(TAG, "unable to record: " + e.getMessage());
				report = false;
			}
		}
		return report;
	}	

	public static void cancelRecord() {
		stopRecord();
		removeVoice(currentRecordingName);
	}	

	public static void stopRecord() {
		if (recorder != null) {
			try {
				// stop() can throw when no valid recording was made; the recorder is still
				// released and cleared.
				recorder.stop();
				recorder.reset();   // You can reuse the object by going back to setAudioSource() step
			} catch (Exception e) {
				SonrLog.e(TAG, "unable to stop recorder: " + e.getMessage());
			} finally {
				// Releasing in finally frees the recorder even when stop() or reset() throws.
				recorder.release(); // Now the object cannot be reused
			}
			recorder = null;
		}
	}
}
