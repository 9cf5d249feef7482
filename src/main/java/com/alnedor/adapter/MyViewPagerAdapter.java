/*
 * Supplies the main screen's pages to a ViewPager through a FragmentPagerAdapter. Positions 0 to 4
 * map to the home, member, favorite, chats and log fragments, each created by its own newInstance
 * with the stored context and the position. The page count comes from MainActivity.NUM_OF_VIEW.
 */
package com.alnedor.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alnedor.visittag.FragmentChats;
import com.alnedor.visittag.FragmentFavorite;
import com.alnedor.visittag.FragmentHome;
import com.alnedor.visittag.FragmentLog;
import com.alnedor.visittag.FragmentMember;
import com.alnedor.visittag.MainActivity;

public class MyViewPagerAdapter extends FragmentPagerAdapter
{
	Context context;

	public MyViewPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
        this.context = context;
	}

	@Override
	public Fragment getItem(int position) {
        // Any position outside 0 to 4 returns this blank Fragment, so if NUM_OF_VIEW were larger
        // than 5 the extra pages would be empty.
        Fragment f = new Fragment();
        switch (position)
        {

            case 0:
                f = FragmentHome.newInstance(context, position);
				break;
            case 1:
				f = FragmentMember.newInstance(context, position);
                break;
            case 2:
                f = FragmentFavorite.newInstance(context, position);
                break;
            case 3:
				f = FragmentChats.newInstance(context, position);
                break;
			case 4:
				f = FragmentLog.newInstance(context, position);
				break;
		}
 		return f;
	}

	@Override
	public int getCount() {
		// This count must stay in step with the cases in getItem, since each page index up to the
		// count is passed to that switch.
		return MainActivity.NUM_OF_VIEW;
	}
}
