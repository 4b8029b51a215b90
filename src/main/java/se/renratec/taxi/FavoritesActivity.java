/*
 * Hosts a ViewPager filled by ShortcutsTabsAdapter with the "user" extra. The two tab buttons
 * switch pages, and the favorites and previous-bookings fragments report a pick through their
 * listener interfaces. Each callback puts the pick in the result intent and finishes, so the
 * caller's onActivityResult receives it.
 */
package se.renratec.taxi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import se.renratec.taxi.adapter.ShortcutsTabsAdapter;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.model.Favorite;
import se.renratec.taxi.model.PreviousOrder;
import se.renratec.taxi.model.User;

/**
 * Shortcuts: the user's favorites and previous bookings in two tabs. A pick is returned to the
 * caller with RESULT_OK, as "favorite" or "previousOrder".
 */
public class FavoritesActivity extends ActionBarActivity implements FavoritesFragment.SelectFavoriteListener,
		PreviousBookingsFragment.SelectPreviousOrderListener {

	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);
		User user = (User) getIntent().getSerializableExtra("user");
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new ShortcutsTabsAdapter(getSupportFragmentManager(), user));
	}

	/**
	 * Pages 0 and 1 assume the adapter's page order, with the favorites tab first.
	 */
	public void showFavorites(View view) {
		viewPager.setCurrentItem(0);
	}

	public void showPreviousBookings(View view) {
		viewPager.setCurrentItem(1);
	}

	@Override
	public void onFavoriteSelected(FavoritesFragment fragment, Favorite favorite) {
		Intent data = new Intent();
		data.putExtra("favorite", favorite);
		setResult(RESULT_OK, data);
		// Finishing right after setResult returns to the caller with the favorite as its only
		// extra.
		finish();
	}

	@Override
	public void onPreviousOrderSelected(PreviousBookingsFragment fragment, PreviousOrder previousOrder) {
		Intent data = new Intent();
		data.putExtra("previousOrder", previousOrder);
		setResult(RESULT_OK, data);
		// The caller tells the two results apart by which extra is present.
		finish();
	}
}
