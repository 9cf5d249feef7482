/*
 * Runs the account and app settings screen. For signed-in users, onCreate starts a background
 * MyThread that loads stored credentials, logs in through AUser and downloads the member photo.
 * Each button either opens a dialog or starts another MyThread with a command string. Worker
 * threads never touch views: they post numeric codes to myHandler, which updates the UI on the
 * main thread. The fields me, photoBitmap and bAutoLogin are written on worker threads and read by
 * the handler, so the handler must only read them after the matching message arrives.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.bean.AUser;
import com.alnedor.common.MyPreferences;
import com.alnedor.common.SecurityUtil;
import com.alnedor.net.Server;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SetupPublic extends Activity {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Set to the application context in onCreate and used for toasts, preferences, package lookups
	 * and building intents.
	 */
	private Context context;
	MyPreferences myPreferences;
	
	/**
	 * Read from PREF_GUEST in onCreate. When true, the account-editing listeners are not attached
	 * and no login thread starts.
	 */
	boolean bGuest = false;
    /**
     * The current user record. GET_ME fills it from preferences, and the name and password dialogs
     * change it on the UI thread before starting the thread that sends it.
     */
    AUser me = new AUser();
    /**
     * Decoded on the GET_ME worker thread and shown only when code 11 arrives.
     */
    Bitmap photoBitmap;
    
    /**
     * Mirrors PREF_AUTO_LOGIN. GET_ME loads it and the auto-login row toggles it; it stays false
     * until GET_ME has run.
     */
    boolean bAutoLogin;
    boolean bAllow;
	
	/**
	 * Shared by every dialog, so each dialog's buttons dismiss whichever dialog was created last.
	 */
	AlertDialog.Builder diagBuilder;
	AlertDialog alertDialog;

    /**
     * Created without a Looper, so it binds to the thread that constructs the activity, which is
     * the main thread. Positive codes report success, and negative codes carry the failure text in
     * msg.obj. Code 9 hides the spinner.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// GET_ME posts code 1 whether or not login succeeded, so the id shown comes from
        	// preferences even after a failed login.
        	if (msg.what == 1) {
        		((TextView) findViewById(R.id.id)).setText(me.id);
        		((TextView) findViewById(R.id.name)).setText(MyApplication.memberName);
        		if (bAutoLogin)
					((ImageView) findViewById(R.id.cbAutoLogin)).setImageDrawable(getResources().getDrawable(R.drawable.checkbox_c));
				else
					((ImageView) findViewById(R.id.cbAutoLogin)).setImageDrawable(getResources().getDrawable(R.drawable.checkbox_u));
        	} else if (msg.what == 11) {
        		((ImageView) findViewById(R.id.photo)).setImageBitmap(photoBitmap);
        	} else if (msg.what == -11) {
        		Toast.makeText(context, "이미지를 가져오지 못했습니다.", Toast.LENGTH_SHORT).show();
        	} else if (msg.what == 2) {
        		// The APP_INFO thread only posts code 2, so the version dialog is always built
        		// here on the main thread.
        		showVersionInfo();
        	} else if (msg.what == -3) {
    			Toast.makeText(context, "DB 문제, 다시 시작하세요.", Toast.LENGTH_SHORT).show();
    			((Activity) context).finish();
        	} else if (msg.what == 4) {
				Toast.makeText(context, "이미지 수정 OK", Toast.LENGTH_SHORT).show();
			} else if (msg.what == -4) {
    			// msg.obj is bResults[1] from the failed AUser call, and Server.getMsgText turns
    			// it into the text shown.
    			Toast.makeText(context, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
    		} else if (msg.what == 5) {
    			Toast.makeText(context, "변경 되었습니다.", Toast.LENGTH_SHORT).show();
    			((TextView) findViewById(R.id.name)).setText(me.name);
    		} else if (msg.what == -5) {
    			Toast.makeText(context, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
    		} else if (msg.what == 6) {
    			Toast.makeText(context, "변경 되었습니다.", Toast.LENGTH_SHORT).show();
    		} else if (msg.what == -6) {
    			Toast.makeText(context, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
        	} else if (msg.what == 9) {
        		// Every MyThread posts 9 last. Messages from one thread to one handler are handled
        		// in order, so the spinner hides only after the result message is done.
        		progressCircle.setVisibility(View.INVISIBLE);
        	}
        }
    };

    View.OnClickListener btnListener = new View.OnClickListener() {
    	// Each dialog case reassigns this field. The confirm listeners read their inputs through
    	// it when clicked, so they read the layout that was inflated most recently.
    	LinearLayout  linear;
    	@Override
    	public void onClick(View v) {
	    	switch(v.getId()) {
			case R.id.btnBack :
                finish();
                break;
            case R.id.photo: {
            	// Opens the full-size viewer only when there is a session and a non-empty photo
            	// URL. The viewer gets a one-element url array starting at index 0.
            	if (MyApplication.SESSION_ID != null && MyApplication.memberPhoto != null && !MyApplication.memberPhoto.equals("")) {
	                Intent intent = new Intent(SetupPublic.this, WebImage.class);
	                String[] url = new String[1];
	                url[0] = MyApplication.memberPhoto;
	                intent.putExtra("index", 0);
	                intent.putExtra("urls", url);
	                intent.putExtra("title", MyApplication.memberName);
	                startActivity(intent);
            	}
                break;
            }
			case R.id.btnPhoto :
                // The left button of this dialog starts TakeImage with request code
                // RESULT_TAKE_PHOTO, and onActivityResult handles the picture it returns.
                linear = (LinearLayout) View.inflate(SetupPublic.this, R.layout.input_two_btn, null);
                ((TextView)linear.findViewById(R.id.title)).setText("이미지 관리");
                ((TextView)linear.findViewById(R.id.msg)).setText("");
                ((TextView)linear.findViewById(R.id.btnLeft)).setText("수정");
                ((TextView)linear.findViewById(R.id.btnRight)).setText("취소");
                linear.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener () {
        			@Override
        			public void onClick(View v) {
        				Intent intent = new Intent(context, TakeImage.class);
        				// The same relative path is read back under external storage in
        				// onActivityResult and passed to changePhoto, so all three places must
        				// agree.
        				intent.putExtra("tempPhoto", "/VisitTagPhoto.jpg");
        				startActivityForResult(intent, RESULT_TAKE_PHOTO);
        				alertDialog.dismiss();
        			}
                });
                linear.findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener () {
        			@Override
        			public void onClick(View v) {
        				alertDialog.dismiss();
        			}
                });

                diagBuilder = new AlertDialog.Builder(SetupPublic.this);
                diagBuilder.setView(linear).setCancelable(true);
                alertDialog = diagBuilder.create();
                alertDialog.show();
				break;
	        case R.id.btnName :
                linear = (LinearLayout) View.inflate(SetupPublic.this, R.layout.input_edit, null);
                ((TextView)linear.findViewById(R.id.title)).setText("새 이름 입력후 확인");
                ((TextView)linear.findViewById(R.id.name)).setText(MyApplication.memberName);
                ((TextView)linear.findViewById(R.id.btnLeft)).setText("확인");
                ((TextView)linear.findViewById(R.id.btnRight)).setText("취소");
                linear.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener () {
        			@Override
        			public void onClick(View v) {
        				// The input is trimmed before the checks, so "  abc  " becomes "abc". A
        				// name equal to the current memberName or an empty name is rejected with a
        				// toast.
        				String newName = ((TextView)linear.findViewById(R.id.name)).getText().toString().trim();
        				if (newName.equals(MyApplication.memberName))
        					Toast.makeText(context, "같은 이름입니다.", Toast.LENGTH_SHORT).show();
        				else if (newName.equals(""))
        					Toast.makeText(context, "입력하지 않았습니다.", Toast.LENGTH_SHORT).show();
        				else {
        					// Set before the thread starts so that changeName sends the new value.
        					// On failure me.name keeps it while MyApplication.memberName keeps the
        					// old name.
        					me.name = newName;
	                		progressCircle.setVisibility(View.VISIBLE);
	                		new MyThread("CHANGE_NAME").start();
	                		alertDialog.dismiss();
        				}
        			}
                });
                linear.findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener () {
        			@Override
        			public void onClick(View v) {
        				alertDialog.dismiss();
        			}
                });

                diagBuilder = new AlertDialog.Builder(SetupPublic.this);
                diagBuilder.setView(linear).setCancelable(true);
                alertDialog = diagBuilder.create();
                alertDialog.show();
	          	break;	
            case R.id.btnPassword : {
                linear = (LinearLayout) View.inflate(SetupPublic.this, R.layout.input_password, null);
                ((TextView)linear.findViewById(R.id.btnLeft)).setText("확인");
                ((TextView)linear.findViewById(R.id.btnRight)).setText("취소");
                linear.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener () {
        			@Override
        			public void onClick(View v) {
        				String oldPassword = ((TextView)linear.findViewById(R.id.oldPassword)).getText().toString().trim();
        				// The typed old password is hashed the same way as the stored value,
        				// because me.password holds the hash loaded from PREF_PASSWORD.
        				oldPassword = SecurityUtil.sha512Base64String(oldPassword);
        				String newPassword = ((TextView)linear.findViewById(R.id.newPassword)).getText().toString().trim();
        				if (!oldPassword.equals(me.password))
        					Toast.makeText(context, "기존 비번이 다릅니다.", Toast.LENGTH_SHORT).show();
        				else if (newPassword.length() < 2)
        					Toast.makeText(context, "새 비번이 2자리 미만입니다.", Toast.LENGTH_SHORT).show();
        				else {
	                		// me.password takes the new hash before the request is sent. The
	                		// thread saves it to preferences on success and restores the stored
	                		// hash on failure.
	                		me.password = SecurityUtil.sha512Base64String(newPassword);
	                		progressCircle.setVisibility(View.VISIBLE);
	                		new MyThread("CHANGE_PASSWORD").start();
	                		alertDialog.dismiss();
        				}
        			}
                });
                linear.findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener () {
        			@Override
        			public void onClick(View v) {
        				alertDialog.dismiss();
        			}
                });

                diagBuilder = new AlertDialog.Builder(SetupPublic.this);
                diagBuilder.setView(linear).setCancelable(true);
                alertDialog = diagBuilder.create();
                alertDialog.show();
	          	break;
            }
	        case R.id.layoutAutoLogin :
				// Updates the checkbox image and the preference from the current flag first, then
				// flips the flag at the end of the case.
				if (bAutoLogin) {
					((ImageView) findViewById(R.id.cbAutoLogin)).setImageDrawable(getResources().getDrawable(R.drawable.checkbox_u));
					myPreferences.putBoolean("PREF_AUTO_LOGIN", false);
				} else {
					((ImageView) findViewById(R.id.cbAutoLogin)).setImageDrawable(getResources().getDrawable(R.drawable.checkbox_c));
					myPreferences.putBoolean("PREF_AUTO_LOGIN", true);
				}
				bAutoLogin = !bAutoLogin;
                break;
            case R.id.btnAppInfo :
        		// The APP_INFO thread does no work of its own. It only posts 2 and then 9, so the
        		// spinner is cleared straight away.
        		progressCircle.setVisibility(View.VISIBLE);
            	new MyThread("APP_INFO").start();
                break;
			case R.id.btnShare :
                // The share text holds store links built from this app's package name and the
                // admin app's package name.
                Intent intent = new Intent(Intent.ACTION_SEND); 
                intent.setType("text/html"); 
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name)); 
                intent.putExtra(Intent.EXTRA_TEXT, "<NFC 출결 및 방문관리 서비스 해봄>"+"\n\n"
                    +"앱 다운받기(사용자): play.google.com/store/apps/details?id="+context.getPackageName()+"\n\n"
                	+"앱 다운받기(관리자): play.google.com/store/apps/details?id=com.alnedor.visitadmin");
                startActivity(Intent.createChooser(intent, "해봄 알리기"));
	          	break;
	    	}
    	}
    };

    private final int RESULT_TAKE_PHOTO = 0;
    ProgressBar progressCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setuppublic);
        context = getApplicationContext();

        myPreferences = new MyPreferences(context);
        // Guests only get app info, share and back. They have no account actions and no automatic
        // login.
        bGuest = myPreferences.getBoolean("PREF_GUEST", false);
        if (!bGuest) {
            findViewById(R.id.layoutAutoLogin).setOnClickListener(btnListener);
            findViewById(R.id.btnPhoto).setOnClickListener(btnListener);
            findViewById(R.id.photo).setOnClickListener(btnListener);
            findViewById(R.id.btnName).setOnClickListener(btnListener);
            findViewById(R.id.btnPassword).setOnClickListener(btnListener);
        }
        findViewById(R.id.btnAppInfo).setOnClickListener(btnListener);
        findViewById(R.id.btnShare).setOnClickListener(btnListener);
        findViewById(R.id.btnBack).setOnClickListener(btnListener);
        // Assigned before the first thread starts, because the handler's code 9 and the click
        // cases use it.
        progressCircle = (ProgressBar) findViewById(R.id.progcircle);
        
        if (!bGuest) {
        	// Shown here and hidden when GET_ME posts 9.
        	progressCircle.setVisibility(View.VISIBLE);
        	new MyThread("GET_ME").start();
        }
    }
	 
	private void showVersionInfo() {
		try {
			// Looks up this app's own package. If the lookup throws NameNotFoundException, the
			// catch leaves the method and no dialog is shown.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

		    LinearLayout linear = (LinearLayout) View.inflate(SetupPublic.this, R.layout.input_two_btn, null);
		    ((TextView)linear.findViewById(R.id.title)).setText("버전 확인");
		    ((TextView)linear.findViewById(R.id.msg)).setText("\nApp Version " + packageInfo.versionName + "     \n\nOS   Version " + Build.VERSION.RELEASE + "\n");
		    ((TextView)linear.findViewById(R.id.btnLeft)).setText("확인");
		    ((TextView)linear.findViewById(R.id.btnRight)).setText("구글플레이");
		    linear.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
		    });
		    // The right button dismisses the dialog and opens the store page for this package
		    // through a market URI.
		    linear.findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
		            Intent intent = new Intent(Intent.ACTION_VIEW);
		            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
		            startActivity(intent);
				}
		    });

		    diagBuilder = new AlertDialog.Builder(SetupPublic.this);
		    diagBuilder.setView(linear).setCancelable(true);
		    alertDialog = diagBuilder.create();
		    alertDialog.show();
		} catch (PackageManager.NameNotFoundException e) {}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the photo request is handled, and any other request code is ignored.
		switch (requestCode) {
			case RESULT_TAKE_PHOTO: {
				if (resultCode == RESULT_OK) {
					// 외부 저장소에 Photo가 있는지 검사
					FileInputStream inPhoto = null;
					try {
						// If the file is missing, the stack trace is printed and inPhoto stays
						// null, so no preview appears and nothing is uploaded.
						inPhoto = new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+"/VisitTagPhoto.jpg");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					if (inPhoto != null) {
						((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(inPhoto));
						try { inPhoto.close(); } catch (IOException e) { e.printStackTrace(); }
						
						progressCircle.setVisibility(View.VISIBLE);
						new MyThread("CHANGE_PHOTO").start();
					}
				}
				break;
			}
		}
	}
	
    /**
     * One worker per command. run picks a branch by comparing which, and an unknown command only
     * posts 9.
     */
    class MyThread extends Thread{
    	Message msg;
    	/**
    	 * The AUser calls return this array. Element 0 equal to "true" means success, and element
    	 * 1 holds the failure text sent to the handler.
    	 */
    	String[] bResults;
    	private String which = "";
    	boolean bAllow;
    	
    	MyThread(String which) {
    		this.which = which;
    	}
    	public MyThread(String which, boolean bAllow) {
    		this.which = which;
    		this.bAllow = bAllow;
    	}

		public void run() {
    		if (which.equals("GET_ME")) {
    			// Loads the auto-login flag and the stored id, password hash and registration id
    			// before logging in with them.
    			bAutoLogin = myPreferences.getBoolean("PREF_AUTO_LOGIN", false);
				me.id = myPreferences.getString("PREF_USER_ID", "");
				me.password = myPreferences.getString("PREF_PASSWORD", "");
				me.gcmId = myPreferences.getString("registration_id", "");

				bResults = me.login(context);
                if (bResults[0].equals("true")) {
					// The photo is fetched only after a successful login with a session and a
					// non-empty photo URL.
					if (MyApplication.SESSION_ID != null && MyApplication.memberPhoto != null && !MyApplication.memberPhoto.equals("")) {
						try {
							// Downloads over the network on this worker thread. Any exception,
							// including a failure in decoding or closing the stream, posts -11.
							InputStream is = new URL(MyApplication.memberPhoto).openStream();
							photoBitmap = BitmapFactory.decodeStream(is);
							is.close();
							myHandler.sendEmptyMessage(11);
						} catch (Exception e) {
							e.printStackTrace();
							myHandler.sendEmptyMessage(-11);
						}
					}
                }

    			// Posted whether or not login succeeded, after the photo message if there is one.
    			myHandler.sendEmptyMessage(1);
    		} else if (which.equals("APP_INFO")) {
				myHandler.sendEmptyMessage(2);
			} else if (which.equals("CHANGE_PHOTO")) {
				// Sends the session, the current member name and the same relative photo path that
				// TakeImage was given.
				bResults = me.changePhoto(MyApplication.SESSION_ID, MyApplication.memberName, "/VisitTagPhoto.jpg");
                if (bResults[0].equals("true"))
                    myHandler.sendEmptyMessage(4);
                else {
                    msg = new Message();
                    msg.what = -4;
                    msg.obj = bResults[1];
                    myHandler.sendMessage(msg);
                }
			} else if (which.equals("CHANGE_NAME")) {
				bResults = me.changeName(MyApplication.SESSION_ID);
                if (bResults[0].equals("true")) {
                	// memberName changes only on success, and the handler reads me.name when code
                	// 5 arrives.
                	MyApplication.memberName = me.name;
                    myHandler.sendEmptyMessage(5);
                } else {
                    msg = new Message();
                    msg.what = -5;
                    msg.obj = bResults[1];
                    myHandler.sendMessage(msg);
                }
			} else if (which.equals("CHANGE_PASSWORD")) {
				bResults = me.changePassword(MyApplication.SESSION_ID);
                if (bResults[0].equals("true")) {
					// Saving the new hash keeps preferences in line with me.password, which the
					// next old-password check compares against.
					myPreferences.putString("PREF_PASSWORD", me.password);
                    myHandler.sendEmptyMessage(6);
                } else {
                    // On failure me.password is restored to the stored hash, so a retry still
                    // checks the old password against the correct value.
                    me.password = myPreferences.getString("PREF_PASSWORD", "");
                    msg = new Message();
                    msg.what = -6;
                    msg.obj = bResults[1];
                    myHandler.sendMessage(msg);
                }
			}
			
	    	// Posted after every command, so the spinner always hides once that command's result
	    	// message has been handled.
	    	myHandler.sendEmptyMessage(9);
		}
    }

}
