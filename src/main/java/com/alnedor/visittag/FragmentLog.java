/*
 * Lists statistics for a date range chosen with two date buttons. A MyThread worker calls
 * getStatistics with both dates stripped of dashes, then posts the list to MyHandler, which passes
 * each message to this fragment's handleMessage on the handler's thread: message 1 rebuilds the
 * list and message 9 hides the spinner. A fetch starts on every onResume and on each press of the
 * get button. The date listeners write startDate and endDate, and the worker reads them, so
 * onCreateView must have set them before any fetch.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.alnedor.adapter.LogAdapter;
import com.alnedor.bean.AStatistic;
import com.alnedor.common.MyPreferences;
import com.alnevo.v234.SimpleJava;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragmentLog extends Fragment {

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Static, so every instance shares them; newInstance sets both, and onCreateView then
	 * overwrites context with the application context.
	 */
	static Context context;
	static int page;
	ViewGroup vPage;
	ListView lv;
	
	Activity mainActivity;
	MyPreferences myPreferences;

	/**
	 * Built as a field, so the handler binds to the looper of the thread that constructs the
	 * fragment, and worker messages are handled there.
	 */
	MyHandler myHandler = new MyHandler(this);
	
	ArrayList<AStatistic> statistics = new ArrayList<AStatistic>();
	/**
	 * Only used to call getStatistics; each fetch collects into its own list, so this object keeps
	 * no results.
	 */
	AStatistic aStatistic = new AStatistic();
	
	Button btnStart, btnEnd;
	LogAdapter statisticAdapter;
	String name;
	String startDate, endDate;
	private ProgressBar progressCircle;
	
	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnStart:
				// Characters 0-4, 5-7 and 8-10 are the year, month and day of the yyyy-MM-dd text;
				// the month drops by one because the picker counts months from zero, so "07" opens
				// the picker at index 6.
				new DatePickerDialog(mainActivity, startDateSetListener, Integer.parseInt(startDate.substring(0, 4)), Integer.parseInt(startDate.substring(5, 7)) - 1, Integer.parseInt(startDate.substring(8, 10))).show();
				break;

			case R.id.btnEnd:
				new DatePickerDialog(mainActivity, endDateSetListener, Integer.parseInt(endDate.substring(0, 4)), Integer.parseInt(endDate.substring(5, 7)) - 1, Integer.parseInt(endDate.substring(8, 10))).show();
				break;

			case R.id.btnGet:
	        	progressCircle.setVisibility(View.VISIBLE);
				// Each press starts another worker; the spinner shown here stays until a message 9
				// arrives.
				new MyThread("GET_STATISTIC").start();
				break;
			}
		}
	};

	DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
		   public void onDateSet(DatePicker view, int year, int month, int date) {
			   // Adds back the one taken off for the picker and pads to two digits, so month index
			   // 2 gives "03" and the substring offsets above still line up.
			   startDate  = String.format("%4d-%02d-%02d", year, month+1, date);
			   btnStart.setText(startDate);
		   }
	};

	DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
		   public void onDateSet(DatePicker view, int year, int month, int date) {
			   endDate  = String.format("%4d-%02d-%02d", year, month+1, date);
			   btnEnd.setText(endDate);
		   }
	};

	public FragmentLog() {}

	public static Fragment newInstance(Context ctx, int pageIndex) {
		context = ctx;
		page = pageIndex;
		Fragment f = new FragmentLog();
		return f;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity().getApplicationContext(); // newInstance is not called when the system recreates this page
		vPage = (ViewGroup) inflater.inflate(R.layout.fragment_log, null);

		myPreferences = new MyPreferences(context);
		mainActivity = this.getActivity();

		// Start defaults to today's formatted date offset by -30 through getNextDay, and end to
		// today.
		startDate = SimpleJava.getNextDay(SimpleJava.getNowFormed(), -30);
		endDate = SimpleJava.getNowFormed();

		btnStart = (Button) vPage.findViewById(R.id.btnStart);
		btnStart.setOnClickListener(btnListener);
		
		btnEnd = (Button) vPage.findViewById(R.id.btnEnd);
		btnEnd.setOnClickListener(btnListener);

		btnStart.setText(startDate);
		btnEnd.setText(endDate);

		vPage.findViewById(R.id.btnGet).setOnClickListener(btnListener);
		
        progressCircle = (ProgressBar)vPage.findViewById(R.id.progcircle);
		
		return vPage;
	}

	@Override
	public void onResume() {
		super.onResume();
       	// Refetches each time the page resumes, using whatever range the buttons currently hold.
       	progressCircle.setVisibility(View.VISIBLE);
		new MyThread("GET_STATISTIC").start();
	}

	/**
	 * 1 brings the filled statistics list, and 9 means the worker has finished. 9 is always
	 * sent last. A failure (-1) has no branch here, so it only hides the spinner.
	 */
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			statistics.clear();
			// Refills the field list in place; the adapter built next wraps this same list.
			statistics.addAll((ArrayList<AStatistic>) msg.obj);
			inflateList();
		} else if (msg.what == 9) {
			progressCircle.setVisibility(View.INVISIBLE);
		}
	}

	void inflateList() {
		// Builds a new adapter each time, over the statistics list that message 1 refilled.
		statisticAdapter = new LogAdapter(context, R.layout.row_log, statistics);
		lv = (ListView) vPage.findViewById(R.id.list);
		lv.setCacheColorHint(0);
		lv.setDividerHeight(0);
		lv.setAdapter(statisticAdapter);
	}
	 
	/**
	 * Holds the fragment only weakly, so queued messages do not keep it reachable; once it is
	 * collected, its messages are dropped.
	 */
	static class MyHandler extends Handler {
		private final WeakReference<FragmentLog> outerClass;

		MyHandler(FragmentLog outerClass) {
			this.outerClass = new WeakReference<FragmentLog>(outerClass);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentLog outerClass = this.outerClass.get();
			if (outerClass != null)
				outerClass.handleMessage(msg);
		}
	}

	class MyThread extends Thread {
		private String which = "";
		private int pos = -1;
		Message msg;
		String[] bResults;
		MyThread(String which) {
			this.which = which;
		}

		@Override
		public void run() {
			if (which.equals("GET_STATISTIC")) {
				ArrayList<AStatistic> got = new ArrayList<AStatistic>();
				// Dates go out as digits only, so yyyy-MM-dd becomes yyyyMMdd; got becomes the
				// payload of message 1 when bResults[0] is "true".
				bResults = aStatistic.getStatistics(MyApplication.SESSION_ID, startDate.replaceAll("-", ""), endDate.replaceAll("-", ""), got);				
				if (bResults[0].equals("true")) {
				    myHandler.sendMessage(myHandler.obtainMessage(1, got));
				} else {
					msg = new Message(); msg.what = -1; msg.obj = bResults[1]; myHandler.sendMessage(msg);
				}
			}
			// Sent after either branch, so it is queued behind message 1 or -1, and the spinner
			// hides once that message has been handled.
			myHandler.sendEmptyMessage(9);
		}
	}
}
