/*
 * Shows the list of board entries with board code "02" for the institute from the "instituteId"
 * extra and opens a detail dialog for a tapped entry. When a session exists, it also lets the user
 * post new entries and reply to entries whose indexRef is "0". Network calls run on MyThread
 * workers that call the matching ABoard method and report to myHandler on the main thread: a
 * positive what on success, its negative with an error code on failure, then 9 to hide the
 * progress bar. The write and reply forms check their input, put the new entry into aBoard and
 * start REGISTER. A successful REGISTER triggers a fresh GET_ITEMS. Tapping a row sets aBoard and
 * runs GET_TEXT, after which showText builds the dialog from it.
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

public class Qna extends Activity {
	private final String TAG = getClass().getSimpleName();
	Context context;
	MyPreferences myPreferences;
	/**
	 * Shared by list taps, posting and replying. The write and reply forms put a new object here,
	 * holding their input, before REGISTER runs, and register sends whatever it holds.
	 */
	ABoard aBoard = new ABoard();
	String instituteId;
	ArrayList<ABoard> items = new ArrayList<ABoard>();
	BoardAdapter myAdapter;
	ProgressBar progressBar;
	AlertDialog alertDialog;
	AlertDialog.Builder diagBuilder;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		context = getApplicationContext();
		overridePendingTransition(0, 0);
		setContentView(R.layout.activity_qna);
		
		instituteId = getIntent().getStringExtra("instituteId");
        
		// Without a session id the write button gets no listener, so tapping it does nothing.
		if (MyApplication.SESSION_ID != null) findViewById(R.id.btnWrite).setOnClickListener(btnListener);
		findViewById(R.id.btnBack).setOnClickListener(btnListener);

        setAdapter();
        progressBar = (ProgressBar) findViewById(R.id.progcircle);
        progressBar.setVisibility(View.VISIBLE);
        new MyThread("GET_ITEMS").start();
	}//////////////////////////////////////////////////////////////////////////////////////////////////
	// Thread List: GET_ITEMS, REGISTER, GET_TEXT, DELETE ///////////////////////////////////////////////////////
	class MyThread extends Thread {
		String which = "ELSE";
		Message msg;
		String[] bResults;
		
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
				// The worker fills its own list got and hands it over in message 1, so items is
				// only touched on the main thread. bResults[1] carries the error code on failure.
				bResults = aBoard.getItems(MyApplication.SESSION_ID, "02", instituteId, got, 100);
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
				// Sends whatever aBoard holds when the thread runs. The forms set aBoard to the
				// new entry just before starting this thread.
				bResults = aBoard.register(MyApplication.SESSION_ID, instituteId, "02");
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
				bResults = aBoard.getText(MyApplication.SESSION_ID, "02", instituteId);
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
				bResults = aBoard.delete(MyApplication.SESSION_ID, "02");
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
			
			// Queued after the result message on the same handler, so the bar is hidden only after
			// the result has been handled, on every path.
			myHandler.sendEmptyMessage(9);
		}
	}//////////////////////////////////////////////////////////////////////////////////////////////////
	// Handler /////////////////////////////////////////////////////////////
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 1) {					//	Thread: GET_ITEMS 성공
				// The same list object is refilled because the adapter keeps a reference to items.
				items.clear();
				items.addAll((ArrayList<ABoard>) msg.obj);
				myAdapter.notifyDataSetChanged();
			}
			else if (msg.what == -1) {				//	Thread: GET_ITEMS 실패
				Toast.makeText(context, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 2) {				//	Thread: REGISTER 성공
				// A successful post reloads the list from the server and shows the bar again for
				// that fetch.
				progressBar.setVisibility(View.VISIBLE);
				new MyThread("GET_ITEMS").start();
			}
			else if (msg.what == -2) {				//	Thread: REGISTER 실패
				Toast.makeText(context, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 3) {				//	Thread: GET_TEXT 성공
				// Skips the dialog if the activity is already finishing when the text arrives.
				if (!isFinishing()) showText();
			}
			else if (msg.what == -3) {				//	Thread: GET_TEXT 실패
				Toast.makeText(context, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 4) {				//	Thread: DELETE 성공
				// Removal matches by equals against aBoard, which a tap sets to the object taken
				// from items.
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
            
            case R.id.btnWrite:{
            	// Reuses the two-field layout: the name field takes the title and the text field
            	// the body; the left button submits and the right one cancels.
            	final LinearLayout linearQna = (LinearLayout) View.inflate(Qna.this, R.layout.input_two_edit, null);
            	((TextView) linearQna.findViewById(R.id.title)).setText("자유게시판 등록");
            	((TextView) linearQna.findViewById(R.id.name)).setHint("제목");
            	((TextView) linearQna.findViewById(R.id.text)).setHint("내용");
            	((TextView) linearQna.findViewById(R.id.btnLeft)).setText("등록");
            	((TextView) linearQna.findViewById(R.id.btnRight)).setText("취소");
            	
            	linearQna.findViewById(R.id.btnLeft).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// A fresh object holds the post, so the row object that aBoard may still
						// hold from an earlier tap is not overwritten.
						aBoard = new ABoard();
						aBoard.title = ((TextView) linearQna.findViewById(R.id.name)).getText().toString().trim();
						aBoard.text = ((TextView) linearQna.findViewById(R.id.text)).getText().toString().trim();

						// Both fields must be non-empty after trimming. A title of "   " trims to
						// "" and has length 0, so the toast appears and the form stays open for
						// editing.
						if ((aBoard.title.length() < 1) || (aBoard.text.length() < 1)) {
							Toast.makeText(context, "제목과 내용을 입력하세요.", Toast.LENGTH_SHORT).show();
						}
						else {
							// indexRef "0" is the value showText tests before offering a reply
							// button for an entry.
							aBoard.index = Integer.MIN_VALUE;
            				aBoard.indexRef = "0";
            				aBoard.date = SimpleJava.getNowFormed();
            				
							progressBar.setVisibility(View.VISIBLE);
							new MyThread("REGISTER").start();
							// The form closes once the thread is started; the list refresh follows
							// from message 2.
							alertDialog.dismiss();
						}
					}
				});
            	linearQna.findViewById(R.id.btnRight).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						alertDialog.dismiss();
				}});
            	
            	// alertDialog now holds the form, so row taps are ignored while it is open.
            	diagBuilder = new AlertDialog.Builder(Qna.this);
        		diagBuilder.setView(linearQna).setCancelable(true);
        		alertDialog = diagBuilder.create();
        		alertDialog.show();
            	break;
            } // end of case R.id.btnWrite
            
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
		// Builds the detail dialog from aBoard after GET_TEXT has run on it. Reply is offered only
		// for entries whose indexRef is "0".
		final LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.input_board_text, null);
		
		((TextView) linear.findViewById(R.id.headline)).setText("Q&A");
		((TextView) linear.findViewById(R.id.title)).setText(aBoard.title);
		((TextView) linear.findViewById(R.id.date)).setText(SimpleJava.formatDate(aBoard.date));
		((TextView) linear.findViewById(R.id.writer)).setText(aBoard.writer);
		((TextView) linear.findViewById(R.id.text)).setText(aBoard.text);
		((TextView) linear.findViewById(R.id.btnLeft)).setText("댓글달기");
		((TextView) linear.findViewById(R.id.btnRight)).setText("확인");
		
		// alertDialog is assigned before show() at the end of this method, so the click always
		// finds it.
		linear.findViewById(R.id.btnRight).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		
		// This if and the else below each govern a single statement: the whole setOnClickListener
		// call here, and the setVisibility call that hides the reply button for every other entry.
		if (aBoard.indexRef.equals("0"))
		linear.findViewById(R.id.btnLeft).setOnClickListener(new OnClickListener() {
			// Assigned when the reply form is built and shown below, so the form's buttons can
			// close it.
			AlertDialog alertDialogQna;
			public void onClick(View v) {
				// The form's header uses the parent's title, read from aBoard while it still holds
				// the parent.
				final LinearLayout linearQna = (LinearLayout) View.inflate(Qna.this, R.layout.input_two_edit, null);
				((TextView) linearQna.findViewById(R.id.title)).setText(aBoard.title+"의 댓글");
				((TextView) linearQna.findViewById(R.id.name)).setHint("제목");
				((TextView) linearQna.findViewById(R.id.text)).setHint("내용");
				((TextView) linearQna.findViewById(R.id.btnLeft)).setText("등록");
				((TextView) linearQna.findViewById(R.id.btnRight)).setText("취소");
				
				linearQna.findViewById(R.id.btnLeft).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The reply is a separate object so that aBoard keeps the parent until its
						// index has been read.
						ABoard reply = new ABoard();
						reply.title = ((TextView) linearQna.findViewById(R.id.name)).getText().toString().trim();
						reply.text = ((TextView) linearQna.findViewById(R.id.text)).getText().toString().trim();

						if ((reply.title.length() < 1) || (reply.text.length() < 1)) {
							Toast.makeText(context, "제목과 내용을 입력하세요.", Toast.LENGTH_SHORT).show();
						}
						else {
							// The parent's index becomes the reply's indexRef, and the parent itself
							// is left as it is. Example: a parent with index 42 gives indexRef
							// "42" and index Integer.MIN_VALUE.
							reply.indexRef = aBoard.index+"";
            				reply.index = Integer.MIN_VALUE;
            				reply.date = SimpleJava.getNowFormed();
            				// aBoard switches to the reply only here, because REGISTER sends
            				// whatever aBoard holds.
            				aBoard = reply;
            				progressBar.setVisibility(View.VISIBLE);
							new MyThread("REGISTER").start();
							// Both the reply form and the parent's detail dialog close, and the
							// list refresh follows from message 2.
							alertDialogQna.dismiss();
							alertDialog.dismiss();
						}
					}
				});
				linearQna.findViewById(R.id.btnRight).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Cancelling the reply also closes the detail dialog underneath it.
						alertDialogQna.dismiss();
						alertDialog.dismiss();
				}});
				
				// This local builder shadows the field. The form is kept in alertDialogQna rather
				// than alertDialog, so the detail dialog stays reachable for the dismiss calls.
				AlertDialog.Builder diagBuilder = new AlertDialog.Builder(Qna.this);
	    		diagBuilder.setView(linearQna).setCancelable(true);
	    		alertDialogQna = diagBuilder.create();
	    		alertDialogQna.show();
			}
		});
		else
		linear.findViewById(R.id.btnLeft).setVisibility(View.GONE);
		
		AlertDialog.Builder diagBuilder = new AlertDialog.Builder(this);
		diagBuilder.setView(linear).setCancelable(true);
		// Stored in the field that the row-tap guard checks.
		alertDialog = diagBuilder.create();
		alertDialog.show();
	}//////////////////////////////////////////////////////////////////////////////////////////////////
	// Board List Adapter setting /////////////////////////////////////////////////
	private void setAdapter() {
		myAdapter = new BoardAdapter(this, R.layout.row_board, items);
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setCacheColorHint(0);
		// Together with stacking from the bottom, rows fill from the bottom and the list scrolls
		// to the last row on each data change.
		lv.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		lv.setStackFromBottom(true);
		lv.setAdapter(myAdapter);
		
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap is ignored while any dialog stored in alertDialog, whether the detail view
				// or the write form, is showing.
				if (alertDialog == null || !alertDialog.isShowing()) {	// 버튼 클릭 방지
					// aBoard becomes the row's own object, which GET_TEXT, showText and a later
					// reply use as the parent.
					aBoard = items.get(position);
					
					progressBar.setVisibility(View.VISIBLE);
					new MyThread("GET_TEXT").start();
				}
			}
		});
	}//////////////////////////////////////////////////////////////////////////////////////////////////
}////////////////////////////////////////////////
