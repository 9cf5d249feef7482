/*
 * Shows one institute's details, identified by extras in the launching Intent. Work is split
 * between MyThread, which runs one server request off the main thread, and handleMessage, which
 * gets each result through myHandler and updates the views. The detail fetch (message 1) fills the
 * screen, wires the buttons and starts the notice fetch. Membership and favorite changes go
 * through a checkbox dialog, then a request whose result swaps the button image and its Boolean
 * tag. Three board tabs each fetch once into a cached list that setBoards shows. Leaving after any
 * successful change reports RESULT_OK.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.bean.ABoard;
import com.alnedor.bean.ACategory;
import com.alnedor.bean.AInstitute;
import com.alnedor.common.MyPreferences;
import com.alnedor.net.Server;
import com.alnevo.v234.SimpleJava;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The fields below are shared between the main thread (click handlers, handleMessage) and MyThread
 * workers, which read institute and write bModified.
 */
@SuppressWarnings("deprecation") public class DetailInstitute extends Activity {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Starts with the Intent extras from onCreate, then is filled by the detail call on a worker
	 * thread; putResult and the click handlers read it only after message 1 arrives.
	 */
	AInstitute institute = new AInstitute();
	AlertDialog.Builder diagBuilder;
	AlertDialog alertDialog;
	MyPreferences myPreferences;
	private ProgressBar progressCircle;
	/**
	 * Created during construction on the main thread, so the no-argument Handler constructor binds
	 * it to the main looper and handleMessage may touch views.
	 */
	MyHandler myHandler = new MyHandler(this);
	/**
	 * Built in onCreate and used by putResult for the institute photo.
	 */
	private DisplayImageOptions optionsThumb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		myPreferences = new MyPreferences(this);
		// Views are looked up before the worker starts, because handleMessage uses them as soon as
		// results arrive.
		btnMembership = (ImageButton) findViewById(R.id.btnMembership);
		btnFavorite = (ImageButton) findViewById(R.id.btnFavorite);
		ivLookNotice = (ImageView) findViewById(R.id.ivLookNotice);
		ivLookFaq = (ImageView) findViewById(R.id.ivLookFaq);
		ivLookQna = (ImageView) findViewById(R.id.ivLookQna);
		boardText1 = (TextView) findViewById(R.id.boardText1);
		boardText2 = (TextView) findViewById(R.id.boardText2);
		boardDate1 = (TextView) findViewById(R.id.boardDate1);
		boardDate2 = (TextView) findViewById(R.id.boardDate2);
		Intent intent = getIntent();
		institute.place_id  = intent.getStringExtra("place_id");
		// A place_id marks the entry as a Google place: the detail comes from getGoogleDetail, the
		// mobile number is blanked and the member-only buttons get no listeners.
		if(institute.place_id == null) bGoogle = false;
		else bGoogle = true;
		institute.index = intent.getStringExtra("instituteId");
		// -999 is the "no distance" value; putResult then shows "-" instead of a formatted
		// distance.
		institute.distance = intent.getFloatExtra("distance", -999f);
		institute.bMembership = intent.getBooleanExtra("membership", false);
		institute.bFavorite = intent.getBooleanExtra("favorite", false);
		institute.cardName = intent.getStringExtra("cardName");
		// Cleared on each open and set again only by leaving this screen with bModified true.
		MyApplication.bInstituteModified = false;
		progressCircle = (ProgressBar) findViewById(R.id.progcircle);
		// The result comes back as message 1 on success or -1 with the server's message key.
		new MyThread("GET_INSTITUTE").start();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);
	    // Rounded corner radius is half of 55 dp in pixels: at density 2.0 it is (int)(110 / 2) =
	    // 55 px, at 3.0 it is (int)(165 / 2) = 82 px.
	    optionsThumb = new DisplayImageOptions.Builder()
        	.showImageForEmptyUri(R.drawable.noimg_small)
        	.showImageOnFail(R.drawable.noimg_small)
        	.cacheInMemory(true)
        	.cacheOnDisk(true)
        	.considerExifParams(true)
        	.displayer(new RoundedBitmapDisplayer((int) (55f*displaymetrics.density / 2)))
        	.build();
	}
	/**
	 * Holds the activity weakly so queued messages don't keep a finished activity in memory; once
	 * it has been collected, a message is silently dropped.
	 */
	static class MyHandler extends Handler {
	    private final WeakReference<DetailInstitute> outerClass;
	    MyHandler(DetailInstitute outerClass) {
	        this.outerClass = new WeakReference<DetailInstitute>(outerClass);
	    }
	    @Override public void handleMessage(Message msg) {
        	DetailInstitute outerClass = this.outerClass.get();
	        if (outerClass != null) outerClass.handleMessage(msg);
	    }
	}
	/**
	 * Message codes: a positive what means the request succeeded and a negative what means it
	 * failed, with the server's message key in obj. Every MyThread sends 9 when it ends, which
	 * hides the progress circle. For board requests, 6, 7 and 8 first put the fetched items into
	 * their list; 6 and -6, 7 and -7, and 8 and -8 both redraw from whatever the list holds, so a
	 * failed fetch shows blank rows.
	 */
	public void handleMessage(Message msg) {
		if(msg.what == -1) {
			Toast.makeText(this, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
		} else if(msg.what == 1) {
			// Listeners are attached only after the detail has loaded, so no button acts on an
			// empty institute.
			setBtnListeners();
			putResult();
			progressCircle.setVisibility(View.VISIBLE);
			// The notice tab loads automatically, so it is the first board shown.
			new MyThread("GET_NOTICE").start(); 		
		} else if(msg.what == 2) {
			btnMembership.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_c));
			// The tag holds the Boolean state that the membership dialog unboxes to preset its
			// checkbox, so it must always be set together with the image.
			btnMembership.setTag(true);
			Toast.makeText(this, "친구로 등록되었습니다.", Toast.LENGTH_SHORT).show();
		} else if(msg.what == -2) {
			Toast.makeText(this, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
		} else if(msg.what == 3) {
			btnMembership.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_u));
			btnMembership.setTag(false);
			Toast.makeText(this, "친구등록이 해지되었습니다.", Toast.LENGTH_SHORT).show();
		} else if(msg.what == -3) {
			Toast.makeText(this, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
		} else if(msg.what == 4) {
			btnFavorite.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_c));
			btnFavorite.setTag(true);
			Toast.makeText(this, "선택되었습니다.", Toast.LENGTH_SHORT).show();
		} else if(msg.what == -4) {
			Toast.makeText(this, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
		} else if(msg.what == 5) {
			btnFavorite.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_u));
			btnFavorite.setTag(false);
			Toast.makeText(this, "제외되었습니다.", Toast.LENGTH_SHORT).show();
		} else if(msg.what == -5) {
			Toast.makeText(this, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
		} else if(msg.what == 6 || msg.what == -6) {
			// Items are copied into the notices field rather than keeping the thread's list,
			// because setBoards picks the tab by comparing references with that field.
			if(msg.what == 6) { notices.clear(); notices.addAll((ArrayList<ABoard>) msg.obj); }
			setBoards(notices);
		} else if(msg.what == 7 || msg.what == -7) {
			if(msg.what == 7) { faqs.clear(); faqs.addAll((ArrayList<ABoard>) msg.obj); }
			setBoards(faqs);
		} else if(msg.what == 8 || msg.what == -8) {
			if(msg.what == 8) { qnas.clear(); qnas.addAll((ArrayList<ABoard>) msg.obj); }
			setBoards(qnas);
		} else if(msg.what == 9) {
			progressCircle.setVisibility(View.INVISIBLE);
		}		
	}
	/**
	 * Read from preferences by the detail worker before it sends message 1, so setBtnListeners
	 * sees the final value.
	 */
	boolean bGuest = false;
	boolean bGoogle = false;
	void setBtnListeners() {
		findViewById(R.id.btnBack).setOnClickListener(btnListener);		
		findViewById(R.id.photo).setOnClickListener(btnListener);
		findViewById(R.id.btnMobileCall).setOnClickListener(btnListener);
		findViewById(R.id.btnPhoneCall).setOnClickListener(btnListener);
		findViewById(R.id.btnSms).setOnClickListener(btnListener);
		findViewById(R.id.btnLookNotice).setOnClickListener(btnListener);
		findViewById(R.id.btnLookFaq).setOnClickListener(btnListener);
		findViewById(R.id.btnLookQna).setOnClickListener(btnListener);
		// Google places and guests keep only viewing and calling; chat, membership, favorite and
		// the board area get no listener, so tapping them does nothing.
		if(bGoogle || bGuest) return;
		findViewById(R.id.btnChat).setOnClickListener(btnListener);		
		findViewById(R.id.btnMembership).setOnClickListener(btnListener);			
		findViewById(R.id.btnFavorite).setOnClickListener(btnListener);			
		findViewById(R.id.layoutBoard).setOnClickListener(btnListener);
	}
	OnClickListener btnListener = new OnClickListener() {
		// Shared by every case; each case that launches something assigns it first.
		Intent intent;
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
		    case R.id.btnBack:
		    	// Same exit path as onBackPressed, so both ways out report changes identically.
		    	if(bModified) {
		    		MyApplication.bInstituteModified = true;
		    		setResult(Activity.RESULT_OK, new Intent());
		    	}
		    	finish();
		        break;
		    case R.id.photo:
		    	intent = new Intent(DetailInstitute.this, WebImage.class);
		    	intent.putExtra("index", 0);
		    	// WebImage gets a one-item URL array with index 0 selecting that item.
		    	intent.putExtra("urls", new String[]{ institute.photoUrl });
		    	intent.putExtra("title", institute.name);
		    	startActivity(intent);
		        break;
		    case R.id.btnChat:
	    		intent = new Intent(DetailInstitute.this, Chat.class);
	    		MyApplication.partnerThumbUrl = institute.photoUrl;
	    		intent.putExtra("partnerId", institute.managerId);
	    		intent.putExtra("partnerName", institute.name);
	    		intent.putExtra("partnerId", institute.managerId);
	    		startActivity(intent);
		    	break;
		    case R.id.btnLookNotice:
		    	// An empty list triggers a fetch, so a board that returned no items is fetched
		    	// again on each tap; a filled list is shown from cache with no request.
		    	if(notices.size() < 1) {
			    	progressCircle.setVisibility(View.VISIBLE);
					new MyThread("GET_NOTICE").start(); 				    		
		    	} else {
		    		setBoards(notices);
		    	}
		    	break;
		    case R.id.btnLookFaq:
		    	if(faqs.size() < 1) {
			    	progressCircle.setVisibility(View.VISIBLE);
					new MyThread("GET_FAQ").start(); 				    		
		    	} else {
		    		setBoards(faqs);
		    	}
		    	break;
		    case R.id.btnLookQna:
		    	if(qnas.size() < 1) {
			    	progressCircle.setVisibility(View.VISIBLE);
					new MyThread("GET_QNA").start(); 				    		
		    	} else {
		    		setBoards(qnas);
		    	}
		    	break;
		    case R.id.layoutBoard:
		    	// currentBoard, set by setBoards, chooses which board screen the tap opens for
		    	// this institute.
		    	if(currentBoard == 0) {
		    		intent = new Intent(DetailInstitute.this, Notice.class);
		    	} else if(currentBoard == 1) {
		    		intent = new Intent(DetailInstitute.this, Faq.class);
		    	} else if(currentBoard == 2) {
		    		intent = new Intent(DetailInstitute.this, Qna.class);
		    	}
		    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	intent.putExtra("instituteId", institute.index);
				startActivity(intent);
		        break;
		    case R.id.btnMobileCall:
		    	// Parts are joined without separators, e.g. "012", "345" and "6789" dial
		    	// tel:0123456789; an empty first part skips the action.
		    	if(institute.phoneMobile1 == null || institute.phoneMobile1.length() <= 0) break;
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+institute.phoneMobile1+institute.phoneMobile2+institute.phoneMobile3));
				DetailInstitute.this.startActivity(intent);
		        break;
		    case R.id.btnSms:
		    	if(institute.phoneMobile1 == null || institute.phoneMobile1.length() <= 0) break;
				// Uri.fromParts builds an sms: URI from the same joined mobile number and opens
				// the messaging app.
				intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", (institute.phoneMobile1+institute.phoneMobile2+institute.phoneMobile3), null));
				DetailInstitute.this.startActivity(intent);
		        break;
		    case R.id.btnPhoneCall:
		    	if(institute.phoneNumber1 == null || institute.phoneNumber1.length() <= 0) break;
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+institute.phoneNumber1+institute.phoneNumber2+institute.phoneNumber3));
				DetailInstitute.this.startActivity(intent);
		        break;
		    case R.id.btnMembership:
				LinearLayout linearMember;
				// The dialog checkbox starts from the button's tag. On confirm, checked sends
				// ADD_MEMBERSHIP, and unchecked opens a second confirmation before removal.
				linearMember = (LinearLayout) View.inflate(DetailInstitute.this, R.layout.input_checkbox, null);
				((TextView) linearMember.findViewById(R.id.checkbox)).setText("친구");
				// The view found with R.id.checkbox is both the label set just above and the
				// checkbox itself.
				final CheckBox cb = (CheckBox) linearMember.findViewById(R.id.checkbox);
				cb.setChecked((Boolean) btnMembership.getTag());
				linearMember.findViewById(R.id.btnLeft).setOnClickListener(new OnClickListener() {
			        public void onClick(View v) {
			        	// alertDialog is assigned below before the dialog is shown, so by the time
			        	// this can be tapped it refers to this dialog.
			        	alertDialog.dismiss();
			        	if(cb.isChecked()) {
					    	progressCircle.setVisibility(View.VISIBLE);
			        		new MyThread("ADD_MEMBERSHIP").start(); 				    					        		
			        	} else {
			        		confirmDeleteMembership();
			        	}
			            
			        }
			    });    
				diagBuilder = new AlertDialog.Builder(DetailInstitute.this);
				diagBuilder.setView(linearMember).setCancelable(true);
				alertDialog = diagBuilder.create();
				alertDialog.show();     	
		    	break;
		    case R.id.btnFavorite:
		    	LinearLayout linearFavorite;
		    	linearFavorite = (LinearLayout) View.inflate(DetailInstitute.this, R.layout.input_checkbox, null);
		    	((TextView) linearFavorite.findViewById(R.id.checkbox)).setText("즐겨찾기");
		    	final CheckBox cbFavorite = (CheckBox) linearFavorite.findViewById(R.id.checkbox);
		    	cbFavorite.setChecked((Boolean) btnFavorite.getTag());
		    	linearFavorite.findViewById(R.id.btnLeft).setOnClickListener(new OnClickListener() {
			        public void onClick(View v) {
			        	alertDialog.dismiss();
			        	if(cbFavorite.isChecked()) {
					    	progressCircle.setVisibility(View.VISIBLE);
			        		new MyThread("ADD_FAVORITE").start(); 				    					        		
			        	} else {
					    	// Unlike membership, unchecking a favorite removes it at once, without
					    	// a second confirmation.
					    	progressCircle.setVisibility(View.VISIBLE);
			        		new MyThread("DEL_FAVORITE").start(); 				    					        		
			        	}
			        }
		    	});    
		    	diagBuilder = new AlertDialog.Builder(DetailInstitute.this);
		    	diagBuilder.setView(linearFavorite).setCancelable(true);
		    	alertDialog = diagBuilder.create();
		    	alertDialog.show();     	
		    	break;
			default:
				break;
			}
		}
	};
	boolean bModified = false;
	/**
	 * Needs the detail fetch to have filled institute; it is called from handleMessage on the main
	 * thread.
	 */
	void putResult() {
		// A card name, when given in the Intent, is appended to the title as "name - cardName".
		if(institute.cardName != null && institute.cardName.length() > 0) ((TextView) findViewById(R.id.name)).setText(institute.name + " - " + institute.cardName);
		else ((TextView) findViewById(R.id.name)).setText(institute.name);
		ImageLoader.getInstance().displayImage(institute.photoUrl, (ImageView) findViewById(R.id.photo), optionsThumb);
		((TextView) findViewById(R.id.category)).setText(ACategory.getName(institute.category));
		((TextView) findViewById(R.id.description)).setText(institute.description);
		if(institute.description != null && institute.description.contains("http")) {
			findViewById(R.id.description).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					boolean bUrl = false;
					String[] ss = institute.description.split("\n");
					out:
					for(int i=0;i<ss.length;i++) {
						String[] sss = ss[i].split(" ");
						for(int j=0;j<sss.length;j++) {
							if(!sss[j].startsWith("http")) continue;
							String url = sss[j]; bUrl = true;
						    Intent intent = new Intent(Intent.ACTION_VIEW);
						    intent.setData(Uri.parse(url));
						    startActivity(intent);							
							// The labeled break leaves both loops, so only the first link is
							// opened.
							break out;
						}
						if(bUrl) break out;
					}							
				}
			});
		}
		((TextView) findViewById(R.id.address)).setText(institute.address);
		// A distance is shown only when both latitude and distance differ from -999.
		if(institute.latitude != -999 && institute.distance != -999) {
			((TextView) findViewById(R.id.distance)).setText(SimpleJava.formatDistance(institute.distance));
		} else {
			((TextView) findViewById(R.id.distance)).setText("-");			
		}
		if(bGoogle) {
			((TextView) findViewById(R.id.phoneMobile)).setText("");
		} else {
			((TextView) findViewById(R.id.phoneMobile)).setText(institute.phoneMobile1+"-"+institute.phoneMobile2+"-"+institute.phoneMobile3);
		}
		((TextView) findViewById(R.id.phoneNumber)).setText(institute.phoneNumber1+"-"+institute.phoneNumber2+"-"+institute.phoneNumber3);					
		// Sets each button's image and Boolean tag together; the dialogs read the tag, so the two
		// must not diverge.
		if(institute.bMembership) {
			btnMembership.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_c));
			btnMembership.setTag(true);
		} else {
			btnMembership.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_u));
			btnMembership.setTag(false);
		}
		if(institute.bFavorite) {
			btnFavorite.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_c));
			btnFavorite.setTag(true);
		} else {
			btnFavorite.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_u));
			btnFavorite.setTag(false);
		}
		// The absence marker uses INVISIBLE rather than GONE, so the layout keeps its space.
		if(institute.bAbsence) findViewById(R.id.absence).setVisibility(View.VISIBLE);
		else findViewById(R.id.absence).setVisibility(View.INVISIBLE);
	}
	/**
	 * Each instance runs one request chosen by which. Results come as String arrays: element 0 is
	 * "true" on success, and otherwise element 1 is the message key that handleMessage shows.
	 */
	class MyThread extends Thread {
		private String which = "";
		Message msg;
		MyThread(String which) {
			this.which = which;
		}
		String[] bResults;
		/**
		 * A new list per thread, so overlapping board fetches never write into the same list.
		 */
		ArrayList<ABoard> boards = new ArrayList<ABoard>();
		public void run() {			
			if(which.equals("GET_INSTITUTE")) {
				// Read here, before message 1 is sent, so setBtnListeners sees the guest flag.
				bGuest = myPreferences.getBoolean("PREF_GUEST", false);
				if(bGoogle) {
					bResults = institute.getGoogleDetail();
				} else {
					bResults = institute.getDetail();
				}
				if(bResults[0].equals("true")) {
					myHandler.sendEmptyMessage(1);
				} else {
					msg = new Message();
					msg.what = -1;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			} else if(which.equals("ADD_MEMBERSHIP")) {
				bResults = institute.addMembership(MyApplication.SESSION_ID, institute.index);
				if(bResults[0].equals("true")) {
					// Set only after a successful change; leaving the screen reads it to decide
					// whether to report RESULT_OK.
					bModified = true;
					myHandler.sendEmptyMessage(2);					
				} else {
					msg = new Message();
					msg.what = -2;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			} else if(which.equals("DEL_MEMBERSHIP")) {
				bResults = institute.delMembership(MyApplication.SESSION_ID, institute.index);
				if(bResults[0].equals("true")) {
					bModified = true;
					myHandler.sendEmptyMessage(3);					
				} else {
					msg = new Message();
					msg.what = -3;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			} else if(which.equals("ADD_FAVORITE")) {
				bResults = institute.addFavorite(MyApplication.SESSION_ID, institute.index);
				if(bResults[0].equals("true")) {
					bModified = true;
					myHandler.sendEmptyMessage(4);					
				} else {
					msg = new Message();
					msg.what = -4;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			} else if(which.equals("DEL_FAVORITE")) {
				bResults = institute.delFavorite(MyApplication.SESSION_ID, institute.index);
				if(bResults[0].equals("true")) {
					bModified = true;
					myHandler.sendEmptyMessage(5);					
				} else {
					msg = new Message();
					msg.what = -5;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			} else if(which.equals("GET_NOTICE")) {
				// The call fills this thread's list, which message 6 puts into notices for setBoards.
				bResults = aBoard.getItems(MyApplication.SESSION_ID, "01", institute.index, boards, 2);
				if(bResults[0].equals("true")) {
					// The thread's own list travels in obj; handleMessage copies it into notices.
					myHandler.sendMessage(myHandler.obtainMessage(6, boards));					
				} else {
					msg = new Message();
					msg.what = -6;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}
			} else if(which.equals("GET_FAQ")) {
				bResults = aBoard.getItems(MyApplication.SESSION_ID, "03", institute.index, boards, 2);
				if(bResults[0].equals("true")) {
					myHandler.sendMessage(myHandler.obtainMessage(7, boards));					
				} else {
					msg = new Message();
					msg.what = -7;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}				
			} else if(which.equals("GET_QNA")) {
				bResults = aBoard.getItems(MyApplication.SESSION_ID, "02", institute.index, boards, 2);
				if(bResults[0].equals("true")) {
					myHandler.sendMessage(myHandler.obtainMessage(8, boards));					
				} else {
					msg = new Message();
					msg.what = -8;
					msg.obj = bResults[1];
					myHandler.sendMessage(msg);
				}				
			}			
			// Sent after every request, success or failure, and even for an unmatched which, so
			// the progress circle is hidden.
			myHandler.sendEmptyMessage(9);					
		}
	}

	/**
	 * Used only to call getItems for the three boards.
	 */
	ABoard aBoard = new ABoard();
	ImageButton btnMembership;
	ImageButton btnFavorite;
	ImageView ivLookNotice, ivLookFaq, ivLookQna;
	TextView boardText1, boardText2, boardDate1, boardDate2;
	/**
	 * 0, 1 and 2 stand for notice, FAQ and Q&A as assigned in setBoards; it starts at 0, the
	 * notice tab.
	 */
	int currentBoard = 0;
	/**
	 * Mirrors btnBack: reports changes through the shared flag and the activity result, then
	 * closes.
	 */
	public void onBackPressed() {
    	if(bModified) {
    		MyApplication.bInstituteModified = true;
    		setResult(Activity.RESULT_OK, new Intent());
    	}
		finish();
	}
	/**
	 * Restores all three tab images so that setBoards can highlight exactly one.
	 */
	void unFocusTabs() {
    	ivLookNotice.setImageDrawable(getResources().getDrawable(R.drawable.tab_left));
    	ivLookFaq.setImageDrawable(getResources().getDrawable(R.drawable.tab_middle));
    	ivLookQna.setImageDrawable(getResources().getDrawable(R.drawable.tab_right));				
	}
	ArrayList<ABoard> notices = new ArrayList<ABoard>();
	ArrayList<ABoard> faqs = new ArrayList<ABoard>();
	ArrayList<ABoard> qnas = new ArrayList<ABoard>();
	/**
	 * Only a size of 1 or 2 fills rows; any other size, including empty, clears both rows.
	 */
	void setBoards(ArrayList<ABoard> boards) {			    		
		int i = boards.size();
		if(i == 1) {
			boardText1.setText(boards.get(0).title);
			boardDate1.setText(SimpleJava.formatDate(boards.get(0).date));
			boardText2.setText("");
			boardDate2.setText("");
		} else if(i == 2) {
			boardText1.setText(boards.get(0).title);
			boardDate1.setText(SimpleJava.formatDate(boards.get(0).date));
			boardText2.setText(boards.get(1).title);
			boardDate2.setText(SimpleJava.formatDate(boards.get(1).date));
		} else {
			boardText1.setText("");
			boardText2.setText("");
			boardDate1.setText("");
			boardDate2.setText("");
		}
    	// Reference comparison: only the notices, faqs and qnas fields switch the highlighted tab
    	// and currentBoard; any other list changes only the rows.
    	if(boards == notices) {
			unFocusTabs();
	    	ivLookNotice.setImageDrawable(getResources().getDrawable(R.drawable.bg_white_round));
	    	currentBoard = 0;			    		
    	} else if(boards == faqs) {
			unFocusTabs();
	    	ivLookFaq.setImageDrawable(getResources().getDrawable(R.drawable.bg_white));
	    	currentBoard = 1;			    		
    	} else if(boards == qnas) {
			unFocusTabs();
	    	ivLookQna.setImageDrawable(getResources().getDrawable(R.drawable.bg_white_round));
	    	currentBoard = 2;			    		
    	}
	}
	/**
	 * Opens a second dialog that replaces alertDialog; only its left button starts the removal,
	 * and the right one just closes it.
	 */
	void confirmDeleteMembership() {
		LinearLayout linear;
		linear = (LinearLayout) View.inflate(DetailInstitute.this, R.layout.input_two_btn, null);
		((TextView) linear.findViewById(R.id.title)).setText("친구 해지");
		((TextView) linear.findViewById(R.id.msg)).setText("");
		((TextView) linear.findViewById(R.id.btnLeft)).setText("해지확인");
		((TextView) linear.findViewById(R.id.btnRight)).setText("취소");	
		linear.findViewById(R.id.btnLeft).setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	alertDialog.dismiss();
		    	progressCircle.setVisibility(View.VISIBLE);
	        	new MyThread("DEL_MEMBERSHIP").start(); 				    					        		
	        }
	    });
		linear.findViewById(R.id.btnRight).setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	alertDialog.dismiss();
	        }
	    });    
		diagBuilder = new AlertDialog.Builder(DetailInstitute.this);
		diagBuilder.setView(linear).setCancelable(true);
		alertDialog = diagBuilder.create();
		alertDialog.show();     			
	}
}
