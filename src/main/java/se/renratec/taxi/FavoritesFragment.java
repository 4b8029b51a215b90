/*
 * Lists favorites by name. On start it first shows the rows already in the local database, then
 * fetches the user's favorites in the background. A non-null answer replaces both the database
 * rows and the list. The favorites field stays parallel to the names in the adapter, so a tapped
 * position maps straight to the Favorite handed to the host.
 */
package se.renratec.taxi;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.renratec.taxi.db.DatabaseHandler;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.http.JSONHttpClient;
import se.renratec.taxi.model.Favorite;
import se.renratec.taxi.model.User;

/**
 * First tab of the shortcuts pager, showing the stored favorites and refreshing them from the
 * server. The host activity must implement SelectFavoriteListener.
 */
public class FavoritesFragment extends Fragment implements AdapterView.OnItemClickListener {

	public interface SelectFavoriteListener {
		public void onFavoriteSelected(FavoritesFragment fragment, Favorite favorite);
	}

	/**
	 * Always holds the same favorites, in the same order, as the names shown; onItemClick indexes
	 * it by list position. It starts empty.
	 */
	private List<Favorite> favorites = new ArrayList<Favorite>();
	private ListView list;
	private User user;

	SelectFavoriteListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.favorites, container, false);
		list = (ListView) rootView.findViewById(R.id.favoritesListView);
		list.setOnItemClickListener(this);
		list.setEmptyView(rootView.findViewById(R.id.empty_list));
		// A restored instance takes its user from the bundle written in onSaveInstanceState, and
		// otherwise from the fragment arguments.
		if (savedInstanceState != null) {
			user = (User) savedInstanceState.getSerializable("user");
		} else {
			user = (User) getArguments().getSerializable("user");
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DatabaseHandler db = new DatabaseHandler(getActivity());
		// Checking the file first means a first run shows the empty view without creating the
		// database just to read it.
		if (db.exists()) {
			showFavorites(db.getAllFavorites());
		}
		db.close();

		GetFavoritesTask task = new GetFavoritesTask(getActivity());
		// The request carries a User built only from the app's company code and this user's id. It
		// needs user to be non-null, so the "user" argument must have been given.
		GlobalState.executeAsyncTask(task, new User(((GlobalState) getActivity().getApplicationContext()).getCode(), user.getUserid()));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable("user", user);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (SelectFavoriteListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SelectFavoriteListener");
		}
	}

	private void showFavorites(List<Favorite> favorites) {
		this.favorites = favorites;
		// Names are added in the order of favorites, so row i of the list is favorites.get(i).
		List<String> names = new ArrayList<String>();
		for (Favorite favorite : favorites) {
			names.add(favorite.getName());
		}
		list.setAdapter(new ArrayAdapter<String>(list.getContext(), android.R.layout.simple_list_item_1, names));
	}

	private class GetFavoritesTask extends AsyncTask<User, Void, List<Favorite>> {

		Context mContext;

		public GetFavoritesTask(Context context) {
			// The activity captured when the task starts is used later to open the database.
			mContext = context;
		}

		@Override
		protected List<Favorite> doInBackground(User... params) {
			return JSONHttpClient.getFavorites(params[0]);
		}

		@Override
		protected void onPostExecute(List<Favorite> result) {
			// The server's list replaces the stored one; no answer leaves the stored list shown.
			if (result != null) {
				DatabaseHandler db = new DatabaseHandler(mContext);
				// Deleting everything before adding means favorites gone from the server disappear
				// locally too, and an empty answer empties the list. Since addFavorite replaces by
				// name, duplicate names in the answer keep the last one in the table.
				db.deleteAllFavorites();
				for (Favorite favorite : result) {
					db.addFavorite(favorite);
				}
				db.close();
				showFavorites(result);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Works because showFavorites set favorites and the adapter together.
		mListener.onFavoriteSelected(FavoritesFragment.this, favorites.get(position));
	}
}
