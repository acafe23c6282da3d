/*
 * Shows the contacts stored in the app database as a list whose rows open the phone dialer.
 * ContactListAdapter relabels and filters the entries once, when it is built, by the cached
 * carrier's organisation type. It also keeps the Facility entry's number as a fallback for entries
 * without a usable number. Tapping a row dials the entry's number or that fallback, and two
 * specific numbers also show an availability note. onResume closes the screen when no carrier
 * config is cached.
 */
package com.elvania.geoattendance.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.CodeValueData;
import com.elvania.geoattendance.service.app.CodeTypeCodeValueService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidDialogUtil;

import java.util.ArrayList;

public class ContactListActivity extends PMLCommonActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.contact_list_layout);
		setToolbar(true, "CONTACT LIST");
		
		ListView listView = (ListView) findViewById(R.id.contactListView);
		CodeTypeCodeValueService codeTypeCodeValueService = new CodeTypeCodeValueService(this);
		// Loaded once in onCreate; the adapter renames entries on these same objects.
		ArrayList<CodeValueData> callList = codeTypeCodeValueService.getContactDataFromAppDB();
		
		ContactListAdapter listAdapter = new ContactListAdapter(context, callList);
		listView.setAdapter(listAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setScrollbarFadingEnabled(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(PMLAppCache.getCarrierConfig(this) == null ){
			finish();
		}
	}	
	

	public class ContactListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater=null;
		private ArrayList<CodeValueData> callList=null;
		Context context=null;
		/**
		 * Computed once when the adapter is built.
		 */
		String instruction = "";
		/**
		 * Number of the entry coded Facility. With several such entries the last one wins, and
		 * with none it stays empty.
		 */
		String facNumber="";

		public ContactListAdapter(Context context,ArrayList<CodeValueData> callList) {	
			this.context= context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The organisation type decides how the facility entry and other entries are labelled.
			// Without a carrier config neither role applies; onResume then closes the screen.
			AppGenericData carrier = PMLAppCache.getCarrierConfig(this.context);
			boolean isSchoolRole = carrier != null && "SCHL".equalsIgnoreCase(carrier.getOrganizationType());
			boolean isOffRole = carrier != null && "OFFC".equalsIgnoreCase(carrier.getOrganizationType());

			this.callList = callList;

			ArrayList<CodeValueData> list = new ArrayList<CodeValueData>();
			
			// The facility entry only supplies the fallback number and is not listed
			String tempstr;
			for(int i=0; i<this.callList.size(); i++) {
				if("Facility".equals(this.callList.get(i).getCode()) ) {
					// The label depends on the role, and setCode changes the shared object passed
					// in.
					tempstr = isSchoolRole ? "School Transport Admin" : isOffRole ? "Office Transport Admin" : "Business No";
					this.callList.get(i).setCode(tempstr);
					facNumber = this.callList.get(i).getValue();
				} else if(this.callList.get(i).getCode().startsWith("iSpot4u")) {
					list.add(this.callList.get(i));
				} else if(isSchoolRole) {
					// For example, a code Bus 3 becomes Attendant in Bus 3, while any code
					// containing Transport keeps its text.
					tempstr = this.callList.get(i).getCode().contains("Transport") ? this.callList.get(i).getCode() : "Attendant in " + this.callList.get(i).getCode();
					this.callList.get(i).setCode(tempstr);
					list.add(this.callList.get(i));
				} else {
					list.add(this.callList.get(i));
				}
			}
			
			this.callList = list;
			instruction = AndroidAppUtil.isSatSun() ? "Unavailable Today" : "Available between 10 AM - 5 PM";
		}

		@Override
		public int getCount() {
			return callList!=null ? callList.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			final CodeValueData data = callList.get(pos);
			// A fresh row is inflated on every call; convertView is not used.
			convertView = inflater.inflate(R.layout.contact_list_row_layout, parent, false);
			final ViewHolder holder = ViewHolder.create((LinearLayout) convertView);
			convertView.setTag(holder);

			holder.contactName.setText(data.getCode());
			
			holder.rootView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					String mobileNo = data.getValue();
					
					// Numbers shorter than 10 characters count as unusable. A 4-character entry
					// falls through to the facility number, and if that is short too an alert is
					// shown. ACTION_DIAL only opens the dialer with the number filled in and
					// places no call.
					if(AppUtil.isNotBlank(mobileNo) && mobileNo.length() >= 10){
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + mobileNo));
						startActivity(intent);
					} else if(AppUtil.isNotBlank(facNumber) && facNumber.length() >= 10) {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + facNumber));
						startActivity(intent);
					} else {
						AndroidDialogUtil dialogUtil = new AndroidDialogUtil(ContactListAdapter.this.context);
						dialogUtil.customAlert("Number is not available. Kindly contact on Brightdesk Support number.", "IN");
					}
				}
			});
				
			
			// Only these two stored numbers get the availability note; every other row hides it.
			if("5550100001".equals(data.getValue()) || 
				"5550100002".equals(data.getValue())){
				
				holder.instructions.setVisibility(View.VISIBLE);
				holder.instructions.setText(instruction);
				
			}else{
				holder.instructions.setVisibility(View.GONE);
			}
			return holder.rootView;
		}
	}
	
	/**
	 * Holds the views looked up once from a contact row.
	 */
	static class ViewHolder {
		
		public final LinearLayout rootView;
		public final ImageView callButton;
		public final TextView contactName, instructions;
		
		
		private ViewHolder(LinearLayout rootView, TextView contactName,
					ImageView callButton, TextView instructions) {
			super();
			this.rootView = rootView;
			this.callButton = callButton;
			this.contactName = contactName;
			this.instructions = instructions;
		}
		
		/**
		 * Finds the three child views by id inside the given row.
		 */
		public static ViewHolder create(LinearLayout rootView) {
			TextView contactName = (TextView) rootView.findViewById(R.id.contactName);
			ImageView callButton = (ImageView) rootView.findViewById(R.id.callButton);
			TextView instructions = (TextView) rootView.findViewById(R.id.instructions);
			return new ViewHolder(rootView, contactName, callButton, instructions);
		}
	}

	/**
	 * Returning false stops an options menu from showing on this screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return false;
	}
}
