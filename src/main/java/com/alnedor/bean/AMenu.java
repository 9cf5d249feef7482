/*
 * Builds a new list of four menu entries, each pairing a label with the screen class to open and a
 * URL. The three board entries open BoardPublic at their board pages, and the settings entry opens
 * SetupPublic with an empty URL.
 */
package com.alnedor.bean;

import com.alnedor.visittag.BoardPublic;
import com.alnedor.visittag.SetupPublic;

import java.util.ArrayList;

public class AMenu {
	public static ArrayList<AMenu> getMenus() {
		ArrayList<AMenu> menu = new ArrayList<AMenu>();
		menu.add(new AMenu("공지사항", BoardPublic.class, 
				"http://board.example/module/mboard/index.php?categ=949"));
    	menu.add(new AMenu("FAQ", BoardPublic.class,
    			"http://board.example/module/mboard/index.php?categ=950"));
    	menu.add(new AMenu("문의/제안하기", BoardPublic.class,
    			"http://board.example/module/mboard/index.php?categ=951"));
    	menu.add(new AMenu("설정", SetupPublic.class,
    			""));
    	return menu;
	}
	
	public AMenu(String name, Class<?> className, String url) {
		this.name = name;
		this.className = className;
		this.url = url;
	}
	public String name;
	public Class<?> className;
	public String url;
}
