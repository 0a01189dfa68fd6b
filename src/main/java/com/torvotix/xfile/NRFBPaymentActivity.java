/*
 * Connects a Cocos2d-x game activity to Google Play in-app billing, a payment server and the
 * Facebook SDK. A purchase runs from PurchaseProduct through the billing helper's purchase flow to
 * mPurchaseFinishedListener. That listener sends the purchase to the server's validity check on a
 * worker thread. messageHandler then retries once after a timeout, starts the completion call
 * after a 200, or reports the code to native code through buyProductCB. Every static entry point
 * uses the activity field set in onCreate, and initPayment must run before purchases so mHelper
 * and the ids exist. The Facebook methods log in, store the profile and friend list in
 * FacebookData, post to the feed, send or delete app requests and upload photos.
 */
package com.torvotix.xfile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.torvotix.payment.sign;
import com.torvotix.payment.util.IabHelper;
import com.torvotix.payment.util.IabResult;
import com.torvotix.payment.util.Inventory;
import com.torvotix.payment.util.Purchase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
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
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

public class NRFBPaymentActivity extends Cocos2dxActivity
{
	/**
	 * Set to the latest created instance in onCreate and read by every static entry point and
	 * listener, so they all act on that one activity.
	 */
	static NRFBPaymentActivity activity;
	
	/**
	 * The only permission publishFeed checks before posting; if the session lacks it, publishFeed
	 * asks for it instead of posting.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Set to true when publishFeed has to ask for publish permission instead of posting.
	 */
	private boolean pendingPublishReauthorization = false;		
	
	/**
	 * Selects id, name, square picture and sex for each friend of the logged-in user;
	 * loginFacebook reads exactly these four columns from each row.
	 */
	public final static String FQL_FRIEND_LIST = 
        "SELECT uid, name, pic_square, sex FROM user WHERE uid IN " +
        "(SELECT uid2 FROM friend WHERE uid1 = me())";
	
	/**
	 * Implemented in native code; buyProductCB receives a purchase's final result code, for
	 * example 200 after a validity check answered OK, or 601 when the purchase flow failed.
	 */
	public native void callbackLoginFacebook();
	public static native void buyProductCB(int cbID);
	
	public static Object getObject()
	{
		return activity;
	}
	
	public static Activity getActivity()
	{
		return activity;
	}
	
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
    	Log.d(TAG, "NRFB.oncreated()");
        super.onCreate(savedInstanceState);
        
        // Publishes this instance for the static methods, which dereference activity and so need
        // this to have run first.
        activity = this;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "called onActivityResult("+requestCode+", "+resultCode+", " + data + ")");    	
        // a purchase result goes to the billing helper, as payment and XfileActivity hand it on
        if(mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) return;
    	// Only reached when the billing helper did not claim the result; the Facebook session then
    	// gets it so its login and permission dialogs can finish.
    	super.onActivityResult(requestCode, resultCode, data);
    	if(Session.getActiveSession() == null) 
    		Log.d(TAG, "Active Session <<< NULL");
    	else
    		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
    
// Google In-App Billing Start
    final static String TAG = "Torvotix Payment & FB";
    
    /**
     * Same value as HTTP 200; the HTTP status and the code parsed from the server reply are both
     * compared with it.
     */
    static final int OK = 200;
    static final int MANAGED_ITEM_EXIST = 600;
    /**
     * Local codes outside the HTTP range: 601 for an I/O failure, a failed purchase flow or a
     * reply rejected by sign.check, 602 for a socket read timeout.
     */
    static final int WAS_CRITICAL_ERROR = 601;
    static final int WAS_TIME_OUT = 602;
    
    static final int FALSE = 0;
    static final int TRUE = 1;
    
    /**
     * Used as Message.what so messageHandler knows which server call a result belongs to.
     */
    static final int API_ID_CHECK_PURCHASE_VALID = 1;
    static final int API_ID_COMPLETE_PAYMENT = 2; 
    
    /**
     * Base of every server path; callServer appends the gateway path to it.
     */
    static final String PAYMENT_URL = "http://payment.gamestudio.example";
    /**
     * Prefix placed in front of the random digits of each purchase payload.
     */
    static final String TORVOTIX_TAG = "HJYJYPZW:";
    
    // The helper object
    IabHelper mHelper;
    
    /**
     * Static so initPayment can set them before any purchase; checkPurchaseValid and
     * completePayment replace a null personId or fbId with an empty string, while gameId is sent
     * as given.
     */
    static String personId;
    static String fbId;
    static String gameId;
    /**
     * One flag for the purchase in progress: Purchase sets it to true for unmanaged items, and the
     * purchase listener consumes the item when it is set.
     */
    boolean consumeDirectly;
    static List<String> productIds;
    
    // Inventory for managed iten
    Inventory inventory;
    
    /**
     * Stores the user and game ids, copies pids into productIds and starts the helper's
     * asynchronous setup; only a successful setup leads to an inventory query for those ids.
     */
    public static void initPayment(String key, String[] pids, String p_personId, String p_gameId, String p_fbId)
    {
    	String base64EncodedPublicKey = key;
    	
    	Log.d(TAG, key);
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
    	
    	// A new list on each call, so calling again replaces the ids instead of adding to them.
    	productIds = new ArrayList<String>();
    	for(String pid : pids)
    	{
    		productIds.add(pid);
    	}
    	
    	activity.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
    	{
    		public void onIabSetupFinished(IabResult result)
    		{
    			Log.d(TAG, "Setup finished.");    			
    			// On failure no inventory query runs, so inventory is not assigned.
    			if (!result.isSuccess())
    			{
    				// Oh noes, There was a problem.
    				Log.d(TAG, "Problem setting up in-app billing: " + result);
    				return;
    			}
    			else
    			{
    				// IAB is fully set up. Now, let's get an inventory of stuff we own.
    				Log.d(TAG, "Setup successful. Querying inventory.");
    				
    				activity.mHelper.queryInventoryAsync(true, productIds, activity.mGotInventoryListener);
    			}
    		}
    	});        
    }
    
    /**
     * Static bridges for native code; both forward to the instance held in activity.
     */
    public static void PurchaseProduct(String productId, boolean isManaged)
    {
    	activity.Purchase(productId, isManaged);
    }
    public static boolean IsPurchased(String productId)
    {
    	return activity.checkPurchasedItem(productId);
    }
    
    /**
     * Builds the developer payload for a purchase: 160 random bits written in base 32 (at most 32
     * digits, since each digit holds 5 bits) and prefixed with TORVOTIX_TAG, then a colon and the
     * product id are added and the whole text is Base64-encoded. For product id gem_10 the text
     * before encoding is the tag, the digits and :gem_10, so repeated buys of one product still
     * get different payloads.
     */
    public String GetUniqueString(String productId)
    {
    	SecureRandom random = new SecureRandom();
    	String returnString = new BigInteger(160, random).toString(32);
    	returnString = TORVOTIX_TAG + returnString;

    	byte [] base64EncodedString = Base64.encodeBase64(
    			(returnString + ':' + productId).getBytes());
    	returnString = new String(base64EncodedString);
    	
    	Log.d(TAG, returnString);
    	return returnString;    	
    }
        	
    /**
     * Launches the purchase flow with request code 100 and the payload; the result returns through
     * onActivityResult to mHelper and then to mPurchaseFinishedListener.
     */
    public void Purchase(String productId, boolean isManaged)
    {
    	String uniqueKey = GetUniqueString(productId);
    	
    	consumeDirectly = !isManaged;
    	
    	Log.d(TAG, "call PurchaseTest!!!!!");
    	Log.d(TAG, productId);
    	Log.d(TAG, uniqueKey);
    	
    	mHelper.launchPurchaseFlow(this, productId, 100, 
    			mPurchaseFinishedListener, uniqueKey);
    }

    /**
     * Built with the activity, so it runs on the main thread; serverThread posts each result here
     * with the code in arg1, the purchase info in obj, the API id in what, and 1 in arg2 for a
     * repeat call.
     */
    Handler messageHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		super.handleMessage(msg);
    		
    		// Drops the reference once the worker has finished running.
    		if(!serverThreadObj.isAlive())
    		{
    			serverThreadObj = null;
    		}
    		
    		// A timeout on a first call repeats the same call once with cached set to true; a
    		// second timeout then arrives with arg2 equal to 1 and falls to the branch below.
    		if(WAS_TIME_OUT == msg.arg1 && 0 == msg.arg2)
    		{
    			if(NRFBPaymentActivity.API_ID_CHECK_PURCHASE_VALID ==  msg.what)
    			{
    				    				
    				try
					{
						checkPurchaseValid((String)msg.obj, true);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
    				
    			}
    			else if(NRFBPaymentActivity.API_ID_COMPLETE_PAYMENT == msg.what)
    			{
    				try
					{
						completePayment((String)msg.obj, true);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
    			}
    		}
    		else
    		{
    			// Only validity-check results reach native code; completion results end here.
    			// After a 200 the completion call starts and buyProductCB gets 200, and after two
    			// timeouts it gets 602.
    			if(NRFBPaymentActivity.API_ID_CHECK_PURCHASE_VALID == msg.what)
    			{
    				if(OK == msg.arg1)
    				{
    					try
						{
							completePayment((String)msg.obj, false);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
    				}
    				Log.d(TAG, "in Message handler");
    		 		buyProductCB(msg.arg1);
    			}
    		}
    	}
    };
    
    private serverThread serverThreadObj;
    /**
     * Adds platform=android to the caller's JSON and starts a new worker for it; each call gets
     * its own thread, and serverThreadObj keeps only the latest one.
     */
    public void callServer(String url, JSONObject input, int apiId, boolean cached)
    										throws JSONException
    {
    	input.put("platform", "android");
    	
    	if(serverThreadObj != null)
    	{
    		serverThreadObj = null;
    	}
    	serverThreadObj = new serverThread();
    	serverThreadObj.setUrl(PAYMENT_URL + url);
    	serverThreadObj.setData(input);
    	serverThreadObj.setApiId(apiId);
    	serverThreadObj.setSecondCall(cached);
    	serverThreadObj.start();
    }
    
    /**
     * Worker for one request, holding its URL, body, API id and repeat flag; the setters must all
     * be called before start, because run reads these fields.
     */
    class serverThread extends Thread
    {
    	private String url;
    	private JSONObject data;
    	private int serverApiId;
    	private boolean secondCall;
    	
    	public serverThread()
    	{
    	}
    	
    	public void setUrl(String url)
    	{
    		this.url = url;
    	}
    	
    	public void setData(JSONObject data)
    	{
    		this.data = data;
    	}
    	
    	public void setApiId(int apiId)
    	{
    		serverApiId = apiId;
    	}
    	
    	public void setSecondCall(boolean cached)
    	{
    		secondCall = cached;
    	}
    	
    	@Override
    	public void run()
    	{	
    		super.run();
    		try
			{
				this.callServerAndGetCode(this.url, this.data);
			}
			catch (JSONException e)
			{				
				e.printStackTrace();
			}
    	}
    	
    	/*
    	 * business logic for calling server
    	 */
    	public void callServerAndGetCode(String url, JSONObject data)
    												throws JSONException
    	{    	    		
    		// Settles on one result code, which is the HTTP status when that is not 200, otherwise
    		// the code inside the reply's data member, or 601 or 602 on failure. It then posts
    		// that code to messageHandler.
    		int code;
    		
    		// timeout 설정
    		BasicHttpParams httpParams = new BasicHttpParams();
    		// A read that waits past 5000 ms throws SocketTimeoutException and gives 602; other
    		// I/O failures are caught as IOException and give 601.
    		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
    		HttpConnectionParams.setSoTimeout(httpParams, 5000);
    		
    		HttpClient client = new DefaultHttpClient(httpParams);
    		HttpPost post = new HttpPost(url);
    		
    		try
    		{			
    			// The body sent is the sign.pack output of the JSON text, not the raw JSON.
    			String signedData = sign.pack(data.toString());
    			
    			StringEntity se = new StringEntity(signedData);
    			
    			se.setContentEncoding("UTF-8");
    			se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
    			
    			post.setEntity(se);
    			
    			HttpResponse response = client.execute(post);
    			BufferedReader rd = new BufferedReader(
    					new InputStreamReader(response.getEntity().getContent()));

    			String line = "";
    		
    			code =  response.getStatusLine().getStatusCode();
    			if(OK == code)
    			{
    				String receivedData= "";
    			
    				while((line = rd.readLine()) != null)
    				{
    					receivedData += line;
    					System.out.println(receivedData);
    				}    				
    			    				
    				// A 200 reply is parsed only when sign.check accepts the whole body; otherwise
    				// the result becomes 601.
    				if(sign.check(receivedData))
    				{
    			    	org.json.simple.JSONObject jobj = (org.json.simple.JSONObject)JSONValue.parse(receivedData);
    			    				
    			    	// The data member is itself parsed as JSON, and its code member, read as
    			    	// an integer, replaces the HTTP status; a reply whose data holds code 200
    			    	// leaves the result at 200.
    			    	org.json.simple.JSONObject codeObj = (org.json.simple.JSONObject)JSONValue.parse(jobj.get("data").toString());
    			    				
    			    	code = Integer.parseInt(codeObj.get("code").toString());
    				}
    				else
    				{
    					code = WAS_CRITICAL_ERROR;
    				}
    			}
    		}
    		catch(SocketTimeoutException se)
    		{
    			code = WAS_TIME_OUT;
    		}
    		catch(IOException e)
    		{
    			e.printStackTrace();
    			code = WAS_CRITICAL_ERROR;
    		}
    		
    		Message msg = messageHandler.obtainMessage();
    		msg.arg1 = code;
    		// Carries the original purchase info forward so a retry or the completion call can
    		// resend it unchanged.
    		msg.obj = data.get("purchaseInfo");
    		msg.what = serverApiId;
    		if(secondCall)
    			msg.arg2 = 1;
    		else
    			msg.arg2 = 0;
   			
    		messageHandler.sendMessage(msg);	    		    		
    	}
    }
    
    /**
     * Sends the purchase info with the user and game ids to the validity-check path; cached marks
     * a repeat after a timeout, so a second timeout is not retried.
     */
    public void checkPurchaseValid(String info, boolean cached) throws JSONException
    {
    	JSONObject data = new JSONObject();
    	
    	if(personId == null)
    		personId = "";
    	if(fbId == null)
    		fbId = "";
    	
    	data.put("purchaseInfo", info);
    	data.put("personId", personId);
    	data.put("gameId", gameId);
    	data.put("fbId", fbId);    	
    	
    	callServer("/gateway/checkUniqueKeyValid", data, 
    			NRFBPaymentActivity.API_ID_CHECK_PURCHASE_VALID, cached);
    }
    
    /**
     * Sends the same fields as checkPurchaseValid to the completion path; messageHandler starts it
     * after a check answered 200 and repeats it once after a first timeout.
     */
    public void completePayment(String info, boolean cached) throws JSONException
    {
    	JSONObject data = new JSONObject();
    	if(personId == null)
    		personId = "";
    	if(fbId == null)
    		fbId = "";
    	
    	data.put("purchaseInfo", info);
    	data.put("personId", personId);
    	data.put("gameId", gameId);
    	data.put("fbId", fbId);    	
    	
    	callServer("/gateway/completePayment", data, 
    			NRFBPaymentActivity.API_ID_COMPLETE_PAYMENT, cached);
    }
          
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
    	public void onQueryInventoryFinished(IabResult result, Inventory inv)
    	{
    		Log.d(TAG, "Query inventory finished.");
    		
    		// Is it a failure?
    		if(result.isFailure())
    		{
    			Log.d(TAG, "Failed to query inventory: " + result);
    			return;
    		}
    		
    		Log.d(TAG, "Query inventory was successful.");
    		
    		// Kept for checkPurchasedItem and assigned only on success, so a failed query leaves
    		// inventory as it was.
    		inventory = inv;    		
    	}
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = 
    	new IabHelper.OnIabPurchaseFinishedListener()
    	{
    		public void onIabPurchaseFinished(IabResult result, Purchase info)
    		{
    			Log.d(TAG, "in finish purchase");
    			
    			// A failed or cancelled flow reports 601 to native code at once and contacts no
    			// server.
    			if(result.isFailure())
    			{
    				Log.d(TAG, "Error purchasing: " + result);
    				
    				buyProductCB(WAS_CRITICAL_ERROR);
    				return;
    			}
    			else
    			{
    				// Consumption and the server check start together, and neither waits for the
    				// other.
    				if(consumeDirectly)
    				{
    					mHelper.consumeAsync(info, mConsumeFinishedListener);
    				}

    				try
					{
						// The store's original purchase JSON is what the server receives as
						// purchaseInfo.
						checkPurchaseValid(info.getOriginalJson(), false);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				    				
    			}    			
    		}
    };
    
    /**
     * Only logs the outcome; nothing in the purchase path reads whether consumption succeeded.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
    	public void onConsumeFinished(Purchase purchase, IabResult result)
    	{
    		Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
    		
    		if(result.isSuccess())
    		{
    			Log.d(TAG, "Consumption successful. Provisioning.");
    		}
    		else
    		{
    			Log.d(TAG, "Error while consuming: " + result);
    		}
    		
    		Log.d(TAG, "End consumption flow.");
    	}
    };
    
    /**
     * Answers from the inventory captured after setup, which nothing here replaces after a later
     * purchase.
     */
    public boolean checkPurchasedItem(String sku)
    {
    	return inventory.hasPurchase(sku);
    }
    
    @Override
    public void onDestroy()
    {
    	// Disposes the helper and clears it, so onActivityResult skips billing afterwards.
    	if(mHelper != null)	mHelper.dispose();
    	mHelper = null;
    	super.onDestroy();
    }

// Google In-App Billing End    
    
    public void loginFacebook()
    {
	    // Opens the active session and shows the login UI if needed. The callback runs on each
	    // state change, and each time it sees an opened session it sends both the /me request and
	    // the friend query.
	    Session.openActiveSession(this, true, new Session.StatusCallback()
	    { 
	    	// callback when session changes state
	    	@Override
	    	public void call(Session session, SessionState state, Exception exception)
	    	{
	    		Log.d(TAG, "call("+session+", "+state+", "+exception+")");
	    		
	    		Log.d(TAG, "session.isOpened() = " + session.isOpened());
	    		if(session.isOpened())
	    		{
	            	// make request to the /me API
	            	Request.executeMeRequestAsync(session, new Request.GraphUserCallback()
	            	{
	            		// callback after Graph API response with user object
	            		@Override
	            		public void onCompleted(GraphUser user, Response response)
	            		{
	            			if(user != null)
	            			{
	            				// A null user leaves the stored user as it was.
	            				FacebookData.getInstance().setUser(user);	
	            			}
	            		}
	            	});
	            	
	            	Bundle params = new Bundle();
	            	params.putString("q", FQL_FRIEND_LIST);                
	            	
	                // The FQL text goes to /fql as parameter q; the reply's data array holds one
	                // object per friend.
	                Request request = new Request(Session.getActiveSession(), "/fql", params, HttpMethod.GET, new Request.Callback()
	            	{                	
	                    @Override
	                    public void onCompleted(Response response)
	                    {
	                        try
							{
								// a failed request carries no graph object
								if(response.getGraphObject() == null) return;
								JSONObject object = response.getGraphObject().getInnerJSONObject();
								JSONArray friends = object.getJSONArray("data");
								Log.d(TAG, friends.toString());
								
								List <Map<String, String>> graphFriends = new ArrayList<Map<String,String>>();
								
								int count = friends.length();
								
								for (int i = 0; i < count; i++ )
								{
										JSONObject friendToCover = (JSONObject) friends.get(i);
										
										// Defaults to female when a row has no sex field; name,
										// uid and pic_square are required, and a missing one
										// throws JSONException, which abandons the whole list.
										String gender = "female";
										
										if (friendToCover.has("sex") )
											gender = friendToCover.getString("sex");
										
										// Each friend becomes a map of strings with keys name, id,
										// gender and thumnail.
										Map<String, String> friend = new HashMap<String, String>();
										friend.put("name", friendToCover.getString("name"));
										friend.put("id", friendToCover.getString("uid"));
										friend.put("gender", gender);
										friend.put("thumnail", friendToCover.getString("pic_square"));
										graphFriends.add(friend);
								}
	                            // The stored list is replaced only after every row has converted.
	                            FacebookData.getInstance().setFriends(graphFriends);
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
	                    }
	                });               
	                
	                Request.executeBatchAsync(request);	                                            	
	    		}
	    	}
	    });
    }
    
    /**
     * Does nothing without an active session. Without publish_actions it only requests that
     * permission, and no post is sent on this call. With the permission, the five fields are
     * posted to me/feed.
     */
    public void publishFeed(String name, String caption, String description, String link, String picture)
    {
    	Session session = Session.getActiveSession();
    	if(session != null)
    	{
    		List<String> permissions = session.getPermissions();
    		if(!isSubsetOf(PERMISSIONS, permissions))
    		{
                pendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);        			
    		}
    		else
    		{
            	Bundle postParams = new Bundle();	            	
            	postParams.putString("name", name);
            	postParams.putString("caption", caption);
            	postParams.putString("description", description);
            	postParams.putString("link", link);
            	postParams.putString("picture", picture);
            	
            	Request.Callback callback = new Request.Callback()
            	{
                    @Override
                    public void onCompleted(Response response)
                    {
                        String postId = null;
                        // a failed request carries no graph object
                        if(response.getGraphObject() != null)
                        {
                            JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                            try
							{
								postId = graphResponse.getString("id");
							}
							catch(JSONException e)
							{
								Log.i(TAG, "JSON error " + e.getMessage());
							}
                        }
                        
                        // An error toast shows the Graph API message; otherwise the toast shows
                        // the new post id.
                        FacebookRequestError error = response.getError();
                        if(error != null)
                        {
                            Toast.makeText(NRFBPaymentActivity.getActivity().getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(NRFBPaymentActivity.getActivity().getApplicationContext(), postId, Toast.LENGTH_LONG).show();
                        }
                    }
            	};
            	
                Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
                final RequestAsyncTask task = new RequestAsyncTask(request); 
                
        		// The task is started from the main looper, so publishFeed itself may be called
        		// from any thread.
        		Handler mainHandler = new Handler(Looper.getMainLooper());        		
        		mainHandler.post(new Runnable()
        		{
        			@Override
        			public void run()
        			{    		
        				task.execute();
        			}
        		});                
    		}    		
    	}    	
    }
    
    /**
     * True when superset contains every string of subset, and true for an empty subset;
     * PERMISSIONS checked against [email, publish_actions] passes on its single entry.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
    {
        for(String string : subset)
        {
            if(!superset.contains(string))
            {
                return false;
            }
        }
        return true;
    }
    
    public void sendRequest(final String message, final String data)
    {
        Log.d(TAG, "message => " + message);
        Log.d(TAG, "data    => " + data);
        
        // No dialog is shown without an active session.
        if(Session.getActiveSession() != null)
        {
        	// The dialog is built and shown on the main looper because it is UI; message and data
        	// become the request's message and data parameters.
        	Handler mainHandler = new Handler(Looper.getMainLooper());
        	
    		mainHandler.post(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    		        Bundle params = new Bundle();
    		        params.putString("message", message);
    				params.putString("data", data);
    		
    		        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(NRFBPaymentActivity.getActivity(), Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener()
    		        {
    					@Override
    					public void onComplete(Bundle values, FacebookException error)
    					{
    						if(error != null)
    						{
    							if(error instanceof FacebookOperationCanceledException)
    							{
    								Log.e(TAG, "Request cancelled");
    							}
    							else
    							{
    								Log.e(TAG, "Network Error");
    							}
    						}
    						else
    						{
    							// Closing the dialog without sending gives no error but also no
    							// request id, so both cases log a cancel.
    							final String requestId = values.getString("request"); 
    							if(requestId != null)
    							{	    								
    								Log.e(TAG, "Request sent");
    							}
    							else
    							{
    								Log.e(TAG, "Request cancelled");
    							}
    						}	    					
    					}    			
    		        }).build();
    		        requestsDialog.show();
    			}
    		});
        }
    }
    
    /**
     * Builds one DELETE per request id and sends them all as one asynchronous batch; each response
     * is only logged.
     */
    public void deleteReuqest(String [] requestIds)
    {
    	List<Request> deleteRequests = new ArrayList<Request>();
    	for (String requestId : requestIds)
    	{
    		Log.d(TAG, "requestId => " + requestId);
    		Request deleteRequest = new Request(Session.getActiveSession(), requestId, null, HttpMethod.DELETE, new Request.Callback()
    		{
				@Override
				public void onCompleted(Response response)
				{
					Log.d(TAG, "Delete Request => " + response.toString());
				}        		
    		});
    		deleteRequests.add(deleteRequest);
    	}
    	Request.executeBatchAsync(deleteRequests);
    }
    
    
    public void publishPhoto(String path)
    {
    	// The upload call declares FileNotFoundException, which is why it sits in this try.
    	try
		{
	    	Log.d(TAG, " path => " + path);
	    	
	    	final File photoFile = new File(path);
	    	// A missing file is only logged; nothing is uploaded and no callback runs.
	    	if (!photoFile.exists())
			{
				Log.d(TAG, "photoFile not exist !!!");
			}
			else
			{
				// if you are doing this most of the time, consider using the OG action helper.
				Request.executeUploadPhotoRequestAsync(Session.getActiveSession(), photoFile, new Request.Callback()
				{
					@Override
					public void onCompleted(Response response)
					{
						Log.d(TAG, response.toString());
					}
				});
			}
		}
    	catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
    	

    }
}
