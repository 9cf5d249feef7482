/*
 * Reads an NFC tag on a background thread, passes the outcome to TagResult and then closes. Tags
 * reach MyThread through the launching intent in onCreate, or, while the activity is resumed,
 * through foreground dispatch into onNewIntent. The thread fills the shared aCard and posts a code
 * to myHandler on the main thread. Code 3 only switches the screen to a waiting state, while 1,
 * -1, -2 and any other code start TagResult with a cardResult extra and finish. When opened with
 * whereFrom "Tag", a slide animation runs, and its end posts -2 as a cancel unless a read has
 * already begun.
 */
package com.alnedor.visittag;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.bean.ACard;
import com.alnedor.nfctechlib.TagIsoDep;
import com.alnedor.nfctechlib.TagMifareClassic;
import com.alnedor.nfctechlib.TagMifareUltralight;

import java.io.UnsupportedEncodingException;

public class ReadNfc extends Activity {
    private final String TAG = getClass().getSimpleName();


	NfcAdapter nfcAdapter;
    PendingIntent pendingIntent;
    IntentFilter[] intentFiltersArray;
    String[][] techListsArray;
    
    
	TextView tvTagMsg;
    
    /**
     * While true, the end of the tag animation posts cancel (-2). It is set on entry with
     * whereFrom "Tag" and cleared on other entries or once a read starts.
     */
    boolean bTimeout =false;
    View viewTag;
    /**
     * The reader thread writes this before it posts 1, and myHandler then reads it on the main
     * thread to fill the TagResult extras.
     */
    ACard aCard = new ACard();
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_readnfc);

        tvTagMsg = (TextView) findViewById(R.id.keepMsg);
        
        // SINGLE_TOP lets foreground dispatch hand a new tag to this running instance through
        // onNewIntent instead of stacking another copy.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
            ndef.addDataType("*/*");
            ndef.addDataScheme("http");
            ndef.addDataAuthority("card.example", null);
            tech.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        intentFiltersArray = new IntentFilter[] {ndef,};
        techListsArray = new String[][] { new String[] { IsoDep.class.getName() }, new String[] { NfcA.class.getName() }, new String[] { NfcB.class.getName() }, new String[] { NfcF.class.getName() },
                new String[] { NfcV.class.getName() }, new String[] { Ndef.class.getName() },new String[] { NdefFormatable.class.getName() }, new String[] { MifareClassic.class.getName() }, new String[] { MifareUltralight.class.getName() } };

        // 목적이 무엇인지 판별
        Intent intent = getIntent();
        String action = intent.getAction();
        // When the activity was started by an NDEF or tech discovery, the tag is parsed at once.
        // The animation is never started on this path, so bTimeout stays false.
        if(action != null && (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || action.equals(NfcAdapter.ACTION_TECH_DISCOVERED))) { // entry by parsing Tag
        	MyThread thread = new MyThread(intent);
        	thread.start();
	    }else {
			 String whereFrom = intent.getStringExtra("whereFrom");
			 // Any other entry without whereFrom "Tag" just waits for dispatch, with no cancel
			 // timer.
			 if(whereFrom != null && whereFrom.equals("Tag")) {
		         bTimeout = true;
		         startTagAnimation();
			 }else {
		         bTimeout = false;
			     stopTagAnimation();
			 }
		}
    }

    
    /**
     * Parses one NFC intent off the main thread and reports only through myHandler codes: first 3,
     * then a result code.
     */
    class MyThread extends Thread {
    	Intent intent;
    	    	
    	public MyThread(Intent intent){
    		this.intent = intent;
    	}
    	
		public void run(){
			// Posted before any parsing so the main thread stops the cancel timer first; otherwise
			// the animation end could post -2 while a read is still running.
			myHandler.sendEmptyMessage(3);
    		 // 명함 정보 검색
            String action = intent.getAction();
            if(action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
                Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                if(rawMsgs != null) {
                    NdefMessage[] nDefMessages = new NdefMessage[rawMsgs.length];
    
                    for (int i = 0; i < rawMsgs.length; i++) {
                        nDefMessages[i] = (NdefMessage) rawMsgs[i];
                        NdefRecord[] nDefRecords = nDefMessages[i].getRecords();
    
                        for (int j = 0; j < nDefRecords.length; j++) {
                            int tnf = nDefRecords[j].getTnf();
                            
                            switch(tnf){
                            case NdefRecord.TNF_WELL_KNOWN:
                                byte[] payload = nDefRecords[j].getPayload();
                                // Bit 7 of an NDEF Text record's status byte selects UTF-16
                                // instead of UTF-8.
                                String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
                            	int languageCodeLength = 1;
                           
                                try {
        							String sRecord = new String(payload, languageCodeLength, payload.length - languageCodeLength, textEncoding);
        						    // The first well-known record containing cardId= decides the
        						    // result and ends the thread. Records of other types fall
        						    // through the switch untouched.
        						    if(sRecord.contains("cardId=")){
        						    	if(getCardInfo(sRecord)) {
        						    		myHandler.sendEmptyMessage(1);
        						    	}else{
        						            myHandler.sendEmptyMessage(-1);
        						    	}
        						    	return;
        						    }
        						} catch (UnsupportedEncodingException e) {
        							e.printStackTrace();
        						}
                            	break;
                            }
                        }
                    }
                }
                // Reached when no record carried cardId=, including when the intent holds no NDEF
                // messages.
                myHandler.sendEmptyMessage(-1);
            }else
            if(action.equals(NfcAdapter.ACTION_TECH_DISCOVERED) || action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
                int i;
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                String[] sTech = tag.getTechList();
                // Techs are checked in the order the tag reports them, and only the first of the
                // three supported ones is handled. For example, a tag listing NfcA then IsoDep
                // takes the IsoDep branch.
                for(i = 0; i < sTech.length; i++) {
                	if(sTech[i].equals("android.nfc.tech.IsoDep")) {
                		TagIsoDep tagIsoDep = new TagIsoDep();
                		aCard = tagIsoDep.readTag(tag);
                 		myHandler.sendEmptyMessage(1);
                 		break;
                	}else if(sTech[i].equals("android.nfc.tech.MifareClassic")) {
                		TagMifareClassic mfc = new TagMifareClassic();
                		aCard = mfc.readTag(tag);
                		myHandler.sendEmptyMessage(-1);
                		break;
                	}else if(sTech[i].equals("android.nfc.tech.MifareUltralight")) {
                		TagMifareUltralight mfuc = new TagMifareUltralight();
                		aCard = mfuc.readTag(tag);
                		myHandler.sendEmptyMessage(-1);
                		break;
                	}
                }
 
                // i reaches sTech.length only when the loop ends without a break, meaning none of
                // the three techs matched.
                if(i >= sTech.length) myHandler.sendEmptyMessage(-1);
                return;
            }else {
                myHandler.sendEmptyMessage(-1);
            }
		}
    }

    /**
     * Created on the main thread, so handleMessage runs there and can touch views and start
     * activities.
     */
    Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
    		Intent intent = new Intent(ReadNfc.this, TagResult.class);
    		if(msg.what == 1) {
    			intent.putExtra("cardResult", aCard.msg);
    			intent.putExtra("cardType", aCard.type);
    			intent.putExtra("cardUnique", aCard.unique);
	    	}else if(msg.what == -1){
	    		intent.putExtra("cardResult", "DENY");
	    	}else if(msg.what == -2){
	    		intent.putExtra("cardResult", "CANCEL");
	    	}else if(msg.what == 3){
	         	 // bTimeout is cleared before clearAnimation so the animation-end listener cannot
	         	 // post a cancel once a read is under way.
	         	 bTimeout = false;
	    	     stopTagAnimation();
	    	     tvTagMsg.setText("폰을 떼지 말고 기다리세요.");
	    	     tvTagMsg.setVisibility(View.VISIBLE);
	    	     // Returns without finishing, because a result code follows from the reader
	    	     // thread.
	    	     return;
	    	}else {
	    		intent.putExtra("cardResult", "DONTKNOW");
	    	}
	    	
	    	// Every code except 3 reaches here, so TagResult opens and this screen closes, even on
	    	// cancel.
	    	startActivity(intent);
	    	finish();
		}
    };

    /**
     * Takes the text after the last cardId= as the card id. With limit -1 a trailing empty piece
     * is kept, so "a?cardId=123" gives "123" and true, while "a?cardId=" gives "" and false. The
     * aCard fields are set in both cases.
     */
    boolean getCardInfo(String sRecord) {
    	String[] sTemp = sRecord.split("cardId=", -1);
		
    	aCard.unique = sTemp[sTemp.length -1];
    	aCard.type = ACard.TYPE_BLANK;
		aCard.msg = "OK";
		
    	return aCard.unique.length() > 0;
    }
    
    
    /**
     * The cancel fires only if the slide animation ends while bTimeout is still true.
     */
    void startTagAnimation() {
        viewTag = findViewById(R.id.phone2);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.slide);
        operatingAnim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				// 분석중이면 일단 취소함
				if(bTimeout) myHandler.sendEmptyMessage(-2);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
        });
        viewTag.startAnimation(operatingAnim);
    }
    
    void stopTagAnimation() {
    	if(viewTag != null) viewTag.clearAnimation();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Foreground dispatch has to be disabled before the activity leaves the foreground;
        // onResume enables it again.
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    
      
    @Override
    public void onResume() {
        super.onResume();
        // isNfc refreshes nfcAdapter on every resume. With no adapter nothing is enabled, and with
        // NFC turned off the settings dialog is shown instead.
        if(isNfc()) {
        	if(isNfcOn()) {
                Toast.makeText(this, "카드에 태그하세요.", Toast.LENGTH_SHORT).show();
        		// Null filters and tech lists send every discovered tag to this activity as
        		// ACTION_TAG_DISCOVERED, which MyThread handles in its tech branch.
        		nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        	}else {
        		setNfcOn();
        	}
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    	// Each dispatched tag starts its own reader thread.
    	MyThread thread = new MyThread(intent);
    	thread.start();
    }

    
    /**
     * Kept in a field so the button listeners can dismiss the dialog they belong to.
     */
    AlertDialog alertDialog;
    boolean isNfc() { // Check if NFC is available on device
    	boolean bNfc = false;
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            Toast.makeText(this, "NFC 장치가 없습니다.", Toast.LENGTH_SHORT).show();
        }else {
        	bNfc = true;
        }
        return bNfc;
    }
    
    boolean isNfcOn() {
    	boolean bNfcOn = false;
        if (nfcAdapter != null) {
        	bNfcOn = nfcAdapter.isEnabled();
        }else {
        	Toast.makeText(this, "Error state in NFC-1.", Toast.LENGTH_SHORT).show();
		}
        return bNfcOn;
    }
    
    /**
     * The dialog cannot be cancelled with back, and both buttons finish this activity. One first
     * opens the NFC settings screen, or the wireless settings below Ice Cream Sandwich; the other
     * finishes directly.
     */
    @TargetApi(16)
    void setNfcOn() {
        if (nfcAdapter != null) {
            if(!nfcAdapter.isEnabled()) {
            	LinearLayout linearlayout = (LinearLayout) View.inflate(this,R.layout.input_two_btn, null);
				((TextView)linearlayout.findViewById(R.id.title)).setText("NFC 비활성화 상태입니다.");
				((TextView)linearlayout.findViewById(R.id.msg)).setText("설정에서 NFC 읽기/쓰기 및 P2P 수신을 체크하세요.");
	    		((TextView)linearlayout.findViewById(R.id.btnLeft)).setText("설정");
	    		((TextView)linearlayout.findViewById(R.id.btnRight)).setText("취소");
	    		linearlayout.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				alertDialog.dismiss();
	    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
	    				else startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	    				 finish();
	    			}
	    		});
	    		linearlayout.findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				alertDialog.dismiss();
	    				finish();
	    			}
	    		});
				AlertDialog.Builder diagBuilder = new AlertDialog.Builder(this);
				diagBuilder.setView(linearlayout).setCancelable(false);
				alertDialog = diagBuilder.create();
				alertDialog.show();
            }else {
            	Toast.makeText(this, "Error state in NFC-2.", Toast.LENGTH_SHORT).show();
    		}
        }else {
        	Toast.makeText(this, "Error state in NFC-3.", Toast.LENGTH_SHORT).show();
		}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back posts cancel (-2), so TagResult opens with CANCEL; super still handles the key as
		// usual.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			myHandler.sendEmptyMessage(-2);
		}
		return super.onKeyDown(keyCode, event);
	}


}
