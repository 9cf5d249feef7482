/*
 * Implements a sign-in screen. On creation it shows a spinner and starts a worker thread that
 * checks Google Play Services and gets or reuses a GCM registration id. A worker MyThread does the
 * slow work for one mode string and reports back with integer codes posted through MyHandler.
 * handleMessage on the main thread turns each code into a toast, a screen change or another
 * thread. The usual chain is GET_GCM, then code 5 when a cached id exists, then AUTO_LOGIN, then
 * code 1, which leads to either SEND_INOUT or MainActivity. The user object and the preferences
 * are shared by the click listener and the worker threads.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.bean.AUser;
import com.alnedor.common.MyPreferences;
import com.alnedor.common.SecurityUtil;
import com.alnedor.net.Server;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class Login extends Activity {
	
	/**
	 * Preference keys for the cached registration id and the versionCode it was obtained under.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code given to the Play Services error dialog for code 6.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	GoogleCloudMessaging gcm;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";	//프로젝트 id번호. 계정 쓰지 않음.
    
    private Context			context;
    ImageButton 	btnAutoLogin;
    private Button			btnLogin, btnJoin;
    private ProgressBar		progressCircle;
    
    /**
     * Filled by the click listener or from preferences before login() runs on a worker thread, so
     * the UI thread and the worker threads both use it.
     */
    private AUser me = new AUser();
    private String whereFrom;
    MyPreferences myPreferences;
    private final String TAG = this.getClass().getSimpleName();
    private String unique, attendanceType;
    /**
     * Built during construction on the main thread, so its messages are handled there.
     */
    MyHandler myHandler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		context = getApplicationContext();
		myPreferences= new MyPreferences(context);
		    
		btnLogin = (Button)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener( btnListener);
		
		btnJoin = (Button)findViewById(R.id.btnJoin);
		btnJoin.setOnClickListener( btnListener);
		
		findViewById(R.id.btnLookAround).setOnClickListener( btnListener);
		
		findViewById(R.id.btnGoogle).setOnClickListener( btnListener);
		
		btnAutoLogin = (ImageButton)findViewById(R.id.autoLogin);
		btnAutoLogin.setOnClickListener( btnListener);
		// The Boolean tag holds the auto-login checkbox state. It starts false, the listener
		// toggles it, and a successful LOGIN reads it on the worker thread.
		btnAutoLogin.setTag( false);
		
		progressCircle = (ProgressBar)findViewById(R.id.progcircle);
		// Stays visible until a code 9 arrives; every branch of MyThread.run sends one.
		progressCircle.setVisibility( View.VISIBLE);	//바로 progressbar 보임.
		
		(new MyThread( "GET_GCM")).start();
		// These extras are only read after a handler message. The main thread handles those only
		// after onCreate returns, so the thread started above cannot see them unset.
		Intent intent = getIntent();
		whereFrom = intent.getStringExtra( "whereFrom");
		unique = intent.getStringExtra( "unique");
		attendanceType = intent.getStringExtra( "attendanceType");
	}
	
	///// Google Cloud Message와 관련된 부분  ////////
    // Check the device to make sure it has the Google Play Services APK.
	private String checkPlayServices() {
		// Returns "ok", "notSupport", or a recoverable result code as a decimal string. That
		// string later goes back through Integer.parseInt in handleMessage code 6.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		String msg = "";
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	        	Log.i(TAG, "resultCode=" + resultCode);
	        	msg = ""+resultCode;
	        } else {
	            Log.i(TAG, "This device is not supported.");
				msg = "notSupport";
	        }
	    } else {
	    	msg = "ok";
	    }
	    return msg;
	}
	
	/**
	 * Returns "" when no id is stored or when the stored version differs from the running
	 * versionCode. The Integer.MIN_VALUE default makes a missing version count as a mismatch.
	 */
	private String getRegistrationId() {
		String registrationId = myPreferences.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Log.i(TAG, "Registration not found.");
	        return "";
	    }
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = myPreferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion();
	    if (registeredVersion != currentVersion) {
	        Log.i(TAG, "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	
	private int getAppVersion() {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
		
	/**
	 * Runs one mode chosen at construction. Every path posts code 9 to hide the spinner. In
	 * SEND_INOUT that code comes before the result code rather than after it.
	 */
	class MyThread extends Thread {
		private String which = "";
		boolean bAutoLogin;
		String[] bResults;
		Message msg;
		
		MyThread(String which){
			this.which = which;
		}
		
		public void run(){
			/*  DB ID, PASSWORD가 있고 AUTO LOGIN이 true라면 AUTO LOGIN시도 */
			if ( which.equals("GET_GCM")){
				String strCheck = checkPlayServices();
				if ( strCheck.equals("ok")) {
					gcm = GoogleCloudMessaging.getInstance(Login.this);
					me.gcmId = getRegistrationId();
					if (me.gcmId.isEmpty()) {
						//Register in background...
						try {
							if (gcm == null) {
								gcm = GoogleCloudMessaging.getInstance(context);
							}
							// This network call blocks. On success the id is saved with the
							// current versionCode so later launches reuse it. No code 5 is sent
							// here, so a fresh registration does not go on to auto-login.
							me.gcmId = gcm.register(SENDER_ID);
							// save gcmId for sending...
							myPreferences.putString( PROPERTY_REG_ID, me.gcmId);
							myPreferences.putInt( PROPERTY_APP_VERSION, getAppVersion());
						} catch (IOException ex) {
							ex.printStackTrace();
							// Code -5 makes the handler show a toast and finish the activity.
							myHandler.sendEmptyMessage( -5); //구글서비스 값을 가져오지 못했습니다.
						}
					} else {
						// Only a cached, version-matching id leads to an auto-login attempt.
						myHandler.sendEmptyMessage( 5); //Auto login try..
					}
					
				} else if ( strCheck.equals("notSupport")) {
					myHandler.sendEmptyMessage( -6); //알림 서비스를 지원하지 않는 폰입니다. login
				} else {
					// The recoverable result code travels as a String in obj.
					msg = new Message();
					msg.what= 6;
					msg.obj = strCheck;
					myHandler.sendMessage( msg);
				}
				myHandler.sendEmptyMessage( 9);	//disable progressbar
				return;
			} else if (which.equals("AUTO_LOGIN")) {
				// Guest mode is cleared before the auto-login flag is even checked.
				myPreferences.putBoolean( "PREF_GUEST", false);
				bAutoLogin = myPreferences.getBoolean( "PREF_AUTO_LOGIN", false);
				if ( bAutoLogin == false){
					myHandler.sendEmptyMessage( 9);	//autologin 값이 false이면 progressbar가 보이는것을 progressgone시키는 것
					return;
				}
				me.id = myPreferences.getString( "PREF_USER_ID", "");
				me.password = myPreferences.getString( "PREF_PASSWORD", "");
				// Missing stored credentials also turn the auto-login flag off, so later launches
				// skip straight to code 9.
				if ( me.id.equals("") || me.password.equals("") ) {
					myPreferences.putBoolean( "PREF_AUTO_LOGIN", false);
					myHandler.sendEmptyMessage( -4); //ID,PW DB 비정상
					myHandler.sendEmptyMessage( 9);	//disable progressbar
					return;
				}
				// Index 0 of the result is "true", "false" or another value. Index 1 is a key
				// passed to Server.getMsgText. The stored password is already hashed and is sent
				// as is.
				bResults = me.login( context);
			} else if ( which.equals("LOGIN")) {
				// Uses the id and hashed password the click listener set before starting this
				// thread.
				bResults = me.login( context);
			} else if ( which.equals("SEND_INOUT")) {
				String phoneNum;
				TelephonyManager telManager;
				telManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE);
				// getLine1Number may return null. A country prefix is swapped for a leading zero:
				// "+821012345678" and "821012345678" both become "01012345678". The plus is
				// escaped because replaceFirst takes a regex.
				phoneNum = telManager.getLine1Number();
				if ( phoneNum == null) phoneNum = "";
				else if ( phoneNum.startsWith( "+82")) phoneNum = phoneNum.replaceFirst( "\\+82", "0");
				else if ( phoneNum.startsWith( "82")) phoneNum = phoneNum.replaceFirst( "82", "0");
				// A result of "true" maps to 8, "-8000" to 81 and anything else to -8. The handler
				// finishes the activity for all three.
				bResults = me.registerAttendance( MyApplication.SESSION_ID, unique, attendanceType, phoneNum);
				myHandler.sendEmptyMessage( 9);	//disable progressbar
				if ( bResults[0].equals("true")) {
					myHandler.sendEmptyMessage( 8); //처리되었습니다.
				} else if ( bResults[0].equals( "-8000")) {
					msg = new Message();
					msg.what= 81;
					msg.obj = bResults[1];
					myHandler.sendMessage( msg);
				} else {
					msg = new Message();
					msg.what= -8;
					msg.obj = bResults[1];
					myHandler.sendMessage( msg);
				}
				return;
			} else {
				myHandler.sendEmptyMessage( 9);	//disable progressbar
				return;
			}
			
			// Shared result handling for AUTO_LOGIN and LOGIN.
			if ( bResults[0].equals("true")) {
				if ( which.equals("LOGIN")) {
					// Only an interactive LOGIN saves the checkbox choice and the credentials. The
					// saved password is the hash, which AUTO_LOGIN later reuses unchanged.
					if ( (Boolean)btnAutoLogin.getTag() == true) {
						myPreferences.putBoolean( "PREF_AUTO_LOGIN", true);
					} else {
						myPreferences.putBoolean( "PREF_AUTO_LOGIN", false);
					}
					myPreferences.putString( "PREF_USER_ID", me.id);
					myPreferences.putString( "PREF_PASSWORD", me.password);
				}
				myPreferences.putBoolean( "PREF_GUEST", false);
				myHandler.sendEmptyMessage( 1); //Login Success
			} else if ( bResults[0].equals("false")) {
				// A "false" result carries a server message key. Any other non-"true" value gets
				// the generic code -1. Both mark the user as a guest.
				myPreferences.putBoolean( "PREF_GUEST", true);
				msg = new Message();
				msg.what= -2;
				msg.obj = bResults[1];
				myHandler.sendMessage( msg);
			} else {
				myPreferences.putBoolean( "PREF_GUEST", true);
				myHandler.sendEmptyMessage( -1); //사용자 확인 실패.
			}
			myHandler.sendEmptyMessage( 9);	//disable progressbar
		}
	}

	
	View.OnClickListener btnListener = new View.OnClickListener(){
		Intent intent;
		public void onClick( View v){
			switch( v.getId()){
			case R.id.btnLogin:
				me.id = ((TextView)findViewById( R.id.id)).getText().toString().trim();
				me.password = ((TextView)findViewById( R.id.pw)).getText().toString().trim();
				// After trimming, both fields need at least two characters, so "a" is rejected and
				// no thread starts.
				if ( me.id.length() < 2) {
					Toast.makeText( context, "아이디를 입력하세요", Toast.LENGTH_SHORT).show();
					break;
				} else if ( me.password.length() < 2) {
					Toast.makeText( context, "비밀번호를 입력하세요", Toast.LENGTH_SHORT).show();
					break;
				}
				// Hashed before sending; a successful LOGIN stores this hash, never the typed
				// text.
				me.password = SecurityUtil.sha512Base64String( me.password);
				// Both buttons stay disabled until the next handler message, which re-enables
				// them.
				btnLogin.setEnabled( false);
				btnJoin.setEnabled( false);
				progressCircle.setVisibility( View.VISIBLE);
				(new MyThread( "LOGIN" )).start();
			break;
			case R.id.btnJoin:
				startActivity( new Intent( context, Join.class));
				finish();
			break;
			case R.id.btnLookAround:
				// Continues as a guest without signing in.
				myPreferences.putBoolean( "PREF_GUEST", true);
				intent = new Intent( context, MainActivity.class);
				startActivity( intent);
				finish();
			break;
			case R.id.autoLogin:
				// Flips the Boolean tag and swaps the checked or unchecked icon to match.
				if ( (Boolean)btnAutoLogin.getTag() == true) {
					btnAutoLogin.setTag( false);
					btnAutoLogin.setImageDrawable( getResources().getDrawable( R.drawable.checkbox_u)); 
				} else {
					btnAutoLogin.setTag( true);
					btnAutoLogin.setImageDrawable( getResources().getDrawable( R.drawable.checkbox_c)); 
				}
			break;
			case R.id.btnGoogle:
				intent = new Intent( Intent.ACTION_VIEW);
				intent.setData( Uri.parse( "market://details?id=com.alnedor.visitadmin"));
				startActivity( intent);
			break;	
			}	
		}
	};
	
	/**
	 * Holds the activity weakly so queued messages don't keep a destroyed screen alive. A message
	 * arriving after collection is dropped.
	 */
	static class MyHandler extends Handler {
	    private final WeakReference<Login> outerClass;
	     
	    MyHandler(Login outerClass) {
	        this.outerClass = new WeakReference<Login>(outerClass);
	    }
	 
	    @Override
	    public void handleMessage(Message msg) {
	        Login outerClass = this.outerClass.get();

	        if (outerClass != null) {
	            outerClass.handleMessage(msg);
	        }
	    }
	}
	
	public void handleMessage( Message msg) {
		if ( msg.what == 1) {	//DB로 부터 메시지 정상적으로 받은 상태.
			// When opened with whereFrom "TAG_RESULT", a successful login goes on to submit
			// attendance instead of opening the main screen.
			if ( whereFrom != null && whereFrom.equals("TAG_RESULT")) {
				progressCircle.setVisibility( View.VISIBLE);
				MyThread myThread = new MyThread( "SEND_INOUT");
				myThread.start();
			} else {
				Toast.makeText( context, "로그인 되었습니다.", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent( context, MainActivity.class);
				// Clears activities above an existing MainActivity so this login screen does not
				// stack another copy.
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra( "whereFrom", MyPreferences.WHERE_FROM_LOGIN);	//whereFrom=4는 login으로 부터 넘어온것
				startActivity( intent);
				finish();
			}
		} else if ( msg.what == -1) {
			Toast.makeText( context, "회원확인 실패. 나중에 시도해 주세요.", Toast.LENGTH_SHORT).show();
		} else if ( msg.what == -2) {
			Toast.makeText( context, Server.getMsgText( (String)msg.obj), Toast.LENGTH_SHORT).show();
		} else if ( msg.what == -4) {
			Toast.makeText( context, "DB 문제, 다시 로그인하세요.", Toast.LENGTH_SHORT).show();
		/**** GCM****/
		} else if ( msg.what == 5) {
			progressCircle.setVisibility( View.VISIBLE);	//바로 progressbar 보임.
			(new MyThread( "AUTO_LOGIN")).start();
		} else if ( msg.what == -5) {
			Toast.makeText( context, "구글서비스 값을 가져오지 못했습니다.", Toast.LENGTH_LONG).show();
			finish();
		} else if ( msg.what == 6) {
			// request resolve from Google
			GooglePlayServicesUtil.getErrorDialog( Integer.parseInt( (String)msg.obj), this,
					PLAY_SERVICES_RESOLUTION_REQUEST).show();
		} else if ( msg.what == -6) {
			Toast.makeText( context, "알림 서비스를 지원하지 않는 폰입니다.", Toast.LENGTH_SHORT).show();
		} else if ( msg.what == 8) {
			Toast.makeText( context, "처리되었습니다.", Toast.LENGTH_SHORT).show();
			finish();
		} else if ( msg.what == -8) {
			Toast.makeText( context, Server.getMsgText( (String)msg.obj), Toast.LENGTH_SHORT).show();
			finish();
		} else if ( msg.what == 81) {
			Toast.makeText( this, Server.getMsgText( (String)msg.obj), Toast.LENGTH_SHORT).show();
			finish();
		} else if ( msg.what == 9) {
			// Hides without removing layout space; code 5 and code 1 with TAG_RESULT show it
			// again.
			progressCircle.setVisibility( View.INVISIBLE);
		}
		// Runs for every code, including the code 9 that ends each thread run, so the buttons come
		// back after any outcome.
		btnLogin.setEnabled( true);
		btnJoin.setEnabled( true);
	}
}
