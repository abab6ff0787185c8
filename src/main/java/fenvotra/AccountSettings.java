/*
 * Shows the stored birth date and lets the user turn tobacco and alcohol offers on or off, or go
 * back to date-of-birth entry. onCreate reads the birthday, age and both offer flags from default
 * shared preferences. onResume binds the views, hides both offer rows when the stored age is under
 * 21, and wires the listeners. Each toggle click writes its flag back to preferences, sets the
 * matching static flag on MainActivity and sends an opt-in or opt-out report whose reply is only
 * logged. Changing the date sets the static isChangeDob, which DobEntry reads.
 */
package fenvotra;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bramevel.kouponsdk.KMRequest;
import com.bramevel.kumandgo.MainActivity;
import com.bramevel.kumandgo.R;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AccountSettings extends AppCompatActivity {

	private TextView changeDob;
	public ToggleButton tobacco_toggle, alcohol_toggle;
	public SharedPreferences preferences;
	public RelativeLayout tobaccoLayout, alcoholLayout;
	private boolean isTobaccoOn = false;
    private boolean isAlcoholOn = false;
	/**
	 * Static so DobEntry can read it in its onResume; neither class ever sets it back to false.
	 */
	public static boolean isChangeDob = false;
	/**
	 * Stays -1 when AGE was never stored, which is below 21, so the offer rows stay hidden.
	 */
	public int age;
	public String birth_Day, shownBirthday;
	public TextView birthDay;


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_settings);

		// Colours the action bar and hides its home icon; a NoSuchMethodError is only printed, so
		// the screen still opens.
		try {
		    ActionBar bar = getSupportActionBar();
            bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E21836")));
            bar.setDisplayShowHomeEnabled(false);
            
		} catch (NoSuchMethodError e) {
			// log error
			e.printStackTrace();
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		birth_Day = preferences.getString("BIRTHDAY", null);
		if(birth_Day != null) {
			// stored as yyyy/mm/dd, shown as mm-dd-yyyy
			String[] dateItems = birth_Day.split("/");
        	String yyyy = dateItems[0];
	        String mm = dateItems[1];
	        String dd = dateItems[2];

	        shownBirthday = mm +"-"+ dd +"-"+ yyyy;
		}
		age = preferences.getInt("AGE", -1);
		// The keys must match the strings DobEntry writes, spelling included.
		isTobaccoOn = preferences.getBoolean("isTobaccoOfffersOn", false);
        isAlcoholOn = preferences.getBoolean("isAlcoholOfffersOn", false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled, and it closes the screen; every item is reported as
		// consumed.
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
			}
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so the views are looked up again, the listeners are replaced and
		// the toggles take the current field values.
		birthDay = (TextView) findViewById(R.id.textView2);
		if(shownBirthday != null || shownBirthday != "") {
			birthDay.setText(shownBirthday);	
		}
		changeDob = (TextView) findViewById(R.id.textView3);

		tobaccoLayout = (RelativeLayout) findViewById(R.id.tobacco_layout);
		alcoholLayout = (RelativeLayout) findViewById(R.id.alchohol_layout);

		// Example: an age of 20 hides both rows, and INVISIBLE keeps their space in the layout; an
		// age of 21 shows them.
		if(age < 21) {
			tobaccoLayout.setVisibility(View.INVISIBLE);
			alcoholLayout.setVisibility(View.INVISIBLE);
		} else {
			tobaccoLayout.setVisibility(View.VISIBLE);
			alcoholLayout.setVisibility(View.VISIBLE);
		}

		changeDob.setClickable(true);
		changeDob.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isChangeDob = true;
				// Committed before DobEntry starts. Because finish removes this screen, DobEntry's
				// cancel starts a new AccountSettings rather than returning to this one.
				preferences.edit().putBoolean("showAdultDialog", true).commit();
				Intent i = new Intent(getApplicationContext(), DobEntry.class);
				startActivity(i);
				finish();
			}
		});

		tobacco_toggle = (ToggleButton) findViewById(R.id.toggleButton1);
		alcohol_toggle = (ToggleButton) findViewById(R.id.toggleButton2);

		alcohol_toggle.setChecked(isAlcoholOn);
		tobacco_toggle.setChecked(isTobaccoOn);

		tobacco_toggle.setOnClickListener(new View.OnClickListener() {
          
			// One editor is made when onResume attaches this listener, and each click reuses it;
			// each commit writes only the flag just put.
			SharedPreferences.Editor editor1 = preferences.edit();

			@Override
			public void onClick(View v) {
				// ToggleButton flips its checked state before the click listener runs, so
				// isChecked() already gives the new choice, which onResume shows again.
				isTobaccoOn = tobacco_toggle.isChecked();
				if (tobacco_toggle.isChecked()) {
		 				MainActivity.isTobaccoOpted = true;
		 			editor1.putBoolean("isTobaccoOfffersOn", true);
		 			editor1.commit();
					// The report carries the stored yyyy/mm/dd string, which is null if no
					// birthday was saved. Failures are ignored, so the local flag stays changed
					// whatever the reply.
					KMRequest km1 = MainActivity.ReportOptinEvent_Tobacco(birth_Day, MainActivity.isTobaccoOpted);
					km1.sendRequestAsync(new KMRequest.AsyncTaskListener() {
						@Override
						public void onSuccess(JSONObject obj) {
							Log.i("Tobacco optin", obj.toString());
						}

						@Override
						public void onFailure(JSONObject obj) {

						}
					});

				} else {
		 				MainActivity.isTobaccoOpted = false;
					KMRequest km2 = MainActivity.ReportOptinEvent_Tobacco(birth_Day, MainActivity.isTobaccoOpted);
					km2.sendRequestAsync(new KMRequest.AsyncTaskListener() {
						@Override
						public void onSuccess(JSONObject obj) {
							Log.i("Tobacco optout", obj.toString());
						}

						@Override
						public void onFailure(JSONObject obj) {

						}
					});
		 			// In both branches isTobaccoOfffersOn ends equal to the toggle's checked
		 			// state.
		 			editor1.putBoolean("isTobaccoOfffersOn", false);
		 			editor1.commit();
				}
			}
		});

		alcohol_toggle.setOnClickListener(new View.OnClickListener() {
          
			SharedPreferences.Editor editor2 = preferences.edit();

			@Override
			public void onClick(View v) {
				// Same steps as the tobacco toggle, applied to the alcohol flag and report.
				isAlcoholOn = alcohol_toggle.isChecked();
				if (alcohol_toggle.isChecked()) {
					MainActivity.isAlcoholOpted = true;
					KMRequest km3 = MainActivity.ReportOptinEvent_Alcohol(birth_Day, MainActivity.isAlcoholOpted);
					km3.sendRequestAsync(new KMRequest.AsyncTaskListener() {

						@Override
						public void onSuccess(JSONObject obj) {
							Log.i("Alcohol optin", obj.toString());
						}

						@Override
						public void onFailure(JSONObject obj) {

						}
					});
					editor2.putBoolean("isAlcoholOfffersOn", true);
					editor2.commit();
				} else {
		 				MainActivity.isAlcoholOpted = false;
					KMRequest km3 = MainActivity.ReportOptinEvent_Alcohol(birth_Day, MainActivity.isAlcoholOpted);
					km3.sendRequestAsync(new KMRequest.AsyncTaskListener() {

						@Override
						public void onSuccess(JSONObject obj) {
							Log.i("Alcohol optout", obj.toString());
						}

						@Override
						public void onFailure(JSONObject obj) {

						}
					});
		 			editor2.putBoolean("isAlcoholOfffersOn", false);
					editor2.commit();
				}
			}
		});
	}
}
