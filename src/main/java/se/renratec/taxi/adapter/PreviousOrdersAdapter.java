/*
 * Adapts previous orders to rows showing each order's from and to text, reusing recycled rows. A
 * null or empty list counts as zero rows, and deleteItem removes from the very list the caller
 * passed in.
 */
package se.renratec.taxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.model.PreviousOrder;

public class PreviousOrdersAdapter extends BaseAdapter {
	 
    private Context context;
    private List<PreviousOrder> previousOrders;
 
    /**
     * Static and overwritten by each constructor call, so all instances share the latest inflater.
     */
    private static LayoutInflater inflater=null;
 
    public PreviousOrdersAdapter(Context context, List<PreviousOrder> previousOrders) {
        this.context = context;
        this.previousOrders = previousOrders;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        return !isEmpty() ? previousOrders.size() : 0;
    }
 
    public Object getItem(int position) {
        // Expects a non-null list and a position from 0 to getCount()-1.
        return previousOrders.get(position);
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    public boolean isEmpty() {
        return previousOrders == null || previousOrders.size() == 0;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Recycled rows are reused; both text fields are overwritten, so no earlier order's text
        // remains.
        if(convertView==null) {
            vi = inflater.inflate(R.layout.previous_orders_row, null);
        }
         
        TextView from = (TextView) vi.findViewById(R.id.from); 
        from.setText(previousOrders.get(position).displayFrom());
       
        TextView to = (TextView) vi.findViewById(R.id.to); 
        to.setText(previousOrders.get(position).displayTo());
        
        return vi;
    }

    
    public void deleteItem(int position) {
    	previousOrders.remove(position);
    	notifyDataSetChanged();
    }
}
