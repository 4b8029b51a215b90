/*
 * Shows the "options" argument as a list through OptionsAdapter on a plain ListView. A tap flips
 * the tapped Option's selected flag in place and redraws the list. OK and Cancel pass this
 * fragment to the host activity, which then reads getOptions or getSelectedOptions. Both readers
 * need onCreateDialog to have run, since the adapter is created there.
 */
package se.renratec.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.renratec.taxi.adapter.OptionsAdapter;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.model.Option;

/**
 * Lists the "options" argument; a tap toggles an option. The host activity gets the choice
 * through OptionsDialogListener.
 */
public class OptionsDialog extends DialogFragment {

	public interface OptionsDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
	}

	private OptionsDialogListener mListener;
	private OptionsAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host activity does not implement
		// OptionsDialogListener.
		mListener = (OptionsDialogListener) activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		adapter = new OptionsAdapter(getActivity(), (List<Option>) getArguments().getSerializable("options"));
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Option option = (Option) adapter.getItem(position);
				// The flag changes on the adapter's own Option object, so it is what getOptions
				// and getSelectedOptions read later.
				option.setSelected(!option.isSelected());
				adapter.notifyDataSetChanged();
			}
		});
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.options).setView(list)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onDialogPositiveClick(OptionsDialog.this);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onDialogNegativeClick(OptionsDialog.this);
					}
				}).create();
	}

	/**
	 * Returns every option with its current flag, chosen or not.
	 */
	public List<Option> getOptions() {
		return adapter.getItems();
	}

	public List<Option> getSelectedOptions() {
		// Keeps the adapter's order; the result is empty when nothing is chosen.
		List<Option> selected = new ArrayList<Option>();
		for (Option option : adapter.getItems()) {
			if (option.isSelected()) {
				selected.add(option);
			}
		}
		return selected;
	}
}
