/*
 * Startup screen that makes sure the main expansion file is on the device before the game opens.
 * onCreate checks for the file; if it is found, the screen finishes itself and launches
 * XfileActivity. Otherwise onCreate starts NRDownloaderService through the library and creates a
 * client stub. The stub connects in onResume and disconnects in onStop, and onServiceConnected
 * hands the stub's messenger to the service, which then reports state changes and progress back
 * here. On completion the activity restarts itself, so onCreate runs its check again and this time
 * starts the game.
 */
package com.torvotix.xfile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class NRExpansionActivity extends Activity implements IDownloaderClient{
    static final String TAG = "NRExpansionActivity";
    /**
     * Used in building the expected expansion file name, so it has to match the version the file
     * was published under.
     */
    static final int EXPANSION_VERSION_CODE = 8;
    /**
     * Exact byte length expected for the paid package; doesFileExist compares the file on disk
     * against this number.
     */
    static final long FULL_EXPANSION_SIZE = 142050944;
    static final long LITE_EXPANSION_SIZE = 102970687; // 98MB
    
    public static final String PAID_PACKAGE_NAME = "com.torvotix.xfile";
    public static final String LITE_PACKAGE_NAME = "com.torvotix.xfilelite";
    
    /**
     * Static, so it is shared by every instance of this class. It stays null when no download was
     * started, and onResume and onStop then skip connecting.
     */
    private static IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG,"on create");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_view);
        
        if(!expansionFilesDelivered())
        {
        	Log.d(TAG,"download req");
	        /* Expansion Files Required! */
	        Intent notifierIntent = new Intent(this, getClass());
	        // NEW_TASK together with CLEAR_TOP lets the pending intent bring this activity to the
	        // front, clearing any activities above it.
	        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	                Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        // Handed to the library so that it can reopen this activity later.
	        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent,
	                PendingIntent.FLAG_UPDATE_CURRENT);
	
	        // Start the download service (if required)
	        try {
	        	Log.d(TAG,"download start");
	            int start_result = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
	                    pendingIntent, NRDownloaderService.class);
	            // The stub is created and the screen kept awake only when the library reports that
	            // a download is needed.
	            if (start_result != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) 
	            {
	            	/* Expansion Files Required! */
	            	Log.d(TAG,"create stub");
		            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, NRDownloaderService.class);
		            KeepScreenOn();
	            }
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
        }
        else
        {
        	Log.d(TAG,"download compelete and start game");
        	StartGame();
        }
    }
    
    @Override
    protected void onResume() {
        if (null != mDownloaderClientStub) 
        {
            mDownloaderClientStub.connect(this);
        }	
        super.onResume();
    }
    
    @Override
    protected void onStop() {
    	Log.d(TAG,"onStop");
        if (null != mDownloaderClientStub) 
        {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
    	Log.d(TAG,"on destroy");
        super.onDestroy();
    }
    
    private void KeepScreenOn()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    boolean expansionFilesDelivered() 
    {
    	boolean delivered = false;
    	
    	// The true argument selects the main expansion file rather than the patch file.
    	String fileName = Helpers.getExpansionAPKFileName(this, true, EXPANSION_VERSION_CODE);
    	
    	String package_name = getPackageName();
    	// Stays 0 for an unknown package, so the existence check then compares the file against a
    	// size of 0.
    	long file_size = 0;
    	
    	if(package_name.compareTo(PAID_PACKAGE_NAME)== 0) 
    	{
    		file_size = FULL_EXPANSION_SIZE;
    	}
    	else if(package_name.compareTo(LITE_PACKAGE_NAME)==0)
    	{
    		file_size = LITE_EXPANSION_SIZE; 
    	}
    	else 
    	{
    		Log.e(TAG,"invalid package name");
    	}
    	//패키지 이름 별 expansion file size 체크용.
        Log.d(TAG,package_name + " size :" + file_size );
        
        // The false argument keeps a file whose size does not match, instead of deleting it.
        if (!Helpers.doesFileExist(this, fileName, file_size, false)) 
        {
        	Log.d(TAG,fileName + "expansion not delivered ");
        }
        else
        {
        	Log.d(TAG,"expansion delivered");
        	delivered = true;
        }
        
        return delivered;
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // The proxy lets this activity send commands to the service. onClientUpdated gives the
        // service the stub's messenger so it can call back, which relies on the stub that was set
        // in onCreate.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
    
    @Override
    public void onDownloadStateChanged(int newState) {

    	Log.d(TAG,"download state change");
    	
        switch (newState) 
        {
        case STATE_IDLE:
        	// STATE_IDLE means the service is listening, so it's
            // safe to start making calls via mRemoteService.
        	Log.d(TAG,"idle");
            break;
            
        case STATE_FETCHING_URL:
        	Log.d(TAG,"fetching url");
            break;
            
        case STATE_CONNECTING:
        	Log.d(TAG,"connecting");
            break;
            
        case STATE_DOWNLOADING:
        	Log.d(TAG,"downloading");
            break;

        case STATE_FAILED_FETCHING_URL:
        	Log.d(TAG,"failed fetching url");
            break;
            
        case STATE_FAILED_UNLICENSED:
        	Log.d(TAG,"failed unlicensed");
            break;
            
        case STATE_FAILED:
        	Log.d(TAG,"failed");
            break;
        
        case STATE_FAILED_CANCELED:
        	Log.d(TAG,"failed canceled");
        	break;
        	
        case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
        	Log.d(TAG,"need cellular permission");
        	break;
        case STATE_PAUSED_BY_REQUEST:
        	Log.d(TAG,"paused by request");
        	break;
        case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        	Log.d(TAG,"paused by permission");
        	break;
        case STATE_PAUSED_ROAMING:
        	Log.d(TAG,"paused roaming");
        	break;
       case STATE_PAUSED_SDCARD_UNAVAILABLE:
        	Log.d(TAG,"sd card unavailable");
        	break;
        // Restarting runs onCreate again; the file check now passes and StartGame opens the game.
        case STATE_COMPLETED:
        	Log.d(TAG,"down laod complete");
            RestartActivity();
            break;
            
        default:
            break;
        }
    }
    
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) 
    {
    	Log.d(TAG,"on download progress overall progress:" + progress.mOverallProgress + "total:" + progress.mOverallTotal);
    	ProgressBar progress_bar = (ProgressBar)findViewById(R.id.download_progress);
    	// Both values are cast to int, so totals above Integer.MAX_VALUE would wrap around; the
    	// expected sizes, such as 142050944, fit within that limit.
    	progress_bar.setMax((int)progress.mOverallTotal);
    	progress_bar.setProgress((int)progress.mOverallProgress);
    }
    
    private void StartGame()
    {
    	// Finishing first removes this screen from the back stack, so pressing Back from the game
    	// does not return here.
    	finish();
    	Intent intent =  new Intent(this, XfileActivity.class);
    	startActivity(intent);
    }
    
    private void RestartActivity()
    {
    	// Reuses the intent that launched this activity. Passing 0, 0 to overridePendingTransition
    	// around finish, together with NO_ANIMATION, suppresses the transition animations so the
    	// restart is not visible.
    	Intent intent = getIntent();
    	overridePendingTransition(0, 0);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	finish();
    	overridePendingTransition(0, 0);
    	startActivity(intent);
    }
}
