/*
 * Starts the whole app the way a launcher tap would, then saves a screenshot and prints the
 * current pager tab. The companion is installed first, so the dock's bind finds it. Services start
 * next, then MainActivity. Start intents the activity queued are delivered afterwards.
 */
package com.brasaren.alarm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.brasaren.alarm.activities.MainActivity;
import com.brasaren.alarm.adapters.HdPagerAdapter;
import com.brasaren.alarmdock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start, as Android runs it when the user taps the icon: AlarmApplication.onCreate
 * (done by Robolectric), the services it starts, then the launcher MainActivity, with the dock's
 * companion app installed. Run it with `mvn -B test -Dtest=AppStart`; it prints the tab shown and
 * writes target/start.png.
 */
@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Must come before startServices, which otherwise declares the companion's action
        // unbindable.
        AppHost.installDockCompanion();
        AppHost.startServices();
        // setup() drives the activity through create, start, resume and making it visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers the services the activity started while coming up.
        AppHost.deliverStartedServices();
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        // Sized by the decor view's layout, which native graphics mode lays out for real.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Asks the adapter for the item at the pager's current index, just to print its class
        // name.
        Object page = ((HdPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        System.out.println("Shown tab " + pager.getCurrentItem() + ": " + page.getClass().getSimpleName()
                + " (screenshot: target/start.png)");
    }
}
