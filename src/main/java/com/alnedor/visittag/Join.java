/*
 * Registers a new account. onCreate clears the stored user ID and password on a worker thread,
 * fills the phone fields from the device's line number, and limits ID and password input to ASCII
 * letters and digits. The duplicate button records the typed ID in checkedId and checks it through
 * REQUEST_DUPLICATE. Confirm proceeds only if the ID still equals checkedId and bDuplicated was
 * cleared; it then checks lengths, hashes the password and runs REQUEST_JOIN. Worker results reach
 * handleMessage through MyHandler: 4 opens Login, 5 reports the ID usable, -4 and -5 show server
 * text, and 9 hides the spinner.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.bean.AUser;
import com.alnedor.common.MyPreferences;
import com.alnedor.common.SecurityUtil;
import com.alnedor.net.Server;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public class Join extends Activity {

	private final String TAG = this.getClass().getSimpleName();

	Context context;
	AUser member = new AUser();
	MyPreferences myPreferences;
	MyHandler myHandler = new MyHandler(this);

	boolean bAlreadyMember = false;
	/**
	 * Starts true so confirm is refused until a check succeeds; only a "true" reply from
	 * isDuplicatedId sets it false.
	 */
	boolean bDuplicated = true;
	/**
	 * The ID the last duplicate check ran for; confirm compares the current text against it.
	 */
	String checkedId;
	Button btnConfirm, btnDuplicate;
	private ProgressBar progressCircle;

	/**
	 * Returning "" drops the whole inserted chunk if any character is not an ASCII letter or
	 * digit, so pasting "ab-1" inserts nothing; null keeps the input. A deletion passes an empty
	 * source, which fails the match, and "" then changes nothing, so deleting still works.
	 */
	private InputFilter filterAlphaNum = new InputFilter() { 
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
			// Only keep characters that are alphanumerics 
			Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
			if (!ps.matcher(source).matches()) {
				return ""; 
			}
			return null; 
		} 
	};

	View.OnClickListener btnListener = new View.OnClickListener() {
		Intent intent;
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnDuplicate:
				// Reset before each check, so a success for an earlier ID cannot carry over to a
				// new one.
				bDuplicated = true;
				checkedId = "";
				checkedId = ((TextView)findViewById(R.id.id)).getText().toString().trim();
				// Fewer than 2 characters is refused here without a request.
				if (checkedId.length() < 2) {
					Toast.makeText(Join.this, "2\uc790\ub9ac \uc774\uc0c1\uc73c\ub85c \ud558\uc138\uc694.", Toast.LENGTH_SHORT).show();
				} else {
					member.id = checkedId;
					progressCircle.setVisibility(View.VISIBLE);
					new MyThread("REQUEST_DUPLICATE").start();
				}
				break;

			case R.id.btnConfirm:
				member.id = ((TextView)findViewById(R.id.id)).getText().toString().trim();
				// Editing the ID after a check forces a new check, and an ID whose check has not
				// succeeded is refused.
				if (!member.id.equals(checkedId)) {
					Toast.makeText(Join.this, "ID \uc911\ubcf5 \ud655\uc778 \ub2e4\uc2dc \ud558\uc138\uc694.", Toast.LENGTH_SHORT).show();
					break;
				} else if (bDuplicated) {
					Toast.makeText(Join.this, "ID \uc911\ubcf5 \ud655\uc778\ud558\uc138\uc694.", Toast.LENGTH_SHORT).show();
					break;
				}
				member.password = ((TextView)findViewById(R.id.pw)).getText().toString().trim();
				if (member.password.length() < 2) {
					Toast.makeText(Join.this, "\ube44\ubc88\uc740 2\uc790\ub9ac \uc774\uc0c1\uc73c\ub85c \ud558\uc138\uc694.", Toast.LENGTH_SHORT).show();
					break;
				}
				member.name = ((TextView)findViewById(R.id.name)).getText().toString().trim();
				if (member.name.length() < 2) {
					Toast.makeText(Join.this, "\uc774\ub984\uc740 2\uc790\ub9ac \uc774\uc0c1\uc73c\ub85c \ud558\uc138\uc694.", Toast.LENGTH_SHORT).show();
					break;
				}

				// Replaced after the length check, so that check runs on the typed text while
				// PREF_PASSWORD later receives this transformed value.
				member.password = SecurityUtil.sha512Base64String(member.password);

				progressCircle.setVisibility(View.VISIBLE);
				new MyThread("REQUEST_JOIN").start();
				break;
				
			case R.id.btnRule:
				intent = new Intent(Join.this, WebPage.class);
				intent.putExtra("title", "\uc774\uc6a9\uc57d\uad00");
				intent.putExtra("url", "http://service.example/module/npage/index.php?categ=1010");
				startActivity(intent);
				break;
				
			case R.id.btnPrivate:
				intent = new Intent(Join.this, WebPage.class);
				intent.putExtra("title", "\uac1c\uc778\uc815\ubcf4\ucde8\uae09\ubc29\uce68");
				intent.putExtra("url", "http://service.example/module/npage/index.php?categ=1009");
				startActivity(intent);
				break;
				
			case R.id.btnBack:
				finish();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		setContentView(R.layout.activity_join);
		myPreferences = new MyPreferences(this);

		btnConfirm = (Button)findViewById(R.id.btnConfirm); btnConfirm.setOnClickListener(btnListener);
		btnDuplicate = (Button)findViewById(R.id.btnDuplicate); btnDuplicate.setOnClickListener(btnListener);
		findViewById(R.id.btnRule).setOnClickListener(btnListener);
		findViewById(R.id.btnPrivate).setOnClickListener(btnListener);
		findViewById(R.id.btnBack).setOnClickListener(btnListener);
		
		setInitValues();

		progressCircle = (ProgressBar)findViewById(R.id.progcircle);
		
		// Runs off the main thread and, like every worker here, ends with message 9.
		new MyThread("CLEAR_ID").start();
	}

	public void handleMessage(Message msg) {
		if (msg.what == 4) {
			Toast.makeText(Join.this, "\ub4f1\ub85d\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
			// By now the worker has already saved the ID and hashed password for Login.
			startActivity(new Intent(Join.this, Login.class));
			finish();
		} else if (msg.what == -4) {
			Toast.makeText(context, Server.getMsgText((String)msg.obj), Toast.LENGTH_SHORT).show();
		} else if (msg.what == 5) {
			Toast.makeText(Join.this, "\uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
		} else if (msg.what == -5) {
			Toast.makeText(context, Server.getMsgText((String)msg.obj), Toast.LENGTH_SHORT).show();
		} else if (msg.what == 9) {
			progressCircle.setVisibility(View.INVISIBLE);
		}  
	}

	void setInitValues() {
        String phone1 = "";
        String phone2 = "";
        String phone3 = "";
		// May be null, in which case all three fields stay empty.
		String phoneNumber = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		if (phoneNumber != null) {
			// A leading +82 or 82 becomes 0, keeping the digits that follow it.
			if (phoneNumber.startsWith("+82"))
				phoneNumber = phoneNumber.replaceFirst("\\+82", "0");
			else if (phoneNumber.startsWith("82"))
				phoneNumber = phoneNumber.replaceFirst("82", "0");
		}

        if (phoneNumber != null) {
        	// More than 10 characters splits as 3, 4 and the rest, so 11 digits give 3-4-4; 7 to
        	// 10 split as 3, 3 and the rest, so 10 digits give 3-3-4; shorter numbers leave all
        	// fields empty.
        	if (phoneNumber.length() > 10) {
                phone1 = phoneNumber.substring(0, 3);
                phone2 = phoneNumber.substring(3, 7);
                phone3 = phoneNumber.substring(7);
        	} else if (phoneNumber.length() > 6) {
                phone1 = phoneNumber.substring(0, 3);
                phone2 = phoneNumber.substring(3, 6);
                phone3 = phoneNumber.substring(6);
        	}
		}
        member.phone1 = phone1; member.phone2 = phone2; member.phone3 = phone3;
		((TextView)findViewById(R.id.number1)).setText(phone1);
		((TextView)findViewById(R.id.number2)).setText(phone2);
		((TextView)findViewById(R.id.number3)).setText(phone3);

		((EditText)findViewById(R.id.id)).setFilters(new InputFilter[] {filterAlphaNum}); 
		((EditText)findViewById(R.id.pw)).setFilters(new InputFilter[] {filterAlphaNum});
	}

	/**
	 * Weak reference, so queued messages do not keep a finished activity alive; they are dropped
	 * once it is collected.
	 */
	static class MyHandler extends Handler {
		private final WeakReference<Join> outerClass;
		MyHandler(Join outerClass) {
			this.outerClass = new WeakReference<Join>(outerClass);
		}
		@Override
		public void handleMessage(Message msg) {
			Join outerClass = this.outerClass.get();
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
		public void run() {
			if (which.equals("CLEAR_ID")) {
				// Sets both stored values to null.
				myPreferences.putString("PREF_USER_ID", null);
				myPreferences.putString("PREF_PASSWORD", null);
			} else if (which.equals("REQUEST_JOIN")) {
				bResults = member.addThis();
				if (bResults[0].equals("true")) {
					myPreferences.putString("PREF_USER_ID", member.id);
					// Saved before message 4 is sent, so the credentials are in place by the time
					// Login opens.
					myPreferences.putString("PREF_PASSWORD", member.password);
					myHandler.sendEmptyMessage(4);
				} else {
					msg = new Message(); msg.what = -4; msg.obj = bResults[1]; myHandler.sendMessage(msg);
				}
			} else if (which.equals("REQUEST_DUPLICATE")) {
			    bResults = member.isDuplicatedId();
				// "true" means the ID is free; "false" means taken and raises bDuplicated again;
				// any other value leaves it true, as the click left it, and shows the text in
				// bResults[1].
				if (bResults[0].equals("true")) {
					bDuplicated = false; myHandler.sendEmptyMessage(5);
				} else if (bResults[0].equals("false")) {
					bDuplicated = true; msg = new Message(); msg.what = -5; msg.obj = bResults[1]; myHandler.sendMessage(msg);
				} else {
					msg = new Message(); msg.what = -5; msg.obj = bResults[1]; myHandler.sendMessage(msg);
				}
			}
			// Sent after every branch, so the spinner hides after each request.
			myHandler.sendEmptyMessage(9);
		}
	}
}
