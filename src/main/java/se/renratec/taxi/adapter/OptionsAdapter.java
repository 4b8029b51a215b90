/*
 * Adapts a list of selectable options to rows showing a name, an image and a check mark that is
 * visible only when the option is selected. The adapter keeps the caller's list itself, so
 * getItems and deleteItem work on that same list.
 */
package se.renratec.taxi.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.model.Option;

public class OptionsAdapter extends BaseAdapter {
	 
    private Activity activity;
    private List<Option> options;
 
    /**
     * Static and overwritten by each constructor call, so every instance uses the inflater of the
     * most recently built adapter.
     */
    private static LayoutInflater inflater=null;
 
    public OptionsAdapter(Activity activity, List<Option> options) {
        this.activity = activity;
        this.options = options;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        // A null list counts as zero rows instead of failing.
        return !isEmpty() ? options.size() : 0;
    }
 
    public Object getItem(int position) {
        return options.get(position);
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    public List<Option> getItems() {
        return options;
    }
    
    public boolean isEmpty() {
        return options == null || options.size() == 0;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as is; every field is set below, so nothing from its earlier
        // position remains.
        if(convertView==null) {
            vi = inflater.inflate(R.layout.options_row, null);
        }
         
        TextView name = (TextView) vi.findViewById(R.id.name); 
        ImageView image = (ImageView) vi.findViewById(R.id.image);
        ImageView checked = (ImageView) vi.findViewById(R.id.checked);
        name.setText(options.get(position).getName());
        image.setImageResource(options.get(position).getImagId());
     
        if(options.get(position).isSelected()) {
        	checked.setVisibility(View.VISIBLE);
        }
        else {
        	// INVISIBLE rather than GONE keeps the check mark's space in the row.
        	checked.setVisibility(View.INVISIBLE);
        }
        return vi;
    }
    
    /**
     * Removes from the shared list and refreshes the view; position must be from 0 to
     * getCount()-1.
     */
    public void deleteItem(int position) {
    	options.remove(position);
    	notifyDataSetChanged();
    }
}
