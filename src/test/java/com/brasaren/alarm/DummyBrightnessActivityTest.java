/*
 * Checks DummyBrightnessActivity: the float extra "brightness" sets the window's brightness and
 * the activity finishes 250 ms later. A value too small to count leaves the window's brightness
 * untouched but still finishes on the same timer.
 */
package com.brasaren.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(HostTestRunner.class)
public class DummyBrightnessActivityTest {

    /**
     * setup() runs through resume, so the brightness is applied before the assertions.
     */
    private DummyBrightnessActivity start(float brightness) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DummyBrightnessActivity.class)
                .putExtra("brightness", brightness);
        return Robolectric.buildActivity(DummyBrightnessActivity.class, intent).setup().get();
    }

    @Test
    public void setsTheWindowBrightnessThenFinishesAfterAQuarterSecond() {
        DummyBrightnessActivity activity = start(0.4f);
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // After 200 ms of looper time the finish has not yet run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        // A further 50 ms makes 250 ms in all, and the activity is now finishing.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBrightnessBelowOneStepLeavesTheWindowAsItIs() {
        // 0.001 is small enough to keep BRIGHTNESS_OVERRIDE_NONE (-1), the window's default.
        DummyBrightnessActivity activity = start(0.001f);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                activity.getWindow().getAttributes().screenBrightness, 0f);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }
}
