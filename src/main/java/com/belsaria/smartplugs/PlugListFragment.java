/*
 * Lists the plugs stored in the database. Each start runs a discovery, which stores the plugs that
 * answer, and the list is read again from the database when it ends. A tap hands the plug to the
 * hosting activity.
 */
package com.belsaria.smartplugs;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.belsaria.smartplugs.database.DatabaseHelper;
import com.belsaria.smartplugs.objects.Plug;
import com.belsaria.smartplugs.tasks.DiscoveryTask;

import java.util.ArrayList;
import java.util.List;

public class PlugListFragment extends ListFragment implements DiscoveryTask.OnDiscoveryListener {

	private PlugListAdapter adapter;
	private PlugListListener listener;

	public interface PlugListListener {
		void onPlugSelected(Plug plug);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		listener = (PlugListListener) context;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new PlugListAdapter(getActivity());
		setListAdapter(adapter);
		refreshPlugs();
	}

	@Override
	public void onStart() {
		super.onStart();
		new DiscoveryTask(getActivity(), this).execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		listener.onPlugSelected(adapter.getItem(position));
	}

	@Override
	public void onPlugDiscovered(Plug plug) {
		// The Plug constructor has already stored it; the list is read again when discovery ends.
	}

	@Override
	public void onDiscoveryEnded() {
		if (isAdded()) {
			refreshPlugs();
		}
	}

	private void refreshPlugs() {
		List<Plug> plugs = new ArrayList<>();
		Cursor cursor = DatabaseHelper.getInstance(getActivity()).getPlugs("label");
		while (cursor.moveToNext()) {
			plugs.add(new Plug(getActivity(), cursor.getLong(cursor.getColumnIndex("_id"))));
		}
		cursor.close();
		adapter.setData(plugs);
	}
}
