/*
 * Turns AMenu entries into MineAdapter's name array, copying each entry's name to the same
 * position, so row i shows menus.get(i).name.
 */
package com.alnedor.adapter;

import android.content.Context;

import com.alnedor.bean.AMenu;

import java.util.ArrayList;

/**
 * Shows the names of the menu entries, one per row.
 */
public class MenuAdapter extends MineAdapter
{
	public MenuAdapter(Context context, int layout, ArrayList<AMenu> menus) {
		super(context, layout, new String[menus.size()]);
		for (int i = 0; i < menus.size(); i++) {
			items[i] = menus.get(i).name;
		}
	}
}
