/*
 * Shows a list of board entries for one institute, loaded from the server, and opens an entry's
 * full text in a dialog when it is tapped. Each server call runs on a MyThread started with an
 * action name, and the thread posts a result code to MyHandler, which forwards it to handleMessage
 * on the main thread. Positive codes mean success and negative ones mean failure. Every run ends
 * by posting 9, which hides the progress bar after the result has been handled. The items list
 * backs the adapter, and aBoard holds the entry that the text and delete calls act on.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import com.alnedor.adapter.BoardAdapter;
import com.alnedor.bean.ABoard;
import com.alnedor.common.MyPreferences;
import com.alnedor.net.Server;
import com.alnevo.v234.SimpleJava;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Faq extends Activity {
	private final String TAG = getClass().getSimpleName();
	MyPreferences myPreferences;
	Context context;

	/**
	 * Read from the launching intent's "instituteId" extra; it is null if the extra is absent and
	 * is passed as is to every server call.
	 */
	String instituteId; 
	ProgressBar progressBar;
	
	/**
	 * Created in a field initializer, so it binds to the Looper of the thread that builds the
	 * activity, the main thread; messages posted from worker threads are therefore handled there.
	 */
	MyHandler myHandler = new MyHandler(this);
	/**
	 * Starts as an empty entry that is used for the list request; an item tap replaces it with the
	 * tapped entry, which showText then displays and code 4 removes.
	 */
	ABoard aBoard = new ABoard();
	AlertDialog.Builder diagBuilder;
	AlertDialog alertDialog;
	BoardAdapter myAdapter;
	ArrayList<ABoard> items = new ArrayList<ABoard>();
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		context = this.getApplicationContext();
		// Zero resource ids turn off the enter and exit animations for this transition.
		overridePendingTransition(0, 0);
		setContentView(R.layout.activity_faq);
		
		instituteId = getIntent().getStringExtra("instituteId");
		
		findViewById(R.id.btnBack).setOnClickListener(btnListener);
		
		// Set up before the first load starts so that myAdapter already exists when code 1
		// arrives.
		setAdapter();

		progressBar = (ProgressBar) findViewById(R.id.progcircle);
		progressBar.setVisibility(View.VISIBLE);
		new MyThread("GET_ITEMS").start();		
	}
	
	static class MyHandler extends Handler {
		/**
		 * Weak, so queued messages do not keep a finished activity alive; once the activity is
		 * collected, incoming messages are dropped.
		 */
		private final WeakReference<Faq> outerClass;
		
		MyHandler(Faq outerClass) {
		  this.outerClass = new WeakReference<Faq>(outerClass);
		}
		
		@Override
		public void handleMessage(Message msg) {
	    	Faq outerClass = this.outerClass.get();
	    	if(outerClass != null)
	    		outerClass.handleMessage(msg);		
		}
	}
	
	/**
	 * Runs on the main thread. Failure codes carry the server's message text in msg.obj, which
	 * Server.getMsgText turns into display text.
	 */
	public void handleMessage(Message msg) {
    	if(msg.what==1) { // downloaded items successfully
    		// Replaces the contents rather than the list object, because the adapter keeps a
    		// reference to this same list; the worker filled its own list, so items is only
    		// changed here.
    		items.clear();
    		items.addAll((ArrayList<ABoard>) msg.obj);
    		myAdapter.notifyDataSetChanged();
    	} else if(msg.what==-1) { // Failed to downloaded items
    		Toast.makeText(context, Server.getMsgText((String)msg.obj), Toast.LENGTH_SHORT).show();
    	} else if(msg.what==2) { // Registered successfully
    		progressBar.setVisibility(View.VISIBLE);
    		new MyThread("GET_ITEMS").start();
    	} else if(msg.what==-2) { // Failed to register
    		Toast.makeText(context, Server.getMsgText((String)msg.obj), Toast.LENGTH_SHORT).show();
   		} else if(msg.what==3) { // Got title and text successfully
   			// The text arrives asynchronously, so the activity may already be finishing by then,
   			// and in that case no dialog is opened.
   			if(!isFinishing()) showText();
   		} else if(msg.what==-3) { // Failed to get title and text
   			Toast.makeText(context,Server.getMsgText((String)msg.obj), Toast.LENGTH_SHORT).show();
    	} else if(msg.what==4) { // Deleted successfully
    		items.remove(aBoard);
    		myAdapter.notifyDataSetChanged();
    	} else if(msg.what==-4) { // Failed to delete
    		Toast.makeText(context, Server.getMsgText((String)msg.obj), Toast.LENGTH_SHORT).show();
    	} else if(msg.what==9) { // finish current thread
    		progressBar.setVisibility(View.INVISIBLE);
    	}		
	}

    View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			int vId = v.getId();
			switch(vId) {
			case  R.id.btnBack:
				finish();	
				break;
			}
		}
	};
	
	/**
	 * Builds the entry dialog from the fields of aBoard, the object the GET_TEXT thread called
	 * getText on, with the date formatted by SimpleJava.formatDate.
	 */
	void showText() {
		LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.input_board_text, null);
		((TextView)linear.findViewById(R.id.headline)).setText("FAQ");
		((TextView)linear.findViewById(R.id.title)).setText(aBoard.title);
		((TextView)linear.findViewById(R.id.date)).setText(SimpleJava.formatDate(aBoard.date));
		((TextView)linear.findViewById(R.id.writer)).setText(aBoard.writer);
		((TextView)linear.findViewById(R.id.text)).setText(aBoard.text);
		// Only the right button is used, and all it does is close the dialog.
		linear.findViewById(R.id.btnLeft).setVisibility(View.GONE);
		((TextView)linear.findViewById(R.id.btnRight)).setText("확인");
		linear.findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		
		diagBuilder = new AlertDialog.Builder(this);
		diagBuilder.setView(linear).setCancelable(true);
		// alertDialog is assigned before show, so the button listener above finds it non-null when
		// it is clicked.
		alertDialog = diagBuilder.create();
		alertDialog.show();	
	}
	
	private void setAdapter() {
		myAdapter = new BoardAdapter(this, R.layout.row_board, items);
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setCacheColorHint(0);	
		// Together with stackFromBottom, this keeps the list anchored to its last rows and scrolls
		// to the bottom whenever the data changes.
		lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		lv.setStackFromBottom(true);
		lv.setAdapter(myAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores taps while an entry dialog is open, so a second text request cannot
				// start on top of it.
				if(alertDialog!=null && alertDialog.isShowing()) return;
				
				// Must be set before the thread starts, because GET_TEXT reads aBoard on the
				// worker thread.
				aBoard = items.get(position);
				progressBar.setVisibility(View.VISIBLE);
				new MyThread("GET_TEXT").start();				
			}
		});
	}
	
	class MyThread extends Thread{
		String[] bResults;
		String which = "ELSE";
		String title, text;
		Message msg;
		
		MyThread(String which) {
			this.which = which;
		}
		MyThread(String which, String title, String text) {
			this.which = which;
			this.title = title;
			this.text = text;
		}
		/**
		 * bResults[0] is "true" on success; otherwise bResults[1] is the text sent along with the
		 * negative code.
		 */
		public void run() {
			if(which.equals("GET_ITEMS")) {
				ArrayList<ABoard> got = new ArrayList<ABoard>();
				bResults = aBoard.getItems(MyApplication.SESSION_ID, "03", instituteId, got, 100);				
				if(bResults[0].equals("true")) myHandler.sendMessage(myHandler.obtainMessage(1, got)); // Downloaded items successfully
				else {
					msg = new Message();
					msg.what = -1;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			}else if(which.equals("REGISTER")) {
				bResults = aBoard.register(MyApplication.SESSION_ID, instituteId, "03");				
				if(bResults[0].equals("true")) myHandler.sendEmptyMessage(2); // Uploaded an item successfully
				else {
					msg = new Message();
					msg.what = -2;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			}else if(which.equals("GET_TEXT")) {
				bResults = aBoard.getText(MyApplication.SESSION_ID, "03", instituteId);
				if(bResults[0].equals("true")) myHandler.sendEmptyMessage(3); // Got item successfully
				else {
					msg = new Message();
					msg.what = -3;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			}else if(which.equals("DELETE")) {
				bResults = aBoard.delete(MyApplication.SESSION_ID, "03");
				if(bResults[0].equals("true")) myHandler.sendEmptyMessage(4); // Deleted successfully
				else {
					msg = new Message();
					msg.what = -4;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			}
			// Posted after the result message on the same handler, so the progress bar hides only
			// once the result has been handled.
			myHandler.sendEmptyMessage(9); // finish current thread			
		}
	}
}
