/*
 * Downloads code values from the server and replaces the local code value table with them. It runs
 * either synchronously or through a background task that shows and dismisses a progress dialog.
 * The first row of the server reply holds one comma-separated entry per column, which is split
 * into code, name and app code before being stored. Stored phone-type values can then be read back
 * sorted by code.
 */
package com.elvania.geoattendance.service.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.handler.CodeValueMasterDBHandler;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.CodeValueData;
import com.elvania.geoattendance.pojo.RowVO;
import com.elvania.geoattendance.pojo.TableVO;
import com.elvania.geoattendance.service.CommonService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class CodeTypeCodeValueService extends CommonService {
	CodeValueMasterDBHandler dbHandler=null;
	
	public CodeTypeCodeValueService(Context context) {
		super(context);
		this.context = context;
		dbHandler = new CodeValueMasterDBHandler(context);
	}
	
	public void syncCodeTypeCodeValuesFromServer(ProgressDialog progressDialog) {
		new SyncDropdownAsyncTask(progressDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Needs a cached carrier config, since getOrganizationType is called on it directly; the
	 * request goes out with the codes a1002 and s1124, and the call waits for the reply.
	 */
	public void syncCodeTypeCodeValuesFromServer() throws ApplicationException{
		AppGenericData carrierConfig = PMLAppCache.getCarrierConfig(context);
		Map<String, String> requestMap =  createRequestObject(carrierConfig);
		requestMap.put("userType", "CAP");
		requestMap.put("subscriberPersonId", "0");
		requestMap.put("orgType", carrierConfig.getOrganizationType());
		requestMap.put("getOnlyCommConfig", "Y");
		
		TableVO tableVO = processServerRequestInSyncMode(requestMap, "a1002", "s1124").getTable();
		// An empty reply returns before the delete, so the existing local values are kept.
		if(tableVO.isEmpty())
			return;
		
		RowVO rowVO = tableVO.getRow(0);

		Iterator<String> keys = rowVO.keySet().iterator();
		String codeDataArr[] = null;
		String commName = null, commCode = null, appCommCode=null;	
		
		// Every stored value is removed before inserting, so the table holds only this reply's
		// entries; a failure during the loop leaves it partly filled.
		dbHandler.deleteAllCodeValueData(null);
		
		while(keys.hasNext()){
			// For example "A,B,C" gives code A, name B and app code C, while "A" gives code A with
			// a null name and app code.
			codeDataArr = rowVO.get(keys.next()).split(",");
			commCode = codeDataArr[0];
			
			if(codeDataArr.length > 1)
				commName = codeDataArr[1];
			else
				commName = null;
			
			if(codeDataArr.length > 2)
				appCommCode = codeDataArr[2];
			else
				appCommCode = null;
			
			// Entries whose app code matches the selectValue string resource, ignoring case, are
			// skipped; entries missing a name or an app code are still stored.
			if(commName!=null && appCommCode!=null && appCommCode.equalsIgnoreCase(AndroidAppUtil.getString(context, R.string.selectValue)))
				continue;

			dbHandler.createCodeValueDataInAppDB(commCode, commName, appCommCode);
		}
	}
	
	public ArrayList<CodeValueData> getContactDataFromAppDB(){
		// Only the PHONE type is read, then sorted by code ignoring case, so codes b, A, c come
		// back as A, b, c.
		ArrayList<CodeValueData> listCodeValueData = dbHandler.getCodeValueDataFromAppDB("PHONE");		
		Collections.sort(listCodeValueData, new Comparator<CodeValueData>() {
			  public int compare(CodeValueData u1, CodeValueData u2) {
			    return u1.getCode().compareToIgnoreCase(u2.getCode());
			  }
			});		
		return listCodeValueData;
	}
	
	private class SyncDropdownAsyncTask extends AsyncTask<Void, Void, Void>{
		ProgressDialog progressDialog;
				
		public SyncDropdownAsyncTask(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute and onPostExecute run on the UI thread, so the dialog is shown and
			// dismissed there while the sync runs on the thread pool.
			if(progressDialog != null)
				progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Errors are only logged by message; the dialog is still dismissed afterwards.
				syncCodeTypeCodeValuesFromServer();
			} catch (Exception e) {
				AppLoggingUtility.logError(context, e.getMessage());	
			}

			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if(progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
				//Ignore exception	
			}
		}
	}
}
