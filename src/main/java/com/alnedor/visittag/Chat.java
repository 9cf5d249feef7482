/*
 * Runs a one-to-one chat screen with a single partner, whose id, name and institute come from the
 * launching intent. Network work runs on MyThread workers, each picked by a command string
 * ("START", "SENDMSG", "REFRESH", "DELETE"). Each worker posts integer-coded Messages through
 * MyHandler back to handleMessage on the main thread, which updates the items list, the adapter
 * and the progress bar. Messages from the partner arrive as "com.alnedor.visittag.TELMSG"
 * broadcasts while the activity is resumed, and photos are attached through a TakeImage result.
 * sendMsg fills aSendMsg before the SENDMSG worker reads it, and the message joins the list only
 * after the server reports success.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.bean.AMsg;
import com.alnedor.bean.AUser;
import com.alnedor.common.MyPreferences;
import com.alnedor.common.UilAnimation;
import com.alnedor.net.Server;
import com.alnevo.v234.SimpleJava;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Chat extends Activity {

    private final String TAG = getClass().getSimpleName();
    Context context;
	ProgressBar progressBar;
	MyPreferences myPreferences;
	String partnerId, partnerName, partnerInstitute;
    EditText eInputMsg;
    InputMethodManager imm;

    AlertDialog.Builder diagBuilder;
    AlertDialog alertDialog;
    /**
     * Defaults to -1 when the intent lacks the extra. It is compared with
     * MyPreferences.WHERE_FROM_GCM to decide whether START logs in first and whether leaving
     * reopens MainActivity.
     */
    int whereFrom;

    /**
     * Built at field initialisation, so it exists before onCreate starts the first worker. It
     * holds this activity only weakly.
     */
    MyHandler myHandler = new MyHandler(this);
	MyAdapter myAdapter;
	/**
	 * aMsg only serves as the receiver for getChats. aSendMsg is the outgoing message in flight,
	 * and aReceivedMsg is the message last built from a broadcast.
	 */
	AMsg aMsg = new AMsg(), aSendMsg, aReceivedMsg;
    /**
     * The same list instance is handed to MyAdapter, so changing it and calling
     * notifyDataSetChanged refreshes the rows. It is changed only on the main thread inside
     * handleMessage.
     */
    ArrayList<AMsg> items = new ArrayList<AMsg>();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);

		setContentView(R.layout.activity_chat);
		
		context = getApplicationContext();
		myPreferences = new MyPreferences(this);		
		Intent intent = getIntent();
		partnerId = intent.getStringExtra("partnerId");
		partnerName = intent.getStringExtra("partnerName");
        if(partnerName == null) partnerName = "";
        partnerInstitute = intent.getStringExtra("partnerInstitute");
		whereFrom = intent.getIntExtra("whereFrom", -1);

        // Records which partner is on screen. onStop clears it and onRestart sets it again.
        MyApplication.chatWithWho = partnerId;
        findViewById(R.id.btnImage).setOnClickListener(btnListener);
		findViewById(R.id.btnSend).setOnClickListener(btnListener);
		findViewById(R.id.btnBack).setOnClickListener(btnListener);

		eInputMsg = (EditText) findViewById(R.id.inputMsg);
        // Caps typed input at 250 characters.
        eInputMsg.setFilters(new InputFilter[] { new InputFilter.LengthFilter(250)} );
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        progressBar = (ProgressBar) findViewById(R.id.progcircle);
        progressBar.setVisibility(View.VISIBLE);
        // The progress bar shown here is hidden by the what 9 message that the worker posts when
        // it ends.
        new MyThread("START").start();
	}

    /**
     * Dispatches on msg.what. 1 replaces the list with loaded history, and 2 shows the title. 4
     * means a send succeeded, 5 appends a received message and 6 means a delete succeeded. 9 hides
     * the progress bar, and -11 means login failed. The negative codes -1, -4 and -6 carry a
     * server error key that Server.getMsgText turns into toast text.
     */
    public void handleMessage(Message msg) {
        if(msg.what == 1) {
            items.clear();
            // Copies the contents rather than reassigning the field, so items stays the list
            // instance the adapter reads.
            items.addAll((ArrayList<AMsg>) msg.obj);
            putStartMsgsAndSetAdapter();
        }
        else if(msg.what == -1) {
            Toast.makeText(this, Server.getMsgText((String)msg.obj), Toast.LENGTH_SHORT).show();
        } else if(msg.what == -11) {
            Toast.makeText(this, "\ub85c\uadf8\uc778 \uc2e4\ud328. \uc571 \uc2e4\ud589\ud574 \ubcf4\uc138\uc694.", Toast.LENGTH_SHORT).show();
            // Closes the screen because no session could be made.
            finish();
        } else if(msg.what == 2) {
            ((TextView)findViewById(R.id.name)).setText(partnerName + "(" + partnerId + ")" +
                    (partnerInstitute == null  ?  ""  :  " - " + partnerInstitute));
        } else if(msg.what == 4) {
            // Clears the input and restores the camera icon, so the next send starts without an
            // attachment. aSendMsg is appended only on this success path, so a failed send never
            // shows as a row.
            eInputMsg.setText("");
            ((ImageView) findViewById(R.id.btnImage)).setImageDrawable(getResources().getDrawable(R.drawable.btn_camera));
            bImageAttached = false;
            items.add(aSendMsg);
            if(myAdapter != null) myAdapter.notifyDataSetChanged();
        } else if(msg.what == -4) {
            // On failure the typed text is kept and only the attachment is dropped.
            Toast.makeText(this, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
            ((ImageView) findViewById(R.id.btnImage)).setImageDrawable(getResources().getDrawable(R.drawable.btn_camera));
            bImageAttached = false;
        } else if(msg.what == 5) {
            // obj is the AMsg built by arriveMsgBR and forwarded unchanged by the REFRESH worker.
            items.add((AMsg) msg.obj);
            if(myAdapter != null) myAdapter.notifyDataSetChanged();
        } else if(msg.what == 6) {
            // Removes the entry that was handed to the DELETE worker.
            items.remove((AMsg)msg.obj);
            myAdapter.notifyDataSetChanged();
        } else if(msg.what == -6) {
            Toast.makeText(this, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
        } else if(msg.what == 9) progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a fresh adapter over items on every history load, both from onCreate and from each
     * onRestart reload.
     */
    private void putStartMsgsAndSetAdapter() {
        myAdapter = new MyAdapter(this,items);
        ListView lv = (ListView)findViewById(R.id.list);
        lv.setCacheColorHint(0);   // to avoid flickering in the listview when scrolling
        lv.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);	// 이걸 쓰면 새로 list 를 추가했을 때 listview 가 스크롤이 된다
        lv.setDividerHeight(0);
        // Together with the always-scroll transcript mode, this keeps the newest row at the bottom
        // and in view as rows are added.
        lv.setStackFromBottom(true);
        lv.setAdapter(myAdapter);
        // Hides the keyboard once the history is on screen.
        imm.hideSoftInputFromWindow(eInputMsg.getWindowToken(), 0);
    }

	/**
	 * One listener serves the back, send and image buttons, switching on the view id.
	 */
	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				finishHow();
				break;
			case R.id.btnSend:
				sendMsg();
				break;
			case R.id.btnImage:
					Intent intent = new Intent(context, TakeImage.class);
					// Names the photo file under external storage that onActivityResult reads back
					// later.
					intent.putExtra("tempPhoto","/VisitTagPhoto.jpg");
					startActivityForResult(intent, RESULT_TAKE_PHOTO);
			break;
			}
		}
	};

    /**
     * Request code 0 is used for the photo capture and matched again in onActivityResult.
     */
    private final int RESULT_TAKE_PHOTO = 0;
    /**
     * Absolute path of the captured photo. It is meaningful only while bImageAttached is true.
     */
    String attachedImageUrl = "";
    boolean bImageAttached;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
        case RESULT_TAKE_PHOTO:
            // Resets first, so a cancelled capture or an unreadable file leaves no attachment.
            bImageAttached = false;
            if (resultCode == RESULT_OK) {
                attachedImageUrl = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VisitTagPhoto.jpg";
                FileInputStream inPhoto = null;
                try {
                    // The stream is opened only to prove the file can be read, and it is closed
                    // right after.
                    inPhoto = new FileInputStream(attachedImageUrl);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (inPhoto != null) {
                    try { inPhoto.close(); } catch (IOException e) { e.printStackTrace(); }
                    MemoryCacheUtils.removeFromCache("file://" + attachedImageUrl, ImageLoader.getInstance().getMemoryCache());
                    DiskCacheUtils.removeFromCache("file://" + attachedImageUrl, ImageLoader.getInstance().getDiskCache());
                    ImageLoader.getInstance().displayImage("file://" + attachedImageUrl, (ImageView) findViewById(R.id.btnImage));
                    // Set only when the file opened, and read later by sendMsg and the SENDMSG
                    // worker.
                    bImageAttached = true;
                }
            }
            break;
		}
    }

	private void sendMsg() {
        imm.hideSoftInputFromWindow(eInputMsg.getWindowToken(), 0);
		String s = eInputMsg.getText().toString().trim();
        // Nothing is sent when the trimmed text is empty and no image is attached. The input is
        // just cleared.
        if(!bImageAttached && s.length() < 1) {
            eInputMsg.setText("");
        } else {
            if(s.length() > 0 &&  s.substring(0,1).equals("\n") ) s = s.substring(1);
            // An image-only send carries a single space as its text. For example, a photo with a
            // blank input sends " ".
            if(s.length() < 1) s = " ";
            progressBar.setVisibility(View.VISIBLE);
            aSendMsg = new AMsg();
            // An empty date makes getView hide the date bar for this row.
            aSendMsg.date = "";
            aSendMsg.time = SimpleJava.getTimeFormed();
            aSendMsg.receiverId = partnerId;
            aSendMsg.message = s;
            if(bImageAttached) aSendMsg.imageUrl = "file://" + attachedImageUrl;
            aSendMsg.isMe = true;
            progressBar.setVisibility(View.VISIBLE);
            // The worker reads aSendMsg and bImageAttached from the fields, so both must be set
            // before start().
            new MyThread("SENDMSG").start();
        }
	}

    @Override
       protected void onStop() {
           super.onStop();
           MyApplication.chatWithWho = "";
       }

    /**
     * Set to false just before a row opens WebImage or a browser, so returning from there skips
     * the reload. It is set back to true after each restart, so any other return reloads the
     * history.
     */
    boolean bRestart = true;
    @Override
    protected void onRestart() {
        super.onRestart();
        MyApplication.chatWithWho = partnerId;
        if(bRestart) {
            progressBar.setVisibility(View.VISIBLE);
            // Reloads the whole history, which also picks up messages that arrived while the
            // screen was stopped.
            new MyThread("START").start();
        }
        bRestart = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is live only between onResume and onPause. Each registration is matched by
        // the unregister in onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alnedor.visittag.TELMSG");
        registerReceiver(arriveMsgBR, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(arriveMsgBR);
    }

    /**
     * Handles only broadcasts whose "sid" extra equals partnerId. It builds an AMsg from the
     * extras and passes it through a REFRESH worker, so it is appended on the main thread.
     */
    BroadcastReceiver arriveMsgBR = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            if(i.getAction().equals("com.alnedor.visittag.TELMSG")) {
                String sid = i.getStringExtra("sid");
                if(sid.equals(partnerId)) {
                    aReceivedMsg = new AMsg();
                    aReceivedMsg.senderId = sid;
                    aReceivedMsg.isMe = false;
                    aReceivedMsg.message = i.getStringExtra("message");
                    aReceivedMsg.imageUrl = i.getStringExtra("file");
                    // The raw date and time extras are reformatted for display by SimpleJava.
                    aReceivedMsg.date = SimpleJava.formatDate(i.getStringExtra("date"));
                    aReceivedMsg.time = SimpleJava.formatTime(i.getStringExtra("time"));
                    progressBar.setVisibility(View.VISIBLE);
                    new MyThread("REFRESH", aReceivedMsg).start();
                }
            }
        }
    };

    /**
     * Each instance runs one command. Server calls return a String array in which [0] is "true" on
     * success and [1] holds the error key forwarded to the handler.
     */
    class MyThread extends Thread {
        String[] bResults;
        String what;
        AMsg aTargetMsg;
        Message msg;

        MyThread(String what) {
            this.what = what;
        }

        MyThread(String what, AMsg aMsg) {
            this.what = what;
            this.aTargetMsg = aMsg;
        }

        @Override
        public void run() {
            if (what.equals("START")) {
                // Logs in again first, using saved preferences, only when opened through the
                // WHERE_FROM_GCM path with no session yet.
                if(whereFrom == MyPreferences.WHERE_FROM_GCM && MyApplication.SESSION_ID == null) {
                    AUser me = new AUser();
                    me.gcmId = myPreferences.getString("registration_id", "");
                    me.id = myPreferences.getString("PREF_USER_ID", "");
                    me.password =  myPreferences.getString("PREF_PASSWORD", "");
                    bResults = me.login(context);
                    if(!bResults[0].equals("true")) {
                        myHandler.sendEmptyMessage(9);	// progressBar 없앰
                        myHandler.sendEmptyMessage(-11);    // 최종으로 강제 종료
                        // Returns early, so the final what 9 below is skipped; it was already
                        // posted above.
                        return;
                    }
                }
                // Shows the title before the history fetch starts.
                myHandler.sendEmptyMessage(2);
                ArrayList<AMsg> got = new ArrayList<AMsg>();
                // getChats fills got, which reaches the main thread as what 1.
                bResults = aMsg.getChats(MyApplication.SESSION_ID, partnerId, got);
                if(bResults[0].equals("true")) myHandler.sendMessage(myHandler.obtainMessage(1, got));
                else {
                    msg = new Message();
                    msg.what=-1;
                    msg.obj = bResults[1];
                    myHandler.sendMessage(msg);
                }
            } else if(what.equals("SENDMSG")) {
                // Sends to a one-element recipient array holding partnerId. bImageAttached tells
                // the call whether an image goes with the message.
                bResults = aSendMsg.sendThisToPartners(MyApplication.SESSION_ID, new String[] { partnerId }, bImageAttached);
                if(bResults[0].equals("true")) myHandler.sendEmptyMessage(4);
                else {
                    msg = new Message();
                    msg.what=-4;
                    msg.obj = bResults[1];
                    myHandler.sendMessage(msg);
                }
            } else if(what.equals("REFRESH")) myHandler.sendMessage(myHandler.obtainMessage(5, aTargetMsg));
            else if(what.equals("DELETE")) {
                // Deletes on the server using the current session. The row is removed only after
                // success.
                bResults = aTargetMsg.deleteThis(MyApplication.SESSION_ID);
                if(bResults[0].equals("true")) {
                    msg = new Message();
                    msg.what=6;
                    msg.obj = aTargetMsg;
                    myHandler.sendMessage(msg);
                } else {
                    msg = new Message();
                    msg.what=-6;
                    msg.obj = bResults[1];
                    myHandler.sendMessage(msg);
                }
            }
            // Posted by every command, so the progress bar is always hidden when a worker
            // finishes.
            myHandler.sendEmptyMessage(9);	// progressBar 없애줌
        }
    }

    /**
     * Two view types, 0 for rows where isMe is true on the right layout and 1 for partner rows on
     * the left, so a recycled view is only reused for the same side.
     */
    class MyAdapter extends BaseAdapter {
        Context context;
        LayoutInflater Inflater;
        ArrayList<AMsg> items;
        /**
         * optionsThumb scales EXACTLY for the partner avatar, while options is used for the images
         * inside messages.
         */
        private DisplayImageOptions options, optionsThumb;
        private ImageLoadingListener animateFirstListener = new UilAnimation(500);
        ViewHolder holder;

        public MyAdapter( Context context, ArrayList<AMsg> list) {
            items = list;
            this.context = context;
            Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            optionsThumb = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.noimg_small)
                    .showImageOnFail(R.drawable.noimg_small)                     //로드에 실패했을 때 보여줄 이미지:
                    .cacheInMemory(true)                                                // 캐쉬: 메모리
                    .cacheOnDisk(true)                                                    //캐쉬: 디스크
                    .considerExifParams(true)                                      // to chk orientation for rotation
                    .imageScaleType(ImageScaleType.EXACTLY)              // 이미지 사이즈에 맞춰서 스케일링
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.noimg_small)
                    .showImageOnFail(R.drawable.noimg_small)                     //로드에 실패했을 때 보여줄 이미지:
                    .cacheInMemory(true)                                                // 캐쉬: 메모리
                    .cacheOnDisk(true)                                                    //캐쉬: 디스크
                    .considerExifParams(true)                                      // to chk orientation for rotation
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
         }

        public Context getContext() {
            return context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AMsg getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is its position.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).isMe ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Caches the row's child views in the view tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView tvName;
            View layoutDate;
            TextView tvDate;
            TextView tvMessage;
            TextView tvTime;
            ImageView ivThumb;
            ImageView ivImage;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AMsg ti = items.get(position);
            if(convertView == null) {
                int res;
                if(getItemViewType(position) == 0) res = R.layout.row_chat_right;
                else res = R.layout.row_chat_left;
                convertView = Inflater.inflate(res, null);
                holder = new ViewHolder();
                holder.tvName = (TextView)  convertView.findViewById(R.id.name);
                holder.tvDate = (TextView)  convertView.findViewById(R.id.date);
                holder.layoutDate = convertView.findViewById(R.id.layoutDate);
                holder.tvMessage = (TextView)  convertView.findViewById(R.id.message);
                holder.tvTime = (TextView)  convertView.findViewById(R.id.time);
                holder.ivThumb = (ImageView)  convertView.findViewById(R.id.photo);
                holder.ivImage = (ImageView)  convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else holder = (ViewHolder)convertView.getTag();

            // An empty date hides the date bar with INVISIBLE, which keeps its space. Sent
            // messages always have an empty date.
            if(ti.date.equals("")) {
                holder.layoutDate.setVisibility(View.INVISIBLE);
            } else {
                holder.layoutDate.setVisibility(View.VISIBLE);
                holder.tvDate.setText(ti.date);
            }
            holder.tvMessage.setText(ti.message);

            // Only partner rows set the name and the thumbnail from MyApplication.partnerThumbUrl.
            // Right-side rows keep those views as inflated.
            if(!ti.isMe) {
                holder.tvName.setText( partnerName == null ? partnerId : partnerName);
                ImageLoader.getInstance().displayImage(MyApplication.partnerThumbUrl, holder.ivThumb, optionsThumb);
            }
            holder.tvTime.setText(ti.time);

            // A null or empty imageUrl hides the image view with GONE, so it takes no space.
            if(ti.imageUrl != null && ti.imageUrl.length() > 0) {
                holder.ivImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(ti.imageUrl, holder.ivImage, options, animateFirstListener);
            } else holder.ivImage.setVisibility(View.GONE);

            // Listeners are rebuilt on every getView call, so a recycled row always acts on its
            // current message. A click opens WebImage with a one-element URL array starting at
            // index 0, using the message text as the title.
            holder.ivImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Chat.this, WebImage.class);
                    intent.putExtra("index", 0);
                    intent.putExtra("urls", new String[] {ti.imageUrl});
                    intent.putExtra("title", ti.message);
                    bRestart = false;
                    startActivity(intent);
                }
            });

            // open the first http:// link in the message
            holder.tvMessage.setOnClickListener(new View.OnClickListener() {
                String url;
                boolean bUrl = false;
                public void onClick(View v) {
                    if(ti.message != null && ti.message.contains("http://")) {
                        bUrl = false;
                        String[]  ss = ti.message.split("\n");
                        for(int i=0; i<ss.length; i++) {
                            String[]  sss = ss[i].split(" ");
                            for(int j=0; j<sss.length; j++) {
                                if(sss[j].startsWith("http://")) {
                                    url = sss[j];
                                    bUrl = true;
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                                    webIntent.setData(Uri.parse(url));
                                    bRestart = false;
                                    startActivity(webIntent);
                                    break;
                                }
                            }
                            if(bUrl) break;
                        }
                    }
                }
            });

            // A long press asks for confirmation before deleting the message.
            holder.tvMessage.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    LinearLayout linear = (LinearLayout) View.inflate(Chat.this, R.layout.input_two_btn, null);
                    ((TextView)linear.findViewById(R.id.title)).setText("\uc0ad\uc81c \ud655\uc778");
                    ((TextView)linear.findViewById(R.id.msg)).setText(ti.message);
                    ((TextView)linear.findViewById(R.id.btnLeft)).setText("\uc0ad\uc81c");
                    ((TextView)linear.findViewById(R.id.btnRight)).setText("\ucde8\uc18c");
                    linear.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            // Only messages with a boxIndex can be deleted. Messages added in this
                            // session as sent or received rows are given no boxIndex in this
                            // class, so they fall to the toast until the history is reloaded.
                            if (ti.boxIndex != null  &&  ti.boxIndex.length() >= 1) {
                                progressBar.setVisibility(View.VISIBLE);
                                new MyThread("DELETE", ti).start();
                            } else Toast.makeText(Chat.this, "\ub300\ud654\uc911\uc778 \uba54\uc2dc\uc9c0\ub294 \uc0ad\uc81c\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    linear.findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    // The dialog is kept in the alertDialog field so both button listeners can
                    // dismiss it.
                    diagBuilder = new AlertDialog.Builder(Chat.this);
                    diagBuilder.setView(linear).setCancelable(true);
                    alertDialog = diagBuilder.create();
                    alertDialog.show();
                    // Returning true consumes the long press, so the short-click link handler does
                    // not also fire.
                    return true;
                }
            });
            return convertView;
        }
	}

    /**
     * When opened through the WHERE_FROM_GCM path, brings MainActivity forward with CLEAR_TOP and
     * tags it with WHERE_FROM_CHAT before finishing. Otherwise it only finishes.
     */
    void finishHow() {
        if(whereFrom == MyPreferences.WHERE_FROM_GCM) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("whereFrom", MyPreferences.WHERE_FROM_CHAT);
            startActivity(intent);
        }
        finish();
    }

    /**
     * The back key goes through finishHow, so the GCM path also reopens MainActivity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishHow();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Being static and holding the activity through a WeakReference, the handler does not keep a
     * finished Chat alive. Messages that arrive after the activity is collected are dropped.
     */
    static class MyHandler extends Handler {
        private final WeakReference<Chat> outerClass;

        MyHandler(Chat outerClass) {
            this.outerClass = new WeakReference<Chat>(outerClass);
        }

        @Override
        public void handleMessage(Message msg) {
            Chat outerClass = this.outerClass.get();
            if (outerClass != null) outerClass.handleMessage(msg);
        }
    }

}
