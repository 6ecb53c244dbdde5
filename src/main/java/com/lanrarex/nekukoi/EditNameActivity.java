/*
 * Lets the user edit the protagonist's last and first name, prefilled from the config preferences
 * or, if nothing is saved, from string resources. On confirm, each name must be 1 to 5 characters;
 * otherwise a one-button alert appears and nothing is saved. Valid names are written to the config
 * preferences and the screen closes with a slide-down exit, the same exit that back uses.
 */
package com.lanrarex.nekukoi;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class EditNameActivity extends Activity {

	/**
	 * Holds the alert currently shown so its OK listener, which is built before showAlert returns,
	 * can dismiss it; the listener reads the field only on click, after it has been assigned.
	 */
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_name);

		final Resources res = getResources();
		SharedPreferences sharedPreferences = Util.getConfigSharedPreferences(this);
		((EditText) findViewById(R.id.lastNameEditText)).setText(sharedPreferences.getString(Util.ConfigKey.last_name.toString(),
				res.getString(R.string.protagonist_last_name)));
		((EditText) findViewById(R.id.firstNameEditText)).setText(sharedPreferences.getString(Util.ConfigKey.first_name.toString(),
				res.getString(R.string.protagonist_first_name)));

		findViewById(R.id.confirmImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String lastName = ((EditText) findViewById(R.id.lastNameEditText)).getText().toString();
				String firstName = ((EditText) findViewById(R.id.firstNameEditText)).getText().toString();
				// Length counts chars, so an empty name or a six-char name such as "Yamada" fails;
				// the last name is checked first, so at most one alert appears per tap.
				if (lastName.length() == 0 || lastName.length() > 5) {
					dialog = Util.showAlert(EditNameActivity.this, res.getString(R.string.last_name_worrying), new String[] { res
							.getString(R.string.ok) }, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
					return;
				}
				if (firstName.length() == 0 || firstName.length() > 5) {
					dialog = Util.showAlert(EditNameActivity.this, res.getString(R.string.first_name_worrying), new String[] { res
							.getString(R.string.ok) }, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
					return;
				}
				SharedPreferences sharedPreferences = Util.getConfigSharedPreferences(EditNameActivity.this);
				// Each key is committed in its own edit, last name before first name; both writes
				// happen before finish.
				sharedPreferences.edit().putString(Util.ConfigKey.last_name.toString(), lastName).commit();
				sharedPreferences.edit().putString(Util.ConfigKey.first_name.toString(), firstName).commit();
				// overridePendingTransition must follow finish for this exit animation to replace
				// the default one.
				finish();
				overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_down);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Leaves the same way as confirm but writes nothing, so unsaved edits are dropped.
		finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_down);
	}

}
