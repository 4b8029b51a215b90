/*
 * Shows a user's previous taxi orders in a list, first from the local database cache and then
 * refreshed from the server. The user arrives as a serializable argument under "user" and is
 * written back to the saved state so it survives re-creation. onActivityCreated fills the adapter
 * from the cache and starts a background task, which rewrites the cache with the server's list and
 * swaps the adapter only when nothing was shown yet. Tapping a row hands the order to the host
 * activity, which onAttach requires to implement SelectPreviousOrderListener.
 */
package se.renratec.taxi;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.renratec.taxi.adapter.PreviousOrdersAdapter;
import se.renratec.taxi.db.DatabaseHandler;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.http.JSONHttpClient;
import se.renratec.taxi.model.PreviousOrder;
import se.renratec.taxi.model.User;

public class PreviousBookingsFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Callback the host activity implements to receive the tapped order together with the fragment
	 * that sent it.
	 */
	public interface SelectPreviousOrderListener {
		public void onPreviousOrderSelected(PreviousBookingsFragment fragment, PreviousOrder previousOrder);
    }
	
	private PreviousOrdersAdapter adapter;
	private ListView list;
	private User user;

	SelectPreviousOrderListener mListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.previous_orders, container, false);
        list = (ListView) rootView.findViewById(R.id.previousOrdersListView);
        list.setOnItemClickListener(this);
        // The empty_list view is shown in place of the list while the adapter reports no rows.
        list.setEmptyView(rootView.findViewById(R.id.empty_list));
        
        // Saved state wins over arguments, so a re-created fragment keeps the user that
        // onSaveInstanceState stored under the same key.
        if(savedInstanceState != null) {
           user = (User) savedInstanceState.getSerializable("user");    
        }
        else {
           user = (User) getArguments().getSerializable("user");
        }        
        return rootView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    DatabaseHandler db = new DatabaseHandler(getActivity());
		List<PreviousOrder> previousOrders = new ArrayList<PreviousOrder>();
		// With no database yet the list starts empty and waits for the server result.
		if(db.exists()) {
			previousOrders = db.getAllPreviousOrders();
		}
		db.close();
	    
	    adapter = new PreviousOrdersAdapter(getActivity(), previousOrders);
	    list.setAdapter(adapter);
	     	    
	    GetPreviousOrdersTask task = new GetPreviousOrdersTask(getActivity());
	    // The request carries only the application code and the user's id, wrapped in a fresh
	    // User.
	    GlobalState.executeAsyncTask(task, new User (((GlobalState) getActivity().getApplicationContext()).getCode(), user.getUserid()));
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
             mListener = (SelectPreviousOrderListener) activity;
         } catch (ClassCastException e) {
             throw new ClassCastException(activity.toString() + " must implement SelectPreviousOrderListener");
         }
    
    }
	
	private class GetPreviousOrdersTask extends AsyncTask<User, Void, List <PreviousOrder>> {
		
		Context mContext;
		
		public GetPreviousOrdersTask(Context context) {
			mContext = context;
		}
		
		@Override
		protected List<PreviousOrder> doInBackground(User... params) {
			return JSONHttpClient.getPreviousOrders(params[0]);
		}
		
		@Override
		protected void onPostExecute(List <PreviousOrder> previousOrders) {
			Log.d(PreviousBookingsFragment.class.toString(), "PreviousOrder:" + previousOrders);
			// A null or empty reply leaves the cached orders untouched; otherwise the cache is
			// deleted first and refilled, so orders the server no longer returns are dropped.
			if(previousOrders != null && previousOrders.size() > 0) {
				DatabaseHandler db = new DatabaseHandler(mContext);
				db.deleteAllPreviousOrders();
				for (PreviousOrder previousOrder : previousOrders) {
					db.addPreviousOrder(previousOrder);
				}
				db.close();
				
				// Only an empty list is swapped for the server rows; when the cache already filled
				// it, the new rows are stored but appear on the next load.
				if(adapter.isEmpty()) {
					adapter = new PreviousOrdersAdapter(mContext, previousOrders);
			    	list.setAdapter(adapter);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the same list the adapter displays, so the listener gets exactly
		// the tapped order.
		PreviousOrder previousOrder = (PreviousOrder) adapter.getItem(position);
		mListener.onPreviousOrderSelected(PreviousBookingsFragment.this, previousOrder);
	}

}
