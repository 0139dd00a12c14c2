/*
 * Runs the app's main screen: a four-page ViewPager with matching tab icons, a background
 * animation paused while paging, and a slow scaling animation shown at full-screen timeout. On
 * resume it polls every 500 ms until the signal app passes SonrDock.isSignalAppOk, then runs
 * update checks. If the signal app is missing, it asks the user to force an upgrade or switch to
 * app-only mode. Otherwise, update queries alternate between the signal app and this package
 * through a stored step bit, with a 24-hour pause after the package query. Back key, dock signals,
 * sleep levels and the smart-silence view are passed to the fragment on the current page.
 */
package com.brasaren.alarm.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.HdFragment;
import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarm.adapters.HdPagerAdapter;
import com.brasaren.alarm.fragments.MusicFragment;
import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarm.preferences.TimerPreferences;
import com.brasaren.alarm.services.AlarmDockService;
import com.brasaren.alarm.utils.AppPersistency;
import com.brasaren.alarm.utils.DataManager;
import com.brasaren.alarm.utils.HdAlarm;
import com.brasaren.alarm.utils.WarningDialog;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.AppUpdater;
import com.brasaren.dock.SonrAppUtils;
import com.brasaren.dock.SonrDock;
import com.brasaren.dock.SonrLog;
import com.brasaren.media.HdMedia;
import com.brasaren.utils.SonrViewUtils;
import com.brasaren.widget.HdBackgroundAnim;
import com.brasaren.widget.interfaces.ISonrDialog;

import java.util.List;

//--------------------------------------------------------------------------------------------------
public class MainActivity extends HdFragmentActivity
{
   /**
    * onStart restarts a running dock service only if the last onStop was more than this long ago;
    * stopping at t and starting at t+2000 skips the restart.
    */
   private static final int DO_NOT_RECONNECT_IN_MS = 3000;
   private final static String TAG=MainActivity.class.getSimpleName();
   //----------------------------------------------
   private class MyAppUpdater extends AppUpdater
   {
      /**
       * versionInfoCallBack sets these and doUpdate reads them; on every path at most one ends up
       * true.
       */
      private boolean upgradeToOfficialRelease;
      private boolean upgradeToBetaRelease;
      /**
       * The installed version of app is compared with the published ones; a null app selects the
       * signal-app wording in the reminder.
       */
      private Context context;
      private String  app;
      /**
       * When true, versionInfoCallBack asks through a dialog before updating instead of calling
       * doUpdate at once.
       */
      private boolean confirm;

      /**
       * Used without confirmation, so a forced signal-app query goes straight to doUpdate.
       */
      public MyAppUpdater(Context ctx, String name)
      {
         super(ctx, name);
         context=ctx;
         app=name;
         confirm=false;
      }

      public MyAppUpdater(Context ctx, String name, boolean conf)
      {
         super(ctx, name);
         context=ctx;
         app=name;
         confirm=conf;
      }

      /**
       * Clearing the force flag lets a later checkToUpdate show the missing-signal-app warning
       * again.
       */
      protected void downloadComplete()
      {
         if(forceSignalAppUpdate)
         {
            forceSignalAppUpdate=false;
         }
         haleUpdate();
      }

      /**
       * The error code is ignored; on the positive button, downloadDlgListener runs checkToUpdate
       * again.
       */
      protected void downloadError(int error)
      {
         warnDialog=new WarningDialog(MainActivity.this, 0, downloadDlgListener, getString(R.string.warning_unable_to_download));
         warnDialog.show();
      }

      /**
       * dev and official are versions encoded as major*100+minor, so 215 is shown as (2.15).
       */
      protected void versionInfoCallBack(int dev, int official)
      {
         upgradeToOfficialRelease=false;
         upgradeToBetaRelease=false;

         // A forced update takes the official release if it is at least HD_DOCK_SIGNAL_VERSION.
         // Otherwise it takes the beta if that reaches it. If neither does, the download-error
         // dialog is shown with -1.
         if(forceSignalAppUpdate)
         {
            if(SonrDock.HD_DOCK_SIGNAL_VERSION<=official)
            {
               upgradeToOfficialRelease=true;
               forceSignalAppUpdate=false;
            }
            else if(SonrDock.HD_DOCK_SIGNAL_VERSION>dev)
            {
               // not ready
               downloadError(-1);
               return;
            }
            else
            {
               upgradeToBetaRelease=true;
            }
         }
         else if(DefaultSettingsPreferences.getAutoAppUpgrade()==1)
         {
            if(SonrAppUtils.getAppVersion(context, app)<dev)
            {
               // beta==official, we upgrade to official
               if(dev==official)
               {
                  upgradeToOfficialRelease=true;
               }
               else // beta != official, we upgrade to beta
               {
                  upgradeToBetaRelease=true;
               }
            }
         }
         else
         {
            if(SonrAppUtils.getAppVersion(context, app)<official)
            {
               upgradeToOfficialRelease=true;
            }
         }

         // When nothing newer was found, checkToUpdate is run again, which flips the step and can
         // go on to query the other app.
         if(upgradeToOfficialRelease || upgradeToBetaRelease)
         {
            if(confirm)
            {
               String str;

               if(upgradeToOfficialRelease)
               {
                  // The version is split as in official 305 giving (3.05), with the minor part
                  // padded to two digits.
                  str=getString(R.string.auto_upgrade_to_official) + " "+
                      String.format("(%d.%02d)", official/100, official%100) + " ";
               }
               else
               {
                  str=getString(R.string.auto_upgrade_to_beta) + " "+
                      String.format("(%d.%02d)", dev/100, dev%100) + " ";
               }

               warnDialog=new WarningDialog(MainActivity.this, 0, updateReminderDlgListener, str+
                   (app==null ? getString(R.string.reminder_newer_signal_found) : getString(R.string.reminder_newer_app_found)), false, true);
               warnDialog.show();
            }
            else
            {
               doUpdate();
            }
         }
         else
         {
            checkToUpdate();
         }
      }
      /**
       * Official releases go through storeUpdate and beta releases through download; if neither
       * flag is set, nothing happens.
       */
      public void doUpdate()
      {
         if(upgradeToOfficialRelease)
         {
            storeUpdate();
         }
         else if(upgradeToBetaRelease)
         {
            download();
         }
      }
   }
   //----------------------------------------------
   private class ScreenAnimation extends Animation implements Animation.AnimationListener
   {
      /**
       * One pass lasts 60 s, repeats forever and reverses direction each time; toggle flips on
       * each repeat, so alternate passes use different scalings.
       */
      private float centerX;
      private float centerY;
      boolean toggle;

      public ScreenAnimation()
      {
         setDuration(60000);
         setRepeatCount(Animation.INFINITE);                 // animation repetition
         setRepeatMode(Animation.REVERSE);                    // animation repeat mode
         setFillAfter(false);                                // don't keep the result after animation
         setInterpolator(new AccelerateDecelerateInterpolator());
         setAnimationListener(this);
      }

      /**
       * The centre is found by integer division of the view size before it is stored as a float.
       */
      public void initialize(int width, int height, int parentWidth, int parentHeight)
      {
         super.initialize(width, height, parentWidth, parentHeight);
         centerX=width/2;
         centerY=height/2;
      }

      public void onAnimationEnd(Animation a)
      {
      }

      public void onAnimationRepeat(Animation animation)
      {
         toggle=!toggle;
      }

      public void onAnimationStart(Animation animation)
      {
      }

      /**
       * At progress 0 and 1 each factor is 1. At 0.5 the first branch scales both axes to 0.4
       * about a pivot that moves from the origin towards the centre. At 0.5 the second branch
       * scales only the x axis, by 0.6 twice, which gives 0.36, and its second pivot is given as
       * (centerY, centerX).
       */
      protected void applyTransformation(float progress, Transformation t)
      {
         double cyc=progress*Math.PI;
         Matrix matrix=t.getMatrix();

         if(toggle)
         {
            matrix.postScale(0.7f+(float)(Math.cos(2*cyc)*0.3f), 1, centerX*progress, centerY*progress);
            matrix.postScale(1,      0.7f+(float)(Math.cos(2*cyc)*0.3f), centerX*progress, centerY*progress);
         }
         else
         {
            matrix.postScale(0.8f+(float)(Math.cos(2*cyc)*0.2f), 1, centerX, centerY);
            matrix.postScale(0.8f+(float)(Math.cos(2*cyc)*0.2f), 1, centerY, centerX);
         }
      }
   }
   //----------------------------------------------
   private HdBackgroundAnim mBgdAnim;
   private ScreenAnimation  mScreenAnim;

   private Handler  mHandler;
   /**
    * Stays true until the signal app is found once; after that, autoSignalReconnect does nothing
    * for the life of this activity.
    */
   private boolean checkToReconnect=true;
   /**
    * Set after a failed check, so the dock service is started when the signal app later becomes
    * available.
    */
   private boolean autoReconnect=false;
   /**
    * Set when the missing-signal-app warning is shown. It keeps the warning from being shown again
    * and sends versionInfoCallBack down its forced path.
    */
   private boolean forceSignalAppUpdate=false;
   /**
    * Read from the launch intent; while true, onStart does not restart a running dock service.
    */
   private boolean bOnDockConnection;
   private MyAppUpdater myAppUpdater;

   /**
    * Holds the last dialog shown; each listener clears it when a button is pressed.
    */
   private WarningDialog warnDialog;

   /**
    * autoSignalReconnect reposts this every 500 ms until the check passes; onPause and onDestroy
    * remove it.
    */
   private Runnable reconnectRunnable=new Runnable()
   {
      @Override
      public void run()
      {
         autoSignalReconnect();
      }
   };

   /**
    * The positive button applies the update picked in the last versionInfoCallBack; any other
    * button drops it.
    */
   private ISonrDialog.OnClickListener updateReminderDlgListener=new ISonrDialog.OnClickListener()
   {
      public void onClick(Context context, int view, int id, List<?> param)
      {
         warnDialog=null;
         if(id==ISonrDialog.BUTTON_POSITIVE)
         {
            try
            {
               myAppUpdater.doUpdate();
            }
            catch(Exception e)
            {
               SonrLog.e(TAG, "unexpected error: " + e.getMessage());
            }
         }
      }
   };

   /**
    * For a non-forced check, flipping the step again undoes the flip made by checkToUpdate, and
    * setting the next time to 0 makes it due now. The retry therefore queries the same app again.
    */
   private ISonrDialog.OnClickListener downloadDlgListener=new ISonrDialog.OnClickListener()
   {
      public void onClick(Context context, int view, int id, List<?> param)
      {
         warnDialog=null;
         try
         {
            if(id==ISonrDialog.BUTTON_POSITIVE)
            {
               if(forceSignalAppUpdate)
               {
                  forceSignalAppUpdate=false;
               }
               else
               {
                  int step=DefaultSettingsPreferences.getAutoAppUpgradeStep();
                  DefaultSettingsPreferences.setAutoAppUpgradeStep(step^1);
                  DefaultSettingsPreferences.setAutoAppUpgradeNextTime(0);
               }
               checkToUpdate();
            }
         }
         catch(Exception e)
         {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
         }
      }
   };

   private ISonrDialog.OnClickListener warningDlgListener=new ISonrDialog.OnClickListener()
   {
      public void onClick(Context context, int view, int id, List<?> param)
      {
         warnDialog=null;
         try
         {
            // Any button but BUTTON_POSITIVE switches to app-only mode. BUTTON_POSITIVE queries the
            // signal-app version, and because the force flag is still set it upgrades without asking.
            if(id!=ISonrDialog.BUTTON_POSITIVE)
            {
               DefaultSettingsPreferences.setAppOnly(true);
               SonrLog.pi("APP-ONLY: dock support disabled");
               forceSignalAppUpdate=false;
            }
            else
            {
               new MyAppUpdater(AlarmApplication.ctx, null).queryVersionInfo();
            }
         }
         catch(Exception e)
         {
            SonrLog.e(TAG, "unexpected error: " + e.getMessage());
         }
      }
   };

   HdPagerAdapter hdPagerAdapter;
   FragmentManager fragmentManager;
   ViewPager mViewPager;

   /**
    * These record the current tab, so the next selection can dim it and tell its fragment it lost
    * selection.
    */
   private int selectedPosition;
   private View selectedTabView;
   //----------------------------------------------
   private void selectTab(int position)
   {
      switch(position)
      {
      case 0:
         selectTab(findViewById(R.id.icon0), position);
         break;
      case 1:
         selectTab(findViewById(R.id.icon1), position);
         break;
      case 2:
         selectTab(findViewById(R.id.icon2), position);
         break;
      case 3:
         selectTab(findViewById(R.id.icon3), position);
         break;
      }
   }

   /**
    * The previous tab is dimmed to 0.4 and the new one shown at full alpha. resetScreenTimer and
    * updateSmartSilenceDisplay run on every change, before the new fragment gets onSelected(true).
    */
   private void selectTab(View v, int position)
   {
      if(selectedTabView!=null)
      {
         selectedTabView.setSelected(false);
         SonrViewUtils.setAlpha(selectedTabView, 0.4f);
         HdFragment hf=(HdFragment)hdPagerAdapter.getItem(selectedPosition);
         if(hf!=null)
            hf.onSelected(false);
      }
      selectedTabView=v;
      selectedTabView.setSelected(true);
      SonrViewUtils.setAlpha(selectedTabView, 1f);
      // The next selectTab uses it to tell that fragment it lost focus.
      selectedPosition=position;

      resetScreenTimer();

      updateSmartSilenceDisplay();

      HdFragment hf=(HdFragment)hdPagerAdapter.getItem(position);
      if(hf!=null)
         hf.onSelected(true);
   }

   /**
    * clickedEntry is set only when the music tab is not already the selected view.
    */
   public void onMusic(View v)
   {
      if(selectedTabView!=v)
         MusicFragment.clickedEntry=true;
      // The tab handlers only move the pager; the icons and fragments are updated through
      // onPageSelected.
      mViewPager.setCurrentItem(0);
   }

   public void onMain(View v)
   {
      mViewPager.setCurrentItem(1);
   }

   public void onAlarm(View v)
   {
      mViewPager.setCurrentItem(2);
   }

   public void onTimer(View v)
   {
      mViewPager.setCurrentItem(3);
   }
   //----------------------------------------------
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      boolean isTaskRoot;

      super.onCreate(savedInstanceState);

      Intent intent=getIntent();

      isTaskRoot=isTaskRoot();

      // A duplicate instance survives only when launched with the keepAlive extra.
      if(!isTaskRoot)
      {
         // Android launched another instance of the root activity into an existing task
         //  so just quietly finish and go away, dropping the user back into the activity
         //  at the top of the stack (ie. the last state of this task)
         if(intent!=null)
            if(intent.getBooleanExtra("keepAlive", false))
               isTaskRoot=true;
      }

      if(isTaskRoot)
      {
         if(intent!=null)
            bOnDockConnection=intent.getBooleanExtra("onDockConnection", false);

         requestWindowFeature(Window.FEATURE_NO_TITLE);
         mHandler=new Handler();
         setContentView(R.layout.start);

         mScreenAnim=new ScreenAnimation();
         mBgdAnim=(HdBackgroundAnim)findViewById(R.id.background);

         fragmentManager=getSupportFragmentManager();
         hdPagerAdapter=new HdPagerAdapter(fragmentManager);

         mViewPager=(ViewPager)findViewById(R.id.pager);
         mViewPager.setAdapter(hdPagerAdapter);
         // State 0 (idle) restarts the background animation, and states 1 and 2 (dragging,
         // settling) stop it.
         mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
         {
            @Override
            public void onPageSelected(int position)
            {
               selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
               super.onPageScrollStateChanged(state);
               switch(state)
               {
               case 0:
                  mBgdAnim.startAnimation();
                  break;

               case 1:
               case 2:
                  mBgdAnim.stopAnimation();
                  break;
               }
            }
         });

         // The opening page is the timer page while a timer is active, otherwise the main page. In
         // the main-page case the timer icon shows the lullaby or timer image at alpha 0.5.
         if(TimerPreferences.getActive())
         {
            SonrViewUtils.setAlpha(findViewById(R.id.icon0), 0.4f);
            SonrViewUtils.setAlpha(findViewById(R.id.icon1), 0.4f);
            SonrViewUtils.setAlpha(findViewById(R.id.icon2), 0.4f);
            onTimer(findViewById(R.id.icon3));
         }
         else
         {
            ImageView iv=(ImageView)findViewById(R.id.icon3);
            iv.setImageResource(TimerPreferences.getLullabyMode() ? R.drawable.icon_lullaby : R.drawable.icon_timer);
            SonrViewUtils.setAlpha(iv, 0.5f);
            SonrViewUtils.setAlpha(findViewById(R.id.icon0), 0.4f);
            SonrViewUtils.setAlpha(findViewById(R.id.icon2), 0.4f);
            onMain(findViewById(R.id.icon1));
         }
      }
      else
      {
         finish();
      }
   }

   /**
    * Removes any pending reconnect, drops view and listener references, and releases the
    * background animation, AppPersistency and DataManager before the superclass teardown.
    */
   protected void onDestroy()
   {
      SonrLog.d(TAG, "start to destroy");

      if(mHandler!=null)
      {
         mHandler.removeCallbacks(reconnectRunnable);
      }

      reconnectRunnable=null;
      mHandler=null;
      updateReminderDlgListener=null;
      warnDialog=null;
      downloadDlgListener=null;
      warningDlgListener=null;

      selectedTabView=null;
      myAppUpdater=null;

      if(mViewPager!=null)
      {
         mViewPager.setOnPageChangeListener(null);
         hdPagerAdapter=null;
         mViewPager=null;
      }
      fragmentManager=null;

      if(mBgdAnim!=null)
      {
         mBgdAnim.cleanup();
         mBgdAnim=null;
      }

      if(mScreenAnim!=null)
      {
         mScreenAnim=null;
      }

      AppPersistency.releaseAll();

      DataManager.close();

      System.gc();

      SonrViewUtils.releaseActivityContext(this);

      super.onDestroy();
   }

   protected void onStart()
   {
      super.onStart();

      // Unless in app-only mode, the service starts if it is not running. A running service is
      // also restarted when this was not a dock launch or in-app navigation, no dock is connected,
      // the last stop is over 3 s old, and the top media is not playing.
      boolean bStartService=false;

      if(!DefaultSettingsPreferences.getAppOnly())
      {
         if(!SonrDock.isServiceRunning())
         {
            bStartService=true;
            SonrLog.d(TAG, "restart dock service");
         }
         else if(!bOnDockConnection && !bNavigatedFromMyself &&
            !SonrDock.isConnected() && // we are not in dock mode
            (AppPersistency.lastActivityTime + DO_NOT_RECONNECT_IN_MS)<System.currentTimeMillis() && // hasn't been re-launched for a while
            !HdMedia.isPlaying(HdMedia.PLAY_ID_TOP))
         {
            bStartService=true;
         }
      }

      if(bStartService)
      {
         SonrLog.d(TAG, "starting dock service upon first startup");
         // The existing registration is cleared before the service is started again.
         SonrDock.unregisterReceiver(null);
         startService(new Intent(this, AlarmDockService.class));
      }

      // Alarms are rescanned only when the activity was not reached from inside the app.
      if(!HdFragmentActivity.bNavigatedFromMyself)
      {
         HdAlarm.scanAlarm();
      }
   }

   protected void onStop()
   {
      super.onStop();

      // The time and cleared flag drive onStart's checks, so the next start counts as external
      // unless the flag is set again.
      AppPersistency.lastActivityTime=System.currentTimeMillis();
      bNavigatedFromMyself=false;
   }

   protected void onResume()
   {
      super.onResume();
      // The reconnect check runs first; the update check follows on every resume.
      if(!DefaultSettingsPreferences.getAppOnly())
         autoSignalReconnect();
      checkToUpdate();
   }

   protected void onPause()
   {
      // Polling stops while paused; onResume restarts it only if the signal app has not yet been
      // found.
      if(mHandler!=null)
      {
         mHandler.removeCallbacks(reconnectRunnable);
      }
      super.onPause();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // The current fragment may consume the back key. If it does not, any page other than main
      // returns to main, and the main page gets the default handling; any exception also falls
      // back to the default.
      if(keyCode==KeyEvent.KEYCODE_BACK)
      {
         // back-key goes to home-screen
         try
         {
            HdFragment hf=(HdFragment)hdPagerAdapter.getItem(mViewPager.getCurrentItem());
            if(hf!=null && hf.onBackPressed())
            {
               return true;
            }
            else if(mViewPager.getCurrentItem()!=1)
            {
               goHome();
               return true;
            }
         }
         catch(Exception e1)
         {
            // go thru, default handling
         }
      }

      return super.onKeyDown(keyCode, event);
   }

   /**
    * If the signal app is missing at first, it retries every 500 ms; once the app is found, the
    * dock service starts because autoReconnect was set. If the app is found at once, no service
    * start is made here.
    */
   private void autoSignalReconnect()
   {
      if(checkToReconnect)
      {
         if(SonrDock.isSignalAppOk(this))
         {
            if(autoReconnect)
            {
               startService(new Intent(this, AlarmDockService.class));
            }
            checkToReconnect=false;
         }
         else
         {
            autoReconnect=true;
            mHandler.postDelayed(reconnectRunnable, 500);
         }
      }
   }

   /**
    * A missing signal app, when not in app-only mode, brings up the warning once per force flag.
    * Otherwise, when auto upgrade is on and due, it flips the stored step: step 0 queries the
    * signal app and step 1 queries this package.
    */
   private void checkToUpdate()
   {
      if(!DefaultSettingsPreferences.getAppOnly() && !SonrDock.isSignalAppOk(this))
      {
         if(!forceSignalAppUpdate)
         {
            forceSignalAppUpdate=true;
            warnDialog=new WarningDialog(MainActivity.this, 0, warningDlgListener, getString(R.string.signal_app_not_available), false, true, getString(R.string.app_only));
            warnDialog.show();
         }
      }
      else
      {
         if(DefaultSettingsPreferences.getAutoAppUpgrade()>0 &&
            DefaultSettingsPreferences.getAutoAppUpgradeNextTime()<=System.currentTimeMillis())
         {
            int step=DefaultSettingsPreferences.getAutoAppUpgradeStep();
            DefaultSettingsPreferences.setAutoAppUpgradeStep(step^1);

            // the stored step is now 1
            if(step==0)
            {
               if(!DefaultSettingsPreferences.getAppOnly())
               {
                  myAppUpdater=new MyAppUpdater(AlarmApplication.ctx, null, true);
                  myAppUpdater.queryVersionInfo();
               }
               else
               {
                  // In app-only mode the recursion reads step 1, stores 0 and goes straight to the
                  // package query.
                  checkToUpdate();
               }
            }
            else
            {
               // 86400000 ms is 24 hours, so after the package query no check is due until the
               // next day.
               DefaultSettingsPreferences.setAutoAppUpgradeNextTime(System.currentTimeMillis()+86400000L);
               myAppUpdater=new MyAppUpdater(AlarmApplication.ctx, getPackageName(), true);
               myAppUpdater.queryVersionInfo();
            }
         }
      }
   }

   /**
    * Returns false when no fragment is current, when the fragment does not handle the signal, or
    * on any exception.
    */
   protected boolean onReceiveDockSignal(int message)
   {
      try
      {
         HdFragment hf=(HdFragment)hdPagerAdapter.getItem(mViewPager.getCurrentItem());
         if(hf!=null)
            return hf.onReceiveDockSignal(message);
      }
      catch(Exception e)
      {
      }
      return false;
   }

   public void goHome()
   {
      onMain(findViewById(R.id.icon1));
   }

   /**
    * Returns false when the fragment is missing or refuses the level. Otherwise it returns true,
    * even if updating the views throws.
    */
   protected boolean gotoSleep(int level)
   {
      try
      {
         HdFragment hf=(HdFragment)hdPagerAdapter.getItem(mViewPager.getCurrentItem());
         if(hf==null || !hf.gotoSleep(level))
            return false;

         // SCREEN_ACTIVE restores the top bar and stops the screen animation, SCREEN_TIMEOUT hides
         // the top bar, and SCREEN_TIMEOUT_FULLSCREEN starts the screen animation if clock
         // animation is on.
         switch(level)
         {
         case SCREEN_ACTIVE:
            findViewById(R.id.topBar).setVisibility(View.VISIBLE);
            mViewPager.clearAnimation();
            break;

         case SCREEN_TIMEOUT:
            findViewById(R.id.topBar).setVisibility(View.GONE);
            break;

         case SCREEN_TIMEOUT_FULLSCREEN:
            if(DefaultSettingsPreferences.getClockAnim())
            {
               mViewPager.startAnimation(mScreenAnim);
            }
            break;
         }
      }
      catch(Exception e)
      {
      }
      return true;
   }

   /**
    * Returns null when no fragment is current or on any exception.
    */
   protected TextView getSmartSilenceView()
   {
      try
      {
         HdFragment hf=(HdFragment)hdPagerAdapter.getItem(mViewPager.getCurrentItem());
         if(hf!=null)
            return hf.getSmartSilenceView();
      }
      catch(Exception e)
      {
      }
      return null;
   }
}
