/*
 * Runs the step that follows a card read: it checks the read result passed in the launching
 * intent, asks the server for the institute tied to the card's unique value, then either shows an
 * in/out dialog or opens DetailInstitute. Each network or wait step runs in a MyThread keyed by a
 * string, which reports back with an integer code through MyHandler to handleMessage on the UI
 * thread. The order is GET_ME (code 1), then GET_INSTITUTE (7 or -7), then, when the dialog is
 * used, SEND_IN or SEND_OUT (8, 81, -81 or -8) racing a 30-second timer (71). The fields me,
 * bGuest, uniqueInstitute and aCardForServer are written by worker threads and read later on the
 * UI thread.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.bean.ACard;
import com.alnedor.bean.AInstitute;
import com.alnedor.bean.AUser;
import com.alnedor.common.MyPreferences;
import com.alnedor.net.Server;

import java.lang.ref.WeakReference;

public class TagResult extends Activity {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Starts as guest until GET_ME reads the saved user id; the In and Out buttons check it.
	 */
	boolean bGuest = true;
	AUser me = new AUser();
	MyPreferences myPreferences;
	AInstitute uniqueInstitute = new AInstitute();
	ACard aCardForServer = new ACard();
	private ProgressBar progressCircle;
	/**
	 * Created during field initialization with the no-argument Handler constructor, so it binds to
	 * the constructing thread's Looper and delivers messages on the UI thread.
	 */
	MyHandler myHandler = new MyHandler(this);
	/**
	 * Milliseconds the in/out dialog stays open before code 71 is posted: 30000 ms is 30 seconds.
	 */
	final long WAIT_INOUT_TIME = 30000; // 30초로 하자.
	AlertDialog alertDialog;

	/**
	 * Holds the activity only weakly, so a message still queued after the activity is collected is
	 * dropped instead of keeping it alive.
	 */
	static class MyHandler extends Handler {
		private final WeakReference<TagResult> outerClass;

		MyHandler(TagResult outerClass) {
			this.outerClass = new WeakReference<TagResult>(outerClass);
		}

		@Override
		public void handleMessage(Message msg) {
			TagResult activity = outerClass.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * Turns each code posted by MyThread into the next UI step; most branches show a toast and
	 * finish the activity.
	 */
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			// The cardResult extra must be present, because the sentinel checks below call methods
			// on it directly.
			Intent intent = getIntent();
			ACard aCard = new ACard();
			aCard.msg = intent.getStringExtra("cardResult");
			if (aCard.msg.equals("DONTKNOW")) {
				Toast.makeText(this, "카드를 읽지 못했습니다.", Toast.LENGTH_SHORT).show();
				finish();
			} else if (aCard.msg.equals("CANCEL")) {
				Toast.makeText(this, "취소되었습니다.", Toast.LENGTH_SHORT).show();
				finish();
			} else if (aCard.msg.equals("DENY")) {
				Toast.makeText(this, "사용불가 카드입니다.", Toast.LENGTH_SHORT).show();
				finish();
			} else if (aCard.msg.startsWith("Error:")) {
				// Only the detail after the prefix is shown, e.g. "Error:timeout" is shown with
				// just "timeout" after the fixed text.
				Toast.makeText(this, "읽기 실패:" + aCard.msg.replace("Error:", ""),
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				aCard.type = intent.getStringExtra("cardType");
				aCard.unique = intent.getStringExtra("cardUnique");
				Toast.makeText(this, "카드를 읽어 처리중입니다:" + aCard.msg,
						Toast.LENGTH_SHORT).show();
				// A missing or empty cardUnique also aborts, since the server lookup is keyed on
				// it.
				if (aCard.unique == null || aCard.unique.length() < 1) {
					Toast.makeText(this, "등록카드 읽기 오류.", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					// Kept in a field so the later threads and the Login intent can read its
					// unique value.
					aCardForServer = aCard;
					progressCircle.setVisibility(View.VISIBLE);
					new MyThread("GET_INSTITUTE").start();
				}
			}
		} else if (msg.what == 7) {
			// A cardUseType of "01" opens the in/out dialog; any other value, including null, goes
			// straight to the detail screen.
			if (uniqueInstitute.cardUseType != null
					&& uniqueInstitute.cardUseType.equals("01")) {
				dialogInOut();
			} else {
				startUniqueDetail();
			}
		} else if (msg.what == -7) {
			Toast.makeText(this,
					Server.getMsgText((String) msg.obj),
					Toast.LENGTH_SHORT).show();
			finish();
		} else if (msg.what == 71) {
			// Posted by the timer thread; it acts only while the dialog is still showing, so a
			// dialog already closed by a button is not followed by a cancel.
			if (alertDialog.isShowing()) {
				if (alertDialog != null)
					alertDialog.dismiss();
				Toast.makeText(this, "취소되었습니다.", Toast.LENGTH_SHORT).show();
				finish();
			}
		} else if (msg.what == 8) {
			Toast.makeText(this, "처리 되었습니다.", Toast.LENGTH_SHORT).show();
			finish();
		} else if (msg.what == 81) {
			Toast.makeText(this,
					Server.getMsgText((String) msg.obj),
					Toast.LENGTH_SHORT).show();
			finish();
		} else if (msg.what == -81) {
			// Without a server session the card's unique value and the attendance code from
			// msg.obj are handed to Login, tagged with TAG_RESULT.
			Toast.makeText(this, "출결처리는 로그인이 필요합니다.", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, Login.class);
			intent.putExtra("whereFrom", "TAG_RESULT");
			intent.putExtra("unique", aCardForServer.unique);
			intent.putExtra("attendanceType", (String) msg.obj);
			startActivity(intent);
			finish();
		} else if (msg.what == -8) {
			Toast.makeText(this,
					Server.getMsgText((String) msg.obj),
					Toast.LENGTH_SHORT).show();
			finish();
		} else if (msg.what == 9) {
			// Code 9 is posted at the end of every MyThread run, so the spinner hides on success
			// and failure alike.
			progressCircle.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag);

		myPreferences = new MyPreferences(this);

		progressCircle = (ProgressBar) findViewById(R.id.progcircle);
		progressCircle.setVisibility(View.VISIBLE);
		// Every later step is started by a message, beginning with the code 1 this thread posts.
		new MyThread("GET_ME").start();
	}

	/**
	 * One short-lived worker per step, chosen by which; bResults and msg belong to the thread,
	 * while results go into the activity's fields.
	 */
	class MyThread extends Thread {
		private String which = "";
		String[] bResults;
		Message msg;

		public MyThread(String which) {
			this.which = which;
		}

		@Override
		public void run() {
			if (which.equals("GET_ME")) {
				// Missing preferences read as "", so a non-empty id alone marks a logged-in
				// member.
				me.id = myPreferences.getString("PREF_USER_ID", "");
				me.password = myPreferences.getString(
						"PREF_PASSWORD", "");
				if (me.id.length() > 0) // APP로그인
					bGuest = false;
				else
					bGuest = true;

				myHandler.sendEmptyMessage(1);
			} else if (which.equals("GET_INSTITUTE")) {
				// A first element of "true" means success; otherwise the second element is passed
				// to Server.getMsgText for the toast.
				bResults = uniqueInstitute.getUniqueInstitute(MyApplication.SESSION_ID,
						aCardForServer.unique);
				if (bResults[0].equals("true")) {
					myHandler.sendEmptyMessage(7);
				} else {
					msg = new Message();
					msg.what = -7;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			} else if (which.equals("WAIT_INOUT_TOUCH")) {
				try {
					// An interrupt only ends the wait early; code 71 is posted either way.
					Thread.sleep(WAIT_INOUT_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				myHandler.sendEmptyMessage(71);
			} else if (which.equals("SEND_IN") || which.equals("SEND_OUT")) {
				String attendanceType;
				if (which.equals("SEND_IN")) {
					attendanceType = "01";
				} else if (which.equals("SEND_OUT")) {
					attendanceType = "02";
				} else {
					attendanceType = "00";
				}
				// A null session id sends code -81 carrying the attendance code instead of calling
				// the server.
				if (MyApplication.SESSION_ID == null) { // APP로그인
					msg = new Message();
					msg.what = -81;
					msg.obj = attendanceType;
					myHandler.sendMessage(msg);
				} else {
					// getLine1Number may return null, which becomes "". The +82 country prefix
					// becomes a leading 0: "+821012345678" and "821012345678" both become
					// "01012345678".
					String phonenumber = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
							.getLine1Number();
					if (phonenumber == null) {
						phonenumber = "";
					} else {
						if (phonenumber.startsWith("+82")) {
							phonenumber = phonenumber.replaceFirst("\\+82", "0");
						} else if (phonenumber.startsWith("82")) {
							phonenumber = phonenumber.replaceFirst("82", "0");
						}
					}
					bResults = me.registerAttendance(MyApplication.SESSION_ID,
							aCardForServer.unique, attendanceType, phonenumber);
					// "true" posts 8, "-8000" posts 81, and any other value posts -8; the last two
					// carry the server's text.
					if (bResults[0].equals("true")) {
						myHandler.sendEmptyMessage(8);
					} else if (bResults[0].equals("-8000")) {
						msg = new Message();
						msg.what = 81;
						msg.obj = bResults[1];
						myHandler.sendMessage(msg);
					} else {
						msg = new Message();
						msg.what = -8;
						msg.obj = bResults[1];
						myHandler.sendMessage(msg);
					}
				}
			}
			myHandler.sendEmptyMessage(9);
		}
	}

	/**
	 * Builds a non-cancelable dialog from input_tag_result, so it closes only through its buttons
	 * or the 30-second timer.
	 */
	void dialogInOut() {
		LinearLayout linear = (LinearLayout) View.inflate(
				TagResult.this, R.layout.input_tag_result, null);
		TextView textView;

		textView = ((TextView) linear.findViewById(R.id.name));
		textView.setText(uniqueInstitute.name);
		textView = ((TextView) linear.findViewById(R.id.card));
		textView.setText(uniqueInstitute.cardName);
		textView = ((TextView) linear.findViewById(R.id.description));
		textView.setText(uniqueInstitute.description);

		linear.findViewById(R.id.btnIn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// A guest gets a toast and the dialog stays open; a member's tap closes it
						// and sends attendance.
						if (bGuest) { // myId is guest.
							Toast.makeText(TagResult.this, "비회원입니다.",
									Toast.LENGTH_SHORT).show();
						} else {
							alertDialog.dismiss();
							progressCircle.setVisibility(View.VISIBLE);
							new MyThread("SEND_IN").start();
						}
					}
				});
		linear.findViewById(R.id.btnOut).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (bGuest) { // myId is guest.
							Toast.makeText(TagResult.this, "비회원입니다.",
									Toast.LENGTH_SHORT).show();
						} else {
							alertDialog.dismiss();
							progressCircle.setVisibility(View.VISIBLE);
							new MyThread("SEND_OUT").start();
						}
					}
				});
		// Info and Back skip the guest check, so guests can still open the detail screen or leave.
		linear.findViewById(R.id.btnInfo).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						alertDialog.dismiss();
						startUniqueDetail();
					}
				});
		linear.findViewById(R.id.btnBack).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						alertDialog.dismiss();
						finish();
					}
				});

		AlertDialog.Builder diagBuilder = new AlertDialog.Builder(
				TagResult.this);
		diagBuilder.setView(linear).setCancelable(false);
		alertDialog = diagBuilder.create();
		alertDialog.show();

		// Started after alertDialog is assigned and shown, so code 71 finds the field set and
		// checks whether any button was pressed.
		new MyThread("WAIT_INOUT_TOUCH").start();
	}

	void startUniqueDetail() {
		Intent intent = new Intent(TagResult.this,
				DetailInstitute.class);
		intent.putExtra("instituteId", uniqueInstitute.index);
		intent.putExtra("distance", uniqueInstitute.distance);
		intent.putExtra("membership", uniqueInstitute.bMembership);
		intent.putExtra("favorite", uniqueInstitute.bFavorite);
		intent.putExtra("cardName", uniqueInstitute.cardName);
		startActivity(intent);
		// Finishing here means Back from the detail screen does not return to this activity.
		finish();
	}

}
