/*
 * Hosts the plug list and the detail screen in one content frame and coordinates the confirmation
 * of an energy reset. Selecting a plug replaces the list with a DetailFragment on the back stack,
 * and the up arrow appears whenever that stack is non-empty. A RequestResetEvent from the detail
 * screen opens a confirm dialog, and a positive answer posts ExecuteResetEvent back over the bus.
 */
package com.belsaria.smartplugs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.belsaria.smartplugs.dialogs.ConfirmDialogFragment;
import com.belsaria.smartplugs.events.ExecuteResetEvent;
import com.belsaria.smartplugs.events.RequestResetEvent;
import com.belsaria.smartplugs.objects.Plug;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, PlugListFragment.PlugListListener, ConfirmDialogFragment.OnConfirmDialogResultListener {

    private static final String TAG_NETWORK_LIST_FRAGMENT = "network_list_fragment";
	private static final String TAG_RESET = "reset";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(this);

		// After recreation the fragment manager restores the existing fragment, so the list is
		// added only on a fresh start; this avoids stacking a second copy.
		if (fm.findFragmentById(R.id.content_frame)==null) {
			Fragment fragment = new PlugListFragment();
			fm.beginTransaction().replace(R.id.content_frame, fragment, TAG_NETWORK_LIST_FRAGMENT).commit();
		}
		refreshActionBar();
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onPlugSelected(Plug plug) {
		// Added to the back stack, so back or up returns to the list.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, DetailFragment.newInstance(plug), "detail").setTransition(
				FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("detail").commit();
    }

	@Override
	public void onBackStackChanged() {
		refreshActionBar();
	}

	private void refreshActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar!=null) {
			// Up is shown only while a detail screen sits on the back stack.
			actionBar.setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount()>0);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up acts exactly like back and pops the detail fragment.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RequestResetEvent event) {
        ConfirmDialogFragment.newInstance(getString(R.string.title_reset), getString(R.string.message_reset)).show(getSupportFragmentManager(), TAG_RESET);
    }

    @Override
	public void onPositiveSelected() {
		EventBus.getDefault().post(new ExecuteResetEvent());
	}

	@Override
	public void onNegativeSelected() {
	}

}
