/*
 * Wraps request JSON in a signed envelope and verifies signed responses with a salted MD5 digest.
 * pack hashes the envelope while its sign field holds BLANK_SIGN, then writes the digest over
 * BLANK_HASH. check undoes this by resetting the sign to BLANK_HASH, rehashing and comparing.
 */
package com.torvotix.payment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class sign {
	static final String GAME_ID = "23";
	static final String SIGN_SALT = "HJYJYPZW:";
	static final String SIGN_PATTERN = "(@@@)([0-9a-fA-F]{32})(@@@)";
	static final String PLATFORM_ANDROID = "android";
	static final String BLANK_HASH = "00000000000000000000000000000000";
	static final String BLANK_SIGN = "@@@"+BLANK_HASH+"@@@";
	public static String pack(String p_data){
		String jsonObj;
		jsonObj = "{";
		jsonObj += "\"game_id\":"+GAME_ID+",";
		jsonObj += "\"platform\":\""+PLATFORM_ANDROID+"\",";
		jsonObj += "\"data\":"+p_data+",";
		jsonObj += "\"sign\":\""+BLANK_SIGN+"\"";
		jsonObj +="}";
		String sign = getMD5Hash(jsonObj);
		jsonObj = jsonObj.replaceFirst(BLANK_HASH, sign);
		System.out.println(jsonObj);
		return jsonObj;
	}
	/**
	 * The last match's hash is kept; with no match sign stays null and the result is false. The
	 * comparison is case-sensitive against lowercase output, so an uppercase hash fails.
	 */
	public static boolean check(String p_data){
		Pattern pattern = Pattern.compile(SIGN_PATTERN);
	    Matcher matcher = pattern.matcher(p_data);
	    String sign = null;
	    while (matcher.find()) {
	        sign = matcher.group(2);
	    }
	    System.out.println(sign);
	    p_data = p_data.replaceAll(SIGN_PATTERN,"$1"+BLANK_HASH+"$3");
	    p_data = getMD5Hash(p_data);
	    System.out.println(p_data);
	    if(p_data.equals(sign)) return true;
	    else	return false;
	}
	/**
	 * Each byte gains 0x100 so it prints as three hex digits, and substring(1) drops the leading
	 * 1: byte 0x0a gives "10a", then "0a". Returns null if MD5 is unavailable.
	 */
	static String getMD5Hash(String p_str){
		p_str = SIGN_SALT + p_str;
		MessageDigest digest;
		String hashString = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(p_str.getBytes());
			byte[] byteData = digest.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < byteData.length; i++) {
	        	hexString.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
	        }
	        hashString = hexString.toString();
	        System.out.println("Digest(in hex format):: " + hashString);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hashString;
	}
}
