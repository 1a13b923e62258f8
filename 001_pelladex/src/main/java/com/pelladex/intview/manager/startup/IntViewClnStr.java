/*
 * Starts a desktop client session numbered "1"; if startup throws, it prints the error and exits
 * with status 1.
 */
package com.pelladex.intview.manager.startup;

public class IntViewClnStr {

	public static void main(String[] args) {

		new IntViewClnStr();
	}

	public IntViewClnStr() {

		localInit();
	}

	private void localInit() {
		try {

			new IntViewClnStrInt("1");

		} catch (Exception e) {

			e.printStackTrace();

			System.exit(1);
		}

	}

}
