/*
 * Edits a plug's friendly name and load type and hands the choices back to the caller as an
 * activity result instead of saving them itself. The caller passes the plug id under "plugId", and
 * the activity loads that plug to prefill the name field and the spinner. The done menu item
 * returns "friendlyName" and "loadId" with RESULT_OK and finishes.
 */
package com.belsaria.smartplugs;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.belsaria.smartplugs.dialogs.AboutDialogFragment;
import com.belsaria.smartplugs.objects.Plug;

public class ConfigurationActivity extends AppCompatActivity {

	private EditText friendlyNameEdit;
	private Spinner loadsSpinner;
	/**
	 * Set only when the launching intent carries extras; the about button reads its identifier.
	 */
	private Plug plug;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        setTitle(R.string.configuration_title);
        
        friendlyNameEdit = findViewById(R.id.edit_name);
        loadsSpinner = findViewById(R.id.loads_spinner);
        
        // Spinner positions come from the load_labels array, and the same position serves as the
        // plug's load id both when prefilling and when returning, so the array order must match
        // the load ids.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.load_labels, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loadsSpinner.setAdapter(adapter);
        
        ImageButton button = findViewById(R.id.about_button);
        // SRC_IN keeps the icon's shape and replaces its colours with the primary dark colour.
        button.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutDialogFragment.newInstance(plug.getIdentifier()).show(getSupportFragmentManager(), "about");
			}

		});
        
        Bundle extras = getIntent().getExtras();
		if (extras!=null) {
			plug = new Plug(this, extras.getLong("plugId"));
            friendlyNameEdit.setText(plug.getFriendlyName());
            loadsSpinner.setSelection(plug.getLoadId());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.configuration_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.done_configuration:
			Intent returnIntent = new Intent();
			returnIntent.putExtra("friendlyName", friendlyNameEdit.getText().toString());
			// The selected position is returned as the load id, e.g. choosing the third entry
			// yields 2.
			returnIntent.putExtra("loadId", loadsSpinner.getSelectedItemPosition());
			setResult(RESULT_OK, returnIntent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
