package com.evrelio.nswcaravan.enterprise;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrelio.nswcaravan.R;

/**
 * One page of the parent-app option list. Its host must be a ParentAppView: the adapter reads the
 * cell styling from it and a tap is handed to its handleCellClick.
 */
public class SlidingGridFragment extends Fragment {

	public static SlidingGridFragment newInstance(SlidingGridItem[] items) {
		SlidingGridFragment f = new SlidingGridFragment();
		Bundle args = new Bundle();
		args.putParcelableArray("items", items);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sliding_grid_fragment, container, false);

		// Copied back one by one: after a restore the array comes back as a Parcelable[].
		Parcelable[] parcels = getArguments() != null ? getArguments().getParcelableArray("items") : null;
		SlidingGridItem[] items = new SlidingGridItem[parcels != null ? parcels.length : 0];
		for (int i = 0; i < items.length; i++) {
			items[i] = (SlidingGridItem) parcels[i];
		}

		// One column: the cells are styled as a grouped list ("first", "last", "single").
		ListView list = (ListView) v.findViewById(R.id.sliding_grid);
		list.setAdapter(new SlidingGridAdapter(getActivity(), items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((ParentAppView) getActivity()).handleCellClick(position);
			}
		});
		return v;
	}
}
