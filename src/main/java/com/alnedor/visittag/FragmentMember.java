/*
 * Shows the user's institutes for one fixed category string, loaded in two background steps.
 * onCreateView raises MyApplication.bInstituteModified, and onResume, while that flag is set,
 * empties any shown list and starts GET_ME, which sends -2 for a guest or 1 otherwise. Message 1
 * starts GET_INSTITUTE, which posts the list as message 4 or the error text as -4. Every worker
 * ends with 9, which hides the spinner. Tapping a row opens DetailInstitute with that row's
 * fields, and the map button opens Map.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alnedor.adapter.MemberAdapter;
import com.alnedor.bean.ACategory;
import com.alnedor.bean.AInstitute;
import com.alnedor.common.MyPreferences;
import com.alnedor.net.Server;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragmentMember extends Fragment {

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Static and shared by every instance; onCreateView replaces it with the application context,
	 * which is then used for toasts, adapters and intents.
	 */
	static Context context;
	static int page;
	ViewGroup vPage;
	ListView lv;

	Activity mainActivity;
	MyPreferences myPreferences;

	MyHandler myHandler = new MyHandler(this);
	ArrayList<AInstitute> institutes = new ArrayList<AInstitute>();
	AInstitute aInstitute = new AInstitute();
	ACategory aCategory = new ACategory();

	MemberAdapter memberAdapter;
	private ProgressBar progressCircle;

	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.btnMap:
				intent = new Intent(context, Map.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("whichAction", "");
				intent.putExtra("searchWord", "");
				// Only whichMine carries a value, the same fixed string that GET_INSTITUTE sends
				// as its category argument.
				intent.putExtra("whichMine", "\uce5c\uad6c");
				intent.putExtra("whichCategory", "");
				startActivity(intent);
				break;
			}
		}
	};

	public FragmentMember() {
	}

	public static Fragment newInstance(Context ctx, int pageIndex) {
		context = ctx;
		page = pageIndex;
		Fragment f = new FragmentMember();
		return f;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity().getApplicationContext(); // newInstance is not called when the system recreates this page
		vPage = (ViewGroup) inflater.inflate(R.layout.fragment_member, null);

		myPreferences = new MyPreferences(context);
		mainActivity = this.getActivity();

		vPage.findViewById(R.id.btnMap).setOnClickListener(btnListener);

		progressCircle = (ProgressBar) vPage.findViewById(R.id.progcircle);

		// Raised here so that the onResume following view creation always loads.
		MyApplication.bInstituteModified = true;

		return vPage;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (MyApplication.bInstituteModified) {
			// The adapter is null until the first message 4; after that, clearing and notifying
			// empties the shown rows while the reload runs.
			if (memberAdapter != null) {
				institutes.clear();
				memberAdapter.notifyDataSetChanged();
			}
			progressCircle.setVisibility(View.VISIBLE);
			new MyThread("GET_ME").start();
		}
	}

	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			// Message 1 means GET_ME found no guest flag, so the institute request starts here.
			progressCircle.setVisibility(View.VISIBLE);
			new MyThread("GET_INSTITUTE").start();
		} else if (msg.what == -1) {
			Toast.makeText(context, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
		} else if (msg.what == -2) {
			Toast.makeText(context, "\ube44\ud68c\uc6d0\uc785\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
		} else if (msg.what == 4) {
			institutes.clear();
			// Refills the list in place before a new adapter is built over the same object.
			institutes.addAll((ArrayList<AInstitute>) msg.obj);
			inflateList();
		} else if (msg.what == -4) {
			Toast.makeText(context, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
		} else if (msg.what == 9) {
			progressCircle.setVisibility(View.INVISIBLE);
		}
	}

	void inflateList() {
		memberAdapter = new MemberAdapter(context, R.layout.row_member, institutes);

		lv = (ListView) vPage.findViewById(R.id.list);
		lv.setCacheColorHint(0);
		lv.setDividerHeight(0);
		lv.setAdapter(memberAdapter);

		// Rows are looked up by position in institutes, so the adapter must show that list in the
		// same order.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, DetailInstitute.class);
				intent.putExtra("instituteId", institutes.get(position).index);
				intent.putExtra("distance", institutes.get(position).distance);
				intent.putExtra("membership", institutes.get(position).bMembership);
				intent.putExtra("favorite", institutes.get(position).bFavorite);
				startActivity(intent);
			}
		});
	}

	/**
	 * Weak reference, so pending messages do not keep the fragment alive; messages for a collected
	 * fragment are dropped.
	 */
	static class MyHandler extends Handler {
		private final WeakReference<FragmentMember> outerClass;

		MyHandler(FragmentMember outerClass) {
			this.outerClass = new WeakReference<FragmentMember>(outerClass);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentMember outerClass = this.outerClass.get();
			if (outerClass != null)
				outerClass.handleMessage(msg);
		}
	}

	class MyThread extends Thread {
		private String which = "";
		Message msg;
		String[] bResults;

		MyThread(String which) {
			this.which = which;
		}

		@Override
		public void run() {
			if (which.equals("GET_ME")) {
				// A missing preference counts as not a guest.
				boolean bGuest = myPreferences.getBoolean("PREF_GUEST", false);
				if (bGuest)
					myHandler.sendEmptyMessage(-2);
				else {
					myHandler.sendEmptyMessage(1);
				}
			} else if (which.equals("GET_INSTITUTE")) {
				// Results go into this thread's list, which message 4 puts into institutes, and
				// bResults[1] holds the error text when bResults[0] is not "true".
				ArrayList<AInstitute> got = new ArrayList<AInstitute>();
				bResults = aInstitute.getMyInstitutes(false, MyApplication.SESSION_ID, "", "", "\uce5c\uad6c", "", got);
				
				if (bResults[0].equals("true")) {
					// obtainMessage sets what to 4 and obj to the list.
					myHandler.sendMessage(myHandler.obtainMessage(4, got));
				} else {
					msg = new Message();
					msg.what = -4;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			}
			// Sent after every branch, so each worker, GET_ME included, ends with a 9 queued
			// behind its result message.
			myHandler.sendEmptyMessage(9);
		}
	}
}
