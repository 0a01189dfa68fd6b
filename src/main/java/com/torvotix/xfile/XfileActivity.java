/*
 * Hosts the native game library and exposes static bridge methods that native code calls for
 * sharing links, opening URLs, vibration and in-app billing. The billing path works like this:
 * initPayment sets up IabHelper and caches the owned-item inventory, and PurchaseProduct launches
 * a purchase tagged with a random payload. When the purchase finishes, it is sent for server
 * validation on a background serverThread. Each server result comes back through messageHandler,
 * which retries once on timeout, calls completePayment after a valid check, and reports the code
 * to native buyProductCB. The static activity reference set in onCreate, the static player
 * identifiers and serverThreadObj are state shared by these steps, so onCreate must run before any
 * static method is called.
 */
package com.torvotix.xfile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;

import com.diwublog.AnalyticX.AnalyticXBridge;
import com.flurry.android.FlurryAgent;
import com.torvotix.payment.sign;
import com.torvotix.payment.util.IabHelper;
import com.torvotix.payment.util.IabResult;
import com.torvotix.payment.util.Inventory;
import com.torvotix.payment.util.Purchase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class XfileActivity extends NRFBPaymentActivity {
	/**
	 * Assigned in onCreate and dereferenced by every static bridge method, so calling any of them
	 * before onCreate throws NullPointerException.
	 */
	private static XfileActivity activity;
	static final String TAG = "XfileActivity";
	static final String PAYMENT_URL = "http://payment.example";
	/**
	 * Result codes carried in msg.arg1 and passed to buyProductCB: 200 comes from the HTTP status
	 * or the server's "code" field, 601 from a failed signature check, an IO error or a failed
	 * purchase, and 602 from a socket timeout.
	 */
	static final int OK = 200;
	static final int MANAGED_ITEM_EXIST = 600;
	static final int WAS_CRITICAL_ERROR = 601;
	static final int WAS_TIME_OUT = 602;
	/**
	 * Used as msg.what so messageHandler knows which request produced a result and which method to
	 * call again on retry.
	 */
	static final int API_ID_CHECK_PURCHASE_VALID = 1;
	static final int API_ID_COMPLETE_PAYMENT = 2;

	/**
	 * Encodes the secondCall flag into msg.arg2, because a Message carries only int arguments.
	 */
	static final int FALSE = 0;
	static final int TRUE = 1;
	
	/**
	 * Prepended to the random part of every payload built by GetUniqueString.
	 */
	static final String TORVOTIX_TAG = "HJYJYPZW:";
	
	static int aaa = 0;

	IabHelper mHelper;
	
	//identifier
	static String gameId;
	static String personId;
	static String fbId;
	static List<String> productIds;
	
	Inventory inventory;
	/**
	 * Holds the choice from the most recent Purchase call and is read when that purchase finishes,
	 * to decide whether the item is consumed.
	 */
	boolean consumeDirectly;
	
	private serverThread serverThreadObj;
	
	static {
		// Runs when the class initializes, so the native methods test and buyProductCB are linked
		// before any instance exists.
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "on create");
		super.onCreate(savedInstanceState);
		
		// Must come before any bridge call, because the static methods reach the activity only
		// through this field.
		activity = this;
		
		AnalyticXBridge.sessionContext = this.getApplicationContext();
		
		LogHashInfo();
		KeepScreenOn();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
		

	  @Override
	protected void onStop() {
		super.onStop();
		// Closes the analytics session each time the activity stops.
		FlurryAgent.onEndSession(activity);	    
	    Log.d("cocos2d-x", "onEndSession");
	}
	  	
	void vibrate() {
		Log.d("vibrate", "invoke");
	    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	    if (vibrator != null)
	    {
	    	Log.d("vibrate", "not null");
	        // Vibrates for 500 milliseconds; when the service lookup returns null, the call only
	        // logs.
	        vibrator.vibrate(500);
	    } else {
	    	Log.d("vibrate", "vibrate is null");
	    }
	}
	
	/**
	 * Returns the text "true" or "false" instead of a boolean, depending on whether the StoryLink
	 * intent can be handled.
	 */
	public static String canOpenStoryLink()
	{
		String ret = "true";
		final StoryLink storyLink = StoryLink.getLink(activity.getApplicationContext());
		
		// check if available
		if (!storyLink.isAvailableIntent()) {
			ret = "false";
		}
		return ret;
	}
	
	public static void openStoryLinkWithPost(String article_post, String image_url, String scrap_title, String scrap_desc) throws PackageManager.NameNotFoundException
	{
		// Hashtable rejects null keys and values, so a null title, description or image URL makes
		// put throw NullPointerException before anything is opened.
		Map<String, Object> urlInfoAndroid = new Hashtable<String, Object>(1);
		urlInfoAndroid.put("title", scrap_title);
		urlInfoAndroid.put("desc", scrap_desc);
		urlInfoAndroid.put("imageurl", new String[] {image_url});
		urlInfoAndroid.put("type", "article");
		
		final StoryLink storyLink = StoryLink.getLink(activity.getApplicationContext());
		
		// When no app can handle the intent, the call returns silently and the caller gets no
		// signal.
		if (storyLink.isAvailableIntent()) {
			storyLink.openKakaoLink(activity,
					article_post,
					activity.getPackageName(),
					activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
					"xfile", "UTF-8", urlInfoAndroid);
		}
	}
	
	public static String canOpenKakaoLink()
	{
		String ret = "true";
		final KakaoLink kakaoLink = KakaoLink.getLink(activity.getApplicationContext());
		
		// check if available
		if (!kakaoLink.isAvailableIntent()) {
			ret = "false";
		}
		return ret;
	}
	
	public static void sendUrlLink(String url, String message, String app_name) throws PackageManager.NameNotFoundException
	{
		final KakaoLink kakaoLink = KakaoLink.getLink(activity.getApplicationContext());
		
		ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();
		
		Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
		metaInfoAndroid.put("os", "android");
		metaInfoAndroid.put("devicetype", "phone");
		metaInfoAndroid.put("installurl", "market://details?id=com.torvotix.xfile");
		metaInfoAndroid.put("executeurl", "xfile://startActivity");
		
		Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
		metaInfoIOS.put("os", "ios");
		metaInfoIOS.put("devicetype", "phone");
		metaInfoIOS.put("installurl", "https://itunes.apple.com/app/id000000000");
		metaInfoIOS.put("executeurl", "xfile://");
		
		// The iOS entry goes into the list before the Android entry, and both go to
		// openKakaoAppLink.
		metaInfoArray.add(metaInfoIOS);
		metaInfoArray.add(metaInfoAndroid);

		// check if available
		if (kakaoLink.isAvailableIntent()) {
		kakaoLink.openKakaoAppLink(activity,
				url,
				message,
				activity.getPackageName(),
				activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
				app_name,
				"UTF-8", metaInfoArray);
		}
	}
	
	private void LogHashInfo()
	{
	}
	
	private void KeepScreenOn()
	{
        // Keeps the display awake for as long as this activity's window is visible.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public static void OpenUrl(String url)
	{
		Log.d(TAG, "open url"+url);
		// A VIEW intent with no matching handler makes startActivity throw
		// ActivityNotFoundException.
		Intent i = new Intent("android.intent.action.VIEW");
        i.setData(Uri.parse(url));
        activity.startActivity(i);
	}
	
	public static Activity getActivity()
	{
		return activity;
	}

	/**
	 * appKey is passed to IabHelper as the base64 public key used to verify purchase signatures.
	 * Setup runs asynchronously. When it succeeds, the listed products are queried and
	 * mGotInventoryListener stores the result; when it fails, inventory stays unset.
	 */
	public static void initPayment(String appKey, String[] pids, String p_personId, String p_gameId, String p_fbId) {
		String base64EncodedPublicKey = appKey;
		Log.d(TAG, appKey);

		personId = p_personId;
		fbId = p_fbId;
		gameId = p_gameId;
		
        // Create the helper, passing it our context and the public key to verify signatures with
        activity.mHelper = new IabHelper(activity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        activity.mHelper.enableDebugLogging(true);
        activity.mHelper.enableDebugLogging(true);
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
	
        // Rebuilt on every call, so only the latest pids list is queried.
        productIds = new ArrayList<String>();
        for(String pid : pids) {
        	productIds.add(pid);
        }
        
        
        activity. mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                Log.d(TAG, "Setup successful. Querying inventory.");
                // The true argument asks for item details as well as ownership.
                activity.mHelper.queryInventoryAsync(true, productIds, activity.mGotInventoryListener);
            }
        });

	}
	
	/**
	 * Purchase results come back here under request code 100 from Purchase; only results the
	 * helper does not claim go to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
        	// not handled, so handle it ourselves (here's where you'd
        	// perform any handling of activity results not related to in-app
        	// billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
	
	public static native void test();
	
	/**
	 * Static entry point for native code, which forwards to the instance method on the stored
	 * activity.
	 */
	public static void PurchaseProduct(String productId, boolean isManaged) {
		activity.Purchase(productId, isManaged);
	}
	
	/**
	 * Reads the cached inventory, which stays null until an inventory query succeeds, so call this
	 * only after initPayment has finished querying.
	 */
	public static boolean IsPurchased(String productId) {
		return activity.checkPurchasedItem(productId);	
	}
	
	/**
	 * Builds the developer payload. 160 random bits are written in base 32 (up to 32 characters)
	 * and prefixed with TORVOTIX_TAG. ":" and the product id are appended, and the whole text is
	 * base64-encoded. For example, product "gem_10" encodes "<tag><random>:gem_10". getBytes uses
	 * the platform default charset.
	 */
	public String GetUniqueString(String productId) {
		SecureRandom random = new SecureRandom();
		String randomStr = new BigInteger(160, random).toString(32);
		randomStr = TORVOTIX_TAG + randomStr;
        byte[] encoded = Base64.encodeBase64((randomStr+":"+productId).getBytes());
        String result = new String(encoded);
        Log.d(TAG, result);
        return result;
	}
	
	public void Purchase(String productId, boolean isManaged) {
		String uniqueKey = GetUniqueString(productId);
		// Managed items stay owned; unmanaged ones are consumed as soon as the purchase succeeds.
		consumeDirectly = !isManaged;
		Log.d(TAG, "call PurchaseTest!!!!!");
		Log.d(TAG, productId);
		Log.d(TAG, uniqueKey);
        // Request code 100 is what onActivityResult later hands back to the helper.
        mHelper.launchPurchaseFlow(this, productId, 100, mPurchaseFinishedListener, uniqueKey);
	}
	
	public static native void buyProductCB(int isOK);
    
    /**
     * Adds "platform" to the caller's JSON and starts a new serverThread for each request. The
     * setters must run before start, because run reads those fields on the new thread.
     */
    public void callServer(String apiUrl, JSONObject data, int apiId, boolean secondCallFlag) {
    	data.put("platform", "android");
    	
    	if(serverThreadObj != null) {
    		serverThreadObj = null;
    	}
    	
    	serverThreadObj = new serverThread();
    	
    	serverThreadObj.setUrl(PAYMENT_URL+apiUrl);
    	serverThreadObj.setData(data);
    	serverThreadObj.setApiId(apiId);
    	serverThreadObj.setSecondCall(secondCallFlag);
    	serverThreadObj.start();
    }

    /**
     * Each instance performs one signed POST and reports its outcome as a Message to
     * messageHandler.
     */
    class serverThread extends Thread {
    	private String url;
    	private JSONObject data;
    	private int serverApiId;
    	private boolean secondCall;
	    
    	public serverThread() {
    		
    	}
    	
    	public void setUrl(String url) {
    		this.url = url;
    	}
    	
    	public void setData(JSONObject data) {
    		this.data = data;
    	}
    	
    	public void setApiId(int apiId) {
    		this.serverApiId = apiId;
    	}
    	
    	public void setSecondCall(boolean second) {
    		this.secondCall = second;
    	}
    	
		@Override
		public void run() {
			super.run();
			
			callServerAndGetCode(url, data);
		}
		
		/**
		 * Both the connect and read timeouts are 5000 ms. code starts as the HTTP status, so a
		 * non-200 status is reported as-is. A 200 response is replaced by 601 if the signature
		 * check fails, otherwise by the integer "code" inside the response's "data" object.
		 */
		public void callServerAndGetCode(String url, JSONObject data) {
	        HttpParams httpParameters = new BasicHttpParams();
	        
	        /* Set the timeout in milliseconds until a connection is established.
	           The default value is zero, that means the timeout is not used. */ 
	        int timeoutConnection = 5000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        /* Set the default socket timeout (SO_TIMEOUT) 
	           in milliseconds which is the timeout for waiting for data. */
	        int timeoutSocket = 5000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
	        
			
			HttpClient client = new DefaultHttpClient(httpParameters);
	        HttpPost post = new HttpPost(url);
	        HttpResponse response;
	        int code;
	        
	        try{
	            // The JSON body is passed through sign.pack before sending, and the reply is
	            // verified with sign.check below.
	            String signedData = sign.pack(data.toString());
	            StringEntity se = new StringEntity(signedData);
	            se.setContentEncoding("UTF-8");
	            se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
	            post.setEntity(se);
	            response = client.execute(post);
	            
	            /*Checking response */
	            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	            int httpStatusCode = response.getStatusLine().getStatusCode();
	            code = httpStatusCode;
	            
	            if(200==httpStatusCode) {
	    	        String line;
	    	        String receivedData = "";
	    	        // Joins lines with no separator, so line breaks in the reply are dropped
	    	        // before the signature check.
	    	        while((line = rd.readLine()) != null) { 
	    	        	receivedData = receivedData + line;
	    	        	System.out.println(receivedData);
	    	        }
	    	        
	    	        boolean check = sign.check(receivedData);
	    	        if (!check) // invalid data
	    	        {
	    	        	code = WAS_CRITICAL_ERROR;
	    	        }
	    	        else
	    	        {
	    	        	JSONObject jobj = (JSONObject) JSONValue.parse(receivedData);
	    	        	// The "data" field is converted to text and parsed again, so it may arrive
	    	        	// either as a nested object or as a JSON string.
	    	        	JSONObject codeObj = (JSONObject) JSONValue.parse(jobj.get("data").toString());
	    	        	code = Integer.parseInt(codeObj.get("code").toString());
	    	        }
	            }
	        } 
	        catch(SocketTimeoutException e)
	        {
	        	code = WAS_TIME_OUT;
	        }
	        catch (IOException e){ 
	            e.printStackTrace();
	            code = WAS_CRITICAL_ERROR;
	        }
	        
	        // The handler is bound to the looper of the thread that constructed the activity, so
	        // handleMessage runs there and not on this worker thread.
	        Message msg = messageHandler.obtainMessage();
	        msg.arg1 = code;
	        // Sends the original purchase text back so the handler can repeat the same request.
	        msg.obj = data.get("purchaseInfo");
	        msg.what = this.serverApiId;
	        if(this.secondCall) {
	        	msg.arg2 = TRUE;
	        } else {
	        	msg.arg2 = FALSE;
	        }
	        
	        messageHandler.sendMessage(msg);
		}
    }
    
    /**
     * Null personId or fbId is replaced by "" in the static fields themselves, so the default
     * persists for later calls; gameId is sent as it stands.
     */
    public void completePayment(String purchaseData, boolean secondCall) {
    	JSONObject data = new JSONObject();
    	
		if(personId==null)
		{
			personId = "";
		}
		if(fbId==null)
		{
			fbId = "";
		}
		
    	data.put("purchaseInfo", purchaseData);
    	data.put("personId", personId);
    	data.put("gameId", gameId);
    	data.put("fbId", fbId);
    	
    	// Runs under API id 2; messageHandler acts on its result only to retry a first timeout and
    	// never reports it to native code.
    	callServer("/gateway/completePayment", data, API_ID_COMPLETE_PAYMENT, secondCall);
    }
    
    public void checkPurchaseValid(String purchaseData, boolean secondCall) {
    	JSONObject data = new JSONObject();
    	
    	
    	if(personId==null)
		{
			personId = "";
		}
		if(fbId==null)
		{
			fbId = "";
		}
		
    	data.put("purchaseInfo", purchaseData);
    	data.put("personId", personId);
    	data.put("gameId", gameId);
    	data.put("fbId", fbId);
   
    	// Runs under API id 1; its result decides whether completePayment follows and is the code
    	// given to buyProductCB.
    	callServer("/gateway/checkUniqueKeyValid", data, API_ID_CHECK_PURCHASE_VALID, secondCall);
    }
    
	/**
	 * Routes server results. A first timeout (602 with arg2 0) repeats the same call once with
	 * secondCall true. For the check API, any other result is passed to buyProductCB, and a 200
	 * first triggers completePayment. For example, check times out, the retry returns 200,
	 * completePayment starts and buyProductCB(200) fires. If the retry also times out,
	 * buyProductCB(602) is called.
	 */
	Handler messageHandler = new Handler() {
		  
        /*
         * @param
         * msg.what : 1. check puchase valid, 2. complete payment
         * msg.arg1 : 200. OK, 601. critical error, 602. time out
         * msg.arg2 : 0. first time 1. second time
         * msg.obj : purchase information string
         */
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            
            // Drops the thread reference once the worker has finished.
            if(!serverThreadObj.isAlive()) {
            	serverThreadObj = null;
            }
            
            if((WAS_TIME_OUT==msg.arg1)&&(FALSE==msg.arg2)) {
            	if(API_ID_CHECK_PURCHASE_VALID==msg.what) {
            		checkPurchaseValid((String)msg.obj, true);
            	}
            	else if(API_ID_COMPLETE_PAYMENT==msg.what) {
            		completePayment((String)msg.obj, true);
            	}
            }
            else {
	            if(API_ID_CHECK_PURCHASE_VALID==msg.what) {
	            	if(msg.arg1==OK) {
	            		completePayment((String)msg.obj, false);
	            	}
	            	buyProductCB(msg.arg1);
	            }
            }
        }
    };
    
    public boolean checkPurchasedItem(String productId) {
    	return inventory.hasPurchase(productId);
    }
    
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On failure, inventory keeps its previous value, which is null if no query has succeeded.
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            
        	Log.d(TAG, "Query inventory was successful.");
        	
        	inventory = inv;
        }
    };
    
    /**
     * A failed purchase reports 601 to native code and stops there. A successful one starts an
     * asynchronous consume when it is unmanaged, then sends the purchase JSON for validation
     * without waiting for the consume to finish.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchaseInfo) {
            Log.d(TAG, "in finish purchase");
            
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                buyProductCB(WAS_CRITICAL_ERROR);
                return;
            }      
	                
	        if (consumeDirectly)
	        {
	        	mHelper.consumeAsync(purchaseInfo, mConsumeFinishedListener);
	        }
	        
	        checkPurchaseValid(purchaseInfo.getOriginalJson(), false);
        }
    };
    
    /**
     * Only logs the outcome; neither success nor failure changes state or notifies native code.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
            }
            else {
                Log.d(TAG, "Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    @Override
    public void onDestroy() {
        // Releases the billing helper's resources, then clears the field; a null check covers the
        // case where initPayment never ran.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        super.onDestroy();
    }
}
