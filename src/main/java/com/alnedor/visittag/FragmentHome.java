/*
 * Home page with a search box. The search button trims the entered text and then either asks for a
 * name or opens SearchResult with it. The guest flag is read, but both of its branches attach the
 * same listener.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.common.MyPreferences;

public class FragmentHome extends Fragment {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Static, so it is shared by every instance of this class.
	 */
	static Context context;
	static int page;
	
	MyPreferences myPreferences;
	Activity mainActivity;
	ViewGroup vPage;

	boolean bGuest = false;
	
	public static Fragment newInstance(Context ctx, int pageIndex) {
		context = ctx;
		page = pageIndex;
		FragmentHome f = new FragmentHome();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity().getApplicationContext(); // newInstance is not called when the system recreates this page
		vPage = (ViewGroup)inflater.inflate(R.layout.fragment_home, null);
		myPreferences = new MyPreferences(context);
		mainActivity = getActivity();

		bGuest = myPreferences.getBoolean("PREF_GUEST", false);
		
		if(bGuest) {
			vPage.findViewById(R.id.btnSearch).setOnClickListener(btnListener);
		}
		else {
			vPage.findViewById(R.id.btnSearch).setOnClickListener(btnListener);		
		}
		return vPage;
	}

    View.OnClickListener btnListener = new View.OnClickListener() {
    	Intent intent; 
		public void onClick(View v) {
			int vId = v.getId();
			switch(vId) {
			case  R.id.btnSearch:
				String searchWord = ((TextView)vPage.findViewById(R.id.searchWord)).getText().toString().trim();
				// An empty or whitespace-only entry has length 0 after trim and only shows a
				// toast.
				if(searchWord.length()<1) {
					Toast.makeText(context, "검색할 명칭을 입력하세요.", Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent(context, SearchResult.class);
					// Only the trimmed text is passed, under the "searchWord" extra.
					intent.putExtra("searchWord", searchWord);
					startActivity(intent);
				}
				break;
			}
		}
	};
}
