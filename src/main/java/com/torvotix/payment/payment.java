/*
 * Connects a Cocos2d-x game to in-app billing through IabHelper and confirms each purchase with a
 * payment server. initPayment sets up the helper and caches the inventory, and PurchaseProduct
 * launches the purchase flow. When the flow finishes, its listener may consume the item, then
 * posts the purchase JSON to a check endpoint on a background serverThread. The thread signs the
 * request with sign, reads back a result code and passes it to messageHandler. The handler retries
 * a timed-out first call once, sends completePayment after a 200 check, and reports the check code
 * to native code via buyProductCB. onCreate and initPayment must run first, because the static
 * paymentObj and the player ids they set are shared by every later step.
 */
package com.torvotix.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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
import java.util.List;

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
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class payment extends Cocos2dxActivity{
	public IabHelper mHelper;
	static String personId;
	static String gameId;
	static String fbId;
	private serverThread serverThreadObj;
	boolean consumeDirectly;
	Inventory inventory;
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The static entry points reach the activity only through these fields, so they stay null
        // until onCreate has run.
        paymentObj = this; 
        activity = this;
    }

    public static Activity getActivity(){
        return (Activity) activity;
    }
    
    static final int OK = 200;
    static final String TAG = "Demo Payment";
    static final String TORVOTIX_TAG = "HJYJYPZW:";
	static final String PAYMENT_URL = "http://payment.example";	
	static final int API_ID_CHECK_PURCHASE_VALID = 1;
	static final int API_ID_COMPLETE_PAYMENT = 2;
	/**
	 * WAS_CRITICAL_ERROR and WAS_TIME_OUT are set locally when a request fails or a response
	 * signature does not match. They travel in Message.arg1 alongside HTTP and server codes and
	 * end up in buyProductCB.
	 */
	static final int MANAGED_ITEM_EXIST = 600;
	static final int WAS_CRITICAL_ERROR = 601;
	static final int WAS_TIME_OUT = 602;
	/**
	 * Message fields are ints, so these encode the secondCall flag in arg2.
	 */
	static final int TRUE = 1;
	static final int FALSE = 0;
    static payment paymentObj;
    private static Object activity;
    
    /**
     * Requires paymentObj, so onCreate must have run. Setup and the inventory query are
     * asynchronous: inventory stays null until mGotInventoryListener gets a successful result, and
     * a failed setup never queries. Each call replaces productIds with a copy of p_productIds.
     */
    public static void initPayment(String p_key, String [] p_productIds,String p_personId, String p_gameId, String p_fbId){
    	String base64EncodedPublicKey = p_key;
    	Log.d(TAG,p_key);
    	personId = p_personId;
    	fbId = p_fbId;
    	gameId = p_gameId;
        paymentObj.mHelper = new IabHelper(paymentObj, base64EncodedPublicKey);
        paymentObj.mHelper.enableDebugLogging(true);
        paymentObj.mHelper.enableDebugLogging(true);
        Log.d(TAG, "Starting setup.");
        productIds = new ArrayList<String>();
        for(String str : p_productIds){
        	productIds.add(str);
        }
        paymentObj.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                Log.d(TAG, "Setup successful. Querying inventory.");
                paymentObj.mHelper.queryInventoryAsync(true, productIds, paymentObj.mGotInventoryListener);
            }
        });
    }
    
    public static void PurchaseProduct(String p_productId, boolean p_isManaged){
    	paymentObj.Purchase(p_productId, p_isManaged);
    }
    /**
     * Reads the cached inventory, so a query must have succeeded first.
     */
    public static boolean IsPurchased(String p_productId){
    	return paymentObj.checkPurchasedItem(p_productId);
    }
    
    /**
     * Builds the purchase payload as follows: a 160-bit random number in base 32 (at most 32
     * digits, since each digit holds 5 bits) gets TORVOTIX_TAG in front and ':' plus the product
     * id behind, and the result is Base64 encoded. For product "gem" the encoded text is
     * TORVOTIX_TAG, the digits, then ":gem".
     */
    public String GetUniqueString(String p_productId){
        SecureRandom random = new SecureRandom();
        String retString = new BigInteger(160, random).toString(32);
        retString = TORVOTIX_TAG+retString;
        byte[] bytesEncoded = Base64.encodeBase64((retString+":"+p_productId).getBytes());
        retString = new String(bytesEncoded); 
        Log.d(TAG,retString);
        return retString;
    }
    
	/**
	 * consumeDirectly is one field shared by all flows, so the listener uses the flag from the
	 * latest launch. Request code 100 is matched back in onActivityResult through
	 * mHelper.handleActivityResult.
	 */
	public void Purchase(String p_productId, boolean p_isManaged){
		String uniqueKey = GetUniqueString(p_productId);
		consumeDirectly = !p_isManaged;
		Log.d(TAG, "call PurchaseTest!!!!!");
		Log.d(TAG, p_productId);
		Log.d(TAG, uniqueKey);
		mHelper.launchPurchaseFlow(this,p_productId, 100, mPurchaseFinishedListener, uniqueKey);
    }
    
    /**
     * Setters must be called before start(), because run reads url, data, apiId and secondCall
     * once. The thread's only effect on the activity is a message posted to messageHandler.
     */
    class serverThread extends Thread{
    	
    	private String url;
    	private JSONObject data;
    	private int serverApiId;
    	private boolean secondCall;
    	// Constructor (없어도 컴파일 시 자동으로 생성됨)
    	public serverThread() {}
    	public void setUrl(String url){
    		this.url = url;
    	}
    	public void setData(JSONObject data){
    		this.data = data;
    	}
    	public void setApiId(int id){
    		serverApiId = id;
    	}
    	public void setSecondCall(boolean b){
    		secondCall = b;
    	}
    	@Override
    	public void run() {
    		// Thread에서 수행될 작업들을 기술해줌
    		// 실제 Thread를 시작하도록 요청하는 메소드는 start()이다.
    		super.run();
    		callServerAndGetCode(this.url,this.data);
    	}
    	
    	/**
    	 * code starts as WAS_TIME_OUT. A non-200 status becomes the code. With 200, the code is
    	 * data.code from a body whose signature checks, or WAS_CRITICAL_ERROR if it does not. An
    	 * IOException gives WAS_CRITICAL_ERROR and a socket timeout gives WAS_TIME_OUT. For
    	 * example, a signed 200 body with data {"code":200} yields 200.
    	 */
    	public void callServerAndGetCode(String p_url,JSONObject p_data){
    		int code = WAS_TIME_OUT;
    		BasicHttpParams httpParams = new BasicHttpParams();
    		// Both connecting and waiting for data are limited to 5000 ms.
    		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
    		HttpConnectionParams.setSoTimeout(httpParams, 5000);
    		HttpClient client = new DefaultHttpClient(httpParams);
    		HttpPost post = new HttpPost(p_url);
    		try {
    			String signedData = sign.pack(p_data.toString());
    			StringEntity se = new StringEntity(signedData);
    			se.setContentEncoding("UTF-8");
    			se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
    			post.setEntity(se);
    			HttpResponse response = client.execute(post);
    			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    			code = response.getStatusLine().getStatusCode();
    			if(OK == code){
    				String receivedData = "";
    				String inline;
    				while ((inline = rd.readLine()) != null) {
    					// Lines are joined without line breaks, so the signature check hashes the
    					// body with its line breaks removed.
    					receivedData = receivedData+inline;
    					System.out.println(receivedData);
    				}
    				if(sign.check(receivedData)){
    					JSONObject jobj = (JSONObject) JSONValue.parse(receivedData);
    					// Re-parsing the text of data accepts it either as a nested object or as a
    					// JSON string.
    					JSONObject codeObj = (JSONObject) JSONValue.parse(jobj.get("data").toString());
    					code = Integer.parseInt(codeObj.get("code").toString());
    				}else{
    					// a response whose signature does not match is rejected
    					code = WAS_CRITICAL_ERROR;
    				}
    			}
    		} catch (SocketTimeoutException e) {
    			code = WAS_TIME_OUT;
    		} catch (IOException e) {
    			e.printStackTrace();
    			code = WAS_CRITICAL_ERROR;
    		}
    		// obj carries the purchase JSON so that a retry or completePayment can resend it; what
    		// says which API answered.
    		Message msg = messageHandler.obtainMessage();
    		msg.arg1 = code;
    		msg.obj = p_data.get("purchaseInfo");
    		msg.what = serverApiId;
    		if(secondCall)	msg.arg2 = TRUE;
    		else			msg.arg2 = FALSE;
    		messageHandler.sendMessage(msg);
    		return;
    	}
    }
    
    /**
     * The handler is created with the activity, so messages run on that thread. Only a timed-out
     * first call is retried, with secondCall true. A second timeout of a check therefore reaches
     * the else branch and gives buyProductCB(602). Results of completePayment, other than a first
     * timeout, are dropped.
     */
    Handler messageHandler =  new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(!serverThreadObj.isAlive()){
				serverThreadObj = null;
			}
			// a first call that timed out is retried once
			if(WAS_TIME_OUT == msg.arg1 && FALSE == msg.arg2){
				if(API_ID_CHECK_PURCHASE_VALID == msg.what){
					checkPurchaseValid((String)msg.obj,true);
				}else if(API_ID_COMPLETE_PAYMENT == msg.what){
					completePayment((String)msg.obj,true);
				}
			}else{
				if(API_ID_CHECK_PURCHASE_VALID == msg.what){
					if(OK == msg.arg1){
						// completePayment starts as a first call, and buyProductCB then fires at
						// once without waiting for its answer.
						completePayment((String)msg.obj,false);
					}
					buyProductCB(msg.arg1);
				}
			}
		}
    };
    /**
     * The server also finds platform inside data, besides the copy that sign.pack adds around it.
     * Replacing serverThreadObj does not stop a thread still running, and that thread's message
     * still arrives.
     */
    public void callServer(String url, JSONObject data,int apiId,boolean secondCall){
    	data.put("platform","android");
    	if(this.serverThreadObj != null){
    		this.serverThreadObj = null;
    	}
    	this.serverThreadObj = new serverThread();
    	this.serverThreadObj.setUrl(PAYMENT_URL+url);
    	this.serverThreadObj.setData(data);
    	this.serverThreadObj.setApiId(apiId);
    	this.serverThreadObj.setSecondCall(secondCall);
    	this.serverThreadObj.start();
    }
    
    /**
     * A null personId or fbId is replaced by "" in the static fields themselves; gameId is sent as
     * it is.
     */
    public void completePayment(String signature,boolean secondCall){
    	JSONObject data = new JSONObject();
    	if(null == personId){
    		personId = "";
    	}
    	if(null == fbId){
    		fbId = "";
    	}
    	data.put("purchaseInfo",signature);
    	data.put("personId",personId);
    	data.put("gameId",gameId);
    	data.put("fbId",fbId);
    	callServer("/gateway/completePayment",data,API_ID_COMPLETE_PAYMENT,secondCall);
    }
    /**
     * Same payload as completePayment, sent to the check endpoint; messageHandler chains the two
     * calls.
     */
    public void checkPurchaseValid(String signature,boolean secondCall){
    	JSONObject data = new JSONObject();
    	if(null == personId){
    		personId = "";
    	}
    	if(null == fbId){
    		fbId = "";
    	}
    	data.put("purchaseInfo",signature);
    	data.put("personId",personId);
    	data.put("gameId",gameId);
    	data.put("fbId",fbId);
    	callServer("/gateway/checkUniqueKeyValid",data,API_ID_CHECK_PURCHASE_VALID,secondCall);
    }
    
	public boolean checkPurchasedItem(String p_productId){
		return inventory.hasPurchase(p_productId);
	}

	/**
	 * Implemented in the "game" library loaded below. It receives HTTP statuses, server codes, 601
	 * or 602.
	 */
	public static native void buyProductCB(int buyFlag);
	
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(TAG, "Query inventory finished.");
            // A failed query leaves any earlier inventory in place.
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }else    Log.d(TAG, "Query inventory was successful.");
            inventory = inv;
        }
    };

	/**
	 * A failed purchase reports WAS_CRITICAL_ERROR directly. On success, consumption runs
	 * asynchronously while the server check starts at once, so the check never waits for it.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
        	Log.d(TAG, "in finish purchase");
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                buyProductCB(WAS_CRITICAL_ERROR);
                return;
            }
            if (consumeDirectly) {
              mHelper.consumeAsync(info, mConsumeFinishedListener);
            }
            checkPurchaseValid(info.getOriginalJson(),false);
        }
    };

    /**
     * Only logs; a failed consume does not change the reported purchase result.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (result.isSuccess()) { Log.d(TAG, "Consumption successful. Provisioning.");}
            else { Log.d(TAG, "Error while consuming: " + result); }
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    /**
     * Uses mHelper, so initPayment must have run and onDestroy must not have cleared it yet.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
    /**
     * The helper is released and nulled before the activity is torn down, so later calls through
     * mHelper need a new initPayment.
     */
    @Override
    public void onDestroy() {
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        super.onDestroy();
    }

    static List<String> productIds;
    
    static{
        System.loadLibrary("game");
    }

	static int aaa = 0;
}
