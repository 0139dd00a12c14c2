package com.brasaren.alarm.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasaren.alarm.AppHost;
import com.brasaren.alarm.HostTestRunner;
import com.brasaren.alarm.activities.AddNewAlarmActivity;
import com.brasaren.alarm.activities.MainActivity;
import com.brasaren.alarm.adapters.HdPagerAdapter;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarmdock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(HostTestRunner.class)
public class AlarmsTabTest {

    private MainActivity main;
    private AlarmsFragment tab;

    @Before
    public void openAlarmsTab() {
        AppHost.startServices();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The phone's clock runs long before a tap; the add button's double-tap guard counts from 0.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        main.findViewById(R.id.icon2).performClick();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        tab = (AlarmsFragment) ((HdPagerAdapter) pager.getAdapter()).getItem(2);
    }

    private AddNewAlarmActivity openStarted() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddNewAlarmActivity.class.getName(), intent.getComponent().getClassName());
        AddNewAlarmActivity editor = Robolectric.buildActivity(AddNewAlarmActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    @Test
    public void addAlarmThroughTheEditorListsIt() {
        tab.getView().findViewById(R.id.addFirst).performClick();
        AddNewAlarmActivity editor = openStarted();
        View picker = editor.findViewById(R.id.timePicker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        picker.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) editor.findViewById(R.id.alarmName)).setText("Gym");
        editor.done(null);
        assertTrue(editor.isFinishing());

        List<HdAlarm.Alarm> stored = HdAlarm.getAllAlarms(false);
        assertEquals(1, stored.size());
        assertEquals("Gym", stored.get(0).name);
        tab.onResume();
        LinearLayout list = (LinearLayout) tab.getView().findViewById(R.id.alarmList);
        assertEquals(2, list.getChildCount());
        assertEquals("Gym", ((TextView) list.getChildAt(0).findViewById(R.id.alarmName)).getText().toString());
    }
}
