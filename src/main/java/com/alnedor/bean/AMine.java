/*
 * Supplies three fixed display names; getMineNames returns the shared static array itself.
 */
package com.alnedor.bean;

public class AMine {
	public static String[] mineNames = {
		"전체",
		"친구",
		"즐겨찾기",
	};
	
	public static String[] getMineNames() {
		return mineNames;
	}
	
	public String name;
}
