/*
 * Exercises FacebookData's friend list and login rule on a fresh singleton, cleared through
 * FacebookTest.clear before each part.
 */
package com.torvotix.xfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookDataTest {
	static Map<String, String> friend(String id, String name) {
		Map<String, String> friend = new HashMap<String, String>();
		friend.put("id", id);
		friend.put("name", name);
		return friend;
	}

	@Test
	public void friendsRulesAndLoginNeedsUserAndFriends() throws Exception {
		FacebookTest.clear(FacebookData.class, "instance");
		FacebookData data = FacebookData.getInstance();
		// Two entries share id 1 and the map keeps the later one, so the three entries give a map
		// of two keys.
		List<Map<String, String>> friends = Arrays.asList(friend("1", "first"), friend("2", "other"), friend("1", "last"));
		data.setFriends(friends);
		assertFalse(data.isLogin());
		assertEquals("last", data.getFriendMap().get("1").get("name"));

		// Null and an empty list both leave the earlier list in place, as the same-instance check
		// shows.
		data.setFriends(null);
		data.setFriends(new ArrayList<Map<String, String>>());
		assertSame(friends, data.getFriendList());
		assertEquals(2, data.getFriendMap().size());

		FacebookTest.clear(FacebookData.class, "instance");
		data = FacebookData.getInstance();
		// With a user but no friends, isLogin stays false. It turns true only once friends are set
		// as well.
		data.setUser(GraphObject.Factory.create(GraphUser.class));
		data.setFriends(Collections.<Map<String, String>>emptyList());
		assertFalse(data.isLogin());
		data.setFriends(friends);
		assertTrue(data.isLogin());
	}
}
