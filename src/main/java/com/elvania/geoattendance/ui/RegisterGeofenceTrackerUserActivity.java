/*
 * Registers a person as a geofence tracker user from a form plus the device's current location,
 * through CarrierUserService. onCreate asks for fine-location permission and GPS, and onResume and
 * onPause start and stop the base activity's location listeners, with onLocationFound updating the
 * status label once a fix arrives. The submit handler checks the form, a current location and the
 * auth code before starting RegisterPersonTask. That task calls the service off the main thread
 * and, on success, opens UserActivity with the new tracker's mobile number and finishes this
 * screen.
 */
package com.elvania.geoattendance.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.service.mediator.CarrierUserService;
import com.elvania.geoattendance.task.PMLCommonTask;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidDialogUtil;

public class RegisterGeofenceTrackerUserActivity extends PMLCommonActivity{
	/**
	 * The same tag is passed to both startCommonLocationListeners and stopCommonLocationListeners.
	 */
	private static final String CLASS_ID = "RegisterGeofenceTrackerUserActivity:";
	EditText etFirstName;
	EditText etLastName;
	EditText etMobNo;
	EditText etAddress;
	EditText etPlace;
	EditText etTaluka;
	EditText etGovtOfficerPhNo;
	EditText etAuthCode;
	FontTextView tvLocStatus;
	ProgressBar pbLocStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register_geofence_tracker_user);
		setToolbar(true, getString(R.string.lblRegisterPerson));
		
		// The runtime request only exists from Android M, and its request code 1 is the one
		// onRequestPermissionsResult handles.
		if(!AndroidAppUtil.checkPermissionForFineLocation(this)) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        		this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        	}
        }
		
		initLayout();
		
		// Request code 49 is matched in onActivityResult to learn whether the user turned location
		// on.
		if(!AndroidAppUtil.isGpsEnabled(this)){
			AndroidAppUtil.enableLocationSettings(this, 49);
		}
	}

	private void initLayout() {
		etFirstName = findViewById(R.id.etFirstName);
		etLastName = findViewById(R.id.etLastName);
		etMobNo = findViewById(R.id.etMobNo);
		etAddress = findViewById(R.id.etAddress);
		etPlace = findViewById(R.id.etPlace);
		etTaluka = findViewById(R.id.etTaluka);
		etGovtOfficerPhNo = findViewById(R.id.etGovtOfficerPhNo);
		etAuthCode = findViewById(R.id.etAuthCode);

		tvLocStatus = findViewById(R.id.tvLocStatus);
		pbLocStatus = findViewById(R.id.pbLocStatus);
		tvLocStatus.makeBoldText();

		// If a location is already known, the label shows it as found at once; otherwise the
		// spinner stays until onLocationFound runs.
		if(getBestLocation() == null) {
			tvLocStatus.setText(R.string.lblSearching);
			pbLocStatus.setVisibility(View.VISIBLE);
		} else {
			tvLocStatus.setText(R.string.lblLocFound);
			tvLocStatus.setTextColor(getResources().getColor(R.color.greenActive));
			pbLocStatus.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Listening is tied to the visible lifecycle: started here and stopped in onPause.
		startCommonLocationListeners(CLASS_ID);
	}
	
	@Override
	protected void onPause() {
		stopCommonLocationListeners(CLASS_ID);
		super.onPause();
	}

	
	/**
	 * Fields are trimmed, so whitespace-only input counts as blank. Only first name, last name,
	 * mobile number and officer number are required; address, place and taluka may be empty.
	 */
	public void onClickOfSubmitButton(View v) {
		String fName = etFirstName.getText().toString().trim();
		String lName = etLastName.getText().toString().trim();
		String mobNo = etMobNo.getText().toString().trim();
		String addr = etAddress.getText().toString().trim();
		String place = etPlace.getText().toString().trim();
		String taluka = etTaluka.getText().toString().trim();		
		String officerPhNo = etGovtOfficerPhNo.getText().toString().trim();	
		String authCode = etAuthCode.getText().toString().trim();	
		
		if(AppUtil.isBlank(fName) || AppUtil.isBlank(lName)) {							
			new AndroidDialogUtil(context).customAlert("Please enter First Name and Last Name", "ER");
			return;
		} else if(AppUtil.isBlank(mobNo)) {	
			new AndroidDialogUtil(context).customAlert("Please enter Mobile Number", "ER");
			return;
		} else if(AppUtil.isBlank(officerPhNo)) {	
			new AndroidDialogUtil(context).customAlert("Please enter Officer Mobile Number", "ER");
			return;
		} 
	
		// The settings prompt does not wait, so the location check below still uses whatever fix
		// exists right now.
		if(!AndroidAppUtil.isGpsEnabled(this)){
			AndroidAppUtil.enableLocationSettings(this, 49);
		}
		Location bestLoco = getBestLocation();
		if(bestLoco == null) {
			new AndroidDialogUtil(context).customAlert("Current Location is not found. Please make sure GPS is ON", "ER");
			return;
		} 
		
		// Case-insensitive match; the code is only checked here and is not sent to the task.
		if(!authCode.equalsIgnoreCase(AndroidAppUtil.getAuthCode())) {
			new AndroidDialogUtil(context).customAlert("Authentication code does not match.", "ER");
			return;
		} 
			
		// Latitude and longitude are copied at submit time, so later fixes do not change this
		// registration.
		new RegisterPersonTask(this, fName, lName, mobNo, addr, place, taluka, bestLoco.getLatitude(), bestLoco.getLongitude(), officerPhNo)
		.executeSerially();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				  // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	startCommonLocationListeners(CLASS_ID);
		        } else {
		            // After a denial, the permission is asked again only when the status helper
		            // returns 2; otherwise no listeners are started from here.
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		            	int checkPermission = AndroidAppUtil.getPermissionStatus(this, Manifest.permission.ACCESS_FINE_LOCATION); 
		            	if(checkPermission == 2) {
		            		this.requestPermissions(
		            				new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		            	} 
		            }
		        }
		        return;
		    }
		}
	}
	
	@Override
	protected void onLocationFound() {
		tvLocStatus.setText(R.string.lblLocFound);
		tvLocStatus.setTextColor(getResources().getColor(R.color.greenActive));
		pbLocStatus.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    // RESULT_OK restarts the listeners so a fix can arrive now that location is on; any other
	    // result only shows an alert.
	    if (requestCode == 49 ) {
	        if (resultCode == Activity.RESULT_OK) {
	        	startCommonLocationListeners(CLASS_ID);
	        } else {
	        	new AndroidDialogUtil(context).customAlert("Please enable GPS to capture user location.", "ER");
	        }
	    }
	}

	/**
	 * The background step writes result and errorMsg, and onPostExecute reads them on the main
	 * thread to choose between navigating away and showing an error.
	 */
	class RegisterPersonTask extends PMLCommonTask {

		String errorMsg;
		boolean result = false;
		String personFName;
		String personLName;
		String mobileNo;
		double lat;
		double lng;
		String address;
		String place;
		String taluka;
		String reportingMgrPhoneNumber;
		
		public RegisterPersonTask(AppCompatActivity act, String personFName, String personLName, String mobileNo,
								  String address, String place, String taluka,
								  double lat, double lng, String reportingMgrPhoneNumber) {
			super(act, true);
			this.personFName = personFName;
			this.personLName = personLName;
			this.mobileNo = mobileNo;
			this.lat = lat;
			this.lng = lng;
			this.address = address;
			this.place = place;
			this.taluka = taluka;
			this.reportingMgrPhoneNumber = reportingMgrPhoneNumber;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Only ApplicationException is caught: result stays false and its message is kept
				// for the alert.
				CarrierUserService companyService = new CarrierUserService(appContext);
				result = companyService.registerGeofenceTrackerUser(personFName, personLName, mobileNo,
						address, place, taluka, lat, lng, reportingMgrPhoneNumber);
			} catch (ApplicationException e) {
				errorMsg = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// This is the task's boolean field, not the Void parameter, which is always null.
			if(this.result) {
				// Only name and mobile fields are cleared before this screen is finished.
				RegisterGeofenceTrackerUserActivity.this.etFirstName.setText("");
				RegisterGeofenceTrackerUserActivity.this.etLastName.setText("");
				RegisterGeofenceTrackerUserActivity.this.etMobNo.setText("");
				RegisterGeofenceTrackerUserActivity.this.etFirstName.requestFocus();

				Intent intent = new Intent(actContext, UserActivity.class);
				intent.putExtra("trackerMobNo", this.mobileNo);
				intent.putExtra("frmTrackerReg", true);
				// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing UserActivity in the
				// task, and finish() then closes this one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				actContext.startActivity(intent);
				actContext.finish();
			} else {
				// The generic message covers a false result from the service with no exception,
				// where errorMsg stays null.
				new AndroidDialogUtil(actContext).customAlert(AppUtil.isNotBlank(errorMsg) ? errorMsg : "Something went wrong. Please try again", "ER");
			}
		}
	}
}
