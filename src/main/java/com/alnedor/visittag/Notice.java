/*
 * Shows a scrolling list of board entries with board code "01" for the institute named in the
 * "instituteId" extra, and opens a read-only detail dialog when a row is tapped. Each network call
 * runs on a MyThread worker chosen by an operation name. The worker calls the matching ABoard
 * method and reports to myHandler: a positive what on success, the negated what with an error code
 * on failure, then 9. myHandler runs on the main thread and is the only code that changes items,
 * the adapter and the progress bar. aBoard is the shared current entry: a tap sets it, GET_TEXT
 * uses it, and showText displays its fields.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.adapter.BoardAdapter;
import com.alnedor.bean.ABoard;
import com.alnedor.common.MyPreferences;
import com.alnedor.net.Server;
import com.alnevo.v234.SimpleJava;

import java.util.ArrayList;

public class Notice extends Activity {
	private final String TAG = getClass().getSimpleName();
	Context context;
	MyPreferences myPreferences;
	/**
	 * The entry the current operation works on. It starts as an empty ABoard so that getItems can
	 * be called on it before any row is tapped.
	 */
	ABoard aBoard = new ABoard();
	String instituteId;
	/**
	 * Refilled on the main thread when message 1 brings the list that getItems filled on a worker
	 * thread, and the adapter is notified there.
	 */
	ArrayList<ABoard> items = new ArrayList<ABoard>();
	BoardAdapter myAdapter;
	ProgressBar progressBar;
	AlertDialog alertDialog;
	AlertDialog.Builder diagBuilder;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		context = getApplicationContext();
		// Passing 0 for both animations opens the screen with no transition.
		overridePendingTransition(0, 0);
		setContentView(R.layout.activity_notice);
		
		// Sent with every request; getStringExtra gives null if the launching intent lacks the
		// extra.
		instituteId = getIntent().getStringExtra("instituteId");
		
		findViewById(R.id.btnBack).setOnClickListener(btnListener);

        // The adapter is bound before the first fetch starts, so message 1 always finds a
        // myAdapter to notify.
        setAdapter();
        progressBar = (ProgressBar) findViewById(R.id.progcircle);
        // The bar stays visible until the worker's closing message 9 hides it.
        progressBar.setVisibility(View.VISIBLE);
        new MyThread("GET_ITEMS").start();
	}//////////////////////////////////////////////////////////////////////////////////////////////////
	// Thread List: GET_ITEMS, REGISTER, GET_TEXT, DELETE ///////////////////////////////////////////////////////
	class MyThread extends Thread {
		/**
		 * Each constructor overwrites this value. A name that matches none of the four branches
		 * makes run send only message 9.
		 */
		String which = "ELSE";
		Message msg;
		String[] bResults;
		
		/**
		 * Only the three-argument constructor stores these, and run does not read them.
		 */
		String title, text;
		
		MyThread(String which) {
			this.which = which;
		}
		MyThread(String which, String title, String text) {
			this.which = which;
			this.title = title;
			this.text = text;
		}
		public void run() {
			if (which.equals("GET_ITEMS")) {
				ArrayList<ABoard> got = new ArrayList<ABoard>();
				// Results go into got, a list owned by this thread, so items is only changed in
				// the handler. bResults[0] is "true" on success; otherwise bResults[1] holds the
				// code that Server.getMsgText turns into toast text.
				bResults = aBoard.getItems(MyApplication.SESSION_ID, "01", instituteId, got, 100);
				if (bResults[0].equals("true")) {
					myHandler.sendMessage(myHandler.obtainMessage(1, got));
				}
				else {
					msg = new Message();
					msg.what = -1;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			}
			else if (which.equals("REGISTER")) {
				bResults = aBoard.register(MyApplication.SESSION_ID, instituteId, "01");
				if (bResults[0].equals("true")) {
					myHandler.sendEmptyMessage(2);
				}
				else {
					msg = new Message();
					msg.what = -2;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			}
			else if (which.equals("GET_TEXT")) {
				bResults = aBoard.getText(MyApplication.SESSION_ID, "01", instituteId);
				if (bResults[0].equals("true")) {
					myHandler.sendEmptyMessage(3);
				}
				else {
					msg = new Message();
					msg.what = -3;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			}
			else if (which.equals("DELETE")) {
				bResults = aBoard.delete(MyApplication.SESSION_ID, "01");
				if (bResults[0].equals("true")) {
					myHandler.sendEmptyMessage(4);
				}
				else {
					msg = new Message();
					msg.what = -4;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			}
			
			// Sent to the same handler after the result message, so the queue delivers it last
			// whatever branch or outcome ran, and the bar is hidden after the result is applied.
			myHandler.sendEmptyMessage(9);
		}
	}//////////////////////////////////////////////////////////////////////////////////////////////////
	// Handler /////////////////////////////////////////////////////////////
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 1) {					//	Thread: GET_ITEMS 성공
				// Refilling the existing list instead of replacing it keeps the adapter's
				// reference to items valid.
				items.clear();
				items.addAll((ArrayList<ABoard>) msg.obj);
				myAdapter.notifyDataSetChanged();
			}
			else if (msg.what == -1) {				//	Thread: GET_ITEMS 실패
				Toast.makeText(context, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 2) {				//	Thread: REGISTER 성공
				progressBar.setVisibility(View.VISIBLE);
				new MyThread("GET_ITEMS").start();
			}
			else if (msg.what == -2) {				//	Thread: REGISTER 실패
				Toast.makeText(context, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 3) {				//	Thread: GET_TEXT 성공
				// A result that arrives after finish() skips the dialog rather than showing it on
				// a closing activity.
				if (!isFinishing()) showText();
			}
			else if (msg.what == -3) {				//	Thread: GET_TEXT 실패
				Toast.makeText(context, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 4) {				//	Thread: DELETE 성공
				// ArrayList.remove matches by equals; after a tap aBoard is the very object taken
				// from items, so that row goes.
				items.remove(aBoard);
				myAdapter.notifyDataSetChanged();
			}
			else if (msg.what == -4) {				//	Thread: DELETE 실패
				Toast.makeText(context, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
			}

			else if (msg.what == 9) {				//	Thread 끝난 후 실행
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	};//////////////////////////////////////////////////////////////////////////////////////////////
    // Button Listener ////////////////////////////////////////////////////////////////////
	OnClickListener btnListener = new OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            
            case R.id.btnBack:{
            	finish();
            	break;
            } // end of case R.id.btnBack
            
            } // end of switch (v.getId())
        } // end of public void onClick(View v)
	}; // end of  btnListener
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Show Text ///////////////////////////////////////////////////////////
	void showText() {
		// Builds the detail dialog from aBoard, the entry that GET_TEXT ran on just before message
		// 3 led here.
		final LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.input_board_text, null);
		
		((TextView) linear.findViewById(R.id.headline)).setText("공지");
		((TextView) linear.findViewById(R.id.title)).setText(aBoard.title);
		((TextView) linear.findViewById(R.id.date)).setText(SimpleJava.formatDate(aBoard.date));
		((TextView) linear.findViewById(R.id.writer)).setText(aBoard.writer);
		((TextView) linear.findViewById(R.id.text)).setText(aBoard.text);
		// Notices are read-only, so only the confirm button is shown.
		linear.findViewById(R.id.btnLeft).setVisibility(View.GONE);
		((TextView) linear.findViewById(R.id.btnRight)).setText("확인");
		
		linear.findViewById(R.id.btnRight).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// alertDialog is assigned below before show(), so it refers to this dialog by the
				// time any click can happen.
				alertDialog.dismiss();
			}
		});

		diagBuilder = new AlertDialog.Builder(this);
		diagBuilder.setView(linear).setCancelable(true);
		// Kept in the field so that the row-tap guard can tell whether a dialog is open.
		alertDialog = diagBuilder.create();
		alertDialog.show();
	}//////////////////////////////////////////////////////////////////////////////////////////////////
	// Board List Adapter setting /////////////////////////////////////////////////
	private void setAdapter() {
		myAdapter = new BoardAdapter(this, R.layout.row_board, items);
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setCacheColorHint(0);
		// Transcript mode together with stacking from the bottom fills rows from the bottom and
		// scrolls to the last row whenever notifyDataSetChanged reports new data.
		lv.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		lv.setStackFromBottom(true);
		lv.setAdapter(myAdapter);
		
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps are ignored while the detail dialog is open. Before the first dialog,
				// alertDialog is null, so taps go through.
				if (alertDialog == null || !alertDialog.isShowing()) {	// 버튼 클릭 방지
					// aBoard now refers to the row's own object in items, which GET_TEXT and then
					// showText use.
					aBoard = items.get(position);
					
					progressBar.setVisibility(View.VISIBLE);
					new MyThread("GET_TEXT").start();
				}
			}
		});
	}//////////////////////////////////////////////////////////////////////////////////////////////////
}////////////////////////////////////////////////
