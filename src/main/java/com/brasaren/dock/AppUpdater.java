package com.brasaren.dock;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * <p>This class will manage app auto-update, either through the store or through
 * an in-house beta download.
 * 
 */
public abstract class AppUpdater {
	private Context context;
	private boolean cancel;
	private String downloadedApk;
	
	private int storeVersion = -1;
	private int betaVersion = -1;
	private int betaApkSize = -1;
	
	private static final String TAG = AppUpdater.class.getSimpleName(); 
	private String app;
	private String uri;
	private static String HD_RELEASE_URI = "https://releases.example/releases/";
	

	/**
	 * default auto-update for this app. Distribution app is obtained via context.getPackageName()
	 * and beta (in-house download) is obtained at HD_RELEASE_URI
	 * @param context
	 */
	public AppUpdater(Context context){
		this.context = context;
		this.app = context.getPackageName();
		this.uri = HD_RELEASE_URI;
		this.cancel = false;
	}

	/**
	 * set auto-update to a different app name, stored on HD_RELEASE_URI location
	 * @param context
	 * @param app
	 */
	public AppUpdater(Context context, String app){
		this.context = context;
		this.app = (app == null)? SonrDock.HD_DOCK_SIGNAL_APP: app;
		this.uri = HD_RELEASE_URI;
		this.cancel = false;
	}

	
	/**
	 * set auto-update to custom app name, stored on custom uri location
	 * @param context
	 * @param app
	 * @param uri
	 */
	public AppUpdater(Context context, String app, String uri){
		this.context = context;
		this.app = app;
		this.uri = uri;
		this.cancel = false;
	}
	
	/**
	 * cancel any running AsyncTask for download.
	 */
	public void cancel(){
		this.cancel = true;
	}

	/**
	 * retrieve current update version for the designated app, callback on
	 * versionInfoCallBack(betaVersion, storeVersion) unless cancelled; versions
	 * not retrieved are reported as -1.
	 */
	public final void queryVersionInfo(){		
		new QueryVersion().execute(this.uri, this.app);
	}

	/**
	 * callback to ascertain for Download.
	 * @param betaVersion
	 * @param storeVersion
	 */
	protected abstract void versionInfoCallBack(int betaVersion, int storeVersion);
	
	/**
	 * callback when download finishes successfully
	 */
	protected abstract void downloadComplete();
	
	/**
	 * callback when download sees error
	 * @param errCode
	 * 
	 *  -1 for incomplete download
	 *  -2 for general errors.
	 */
	protected abstract void downloadError(int errCode);
	
	
	/**
	 * 	pick last segment of the package name only.
	 * 
	 * @param app
	 * @return
	 */
	private String getShortAppName(String app){
		String[] nameId = app.split("\\.");		
		return nameId[nameId.length-1];	
	}
	
	/**
	 * Update using store (for release)
	 */
	public final void storeUpdate(){
		SonrLog.d(TAG, "installing application from store: " + this.app);
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=" + this.app));
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(intent);
	    }
		catch (Exception anfe) {
			Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse("http://play.google.com/store/apps/details?id=" + this.app));
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(intent);
	    }
	}
	
	/**
	 * Update using in-house download (for beta test)
	 */
	public final void haleUpdate() {				 	
		if(downloadedApk != null ){							
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(downloadedApk)), "application/vnd.android.package-archive" );
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);			
		}		
	}

	/**
	 * download in-house binaries (for beta test)
	 */
	public final void download(){		
		new DownloadApp().execute(this.uri, this.app);
	}
	
	/**
	 * Background Async Task to download file
	 * */
	private class DownloadApp extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... arg0) {
			int ret = 0; // success
			try {
				String apkname = getShortAppName(arg0[1]) + ".apk";
				URL url = new URL(arg0[0] + apkname);
				SonrLog.d(TAG, "downloading apk from: " + url);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();

				String PATH = Environment.getExternalStorageDirectory() + "/Download/";
				File file = new File(PATH);
				if (!file.exists())
					file.mkdirs();
				File outputFile = new File(file, apkname);
				if (outputFile.exists())
					outputFile.delete();

				FileOutputStream fos = new FileOutputStream(outputFile);

				InputStream is = c.getInputStream();

				byte[] buffer = new byte[1024];
				int len1 = 0;
				int len = 0; // full size
				while ((len1 = is.read(buffer)) != -1 && !cancel) {
					fos.write(buffer, 0, len1);
					len += len1;
				}
				fos.close();
				is.close();
				if(!cancel){
					SonrLog.d(TAG, PATH + apkname + " download ends");
					// check file size:
					if (len == betaApkSize) {											
						downloadedApk = PATH + apkname;
					} else {
						SonrLog.w(TAG, "incomplete download, ignored: " + len + "/" + betaApkSize);
						ret = -1; // incomplete
					}
				}else{
					ret= -3;
				}
			} catch (Exception e) {
				SonrLog.e(TAG, "Update error! " + e.getMessage());
				ret = -2;
			}
			return ret;
		}
	
		@Override
		protected void onPostExecute(Integer returnCode) {
			if(cancel)
				return;
			if (returnCode.intValue() == 0) {
				downloadComplete();			
			} else{
				downloadedApk = null;
				downloadError(returnCode);
			}
		}
	}
	
	/**
	 * retrieve android version for the designated app. The name of app is extracted from android package name
	 * (its last segment).
	 * 
	 * @param arg[0]: URI
	 * @param arg[1]: android package name
	 * @return 0, success
	 *         -1, malformed URL
	 *         -2, protocol exception
	 *         -3, IO Exception
	 *         -4, other error.
	 * 
	 */
	private class QueryVersion extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... arg0) {
			int ret = 0; // success
			final String uri = arg0[0];
			final String app = arg0[1];
			String verUri = uri + getShortAppName(app)+".inf";
			
			SonrLog.d(TAG, "version uri: "+verUri);			
			try {
				URL u = new URL(verUri);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();				
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
				InputStream in = c.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len1;
				while ((len1 = in.read(buffer)) != -1) {
					baos.write(buffer, 0, len1);
				}							
				String s = baos.toString();
				baos.close();
				
				String infs[] = s.split("\n");				
				for(int ii = 0;ii<infs.length; ii++){
					if(infs[ii].startsWith("#")){
						continue;
					}else if(infs[ii].startsWith("STORE:")){
						storeVersion = Integer.parseInt(infs[ii].substring(6).replaceAll("\\s", ""));						
					}else if(infs[ii].startsWith("BETA:")){
						betaVersion = Integer.parseInt(infs[ii].substring(5).replaceAll("\\s", ""));						
					}else if(infs[ii].startsWith("SIZE:")){
						betaApkSize = Integer.parseInt(infs[ii].substring(5).replaceAll("\\s", ""));						
					}
				}
				SonrLog.d(TAG, "remote version: " + s);
			} catch (MalformedURLException e) {
				SonrLog.e(TAG, "malformed URL: " + e.getMessage());
				ret = -1;
			} catch (ProtocolException e) {				
				SonrLog.e(TAG, "protocol exception: " + e.getMessage());
				ret = -2;
			} catch (IOException e) {
				SonrLog.e(TAG, "I/O exception: " + e.getMessage());
				ret = -3;
			} catch (Exception e) {				
				SonrLog.e(TAG, "Error: " + e.getMessage());
				ret = -4; // other error
			}					
			return ret;
		}

		@Override
		protected void onPostExecute(Integer returnCode) {
			if(cancel)
				return;			
			versionInfoCallBack(betaVersion, storeVersion);
		}
	}
}
