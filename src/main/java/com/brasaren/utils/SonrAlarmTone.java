/*
 * Presents one index space over bundled raw sound files and the device's alarm ringtones, giving
 * each index a name and a playable location. Indices 0 to 5 are the first six raw files and the
 * next N indices are the N system alarm tones. The rest map to the remaining twelve raw files, the
 * lullabies. With N = 10, index 3 is "morning_sun.mp3", 8 is system tone 2 and 16 is "brook.wav".
 * getName, getUri and remoteGetUri share that mapping, and migrate shifts stored indices.
 */
package com.brasaren.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;

import com.brasaren.dock.SonrLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SonrAlarmTone {
    private static final String TAG = SonrAlarmTone.class.getSimpleName();

    // raw resources from this index on are lullaby tones, those before it are alarm tones
    private static final int LULLABY_TONE_START_INDEX = 6;
    
    public int getDefaultTone() { return 0; }
    public int getDefaultEmergencyTone() { return 0; }

    /**
     * Order matters: the first LULLABY_TONE_START_INDEX entries are alarm tones and the other
     * twelve lullabies, and each name without its extension is looked up as a raw resource name.
     */
    private static final String [] rawResources = { "big_dog_barking.mp3", "classic.mp3", "infuse.mp3", "morning_sun.mp3", 
        "rooster.mp3", "the_worst_one.mp3", "brook.wav", "city.wav", "crickets.wav", "fireplace.wav", 
        "heartbeat.wav", "pink_noise.wav", "rain_1.wav", "rain_2.wav", "red_noise.wav", "relaxation.wav", 
        "thunder.mp3", "waves.wav",
        };
    
    private RingtoneManager ringtoneMgr;
    private Context context;
    
    /**
     * When num is 0, indices below 4 stay, 4 becomes 5, and every higher index grows by one, or by
     * two from N + 15 on. With N = 10, index 20 becomes 21 and 25 becomes 27. Any other num leaves
     * the index unchanged.
     */
    public int migrate(int index, int num) {
        if (num == 0) {
            if (index >= 4) {
                if (index == 4) {
                    ++index;
                } else {
                    int off = ringtoneMgr.getCursor().getCount();
                    if (index < off + LULLABY_TONE_START_INDEX) ++index;
                    else if (index < off + LULLABY_TONE_START_INDEX + 9) ++index;
                    else index += 2;
                }
            }
        }
        return index;
    }

    public SonrAlarmTone(Context ctx) {
        ringtoneMgr = new RingtoneManager(ctx);
        // Restricts the cursor to alarm tones, so N in every index calculation counts only those.
        ringtoneMgr.setType(RingtoneManager.TYPE_ALARM);
        
        context = ctx;
    }
    
    /**
     * N system tones plus the 18 raw files, or -1 if the cursor cannot be read.
     */
    public int getCount() {
        int ret = -1;
        try {
            ret = ringtoneMgr.getCursor().getCount();
            ret += rawResources.length;
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
        }
        return ret;
    }
    
    /**
     * "rain_1.wav" gives "rain_1"; getExtension keeps the dot and gives ".wav".
     */
    private String getName(String a) {
        return a.substring(0, a.lastIndexOf('.'));
    }
    
    private String getExtension(String a) {
        return a.substring(a.lastIndexOf('.'));
    }
    
    public String getUri(int index) {
        String uri;
        try {
            // Indices before the system tones or past them are raw files; subtracting N from a
            // lullaby index lands on its array slot.
            if (index >= LULLABY_TONE_START_INDEX + ringtoneMgr.getCursor().getCount() || index < LULLABY_TONE_START_INDEX) {
                int extRes = index < LULLABY_TONE_START_INDEX ? index : index - ringtoneMgr.getCursor().getCount();
                Resources res = context.getResources();
                int id = res.getIdentifier(getName(rawResources[extRes]), "raw", context.getPackageName());
                String extnsn = getExtension(rawResources[extRes]);

                // Raw files get no content URI here; the result is "::" followed by the resource
                // id and the extension.
                uri = "::"+ id + extnsn;
            } else {
                uri = ringtoneMgr.getRingtoneUri(index - LULLABY_TONE_START_INDEX).toString();
            }
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
            // On any failure, returns the URI of the first system alarm tone.
            uri = ringtoneMgr.getRingtoneUri(0).toString();
        }

        return uri;
    }

    public String remoteGetUri(String pkg, int index) {
        String uri;
        try {
            if (index >= LULLABY_TONE_START_INDEX + ringtoneMgr.getCursor().getCount() || index < LULLABY_TONE_START_INDEX) {
                int extRes = index < LULLABY_TONE_START_INDEX ? index : index - ringtoneMgr.getCursor().getCount();
                PackageManager packageManager = this.context.getPackageManager();
                // The raw file is read from the resources of package pkg, not this app. It is
                // copied through a 16 KB buffer into a new temp file in the cache directory. Each
                // call creates another file, and its path, not a URI, is returned.
                Resources resources = packageManager.getResourcesForApplication(pkg);
                int id = resources.getIdentifier(getName(rawResources[extRes]), "raw", pkg);

                InputStream inputStream = resources.openRawResource(id);
                File outputDir = this.context.getCacheDir();
                File outputFile = File.createTempFile("hale_devices_", getExtension(rawResources[extRes]), outputDir);
                FileOutputStream out = new FileOutputStream(outputFile);
                byte buffer[] = new byte[16 * 1024]; // 16 kb

                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }

                out.close();

                uri = outputFile.getAbsolutePath();
            } else {
                uri = ringtoneMgr.getRingtoneUri(index - LULLABY_TONE_START_INDEX).toString();
            }
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
            uri = ringtoneMgr.getRingtoneUri(0).toString();
        }

        return uri;
    }

    public String getName(int index) {
        String title;
        try {
            if (index >= LULLABY_TONE_START_INDEX + ringtoneMgr.getCursor().getCount() || index < LULLABY_TONE_START_INDEX) {
                int extRes = index < LULLABY_TONE_START_INDEX ? index : index - ringtoneMgr.getCursor().getCount();
                // Underscores become spaces before the extension is cut, so "big_dog_barking.mp3"
                // reads "big dog barking".
                title = rawResources[extRes].replaceAll("_", " ");
                title = getName(title);
            } else {
                title = ringtoneMgr.getRingtone(index - LULLABY_TONE_START_INDEX).getTitle(context);
            }
        } catch (Exception e) {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
            // Callers get null when neither source could supply a title.
            title = null;
        }

        return title;
    }
    
    public List<String> getAllAlarmTones() {
        List<String> list = new ArrayList<String>();
        // Covers indices 0 to N + 5: the six raw alarm files followed by the system tones.
        int count = ringtoneMgr.getCursor().getCount() + LULLABY_TONE_START_INDEX;
        for (int i = 0; i < count; ++i)
            list.add(getName(i));
        return list;
    }
    
    public List<String> getLullabyTones() {
        List<String> list = new ArrayList<String>();
        int count = ringtoneMgr.getCursor().getCount();
        // Walks array slots 6 to 17 and offsets each by N to reach its index, giving the twelve
        // lullaby names.
        for (int i = LULLABY_TONE_START_INDEX; i < rawResources.length; ++i)
            list.add(getName(i + count));
        return list;
    }
    
    public int getLullabyToneIndex() {
        // First lullaby index, N + 6.
        return ringtoneMgr.getCursor().getCount() + LULLABY_TONE_START_INDEX;
    }
    
    /**
     * First system tone index, fixed at 6 whatever N is.
     */
    public int getHaleToneIndex() {
        return LULLABY_TONE_START_INDEX;
    }
}
