/*
 * Shows search results for the word received in the searchWord extra, first trying to get a device
 * location and then fetching matching entries on a background thread. MyThread either runs
 * GET_LOCATION, which polls BestLocation and posts 1 on success or -2 when it gives up, or
 * GET_MEMBER, which fills a list and posts 4 with it or an error code. On the main thread,
 * myHandler turns 1 and -2 into a GET_MEMBER run, copies the list into institutes and builds the
 * ListView. Coordinates pass through MyApplication.latitude and longitude, and results reach the
 * map through MyApplication.institutes. A RESULT_OK return from a detail or map screen, or any
 * return from location settings, starts a new fetch.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.adapter.MemberAdapter;
import com.alnedor.bean.ACategory;
import com.alnedor.bean.AInstitute;
import com.alnedor.net.Server;
import com.alnevo.v234.BestLocation;

import java.util.ArrayList;

public class SearchResult extends Activity {
    private final String TAG = getClass().getSimpleName();

    Context context;
	LocationManager locationManager;
	AlertDialog.Builder diagBuilder;
	AlertDialog alertDialog = null;

    /**
     * Shared with the polling thread. onStop or a successful fix sets it to stop GET_LOCATION
     * retrying, and each GET_LOCATION run resets it at its start.
     */
    boolean bLocationCheckDone = false;

	/**
	 * Request codes that tell onActivityResult which screen returned.
	 */
	private final int RESULT_DETAIL_CHANGED = 0;
	private final int RESULT_MAP = 1;
	private final int RESULT_LOCATION_SETTING = 2;

	MemberAdapter memberAdapter;
	ListView lv;

	private ProgressBar progressCircle;

	String searchWord;
	/**
	 * Never reassigned; it is cleared and refilled in place, and it is the list handed to
	 * MemberAdapter and to Map.
	 */
	ArrayList<AInstitute> institutes = new ArrayList<AInstitute>();
	ArrayList<AInstitute> institutesNaver = new ArrayList<AInstitute>();
	AInstitute aInstitute = new AInstitute();
	ACategory aCategory = new ACategory();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		context = getApplicationContext();

		// Drops any list left from an earlier screen; btnMap sets it again from institutes.
		MyApplication.institutes = null;
		
  		Intent searchIntent = getIntent();
		searchWord = searchIntent.getStringExtra("searchWord");
		((TextView)findViewById(R.id.title)).setText(searchWord);
		
		findViewById(R.id.btnMap).setOnClickListener(btnListener);
		findViewById(R.id.btnBack).setOnClickListener(btnListener);

		progressCircle = (ProgressBar) findViewById(R.id.progcircle);
		
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With both the network and GPS providers off, a dialog offers location settings or a
		// search without location. Otherwise listeners are registered and polling starts.
		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			getBestLocation();
		}else {
			BestLocation.setListeners(context);
			MyThread thread = new MyThread("GET_LOCATION");
    		thread.start();
		}
			
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		// A running GET_LOCATION loop stops at its next check and then still posts -2, which
		// starts a search without a new fix.
		bLocationCheckDone = true;
		BestLocation.resetListeners();
		super.onStop();
	}

	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch( v.getId() ){
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnMap:
				// Map gets the current results through this static field rather than the intent. A
				// RESULT_OK return runs location and search again.
				MyApplication.institutes = institutes;
				Intent mapIntent = new Intent(SearchResult.this, Map.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mapIntent.putExtra("whichAction", "searchWord");
				mapIntent.putExtra("searchWord", searchWord);
				mapIntent.putExtra("whichMine", "전체");
				mapIntent.putExtra("whichCategory", "");
				startActivityForResult(mapIntent, RESULT_MAP);
				break;
			}
		}
	};
	
	/**
	 * Builds a new adapter on each call. A row opens DetailInstitute with that row's fields, and
	 * an OK return triggers a refetch.
	 */
	void inflateList(){
		memberAdapter = new MemberAdapter(this, R.layout.row_member, institutes);
		lv = (ListView)findViewById(R.id.list);
		// A transparent cache color hint keeps the list from drawing a solid background while it
		// scrolls.
		lv.setCacheColorHint(0x00000000);
		lv.setDividerHeight(0);
		lv.setAdapter(memberAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent goDetail = new Intent(SearchResult.this, DetailInstitute.class);
				goDetail.putExtra("place_id", institutes.get(position).place_id);
				goDetail.putExtra("instituteId", institutes.get(position).index);
				goDetail.putExtra("distance", institutes.get(position).distance);
				goDetail.putExtra("membership", institutes.get(position).bMembership);
				goDetail.putExtra("favorite", institutes.get(position).bFavorite);
				startActivityForResult(goDetail, RESULT_DETAIL_CHANGED);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case RESULT_DETAIL_CHANGED:
			if(resultCode == RESULT_OK) {
				// The list is emptied and the adapter notified first; message 4 refills it from
				// the refetch. memberAdapter is already set, because details open only from a
				// list row.
				institutes.clear();
				memberAdapter.notifyDataSetChanged();
				progressCircle.setVisibility(View.VISIBLE);
	    		MyThread thread = new MyThread("GET_MEMBER");
	    		thread.start();
				
			}
			break;
		case RESULT_MAP:
			if(resultCode == RESULT_OK) {
				progressCircle.setVisibility(View.VISIBLE);
				BestLocation.setListeners(context);
				MyThread thread = new MyThread("GET_LOCATION");
				thread.start();
			}
			break;
		case RESULT_LOCATION_SETTING:
			// The providers are checked again after the settings screen: if both are still off,
			// the search runs without location; otherwise polling starts as in onCreate.
			if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				progressCircle.setVisibility(View.VISIBLE);
				MyThread thread = new MyThread("GET_MEMBER");
				thread.start();
			}else {
				progressCircle.setVisibility(View.VISIBLE);
				BestLocation.setListeners(context);
				MyThread thread = new MyThread("GET_LOCATION");
				thread.start();
			}
			break;
		}
	}

	/**
	 * which selects the job: "GET_MEMBER" fetches results and "GET_LOCATION" polls for a position.
	 * Any other value only posts 9.
	 */
	class MyThread extends Thread {
		private String which = "";
		String[] bResults;
		Message msg;
		
    	MyThread(String which){
    		super();
    		this.which = which;
    	}
		@Override
		public void run() {
			if(which.equals("GET_MEMBER")){
				// bResults[0] is "true" on success, and bResults[1] holds a message code for
				// Server.getMsgText. Google places are looked up only after the member query
				// succeeds.
				// Both lookups fill this thread's list, which message 4 puts into institutes.
				ArrayList<AInstitute> got = new ArrayList<AInstitute>();
				if((bResults = aInstitute.getMyInstitutes(false, MyApplication.SESSION_ID, "searchWord", searchWord, "전체", "", got))[0].equals("true")){
					// 구글 위치 가져오기
					if(!(bResults = aInstitute.getGooglePlace(searchWord, MyApplication.latitude, MyApplication.longitude, got))[0].equals("true")){
						msg = new Message();
						msg.what = -5;
						msg.obj = bResults[1];
						myHandler.sendMessage(msg);
					}
					// Posted even when the place lookup fails, so member results still appear
					// after the -5 toast.
					myHandler.sendMessage(myHandler.obtainMessage(4, got));
				}else {
					msg = new Message();
					msg.what = -4;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			}else if(which.equals("GET_LOCATION")){
    			bLocationCheckDone = false;
				// Up to 10 checks 500 ms apart, about 5 seconds, before falling back to a search
				// without location.
				for(int nCount = 0; nCount < 10; nCount++){
					if(!bLocationCheckDone){
						if(BestLocation.getBestLastKnownLocation()){
							MyApplication.latitude = BestLocation.getLatitude();
							MyApplication.longitude = BestLocation.getLongitude();
							bLocationCheckDone = true;
							// This path returns before message 9. The progress circle stays shown
							// for the GET_MEMBER run that message 1 starts, and that run ends with
							// 9.
							myHandler.sendEmptyMessage(1);
							return;
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else {
						break;
					}
				}

				// 멤버를 가져오는 입력임.
				myHandler.sendEmptyMessage(-2);
			}
			// Queued after GET_MEMBER's 4 or -4 (and after -5), so the handler fills the list or
			// shows the error before it hides the progress circle.
			myHandler.sendEmptyMessage(9);
		}
	}
	
	Handler myHandler = new Handler(){
		public void handleMessage(Message msg) {
	    	if(msg.what == 4){ // 멤버를 가져옴
	    		institutes.clear();
	    		// The thread's list is copied into institutes on the main thread, so the shown
	    		// list changes only here and at the clear in onActivityResult.
	    		institutes.addAll((ArrayList<AInstitute>) msg.obj);
    			inflateList();

	    	}else if(msg.what == -4){
	    		Toast.makeText(SearchResult.this, Server.getMsgText((String)msg.obj), Toast.LENGTH_SHORT).show();
	    	}else if(msg.what == -5){
	    		Toast.makeText(SearchResult.this, Server.getMsgText((String)msg.obj), Toast.LENGTH_SHORT).show();
	    	}else if(msg.what == 9){
	    		progressCircle.setVisibility(View.INVISIBLE);
	    	}else if(msg.what == 1){ // 위치정보 성공. 멤버 가져오기
    			progressCircle.setVisibility(View.VISIBLE);
	    		// Listeners are released once polling ends, whether it found a fix or fell back.
	    		BestLocation.resetListeners();
    			MyThread threadM = new MyThread("GET_MEMBER");
    			threadM.start();
	    	}else if(msg.what == -2){ // 위치정보 없이 멤버 가져오기
	    		// The search goes ahead with whatever MyApplication.latitude and longitude already
	    		// hold.
	    		Toast.makeText(SearchResult.this, "위치정보 없이 검색합니다.", Toast.LENGTH_SHORT).show();
    			progressCircle.setVisibility(View.VISIBLE);
    			BestLocation.resetListeners();
    			MyThread threadM = new MyThread("GET_MEMBER");
    			threadM.start();
	    	}
		}
	};

	// 위치 기능을 끄고 왔다면...
	void getBestLocation(){
		// The dialog cannot be cancelled with back. Settings opens location settings under
		// RESULT_LOCATION_SETTING so that the return checks the providers again; the other button
		// searches without location.
		LinearLayout linearlayout = (LinearLayout) View.inflate(this, R.layout.input_two_btn, null);
		((TextView)linearlayout.findViewById(R.id.title)).setText("위치정보 이용");
		((TextView)linearlayout.findViewById(R.id.msg)).setText("위치정보 이용 설정을 하시면 더 좋은 결과를 얻을 수 있습니다.");
		((TextView)linearlayout.findViewById(R.id.btnLeft)).setText("설정");
		((TextView)linearlayout.findViewById(R.id.btnRight)).setText("더 묻지않기");
		linearlayout.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, RESULT_LOCATION_SETTING);
			}
		});
		linearlayout.findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				progressCircle.setVisibility(View.VISIBLE);
				// 위치정보 없이 멤버 가져오기
 
				MyThread thread = new MyThread("GET_MEMBER");
	    		thread.start();
			}
		});
		AlertDialog.Builder diagBuilder = new AlertDialog.Builder(this);
		diagBuilder.setView(linearlayout).setCancelable(false);
		alertDialog = diagBuilder.create();
		alertDialog.show();
	}

}
