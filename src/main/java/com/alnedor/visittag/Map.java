/*
 * Shows institutes as clustered markers on a Google map, filtered by a search word, a mine name or
 * a category. The filters come from the intent extras and from two dropdown popups. On each resume
 * the map and location client are set up and connected; the first onConnected picks a start
 * position and runs a GET_ME worker. The worker's message 1 loads institutes, either the list left
 * in MyApplication.institutes or a server query, and rebuilds the cluster manager. Message 4 then
 * swaps in the result and re-clusters. Worker threads touch the UI only through myHandler, and
 * location fixes write MyApplication.latitude/longitude and set bModified, which makes leaving the
 * screen return RESULT_OK.
 */
package com.alnedor.visittag;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.adapter.CategoryAdapter;
import com.alnedor.adapter.MineAdapter;
import com.alnedor.adapter.MultiDrawable;
import com.alnedor.bean.ACategory;
import com.alnedor.bean.AInstitute;
import com.alnedor.bean.AMine;
import com.alnedor.bean.AUser;
import com.alnedor.bean.MyItem;
import com.alnedor.common.MyPreferences;
import com.alnedor.net.Server;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for location client connection, location fixes, the map's my-location
 * button and every cluster and cluster-item click, so all these callbacks land on this activity.
 */
public class Map extends FragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMyLocationButtonClickListener ,
ClusterManager.OnClusterClickListener<MyItem>, ClusterManager.OnClusterInfoWindowClickListener<MyItem>, ClusterManager.OnClusterItemClickListener<MyItem>, ClusterManager.OnClusterItemInfoWindowClickListener<MyItem> {

	private GoogleMap mMap;
	private PopupWindow pwMine;
	private PopupWindow pwCategory;
	private PopupWindow pwCluster;
	private View vMine;
	private View vCategory;
	private View vCluster;
	private LocationClient mLocationClient;
	/**
	 * Shared by every instance and passed to each requestLocationUpdates call: a high-accuracy fix
	 * about every 5000 ms, accepting others as often as every 16 ms.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000)         // 5 seconds
			.setFastestInterval(16)    // 16ms = 60fps
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	/**
	 * Stays null until a fix, the last known location or the stored coordinates supply a position;
	 * camera moves and the my-location reload are skipped while it is null.
	 */
	LatLng lastLatLng;

	private final String TAG = this.getClass().getSimpleName() ; 
	MyPreferences myPreferences;
	int SCREEN_WIDTH;
	int SCREEN_HEIGHT;
	Context context;
	ProgressBar progressBar;
	AUser me = new AUser();
	AInstitute aInstitute = new AInstitute();
	ArrayList<AInstitute> institutes = new ArrayList<AInstitute>();
	/**
	 * The category popup maps a clicked row position to an entry of this array.
	 */
	ACategory[] categories = ACategory.getCategories();

	private ClusterManager<MyItem> mClusterManager;

	/**
	 * Static, so it is fetched once and then reused by later instances of the activity.
	 */
	static LocationManager locationManager;

	boolean bGuest = false;

	/**
	 * Set from the intent and then to "searchMine" or "searchCategory" by the popups; it is passed
	 * to getMyInstitutes along with the other three filter fields.
	 */
	String whichAction;
	String searchWord;
	String whichMine;
	String whichCategory;

	/**
	 * Created on the main thread, so worker messages are handled on the UI thread. Message codes:
	 * 1 means the user check passed, -3 means no user, 4 carries a loaded list, -4 carries an
	 * error code, and 9 ends a worker run.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what==1) {
				progressBar.setVisibility(View.VISIBLE);
				// A list already present in MyApplication.institutes is used in place of a server
				// query.
				if (MyApplication.institutes != null) new MyThread("GET_SEARCHED_INSTITUTES").start();
				else new MyThread("GET_INSTITUTES").start();
				// Runs before message 4 from the new thread can be handled, because that message
				// queues behind this one, so updateItems finds a new cluster manager.
				setUpClusterer();
			} else if(msg.what==-3){
				Toast.makeText(context, "DB 문제, 다시 시작하세요.", Toast.LENGTH_SHORT).show();
				finish();				
			} else if(msg.what==4){
				institutes.clear();
				// The list is the worker's own got list, copied so institutes keeps its identity
				// for the click lookups.
				institutes.addAll((ArrayList<AInstitute>) msg.obj);
				Toast.makeText(context, "명칭 수: "+institutes.size(), Toast.LENGTH_SHORT).show();
				// Only a non-empty search word replaces the mine button's label.
				if (whichAction.equals("searchWord") && searchWord.length()>0) ((TextView) findViewById(R.id.btnMine)).setText(searchWord);
				updateItems();
			} else if(msg.what==-4){
				Toast.makeText(context, Server.getMsgText((String) msg.obj), Toast.LENGTH_SHORT).show();
			} else if(msg.what==9){
				// Sent at the end of every worker run, after that run's own message, so the bar is
				// hidden once that message has been handled.
				progressBar.setVisibility(View.INVISIBLE);
			}
		};
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=getApplicationContext();
		setContentView(R.layout.activity_map);		

		myPreferences = new MyPreferences(context);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The pixel sizes must be read before setMineBtn and setCategoryBtn, which size their
		// popups from them.
		SCREEN_WIDTH = displaymetrics.widthPixels;
		SCREEN_HEIGHT = displaymetrics.heightPixels;

		Intent intent = getIntent();
		whichAction = intent.getStringExtra("whichAction");
		searchWord = intent.getStringExtra("searchWord");
		whichMine = intent.getStringExtra("whichMine");
		whichCategory = intent.getStringExtra("whichCategory");

		findViewById(R.id.btnMine).setOnClickListener(btnListener);
		findViewById(R.id.btnCategory).setOnClickListener(btnListener);
		findViewById(R.id.btnBack).setOnClickListener(btnListener);		

		setMineBtn();
		setCategoryBtn();

		checkIfLocationSetting();

		// Assigned last; the popup clicks and the handler that use it run only after onCreate
		// returns.
		progressBar = (ProgressBar) findViewById(R.id.progcircle);
	}

	void checkIfLocationSetting() {
		if (locationManager == null) locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The dialog appears only when both the network and GPS providers are off; with either one
		// on, nothing is shown.
		if (!locationManager.isProviderEnabled (LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER)) {
			new AlertDialog.Builder(this)
			.setMessage("위치정보 제공 설정이 안되어 있습니다.\n설정 후 내위치 버튼을 터치하세요.")
			.setPositiveButton("설정", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					// This action string opens the system location settings screen; the map is not
					// refreshed on return, and the dialog text points the user to the my-location
					// button.
					Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");

					startActivity(intent);
				}
			})
			.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
				}
			})
			.setCancelable(true)
			.show();
		}
	}

	@Override
	public void onBackPressed() {
		// The caller is told only when the stored coordinates were changed here.
		if (bModified) setResult(RESULT_OK, new Intent());
		finish();
	}

	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnMine:
				// Shifts the popup left of the button. With a width of 1080 and a height of 1920:
				// (int)(-324.0)+(int)(86.4) = -238 px across and (int)(-19.2) = -19 px down.
				pwMine.showAsDropDown(findViewById(v.getId()), (int) (SCREEN_WIDTH * -1 * 0.3)+(int)(SCREEN_WIDTH * 0.08), (int) (SCREEN_HEIGHT * -1 * 0.01));
				break;
			case R.id.btnCategory:
				pwCategory.showAsDropDown(findViewById(v.getId()), (int) (SCREEN_WIDTH * -1 * 0.3)+(int)(SCREEN_WIDTH * 0.08), (int) (SCREEN_HEIGHT * -1 * 0.01));
				break;
			case R.id.btnBack:
				// Same result rule as onBackPressed.
				if (bModified) setResult(RESULT_OK, new Intent());
				finish();
				break;
			}
		}
	};

	/**
	 * Builds the mine popup once, 30% of the screen wide, focusable and closed by outside touches.
	 * A row click changes only whichMine and the action; searchWord and whichCategory are still
	 * sent to the server.
	 */
	void setMineBtn(){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    	
		vMine = inflater.inflate(R.layout.popup_setup_item, null);
		pwMine = new PopupWindow(vMine, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		pwMine.setWidth((int)(SCREEN_WIDTH * 0.3));
		pwMine.setAnimationStyle(-1);
		pwMine.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_transparent));
		pwMine.setOutsideTouchable(true);
		MineAdapter mineAdapter = new MineAdapter(context, R.layout.row_redtext, AMine.getMineNames());
		ListView lvMine = (ListView) vMine.findViewById(R.id.list);
		lvMine.setAdapter(mineAdapter);
		lvMine.setCacheColorHint(0);
		lvMine.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position indexes a fresh call to AMine.getMineNames(), the same source
				// given to the adapter.
				whichMine = AMine.getMineNames()[position];
				((TextView) findViewById(R.id.btnMine)).setText(whichMine);
				whichAction = "searchMine";
				progressBar.setVisibility(View.VISIBLE);						
				// The result reaches the map through message 4 and updateItems.
				new MyThread("GET_INSTITUTES").start();		

				pwMine.dismiss();
			}
		});
	}

	void setCategoryBtn(){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    	
		vCategory = inflater.inflate(R.layout.popup_setup_item, null);
		pwCategory = new PopupWindow(vCategory, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// Category rows get 80% of the screen width, wider than the 30% mine list.
		pwCategory.setWidth((int)(SCREEN_WIDTH * 0.8));
		pwCategory.setAnimationStyle(-1);
		pwCategory.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_transparent));
		pwCategory.setOutsideTouchable(true);
		CategoryAdapter categoryAdapter = new CategoryAdapter(context, R.layout.row_category, ACategory.getCategories());
		ListView lvCategory = (ListView) vCategory.findViewById(R.id.list);
		lvCategory.setAdapter(categoryAdapter);
		lvCategory.setCacheColorHint(0);
		lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				whichCategory = categories[position].code;
				// Code "00" clears the category filter to an empty string and keeps the full name
				// on the button; any other entry shows only the text before '(', so "X (Y)"
				// becomes "X ".
				if (whichCategory.equals("00")) {
					whichCategory = "";
					((TextView) findViewById(R.id.btnCategory)).setText(categories[position].name);
				} else ((TextView) findViewById(R.id.btnCategory)).setText(categories[position].name.substring(0, categories[position].name.indexOf('(')));
				whichAction = "searchCategory";
				progressBar.setVisibility(View.VISIBLE);						
				new MyThread("GET_INSTITUTES").start();		

				pwCategory.dismiss();
			}
		});
	}

	/**
	 * Builds a new popup on each call; names and ids are parallel arrays, so row position p names
	 * ids[p].
	 */
	void setPopCluster(final String[] names, final String[] ids){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    	
		vCluster = inflater.inflate(R.layout.popup_search_item, null);
		pwCluster = new PopupWindow(vCluster, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		pwCluster.setWidth((int)(SCREEN_WIDTH * 0.5));
		pwCluster.setAnimationStyle(-1);
		pwCluster.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_transparent));
		pwCluster.setOutsideTouchable(true);
		MineAdapter clusterAdapter = new MineAdapter(context, R.layout.row_mine, names);
		ListView lvCluster = (ListView) vCluster.findViewById(R.id.list);
		lvCluster.setAdapter(clusterAdapter);
		lvCluster.setCacheColorHint(0);
		lvCluster.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context, DetailInstitute.class);
				
				// A linear search by index; if no institute matches, no screen opens, but the
				// popup is still dismissed.
				for (AInstitute a: institutes) {
					if(a.index.equals(ids[position])) {
						intent.putExtra("place_id", a.place_id);
						intent.putExtra("instituteId", a.index);
						intent.putExtra("distance", a.distance);

						intent.putExtra("membership", a.bMembership);
						intent.putExtra("favorite", a.bFavorite);
						startActivity(intent);
						break;
					}
				}

				pwCluster.dismiss();
			}
		});
	}

	private void setUpClusterer() {
		// Clears all markers, including those of any earlier cluster manager, and opens at zoom 14
		// when a position is known.
		mMap.clear();
		if (lastLatLng!=null) mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 14));

		// Initialize the manager with the context and the map.
		// (Activity extends context, so we can pass 'this' in the constructor.)
		mClusterManager = new ClusterManager<MyItem>(this, mMap);

		// The renderer's constructor reads mMap and mClusterManager, so it must be created after
		// the manager is assigned.
		mClusterManager.setRenderer(new MyItemRenderer());
		
		// Point the map's listeners at the listeners implemented by the cluster
		// manager.
		mMap.setOnCameraChangeListener(mClusterManager);
		mMap.setOnMarkerClickListener(mClusterManager);
		mMap.setOnInfoWindowClickListener(mClusterManager);
		
		mClusterManager.setOnClusterClickListener(this);
		mClusterManager.setOnClusterInfoWindowClickListener(this);
		mClusterManager.setOnClusterItemClickListener(this);
		mClusterManager.setOnClusterItemInfoWindowClickListener(this);
	}

	private void updateItems() {
		// The old items are dropped first, so repeated loads replace markers rather than add to
		// them.
		mClusterManager.clearItems();
		MyItem aItem;
		
		for (AInstitute a: institutes) {
			aItem = new MyItem(a.latLng, a.name, ACategory.getIdByCode(a.category), a.index);
			if (aItem!=null) mClusterManager.addItem(aItem);
		}
		// Added items are not drawn until cluster() is called.
		mClusterManager.cluster();		
	}
	
	@Override
	public boolean onClusterClick(Cluster<MyItem> cluster) {
		// Centres the cluster without changing the zoom, then lists its members in a popup.
		mMap.moveCamera(CameraUpdateFactory.newLatLng(cluster.getPosition()));
		String[] names = new String[cluster.getSize()];
		String[] ids = new String[names.length];
		int i=0;
		for (MyItem myItem: cluster.getItems()){
			names[i]=myItem.name;
			ids[i++]=myItem.instituteId;
		}
		setPopCluster(names, ids);

		// The popup opens one second later, after the camera move. The progress bar view serves
		// only as an anchor window; Gravity.CENTER with offsets 0,0 centres it on screen.
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pwCluster.showAtLocation((View) findViewById(R.id.progcircle), Gravity.CENTER, 0, 0);				
			}
		}, 1000);
		// True consumes the click, so the map's default marker handling does not run for clusters.
		return true;
	}
	@Override
	public void onClusterInfoWindowClick(Cluster<MyItem> cluster) {
		Toast.makeText(this, "onClusterInfoWindowClick", Toast.LENGTH_SHORT).show();
	}
	@Override
	public boolean onClusterItemClick(MyItem item) {
		// False lets the default marker behaviour run, which opens the info window titled with the
		// item name.
		return false;
	}
	@Override
	public void onClusterItemInfoWindowClick(MyItem item) {
		// Uses the same institute lookup and extras as the cluster popup rows.
		for (AInstitute a: institutes) {
			if(a.index.equals(item.instituteId)) {
				Intent intent = new Intent(context, DetailInstitute.class);

				intent.putExtra("place_id", a.place_id);
				intent.putExtra("instituteId", a.index);
				intent.putExtra("distance", a.distance);

				intent.putExtra("membership", a.bMembership);
				intent.putExtra("favorite", a.bFavorite);
				startActivity(intent);
				break;
			}
		}
	}


	@Override
	protected void onResume() {		
		super.onResume();
		// Both setups are lazy, but connect() runs on every resume; onPause disconnects, so
		// location updates stop while the activity is paused.
		setUpMapIfNeeded();		
		setUpLocationClientIfNeeded();
		mLocationClient.connect();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
	}

	/**
	 * Sets up the location client if it is not already created.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(
					context,
					this,  // ConnectionCallbacks
					this); // OnConnectionFailedListener
		}
	}

	boolean bModified = false;

	@Override
	public void onLocationChanged(Location location) {		
		// Each fix only records the position and flags it as changed; the camera is not moved
		// here.
		lastLatLng = new LatLng(location.getLatitude(), location.getLongitude()); 
		MyApplication.latitude = location.getLatitude();
		MyApplication.longitude = location.getLongitude();
		bModified = true;
	}

	/** Implementation of {@link GooglePlayServicesClient.ConnectionCallbacks}. */
	@Override
	public void onConnected(Bundle connectionHint) {		
		// A new request is made on every connection, because disconnect in onPause ends the
		// previous one.
		mLocationClient.requestLocationUpdates(REQUEST, this);  // LocationListener

		// Only the first connection, while lastLatLng is still null, chooses a start point and
		// loads data. Later resumes keep the current markers.
		if (lastLatLng == null) { // 못구했거나 이전 수행을 못 얻었으면 최근 것을 구한다.
			Location location = mLocationClient.getLastLocation();
			if (location!=null) {
				lastLatLng = new LatLng(location.getLatitude(), location.getLongitude()); 
				MyApplication.latitude = location.getLatitude();
				MyApplication.longitude = location.getLongitude();
				bModified = true;
			} 
			else if (MyApplication.latitude != -999) {
				lastLatLng = new LatLng(MyApplication.latitude, MyApplication.longitude);
			}

			// Zoom 17 is used here; setUpClusterer later moves the camera to zoom 14 when message
			// 1 arrives.
			if (lastLatLng!=null) mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 17)); // move the map to this point

			else mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
				}
			});

			progressBar.setVisibility(View.VISIBLE);
			// Data loading is chained through the user check; institutes are requested only after
			// message 1.
			new MyThread("GET_ME").start();		
		}

	}


	/** Implementation of {@link GooglePlayServicesClient.ConnectionCallbacks}. */
	@Override
	public void onDisconnected() {
	}



	@Override
	public boolean onMyLocationButtonClick() {
		// Requests updates again, then stores the latest known fix and reloads the institutes
		// through GET_ME.
		mLocationClient.requestLocationUpdates(REQUEST, this);  // LocationListener
		if (lastLatLng!=null) {
			MyApplication.latitude = lastLatLng.latitude;
			MyApplication.longitude = lastLatLng.longitude;
			bModified = true;
			progressBar.setVisibility(View.VISIBLE);
			new MyThread("GET_ME").start();
		}
		// True consumes the click, so the map does not run its own move-to-location step.
		return true;
	}
	/** Implementation of {@link GooglePlayServicesClient.OnConnectionFailedListener}. */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}


	/**
	 * Sets up the map if it has not already been instantiated, enabling the my-location layer
	 * and button. Shows a toast if the map could not be obtained.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
					.getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				// Shows the blue location dot and the button handled by onMyLocationButtonClick.
				mMap.setMyLocationEnabled(true);
				mMap.setOnMyLocationButtonClickListener(this); 
			} else {
				// When getMap returns null, mMap stays null and the setup is tried again on the
				// next resume.
				Toast.makeText(this, "지도 생성 실패!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Draws each single item as a thumbnail marker and each cluster as a collage of up to four
	 * thumbnails with a count; IconGenerator turns an inflated layout into the marker bitmap.
	 */
	private class MyItemRenderer extends DefaultClusterRenderer<MyItem> {
	    private final IconGenerator mIconGenerator = new IconGenerator(getApplicationContext());
	    private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());
	    private final ImageView mImageView;
	    private final ImageView mClusterImageView;
	    /**
	     * The side in pixels of every thumbnail drawn in a cluster icon.
	     */
	    private final int mDimension;

	    public MyItemRenderer() {
	        super(getApplicationContext(), mMap, mClusterManager);

	        View multiProfile = getLayoutInflater().inflate(R.layout.multi_profile, null);
	        mClusterIconGenerator.setContentView(multiProfile);
	        mClusterImageView = (ImageView) multiProfile.findViewById(R.id.image);

	        View profile = getLayoutInflater().inflate(R.layout.single_profile, null);
	        mImageView = (ImageView) profile.findViewById(R.id.image);

	        mDimension = (int) getResources().getDimension(R.dimen.custom_profile_image);
	        mIconGenerator.setContentView(profile);	        
	    }
	    
	    @Override
	    protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
	        // Draw a single item.
	        // Set the info window to show its name.
	        mImageView.setImageResource(item.thumb);
	        // The generator renders its current content view, so the image must be set on the
	        // shared mImageView before makeIcon is called for each item.
	        Bitmap icon = mIconGenerator.makeIcon();
	        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(item.name);
	    }

	    @Override
	    protected void onBeforeClusterRendered(Cluster<MyItem> cluster, MarkerOptions markerOptions) {
	        // Draw multiple items.
	        // Note: this method runs on the UI thread. Don't spend too much time in here.
	        List<Drawable> profilePhotos = new ArrayList<Drawable>(Math.min(4, cluster.getSize()));
	        int width = mDimension;
	        int height = mDimension;

	        for (MyItem p : cluster.getItems()) {
	            // Draw 4 at most.
	            if (profilePhotos.size() == 4) break;
	            // Each member's thumbnail is drawn at mDimension by mDimension pixels; a cluster
	            // of 12 gives four thumbnails and the label "12".
	            Drawable drawable = getResources().getDrawable(p.thumb);
	            drawable.setBounds(0, 0, width, height);
	            profilePhotos.add(drawable);
	        }
	        MultiDrawable multiDrawable = new MultiDrawable(profilePhotos);
	        multiDrawable.setBounds(0, 0, width, height);

	        mClusterImageView.setImageDrawable(multiDrawable);
	        // The cluster image view inside the generator's layout is updated before makeIcon
	        // draws it with the item count as text.
	        Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
	        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
	    }

	    @Override
	    protected boolean shouldRenderAsCluster(Cluster cluster) {
	        // Render as a cluster only when it holds more than one item.
	        return cluster.getSize() > 1;
	    }
	}

	/**
	 * Background worker: checks the stored user, loads institutes and reports to myHandler.
	 */
	class MyThread extends Thread {
		/**
		 * Names the task: "GET_ME", "GET_SEARCHED_INSTITUTES" or "GET_INSTITUTES"; any other value
		 * only sends message 9.
		 */
		String which;
		String[] bResults;
		Message msg;
		/**
		 * Each thread has its own list, so the list passed in message 4 is not shared with other
		 * workers.
		 */
		ArrayList<AInstitute> got = new ArrayList<AInstitute>();
		MyThread(String which){
			this.which = which;
		}

		@Override
		public void run() {
			if (which.equals("GET_ME")) {
				me.id = myPreferences.getString("PREF_USER_ID", "");
				bGuest = myPreferences.getBoolean("PREF_GUEST", false);
				// A guest, or a stored non-empty user id, lets loading continue; otherwise -3
				// shows a toast and closes the activity.
				if (bGuest || !me.id.equals("")) {
					myHandler.sendEmptyMessage(1);
				} else myHandler.sendEmptyMessage(-3);
			} else if(which.equals("GET_SEARCHED_INSTITUTES")) {
				// The index fallback to place_id changes the shared institute. Entries whose
				// latitude is the -999 marker are left off the map.
				for (AInstitute institute:MyApplication.institutes) {
					if (institute.index==null || institute.index.length()<1) institute.index = institute.place_id;
					if (institute.latitude!=-999) got.add(institute);
				}
				// The shared list is cleared after one use, so later loads, such as from the
				// my-location button, go to the server.
				MyApplication.institutes = null;
				myHandler.sendMessage(myHandler.obtainMessage(4, got));
			} else if(which.equals("GET_INSTITUTES")) {
				// getMyInstitutes fills this thread's list, which message 4 puts into institutes.
				// bResults[0] is "true" on success; otherwise bResults[1] is the message code shown
				// by the -4 branch.
				bResults = aInstitute.getMyInstitutes(true, MyApplication.SESSION_ID, whichAction, searchWord, whichMine, whichCategory, got);
				if (bResults[0].equals("true")) {
					myHandler.sendMessage(myHandler.obtainMessage(4, got));
				} else {
					msg = new Message();
					msg.what = -4;
					msg.obj = bResults[1];
    				myHandler.sendMessage(msg);
				}
			}			
			// Sent after every branch, including GET_ME, so the progress bar hide request follows
			// the branch's own message.
			myHandler.sendEmptyMessage(9);
		}	
	}
}
