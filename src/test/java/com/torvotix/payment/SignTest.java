/*
 * Checks that sign.pack output passes sign.check, and that changing 200 to 600 in it makes the
 * check fail.
 */
package com.torvotix.payment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignTest {
	@Test
	public void packedBodyPassesCheckUntilChanged() {
		String packed = sign.pack("{\"code\":200}");
		assertTrue(sign.check(packed));
		assertFalse(sign.check(packed.replace("200", "600")));
	}
}
