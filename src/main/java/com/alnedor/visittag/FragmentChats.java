/*
 * Lists the user's chat boxes and lets the user open one in the Chat screen, or delete it after
 * confirming in a dialog. onCreateView starts a GET_CHATS thread, whose outcome reaches
 * handleMessage through MyHandler, and a successful load builds the list with inflateList. A long
 * press asks for confirmation and starts a DELETE thread; its success message carries the deleted
 * box so that it can be removed from msgs. Every thread run ends with code 9, which hides the
 * progress circle.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.adapter.ChatLogAdapter;
import com.alnedor.bean.AMsg;
import com.alnedor.common.MyPreferences;
import com.alnedor.net.Server;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragmentChats extends Fragment {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Static, so it is shared by every instance of this class and is overwritten by both
	 * newInstance and onCreateView.
	 */
	static Context context;
	static int page;

	MyPreferences myPreferences;
	Activity mainActivity;
	/**
	 * Read from preferences on the worker thread; a guest gets code -1 and no server request is
	 * made.
	 */
	boolean bGuest = false;
	String myId;
	ChatLogAdapter chatLogAdapter;
	ViewGroup vPage;
	
	private ProgressBar progressCircle;
	MyHandler myHandler = new MyHandler(this);
	AMsg aMsg = new AMsg();
	ArrayList<AMsg> msgs = new ArrayList<AMsg>();

	AlertDialog.Builder diagBuilder;
	AlertDialog alertDialog;
	ListView lv;
	/**
	 * Set by a long press so that a click following it does not also open the chat. It is cleared
	 * by both dialog buttons, by inflateList and after a chat is opened.
	 */
	boolean bLongClicked = false;
	
	public static Fragment newInstance(Context ctx, int pageIndex) {
		context = ctx;
		page = pageIndex;
		FragmentChats f = new FragmentChats();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity().getApplicationContext(); // newInstance is not called when the system recreates this page
		vPage = (ViewGroup)inflater.inflate(R.layout.fragment_chatlog, null);
		myPreferences = new MyPreferences(context);
		mainActivity = getActivity();
		progressCircle = (ProgressBar) vPage.findViewById(R.id.progcircle);
		// Shown here and hidden by code 9 when the thread ends, whether or not the request
		// succeeded.
		progressCircle.setVisibility(View.VISIBLE);
		new MyThread("GET_CHATS").start();
		return vPage;
	}
	
	static class MyHandler extends Handler {
		private final WeakReference<FragmentChats> outerClass;
		
		MyHandler(FragmentChats outerClass) {
			this.outerClass = new WeakReference<FragmentChats>(outerClass);
		}
		@Override
		public void handleMessage(Message msg) {
	    	FragmentChats outerClass = this.outerClass.get();
	    	if(outerClass != null)
	    		outerClass.handleMessage(msg);		
		}
	}

	public void handleMessage(Message msg) {
    	if(msg.what==-1) { // No membership
    		Toast.makeText(context, "비회원입니다.", Toast.LENGTH_SHORT).show();
    	} else if(msg.what==2) { // got chats successfully
    		inflateList();
    	} else if(msg.what==-2) { // failed to get chats
    		Toast.makeText(context, Server.getMsgText((String)msg.obj), Toast.LENGTH_SHORT).show();
    	} else if(msg.what==3) { // deleted a chat successfully
    		// ArrayList.remove(Object) drops the first element equal to the box that was sent with
    		// code 3.
    		msgs.remove(msg.obj);
    		chatLogAdapter.notifyDataSetChanged();
    	} else if(msg.what==-3) { // Failed to delete
    		Toast.makeText(context, Server.getMsgText((String)msg.obj), Toast.LENGTH_SHORT).show();
	   	}else if(msg.what==9) { // Got with no matter of fail or success.
	   		progressCircle.setVisibility(View.INVISIBLE);
	   	}

	}
	
	void inflateList() {
		bLongClicked = false;
		
		// A new adapter is built on each successful load, over the same msgs list that the server
		// call filled.
		chatLogAdapter = new ChatLogAdapter(context, R.layout.row_chat_log, msgs);
		lv = (ListView) vPage.findViewById(R.id.list);
		lv.setCacheColorHint(0);
		lv.setAdapter(chatLogAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if(bLongClicked) return;
				
				Intent intent = new Intent(context, Chat.class);
				intent.putExtra("partnerId", msgs.get(position).id); // sid of partner
				intent.putExtra("partnerName", msgs.get(position).name);
				// The institute extra is added only when the affiliation is non-empty, so Chat
				// gets no such extra for partners without one; affiliation must not be null here.
				if(msgs.get(position).affiliation.length()>0)
					intent.putExtra("partnerInstitute", msgs.get(position).affiliation);
				// Passed through a static field rather than an extra, so it must be set before
				// startActivity.
				MyApplication.partnerThumbUrl = msgs.get(position).imageUrl;
				startActivity(intent);
				bLongClicked = false;
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				bLongClicked = true;
				final AMsg box = msgs.get(position);
				
				LinearLayout linear = (LinearLayout) View.inflate(mainActivity, R.layout.input_two_btn, null);
				((TextView)linear.findViewById(R.id.title)).setText("대화함 삭제");
				((TextView)linear.findViewById(R.id.msg)).setText(""+msgs.get(position).name+" 의 대화함 내용이 모두 삭제됩니다.");
				((TextView)linear.findViewById(R.id.btnLeft)).setText("삭제");
				((TextView)linear.findViewById(R.id.btnRight)).setText("취소");

				linear.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						progressCircle.setVisibility(View.VISIBLE);
						// The box was taken from msgs at the long press, so a removal that lands
						// meanwhile does not shift it.
						new MyThread(box, "DELETE").start();
						bLongClicked = false;
					}
				});
		
				linear.findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						bLongClicked = false;
					}
				});
				
				AlertDialog.Builder diagBuilder = new AlertDialog.Builder(mainActivity);
				diagBuilder.setView(linear).setCancelable(true);
				alertDialog = diagBuilder.create();
				alertDialog.show();	
				
				// Returning false leaves the event unconsumed, which is why bLongClicked guards
				// the click listener.
				return false;
			}
		});
	}

	class MyThread extends Thread{
		String[] bResults;
		private String which = "";
		private AMsg box;
		Message msg;
		public MyThread(AMsg box, String which) {
			this.box = box;
			this.which = which;
		}
		MyThread(String which) {
			this.which = which;
		}
		public void run() {
			if(which.equals("GET_CHATS")) {
				// The guest flag and the user id are read from preferences again each time the
				// list is requested.
				bGuest = myPreferences.getBoolean("PREF_GUEST", false);
				myId = myPreferences.getString("PREF_USER_ID", "");
				if(bGuest) { // No Membership
					myHandler.sendEmptyMessage(-1); 
				} else {
					// getChatList is given msgs itself, so the adapter's list is filled by this
					// call rather than copied in by the handler.
					bResults = aMsg.getChatList(MyApplication.SESSION_ID, msgs);
					if(bResults[0].equals("true")) myHandler.sendEmptyMessage(2);
					else {
						msg = new Message();
						msg.what = -2;
						msg.obj = bResults[1];
						myHandler.sendMessage(msg);
					}
				}							
			}else if(which.equals("DELETE")) {
				// The box's id names the chat box to delete on the server.
				bResults = aMsg.deleteBox(MyApplication.SESSION_ID, box.id);
				if(bResults[0].equals("true")) {
					msg = new Message();
					msg.what = 3;
					// The box travels with the message so that handleMessage removes exactly this
					// object.
					msg.obj = box;
					myHandler.sendMessage(msg);
				} else {
					msg = new Message();
					msg.what = -3;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			}
			myHandler.sendEmptyMessage(9); // finish current thread
		}
	}	
}
