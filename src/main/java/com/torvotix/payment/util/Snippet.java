/*
 * Holds an empty main method that does nothing when run.
 */
package com.torvotix.payment.util;

public class Snippet {

	public static void main(String[] args) {
	}
}
