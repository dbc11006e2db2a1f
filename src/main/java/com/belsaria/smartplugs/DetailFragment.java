/*
 * Shows live readings for one plug and lets the user toggle it, reset its energy counter and edit
 * its settings. The plug is rebuilt from an id stored in the arguments. Between onStart and onStop
 * a timer asks it for fresh values every second, and its listener callbacks update the gauge and
 * labels on the main thread. A progress view shows until the first reading arrives; an error stops
 * polling and replaces the readings with the error text. A reset goes through the event bus: the
 * button posts a request, and the fragment acts only when an ExecuteResetEvent comes back.
 */
package com.belsaria.smartplugs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsaria.smartplugs.events.ExecuteResetEvent;
import com.belsaria.smartplugs.events.RequestResetEvent;
import com.belsaria.smartplugs.objects.Plug;
import com.belsaria.smartplugs.objects.StatusResponse;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.pawelkleczkowski.customgauge.CustomGauge;

public class DetailFragment extends Fragment {

    private static final String TAG = DetailFragment.class.toString();
    /**
     * Argument key; only the plug identifier is stored, not the plug itself.
     */
    private static final String PLUG_ID = "PLUG_ID";
    private static final int PLUG_CONFIGURATION_REQUEST = 1;

    /**
     * Records whether the detail container, rather than the progress view, is visible;
     * setDetailShown uses it to skip redundant transitions, and the menu uses it to hide the edit
     * item.
     */
    private boolean detailShown;
    private View progressContainer;
    private View detailContainer;
    private TextView emptyView;
    private View fullView;

    /**
     * Created anew in each onStart, because a cancelled Timer cannot schedule tasks again.
     */
    private Timer timer;

    private Plug plug;

    private CustomGauge gauge;
    private TextView powerView;
    private TextView switchView;
    private TextView energyView;
    private TextView minView;
    private TextView maxView;
    private ImageView iconView;
    private Button toggleButton;

	public static DetailFragment newInstance(Plug plug) {
		DetailFragment fragment = new DetailFragment();
		Bundle args = new Bundle();
		args.putLong(PLUG_ID, plug.getIdentifier());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Only the id survives in the arguments, so the plug object is created here from it.
		this.plug = new Plug(getActivity(), getArguments().getLong(PLUG_ID));
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail, container, false);

        // Starts true so that setDetailShownNoAnimation(false) in onStart actually switches to the
        // progress view; if it started false, that call would compare equal and do nothing.
        detailShown = true;
		detailContainer = root.findViewById(R.id.detail_container);
		progressContainer = root.findViewById(R.id.progressContainer);
		emptyView = root.findViewById(R.id.internalEmpty);
		fullView = root.findViewById(R.id.internalFull);
        gauge = root.findViewById(R.id.gauge1);
		powerView = root.findViewById(R.id.label_power);
        energyView = root.findViewById(R.id.label_energy);
		switchView = root.findViewById(R.id.label_switch);
        minView = root.findViewById(R.id.label_min);
        maxView = root.findViewById(R.id.label_max);
		iconView = root.findViewById(R.id.image_plug);
		toggleButton = root.findViewById(R.id.button_toggle);
	    toggleButton.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View view) {
				// Toggling needs a known state, so the click does nothing until a status is
				// available.
				StatusResponse status = plug.getStatus();
				if (status!=null) {
					if (status.isOn()) {
						plug.turnOff();
					} else {
						plug.turnOn();
					}
				}
			}
			
		});
	    Button resetButton = root.findViewById(R.id.button_reset);
	    resetButton.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View view) {
				// Does not reset directly: the hosting activity asks for confirmation and posts
				// ExecuteResetEvent, which onMessageEvent below handles.
				EventBus.getDefault().post(new RequestResetEvent());
			}
			
		});

        return root;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Re-applied on every resume, which also picks up a name or load changed through the
		// configuration screen.
		getActivity().setTitle(plug.getSafeFriendlyName());
        // The gauge scale is labelled from 0 W up to the plug's maximum power.
        minView.setText(String.format(Locale.getDefault(), "%d W", 0));
        maxView.setText(String.format(Locale.getDefault(), "%d W", plug.getMaxPower()));
        gauge.setPointStartColor(plug.getColor());
        gauge.setPointEndColor(plug.getColor());
        gauge.setStrokeColor(ContextCompat.getColor(getActivity(), plug.getLightColorResourceId()));
		iconView.setImageDrawable(plug.getIcon());
		iconView.setColorFilter(plug.getColor());
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
		// Each start shows the progress view again until a refresh succeeds.
		setDetailShownNoAnimation(false);
		timer = new Timer();
		// The first tick runs immediately and then every 1000 ms; the TimerTask runs on the
		// timer's own thread, so the refresh is started on the UI thread.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				getActivity().runOnUiThread(timerTick);
			}
			
		}, 0, 1000); 
	}

	@Override
	public void onStop() {
		// Polling stops before the plug is closed, so no later tick uses it; unregistering matches
		// the register in onStart.
		timer.cancel();
		plug.close();
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.detail_menu, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Edit is offered only while the readings are visible and no error text is set.
		menu.findItem(R.id.edit_plug).setVisible(detailShown && TextUtils.isEmpty(emptyView.getText()));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.edit_plug:
			Intent intent = new Intent(getActivity(), ConfigurationActivity.class);
			intent.putExtra("plugId", plug.getIdentifier());
			startActivityForResult(intent, PLUG_CONFIGURATION_REQUEST);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the configuration request with RESULT_OK is handled, so a cancelled edit changes
		// nothing.
		if (requestCode==PLUG_CONFIGURATION_REQUEST && resultCode==Activity.RESULT_OK) {
	        Bundle extras = data.getExtras();
	        if (extras!=null) {
	        	String friendlyName = extras.getString("friendlyName");
	        	// An empty name is ignored and the plug keeps its previous one, but the load id is
	        	// always applied; a missing loadId extra reads as 0.
	        	if (!TextUtils.isEmpty(friendlyName)) {
	        		plug.setFriendlyName(friendlyName);
	        	}
	        	plug.setLoadId(extras.getInt("loadId"));
	        }
	    }
	}

	/**
	 * Each tick starts one refreshValues call. Results arrive through the listener, whose
	 * callbacks may run off the main thread, so each one posts its view work to the main looper
	 * and checks isAdded so that no views are touched after the fragment is detached.
	 */
	private Runnable timerTick = new Runnable() {
		
		@Override
		public void run() {
			plug.refreshValues(new Plug.RefreshListener() {
				
				@Override
				public void onRefreshed(final StatusResponse status) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							if (isAdded()) {
                                // The gauge value is the power in thousandths of the maximum, e.g.
                                // 500 W on a 2000 W plug gives 250.
                                gauge.setValue(Math.round(status.getPower() * 1000 / plug.getMaxPower()));
                                powerView.setText(String.format(Locale.getDefault(), "%.1f W", status.getPower()));
                                energyView.setText(getEnergyText(status.getEnergy()));
                                toggleButton.setText(status.isOn() ? getString(R.string.label_turn_off) : getString(R.string.label_turn_on));
								switchView.setText(status.isOn() ? getString(R.string.label_on) : getString(R.string.label_off));
								// A successful read clears any earlier error and reveals the
								// readings; the fade runs only when they were hidden.
								setEmptyText(null);
								setDetailShown(true);
							}
						}
						
					});
				}

				@Override
				public void onSwitch(final boolean status) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							if (isAdded()) {
                                toggleButton.setText(status ? getString(R.string.label_turn_off) : getString(R.string.label_turn_on));
                                switchView.setText(status ? getString(R.string.label_on) : getString(R.string.label_off));
							}
						}
						
					});
				}

                @Override
                public void onFriendlyNameChanged(final String friendlyName) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            if (isAdded()) {
                                getActivity().setTitle(friendlyName);
                            }
                        }

                    });
                }

                @Override
				public void onHostInformationChanged(final String address, final int port) {
				}
				
				@Override
				public void onError(final Exception e) {
					// Logged on the calling thread; the view update is posted to the main thread.
					Log.e(TAG, "onError(" + e.getLocalizedMessage() + ")");
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							if (isAdded()) {
								// Polling stops after the first error and resumes only at the next
								// onStart, which creates a new timer.
								timer.cancel();
								setEmptyText(e.getLocalizedMessage());
								setDetailShown(true);
							}
						}
						
					});
				}
				
			});
		}
		
	};
	
    public void setDetailShown(boolean shown) {
        setDetailShown(shown, true);
    }
    
    public void setDetailShownNoAnimation(boolean shown) {
        setDetailShown(shown, false);
    }
	
    private void setDetailShown(boolean shown, boolean animate) {
    	// The menu is refreshed even when visibility does not change, because the edit item also
    	// depends on the error text.
    	getActivity().invalidateOptionsMenu();
        if (detailShown != shown) {
            detailShown = shown;
            if (shown) {
            	if (animate) {
                    // When animating, the outgoing view fades out and the incoming one fades in;
                    // otherwise any running animation is cleared so the swap takes effect at once.
                    progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                    detailContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            	} else {
                    progressContainer.clearAnimation();
                    detailContainer.clearAnimation();
            	}
                progressContainer.setVisibility(View.GONE);
                detailContainer.setVisibility(View.VISIBLE);
            } else {
            	if (animate) {
                    progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                    detailContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            	} else {
                    progressContainer.clearAnimation();
                    detailContainer.clearAnimation();
            	}
                progressContainer.setVisibility(View.VISIBLE);
                detailContainer.setVisibility(View.GONE);
            }
        }
    }

    public void setEmptyText(CharSequence text) {
		emptyView.setText(text);
    	// null means no error and shows the readings; any non-null text, even an empty one, shows
    	// the message instead.
    	if (text==null) {
    		fullView.setVisibility(View.VISIBLE);
    		emptyView.setVisibility(View.GONE);
    	} else {
    		fullView.setVisibility(View.GONE);
    		emptyView.setVisibility(View.VISIBLE);
    	}
	}

    private String getEnergyText(float energy) {
        // Values above 1000 Wh switch to kWh, e.g. 1500 gives "1.5 kWh", while exactly 1000 stays
        // "1000.0 Wh".
        return (energy>1000)?String.format(Locale.getDefault(), "%.1f kWh", energy/1000):String.format(Locale.getDefault(), "%.1f Wh", energy);
    }

    /**
     * Runs on the main thread after the user confirms the reset in the activity's dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ExecuteResetEvent event) {
        plug.resetEnergy();
    }

}
