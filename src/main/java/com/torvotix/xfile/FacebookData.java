/*
 * Keeps one shared, lazily created object holding the signed-in Facebook user and that user's
 * friends. setUser stores the user and setFriends stores the friend list while building an index
 * keyed by each entry's "id" value. Each of the two calls raises its own loaded flag, and isLogin
 * reports true only after both have run. The getters hand back the stored references directly and
 * return null until their setter has run.
 */
package com.torvotix.xfile;

import android.util.Log;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookData {
	
	private static final String TAG = "FacebookData";
	private		 	static FacebookData instance = null;
	
	private 		GraphUser user;
	private 		boolean	isLoadUser;
	private			boolean	isLoadFriend;
	private 		List<Map<String, String>>  friendList;
	private 		Map<String, Map<String, String>> friendMap;

	public static FacebookData getInstance() {
		
		// The object is built on the first call; every later call returns that same object.
		if(instance == null) {
			
			instance = new FacebookData();
		}
		
	    return instance;
	}
	
	/**
	 * Returns the same shared object as getInstance, typed as Object.
	 */
	public static Object getObjectInstance() {
		
	    return getInstance();
	}
	
	private FacebookData() {
	}
	
	public void setUser(GraphUser user) {

		this.user 	  = user;
		this.isLoadUser = true;
	}
	
	public String getMyFbId() {
		
		return (user == null ? null : user.getId());
	}
	public String getMyName() {
		
		return (user == null ? null : user.getName());
	}
	
	public String getMyThumbnail() {
		
		//small 50x50, normal 100x100, large : max size 200x200
		return getMyThumbnail("large");
	}
	
	public String getMyThumbnail(String type) {
		
		if(user == null) {
			return null;
		}
		StringBuffer thumb_url = new StringBuffer("http://graph.facebook.com/");
		
		thumb_url.append(user.getId());
		thumb_url.append("/picture?type=");
		thumb_url.append(type);
		
		return thumb_url.toString();
	}
	
	public void setFriends(List<Map<String, String>> friends) {
		
		// A null or empty list returns early, so any earlier list, index and loaded flag stay as
		// they were.
		if(friends == null)	return;
		
		int len = friends.size();
		
		if(len == 0)					return;
	
		this.friendList = friends;
		this.friendMap	= new HashMap<String, Map<String, String>>();
		
		//list를 map으로 변환하여 데이터 구조 변경함
		for(int i=0; i< len; i++) {

			Map<String, String> friend_map = friends.get(i);
			// If two entries share an id, the later one replaces the earlier in the index, while
			// the list still holds both.
			friendMap.put(friend_map.get("id"), friend_map);
		}
		isLoadFriend = true;
		
		Log.d(TAG, "FacebookData.getInstance().setFriends()");
	}
	
	public Map<String, Map<String, String>> getFriendMap() {
		
		Log.d(TAG, "FacebookData.getInstance().getFriendMap()");
		return friendMap;
	}
	
	public List<Map<String, String>> getFriendList(){
		
		Log.d(TAG, "FacebookData.getInstance().getFriendList()");
		return friendList;
	}
	
	public boolean isLogin(){
		
		//FB Login이 완료되면 isLoadUser, isLoadFriend Flag가 모두 set.
		Log.d(TAG, "isLoadUser = " + isLoadUser + ", isLoadFriend = " + isLoadFriend);
		return (isLoadUser && isLoadFriend);
	}
}
