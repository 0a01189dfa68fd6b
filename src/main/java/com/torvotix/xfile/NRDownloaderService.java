/*
 * Expansion-file download service shared by the paid and lite builds of the app. getPublicKey and
 * getSALT each compare the running package name with NRExpansionActivity's two package names and
 * return the matching constant. Any other package name gets null and an error log entry.
 * getAlarmReceiverClassName tells the library to use NRAlarmReceiver for the alarm that restarts
 * downloads.
 */
package com.torvotix.xfile;

import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class NRDownloaderService extends DownloaderService {

	/**
	 * Base64 licensing public key returned by getPublicKey when the running package is the lite
	 * package name.
	 */
	public static final String LITE_PUBLIC_KEY = 	"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmR+C+1BumRIrQuNLw0Tqglcjt0gw8+jZ"+
													"9S+iczMqCTUy8CP206kaeP7isV5o+c+gLKNXo+BiELKR3hqlRvp1ofphDPHqgpKW5hEzaYK+jAMFzqm"+
													"/Hc9iD7wKOxvPBFSCf1YHHz8LuK0w7agepdnLMlR2R62Bs2iRHEwn7r22V9Q0kb8TM03tFJ68+VENS6M"+
													"qTtYVx/0UcTWuVipPCRbm8r6z4hwcSYbhp5qXRrNYbVG7zMvJ6lPFXNnVnPJzsfn1FwesWIWGY2/THXI"+
													"tk+dMHoF4BGOBxx0yw7Fh9hIPI4TtKmw75hKKx+gqoi1RLrBvA/YzcwCmGxq+agG/9LNzMQIDAQAB";
	
	/**
	 * Base64 licensing public key returned by getPublicKey when the running package is the paid
	 * package name.
	 */
	public static final String PAID_PUBLIC_KEY = 	"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsD7x5baWX6Hb1eEIC6NQxmqdrpSPPEiH"+
													"2IYbPUdKd7SeL48r3EG6dSXcGmAhsJEy+LK47oMCs6xv9cmVIFCRqlfnD5Qkp4mng/h5/BR6dkAy"+
													"in0PVaXLE3ggk1JL0JknIwlWHGBdbo0DvCjMASyA3UCIeSp0S/4M9zNMYE80QAWoXyuOe/n9D+C8"+
													"BPzcE2LeQ9cFBCBvkiUsWBHNup+PZ6or7/GYZC2rOksJbql1aI1Bq4UKajSiZ4+VSOq/5prL1wGy"+
													"5ESr7vjR/4FzRsYvlU1LeqkEmtVzYvMhMrZu+ontRPQi9OKC8YIvjBhua15KrFfzFCoNgKsuF2id"+
													"7u/s3wIDAQAB";

	static final String TAG = "NRDownloaderService";
	
	/**
	 * Returned by getSALT for the paid package.
	 */
	public static final byte[] PAID_SALT = new byte[] {
						0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
					};
	
	/**
	 * Returned by getSALT for the lite package.
	 */
	public static final byte[] FREE_SALT = new byte[] {
						1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
					};
	
	// You must use the public key belonging to your publisher account
	@Override
	public String getPublicKey() {
		//여기서 패키지명을 체크하므로, 두 클라이언트에서 이 서비스를 모두 사용할 수 있음.
		String public_key = null;
		String package_name = getApplicationContext().getPackageName();
		// compareTo returns 0 only for an exact string match, so a package name that merely starts
		// with "com.torvotix.xfile" does not count as the paid one.
		if(package_name.compareTo(NRExpansionActivity.PAID_PACKAGE_NAME)== 0) {
			Log.d(TAG,"paid app public key");
			public_key = PAID_PUBLIC_KEY;
		}
		else if(package_name.compareTo(NRExpansionActivity.LITE_PACKAGE_NAME)==0){
			Log.d(TAG,"free app public key");
			public_key = LITE_PUBLIC_KEY;
		}
		else {
			Log.e(TAG,"invalid package name");
		}
		return public_key;
	}
	
	@Override
	public byte[] getSALT() {
		byte[] salt = null;
		String package_name = getApplicationContext().getPackageName();
		if(package_name.compareTo(NRExpansionActivity.PAID_PACKAGE_NAME)== 0) {
			Log.d(TAG,"paid app salt");
			salt = PAID_SALT;
		}
		else if(package_name.compareTo(NRExpansionActivity.LITE_PACKAGE_NAME)==0){
			Log.d(TAG,"free app salt");
			salt = FREE_SALT;
		}
		else {
			Log.e(TAG,"invalid package name");		
		}
		return salt;
	}

	@Override
	public String getAlarmReceiverClassName() {
		// The library schedules its restart alarm against this class name, which is why
		// NRAlarmReceiver must stay in step with this service.
		return NRAlarmReceiver.class.getName();
	}

}
