/*
 * Supplies the two tabs of a pager, favorites at index 0 and previous bookings at index 1, each
 * created with the same user under the argument key "user".
 */
package se.renratec.taxi.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import se.renratec.taxi.FavoritesFragment;
import se.renratec.taxi.PreviousBookingsFragment;
import se.renratec.taxi.model.User;

public class ShortcutsTabsAdapter extends FragmentPagerAdapter {
	 
	private User user;
	
    public ShortcutsTabsAdapter(FragmentManager fm, User user) {
        super(fm);
        this.user = user;
    }
 
    @Override
    public Fragment getItem(int index) {
    	Fragment fragment = null;
    	// PreviousBookingsFragment reads this key in onCreateView when it has no saved state.
    	Bundle bundle = new Bundle();
		bundle.putSerializable("user", user);
		
        switch (index) {
        case 0:
        	fragment = new FavoritesFragment();
        	fragment.setArguments(bundle);
        	break;
        case 1:
        	fragment = new PreviousBookingsFragment();
        	fragment.setArguments(bundle);
        	break;
        }
        return fragment;
    }
 
    @Override
    public int getCount() {
        // get item count - equal to number of tabs
        return 2;
    }
 
}
