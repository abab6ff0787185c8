/*
 * Collects a date of birth in three text fields, validates it, stores the birthday and the age
 * derived from it in default shared preferences, then opens MainActivity. On API 23 and up,
 * onCreate asks for fine location at once, and for storage read only after an explanatory dialog.
 * onResume binds the views and wires four actions: continue (validate, parse, compute age, store,
 * navigate), cancel (back to AccountSettings), terms (opens the web view) and skip (straight to
 * MainActivity). An age under 21 also switches off both offer flags that AccountSettings reads.
 */
package fenvotra;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bramevel.kumandgo.MainActivity;
import com.bramevel.kumandgo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DobEntry extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	public String parsedDate;
	public Date dateOfBirth = null;
	private Button continu;
	private TextView cancel, tandc, skip;
	private EditText monthField, dayField, yearField;
	/**
	 * Static copies of the last accepted entry; birthDay uses yyyy/mm/dd, the form AccountSettings
	 * splits.
	 */
	public static String birthDay;
	public static int age;
	/**
	 * Request codes passed to requestPermissions; the result callback does not inspect them.
	 */
	private static final int LOCATION_PERMISSIONS_REQUEST = 1;
	private static final int STORAGE_PERMISSIONS_REQUEST = 2;
	private View mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dob_entry);
		// Runtime permission requests exist only from API 23 on; on older versions permissions are
		// granted at install time.
		if (Build.VERSION.SDK_INT>=23){
			requestLocationPermission();
			requestStoragePermission();
		}
	}
	private void requestLocationPermission() {
		// Requested with no explanation; if the permission is already granted, nothing happens.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							LOCATION_PERMISSIONS_REQUEST);
	}

	private void requestStoragePermission() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Because the dialog can't be cancelled, it closes only through its buttons. CANCEL
			// shows a toast and never requests the permission.
			builder.setMessage("Northway Market App requires storage permission to show coupons. Be sure to select \u2018Allow\u2019 when asked.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							ActivityCompat.requestPermissions(DobEntry.this,
									new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
									STORAGE_PERMISSIONS_REQUEST);
						}
					});
			builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Toast.makeText(DobEntry.this,"This app needs Storage permissions. Go to Settings/Apps/AppInfo/AppPermissions to grant permission.",Toast.LENGTH_LONG).show();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}



	@Override
	protected void onResume() {
		super.onResume();

		continu = (Button) findViewById(R.id.button1);
		cancel = (TextView) findViewById(R.id.textView3);
		tandc = (TextView) findViewById(R.id.textView4);
		skip = (TextView) findViewById(R.id.textView5);
		monthField = (EditText) findViewById(R.id.editText1);
		dayField = (EditText) findViewById(R.id.editText2);
		yearField = (EditText) findViewById(R.id.editText3);

		// Cancel is shown and skip hidden only when the screen was opened from AccountSettings;
		// otherwise the layout's default visibility applies.
		if (AccountSettings.isChangeDob) {
			cancel.setVisibility(View.VISIBLE);
			skip.setVisibility(View.INVISIBLE);
		}			

		continu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String mm_str = monthField.getText().toString();
		        String dd_str = dayField.getText().toString();
		        String yyyy = yearField.getText().toString();
		        // Three orders are built from the same fields. Month 07, day 04 and year Y give
		        // "07/04/Y" for parsing, "04/07/Y" for the validator and "Y/07/04" for storage.
		        String formattedDate = mm_str +"/"+ dd_str +"/"+ yyyy;
		        String formatedBDT = dd_str +"/"+ mm_str +"/"+ yyyy;
		        parsedDate = yyyy + "/" + mm_str + "/" + dd_str;


				// Uses the default locale and time zone. A SimpleDateFormat is lenient by default
				// and rolls out-of-range fields over instead of failing.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
				// The validator gets the day-first string; only a true result leads to anything
				// being stored.
				boolean isValidDate = validate(formatedBDT);
				if (isValidDate) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
					try {
                        dateOfBirth = sdf.parse(formattedDate);
                        birthDay = parsedDate;
                        Log.i("BIRTHDAY", birthDay);
					} catch (Exception e) {

					}
					// If parsing throws, dateOfBirth and birthDay keep their values from an earlier
					// click (null on the first), and a null dateOfBirth gives an age of 0.
					age = calculateAge(dateOfBirth);
					// For a future date the method returns before any commit, so these pending
					// edits are dropped along with the editor.
					editor.putString("BIRTHDAY", birthDay);
					editor.putInt("AGE", age);
					editor.putBoolean("CONTINUE_CLICKED", true);
					// An age of 0, a birth date within the last year, also counts as under 21.
					if(age < 21 && age >= 0) {
						// Each commit here also writes every put made so far, and this is the only
						// place where isFirtsLaunch and flag_opt are set.
						editor.putBoolean("isTobaccoOfffersOn", false).commit();
						editor.putBoolean("isAlcoholOfffersOn", false).commit();
						editor.putBoolean("isFirtsLaunch", false).commit();
						editor.putBoolean("flag_opt", true).commit();
					}
					else if(age < 0) {
						// birth date lies in the future
						throwInvalidDateAlert();
						return;
					}
					
					editor.commit();
                    // finish removes the entry screen, so Back from MainActivity does not return
                    // to it.
                    Intent i = new Intent(DobEntry.this, MainActivity.class);
                    startActivity(i);
					finish();
				} else {
					throwInvalidDateAlert();
				}

			}

			// Empties all three fields, focuses month and turns the hints red; the dialog's Ok
			// only closes it.
			private void throwInvalidDateAlert() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						DobEntry.this);
				// set dialog message
				alertDialogBuilder
						.setMessage("Invalid Date Format");
				alertDialogBuilder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.cancel();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				monthField.setText("");
				dayField.setText("");
				yearField.setText("");
				monthField.requestFocus();
				monthField.setHintTextColor(Color.parseColor("#E21836"));
				dayField.setHintTextColor(Color.parseColor("#E21836"));
				yearField.setHintTextColor(Color.parseColor("#E21836"));
				return;
			}

			// Example: born on month 7, day 4 of year Y and checked on month 7, day 3 of year Y+34
			// gives 34, the day is earlier, so the result is 33.
			private int calculateAge(Date dateOfBirth) {
				// Also the result for a null date.
				int age = 0;
				Calendar born = Calendar.getInstance();
				Calendar now = Calendar.getInstance();
				if (dateOfBirth != null) {
					now.setTime(new Date());
					born.setTime(dateOfBirth);
					age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
					// The year difference is reduced by one when this year's birthday, compared by
					// month and day, has not come yet.
					if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
							&& now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
						age--;
					}
				}
				return age;
			}
			// A new validator is built for each call.
			private boolean validate(String dob2) {
				DateOfBirth_Validator date_validator = new DateOfBirth_Validator();
				return date_validator.validate(dob2);
			}

		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				// Sets to false the flag that AccountSettings set to true when it opened this
				// screen.
				editor.putBoolean("showAdultDialog", false);
				editor.commit();
				Intent i = new Intent(DobEntry.this, AccountSettings.class);
				startActivity(i);
				finish();
			}

		});

        tandc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No finish here, so Back returns to the entry screen with the fields as typed.
				Intent i = new Intent(DobEntry.this, TermsOfUse_webview.class);
				startActivity(i);
			}

		});
        
        skip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // Skipping stores no birthday or age, so AGE stays at any earlier value, or -1 if
                // none was stored.
                editor.putBoolean("showAdultDialog", true);
                editor.commit();
                Intent i = new Intent(DobEntry.this, MainActivity.class);
                startActivity(i);
				finish();
            }

        });
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Only forwards to the superclass; a denial changes nothing in this class.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
