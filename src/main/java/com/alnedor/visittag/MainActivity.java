/*
 * Hosts the main tabbed screen: on creation it reads the screen size, builds the overflow popup
 * menu and starts a worker thread that checks the stored login. The worker reports back through a
 * handler that holds the activity weakly. Code 1 builds the five tab buttons and the ViewPager
 * and, when a location provider is on, starts a second worker that polls for a last known
 * location. Code -2 clears auto-login and closes the screen, and code 9 hides the progress
 * spinner. Tab buttons and page swipes stay in step through highlight, and leaving the screen
 * stops location polling.
 */
package com.alnedor.visittag;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.adapter.MenuAdapter;
import com.alnedor.adapter.MyViewPagerAdapter;
import com.alnedor.bean.AMenu;
import com.alnedor.bean.AUser;
import com.alnedor.common.MyPreferences;
import com.alnevo.v234.BestLocation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainActivity extends FragmentActivity {
	public static final int NUM_OF_VIEW = 5;

	Context context;
	int SCREEN_WIDTH, SCREEN_HEIGHT;
	AUser me = new AUser();

	private ProgressBar progressBar;

	public int firstSelectedTab = 0;
	/**
	 * Set by the CHECK_ME worker from PREF_GUEST before message 1 is handled, so highlight can
	 * already show the guest title on tab 0.
	 */
	boolean bGuest = false;

	MyPreferences myPreferences;
	/**
	 * Time of the last back press in milliseconds; it starts at 0, so the first press only shows
	 * the toast.
	 */
	long backPressedTime;

	MyHandler myHandler = new MyHandler(this);

	/**
	 * Set in onPause; the GET_LOCATION loop checks it before each attempt and stops early.
	 */
	boolean bLocationCheckDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		
		setContentView(R.layout.activity_main);

		// get screen width height
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		SCREEN_WIDTH = displaymetrics.widthPixels;
		SCREEN_HEIGHT = displaymetrics.heightPixels;

		// Only WHERE_FROM_CHAT changes the start tab, opening the tab at index 3 (btnChats, "대화함").
		int whereFrom = getIntent().getIntExtra("whereFrom", -1);
		if (whereFrom == MyPreferences.WHERE_FROM_CHAT) {
			firstSelectedTab = 3;
		}

		myPreferences = new MyPreferences(this);

		progressBar = (ProgressBar) findViewById(R.id.progcircle);
		findViewById(R.id.btnTag).setOnClickListener(btnListener);
		findViewById(R.id.btnMenu).setOnClickListener(btnListener);

		setMenus();
		// check me
		{
			progressBar.setVisibility(View.VISIBLE);
			// Runs off the main thread; results come back only as handler messages, so views are
			// touched only on the main thread.
			MyThread t = new MyThread("CHECK_ME");
			t.start();
		}
	}


	public void handleMessage(Message msg) {

		// Code 1 means a stored user or guest session exists; the tab UI is built only now, after
		// bGuest is known.
		if (msg.what == 1) {
			inflateMenu();
			
			// get current location
			LocationManager locationManager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
			// Location polling starts only if the network or GPS provider is enabled; otherwise
			// the shared coordinates in MyApplication are left as they were.
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				BestLocation.setListeners(context);
				MyThread t = new MyThread("GET_LOCATION");
				t.start();
			}

		}
		else if (msg.what == -2) {
			// reset autologin preference
			myPreferences.putBoolean("PREF_AUTO_LOGIN", false);

			Toast.makeText(context, "로그인을 다시하세요.", Toast.LENGTH_SHORT).show();
			finish();
		}
		else if (msg.what == 9) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	private View[] tabBtns;
	/**
	 * Five parallel arrays indexed by tab position 0-4, which is also the ViewPager page index;
	 * they must keep the same order and length.
	 */
	private int[] layoutMenus = { R.id.btnHome, R.id.btnMember, R.id.btnFavorite, R.id.btnChats, R.id.btnLog };
	private int[] ivMenus = { R.id.ivHome, R.id.ivMember, R.id.ivFavorite, R.id.ivChats, R.id.ivLog };
	private int[] clickDrawables = { R.drawable.tab_home_c,
									R.drawable.tab_member_c,
									R.drawable.tab_favorite_c, 
									R.drawable.tab_chats_c, 
									R.drawable.tab_log_c };
	private int[] unclickDrawables = {  R.drawable.tab_home_u,
										R.drawable.tab_member_u, 
										R.drawable.tab_favorite_u, 
										R.drawable.tab_chats_u, 
										R.drawable.tab_log_u };
	private String[] titles = { "검색", "친구", "즐겨찾기", "대화함", "출결현황" };

	void inflateMenu() {
		tabBtns = new View[layoutMenus.length];
		for (int i = layoutMenus.length - 1; i >= 0; i--) {
			tabBtns[i] = findViewById(layoutMenus[i]);
			tabBtns[i].setOnClickListener(btnListener);
		}
		// Highlight runs before the pager is attached, so the icon and title already match
		// firstSelectedTab.
		highlight(firstSelectedTab);
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter(context, getSupportFragmentManager());
		viewPager.setAdapter(myViewPagerAdapter);
		viewPager.setCurrentItem(firstSelectedTab, true);
		// Swipes update the tab icons through the same highlight that button clicks use.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				highlight(pos);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	private ViewPager viewPager;
	/**
	 * Resets every icon to its unselected drawable, then marks idx; idx must be 0-4 or the array
	 * lookup throws.
	 */
	void highlight(int idx) {
		for (int i = layoutMenus.length - 1; i >= 0; i--) {
			ImageView iv = (ImageView) findViewById(ivMenus[i]);
			iv.setImageDrawable(getResources().getDrawable(unclickDrawables[i]));
		}
		ImageView iv = (ImageView) findViewById(ivMenus[idx]);
		iv.setImageDrawable(getResources().getDrawable(clickDrawables[idx]));
		// Guests see a fixed label instead of the tab title, and only on the first tab.
		if (bGuest && idx == 0) {
			TextView title = (TextView) findViewById(R.id.title);
			title.setText("(비회원)");
		}
		else {
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(titles[idx]);
		}
			
	}
	
	
	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			int vId = v.getId();
			
			if (vId == R.id.btnMenu) {
				// Offsets are fractions of the screen size: with width 1080 and height 1920, x =
				// -324 + 86 = -238 and y = -19 pixels, which shifts the popup left and slightly up
				// from the button.
				pwMenu.showAsDropDown(findViewById(vId),
						(int) (SCREEN_WIDTH * -1 * 0.3)	+ (int) (SCREEN_WIDTH * 0.08),
						(int) (SCREEN_HEIGHT * -1 * 0.01));
			}
			else if (vId == R.id.btnTag) {
				Intent intent = new Intent(MainActivity.this, ReadNfc.class);
				intent.putExtra("whereFrom", "Tag");
				startActivity(intent);
			}
			else {
				// Any other id is matched against the tab buttons; a match selects both the icon
				// and the page.
				for (int i = layoutMenus.length - 1; i >= 0; i--) {
					if (vId == layoutMenus[i]) {
						highlight(i);
						viewPager.setCurrentItem(i, true);
						break;
					}
				}
			}
		}
	};
	
	/* setMenus */
	private PopupWindow pwMenu;
	private View vMenu;

	void setMenus() {
		final ArrayList<AMenu> menus = AMenu.getMenus();

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vMenu = layoutInflater.inflate(R.layout.popup_setup_item, null);
		// The popup is focusable; with a background set and outside touch enabled, touching
		// outside it dismisses it.
		pwMenu = new PopupWindow(vMenu, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		pwMenu.setWidth((int)(SCREEN_WIDTH * 0.4));
		pwMenu.setAnimationStyle(-1);
		pwMenu.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_transparent));
		pwMenu.setOutsideTouchable(true);

		// With no menu list the popup still opens, but its list stays empty.
		if (menus != null) {
			MenuAdapter menuAdapter = new MenuAdapter(context, R.layout.row_redtext, menus);
			ListView lvMenu = (ListView) vMenu.findViewById(R.id.list);
			lvMenu.setAdapter(menuAdapter);
			lvMenu.setCacheColorHint(0);
			lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Each entry names the activity to open and passes its url and name as extras.
					Intent intent = new Intent(MainActivity.this, menus.get(position).className);
					intent.putExtra("url", menus.get(position).url);
					intent.putExtra("title", menus.get(position).name);
					startActivity(intent);
					pwMenu.dismiss();
				}
			});
		}
	}

	private class MyThread extends Thread
	{
		String which = "";

		MyThread(String which) {
			this.which = which;
		}

		public void run() {
			// A session exists if the user is a guest or has a stored non-empty user id; otherwise
			// message -2 ends the activity.
			if (which.equals("CHECK_ME")) {
				bGuest = myPreferences.getBoolean("PREF_GUEST", false);
				me.id = myPreferences.getString("PREF_USER_ID", "");
				if (!bGuest && me.id.equals("")) {
					myHandler.sendEmptyMessage(-2);
				}
				else {
					myHandler.sendEmptyMessage(1);
				}
			}
			else if(which.equals("GET_LOCATION")) {
				
				// Up to 10 attempts 500 ms apart, about 5 seconds in all, unless onPause sets
				// bLocationCheckDone first.
				for ( int i = 0; i < 10; i++ ) {
					if ( bLocationCheckDone )
						break;
					
					// On the first success the coordinates go into MyApplication's shared fields
					// and the listeners are removed; the return skips message 9 below.
					if( BestLocation.getBestLastKnownLocation()) {
						MyApplication.latitude = BestLocation.getLatitude();
						MyApplication.longitude = BestLocation.getLongitude();
						BestLocation.resetListeners();
						return;
					}
					
					try {
						Thread.sleep( 500 );
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}			
			}

			// Sent after CHECK_ME, queued behind its 1 or -2, and after a location loop that ends
			// without a fix, to hide the spinner.
			myHandler.sendEmptyMessage(9);
		}
	}
	
	@Override
	public void onBackPressed() { 
		// Exits only if the previous press was under 1000 ms ago: presses at 5000 and 5600 ms
		// exit, while presses at 5000 and 6200 ms only toast again.
		if (backPressedTime + 1000 > System.currentTimeMillis()) {
			super.onBackPressed();
		} else {
			Toast.makeText(this, "Press once again to exit!", Toast.LENGTH_SHORT).show();
		}
		// Updated on every press, so each toast restarts the one-second window.
		backPressedTime = System.currentTimeMillis();
	}
	
	public void onPause() { 
		// Stops the polling loop and removes the location listeners each time the screen is left.
		bLocationCheckDone = true;
		BestLocation.resetListeners();
		super.onPause(); 
	}

	/**
	 * Holds the activity through a WeakReference so pending messages don't keep it alive; messages
	 * that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		private final WeakReference<MainActivity> outerClass;

		MyHandler(MainActivity outerClass) {
			this.outerClass = new WeakReference<MainActivity>(outerClass);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity outerClass = this.outerClass.get();
			if ( outerClass != null ) {
				outerClass.handleMessage(msg);
			}
		}
	}

}
