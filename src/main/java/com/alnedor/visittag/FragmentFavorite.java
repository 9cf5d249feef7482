/*
 * Shows the user's favorite institutes and opens an institute's detail screen on tap, or a map
 * from a button. onCreateView sets MyApplication.bInstituteModified, so onResume starts a
 * GET_INSTITUTE thread. That thread fetches into its own list and posts it as code 4, which
 * handleMessage copies into institutes before rebuilding the list. Guests get code -1 and no
 * request is made. Every thread run ends with code 9, which hides the progress circle.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alnedor.adapter.MemberAdapter;
import com.alnedor.bean.AInstitute;
import com.alnedor.bean.AUser;
import com.alnedor.common.MyPreferences;
import com.alnedor.net.Server;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragmentFavorite extends Fragment {
	private final String TAG = getClass().getSimpleName();
	static Context context;
	static int page;
	
	MyPreferences myPreferences;
	Activity mainActivity;
	
	ViewGroup vPage;
	private ProgressBar progressCircle;

	MyHandler myHandler = new MyHandler(this);
	ArrayList<AInstitute> institutes = new ArrayList<AInstitute>();
	AInstitute aInstitute = new AInstitute();
	AUser me = new AUser();
	private MemberAdapter memberAdapter;
	private ListView lv;
	
	Button btnMap;
	
	public static Fragment newInstance(Context ctx, int pageIndex) {
		context = ctx;
		page = pageIndex;
		FragmentFavorite f = new FragmentFavorite();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity().getApplicationContext(); // newInstance is not called when the system recreates this page
		vPage = (ViewGroup)inflater.inflate(R.layout.fragment_member, null);
		myPreferences = new MyPreferences(context);
		mainActivity = getActivity();
		
		btnMap = (Button) vPage.findViewById(R.id.btnMap);
		btnMap.setOnClickListener(btnListener);
		progressCircle = (ProgressBar) vPage.findViewById(R.id.progcircle);
		
		// This class only ever sets the flag, so while it stays true every onResume reloads the
		// list.
		MyApplication.bInstituteModified = true; // for loading at resumption
		return vPage;
	}
	@Override
	public void onResume() {
		super.onResume();
		
		if(MyApplication.bInstituteModified) {
			// memberAdapter is null before the first successful load; after that, the visible list
			// is emptied while the reload runs.
			if(memberAdapter != null) {
				institutes.clear();
				memberAdapter.notifyDataSetChanged();
			}	
			progressCircle.setVisibility(View.VISIBLE);
			new MyThread("GET_INSTITUTE").start();
		}
	}


	static class MyHandler extends Handler {
		private final WeakReference<FragmentFavorite> outerClass;
		
		MyHandler(FragmentFavorite outerClass) {
			this.outerClass = new WeakReference<FragmentFavorite>(outerClass);
		}
		@Override
		public void handleMessage(Message msg) {
	    	FragmentFavorite outerClass = this.outerClass.get();
	    	if(outerClass != null)
	    		outerClass.handleMessage(msg);		
		}
	}

	public void handleMessage(Message msg) {
    	if(msg.what==1) {
    		inflateList();
    	} else if(msg.what==-1) { // No membership
    		Toast.makeText(context, "비회원입니다.", Toast.LENGTH_SHORT).show();
    	} else if(msg.what==4) { // got favorite institutes successfully
    		institutes.clear();
    		// Contents are copied rather than the reference replaced, so the list built on the
    		// worker thread is only read here, on the main thread.
    		institutes.addAll((ArrayList<AInstitute>) msg.obj);
    		inflateList();
    	} else if(msg.what==-4) { // failed to get favorite institutes
    		Toast.makeText(context, Server.getMsgText((String)msg.obj), Toast.LENGTH_SHORT).show();
	   	}else if(msg.what==9) { // finish current thread
	   		progressCircle.setVisibility(View.INVISIBLE);
	   	}

	}

    View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
			case  R.id.btnMap:
				Intent intent = new Intent(context, Map.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// whichMine carries the same label, "즐겨찾기", that the thread passes to
				// getMyInstitutes for the favorites request.
				intent.putExtra("whichAction", "");
				intent.putExtra("searchWord", "");
				intent.putExtra("whichMine", "즐겨찾기");
				intent.putExtra("whichCategory", "");
				startActivity(intent);
				break;
			}
		}
	};

	private void inflateList() {
		// A new adapter is built on each load. The click listener reads institutes at the tapped
		// position, which matches the adapter's rows because both share this list.
		memberAdapter = new MemberAdapter(context, R.layout.row_member, institutes);
		lv = (ListView) vPage.findViewById(R.id.list);
		lv.setCacheColorHint(0);
		lv.setDividerHeight(0);
		lv.setAdapter(memberAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, DetailInstitute.class);
				// The extras come from the tapped institute: its index as instituteId, plus its
				// distance and its membership and favorite flags.
				intent.putExtra("instituteId", institutes.get(position).index);
				intent.putExtra("distance", institutes.get(position).distance);
				intent.putExtra("membership", institutes.get(position).bMembership);
				intent.putExtra("favorite", institutes.get(position).bFavorite);
				startActivity(intent);
			}
		});
	}
	
	class MyThread extends Thread{
		String[] bResults;
		private String which = "";
		private int pos = -1;
		Message msg;
		public MyThread(int pos, String which) {
			this.pos = pos;
			this.which = which;
		}
		MyThread(String which) {
			this.which = which;
		}
		public void run() {
			if(which.equals("GET_INSTITUTE")) {
				// Checked on the worker thread at each load, so a change in guest status takes
				// effect at the next resume.
				boolean bGuest = myPreferences.getBoolean("PREF_GUEST", false);
				if(bGuest) { // No Membership
					myHandler.sendEmptyMessage(-1); 
				} else {
					// Results go into this thread's list, which message 4 puts into institutes.
					// bResults[1] holds the message text when bResults[0] is not "true".
					ArrayList<AInstitute> got = new ArrayList<AInstitute>();
					bResults = aInstitute.getMyInstitutes(false, MyApplication.SESSION_ID, "", "", "즐겨찾기", "", got);
					if(bResults[0].equals("true")) myHandler.sendMessage(myHandler.obtainMessage(4, got));
					else {
						msg = new Message();
						msg.what = -4;
						msg.obj = bResults[1];
						myHandler.sendMessage(msg);
					}
				}
			} 
			myHandler.sendEmptyMessage(9); // finish current thread
		}
	}	
}
