/*
 * Sends form-encoded POST requests to the app's request-processor URL and turns the XML reply into
 * a ResponseVO. Both public entry points go through processServerRequest, which builds the
 * "_action=..&_subAction=.." query. It calls postData2WebServer either directly or on AsyncTask's
 * thread pool, and throws ApplicationException when the response carries errors.
 * postData2WebServer adds fixed fields to the post data, executes the request on one lazily
 * created HttpClient shared by all instances, and hands the body to PMLSAXParser. Transport and
 * parse failures become errors with numeric codes rather than thrown exceptions.
 */
package com.elvania.geoattendance.service;

import android.content.Context;
import android.os.AsyncTask;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.ResponseVO;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.SAXException;

/**
 * Common request/response related operations like posting data to server, handle common errors.
 */
public class CommonService {

	protected Context context;
	/**
	 * Static, so one client and its connection pool serve every CommonService; it is set only by
	 * getHttpClient.
	 */
	private static HttpClient httpclt;
	private static CookieManager cookieManager;
	
	public CommonService(Context context) {
		this.context = context;
	}

	/**
	 * Sends the request to server on a background thread and waits for the result.
	 * 
	 * @param postData the data which needs to be posted to server
	 * @param action name
	 * @param subAction name
	 * @return the parsed server response
	 * @throws ApplicationException if the response has errors
	 */
	public ResponseVO processServerRequestInAsyncMode(Map<String, String> postData, String action
			, String subAction) throws ApplicationException {
		// The work moves to a pool thread, but the calling thread still waits for its result
		// through get() in processServerRequest.
		return processServerRequest(postData, action, subAction, true);
    }
	
	/**
	 * Sends the request to server on the calling thread.
	 * 
	 * @param postData the data which needs to be posted to server
	 * @param action name
	 * @param subAction name
	 * @return the parsed server response
	 * @throws ApplicationException if the response has errors
	 */
	public ResponseVO processServerRequestInSyncMode(Map<String, String> postData, String action
			, String subAction) throws ApplicationException {
		return processServerRequest(postData, action, subAction, false);
    }
	
	/**
	 * 
	 * @param postData
	 * @param action
	 * @param subAction
	 * @param isAsync to decide whether request needs to be made in asynchronous mode
	 * @return
	 * @throws ApplicationException
	 */
	private ResponseVO processServerRequest(Map<String, String> postData, String action
			, String subAction, boolean isAsync) throws ApplicationException {
		ResponseVO responseVO = new ResponseVO();
		String urlPart = "_action="+action+"&_subAction="+subAction;
		if(isAsync) {
			AndroidRequest androidRequest = new AndroidRequest();
			androidRequest.postData = postData;
			androidRequest.urlPart = urlPart;
			try {
				// Every failure of the task or of the wait, including interruption, becomes the
				// same generic localized error and then the ApplicationException below.
				responseVO = new WebServerCommAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, androidRequest).get();
			} catch(ExecutionException ec) {
				responseVO.addError(AndroidAppUtil.getString(context, R.string.errorProcessingRequest));
			} catch (InterruptedException e) {
				responseVO.addError(AndroidAppUtil.getString(context, R.string.errorProcessingRequest));
			} catch(Exception e) {
				responseVO.addError(AndroidAppUtil.getString(context, R.string.errorProcessingRequest));
			}
		} else {
			responseVO = (new CommonService(context)).postData2WebServer(postData, urlPart);
		}
		
		// Errors can come from the transport layer or from e elements the parser found in a normal
		// reply. Either way the response's error message and code go into the exception.
		if(responseVO.hasErrors())
			throw new ApplicationException(responseVO.getErrorMessage(), responseVO.getErrorCode());
		
		return responseVO;
	}
	
	private class AndroidRequest {
		Map<String, String> postData = null;
		String urlPart = null;
	}
	
	private class WebServerCommAsyncTask extends AsyncTask<AndroidRequest, Void, ResponseVO> {

		@Override
		protected ResponseVO doInBackground(AndroidRequest... androidRequest) {
			// Only the first request in the varargs is used. The result reaches the caller through
			// get(), so onPostExecute has nothing to do.
			return new CommonService(context).postData2WebServer(androidRequest[0].postData, androidRequest[0].urlPart);
		}

		@Override
		protected void onPostExecute(ResponseVO result) {
		}

		@Override
		protected void onPreExecute() {
		}
		
	}

	/**
	 * Built on the first call and reused afterwards. The thread-safe connection manager allows up
	 * to 100 connections, with a 30000 ms connect timeout and a 35000 ms read timeout.
	 */
	protected static HttpClient getHttpClient() {
        if (httpclt == null) {
        	HttpParams params = new BasicHttpParams();
		    ConnManagerParams.setMaxTotalConnections(params, 100);
		      
		    HttpConnectionParams.setConnectionTimeout(params , 30000);
		    HttpConnectionParams.setSoTimeout(params, 35000);
		    
		    // Create and initialize scheme registry
		    SchemeRegistry schemeRegistry = new SchemeRegistry();
		    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		    // Create an HttpClient with the ThreadSafeClientConnManager.
		    // This connection manager must be used for more than one thread
		    ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		      
		    httpclt = new DefaultHttpClient(cm, params);
        }
		return httpclt;
    }

	/**
	 * 
	 * @param postData 
	 * @param urlPart
	 * @return
	 */
	protected ResponseVO postData2WebServer(Map<String, String> postData, String urlPart) {
		
		ResponseVO responseVO = new ResponseVO();
		InputStream is = null;
		
		String url = AndroidAppUtil.getAppRequestProcessorURL(context);
		    
		try {
		
			// The query part is appended with no separator added, so the configured URL must
			// already end where parameters can follow.
			if(urlPart != null)
		    	url = url + urlPart;
			
			HttpPost post = new HttpPost(url);
			ArrayList<NameValuePair> nameValuePairs = null;
			if(postData != null) {
				// Writes into the caller's map, so after the call the map also holds vcode, caApp
				// and _appType. The version code is taken from index 1 of the version info array.
				postData.put("vcode", AndroidAppUtil.getAppVersionInfo(context)[1]);
				postData.put("caApp", "Y");
				postData.put("_appType", "G");
				
				Iterator<String> keyIter = postData.keySet().iterator();
				String key = null;
				String strValue = null;
				// Keys and values are trimmed before encoding; the initial capacity of 2 only
				// sizes the first allocation.
				nameValuePairs = new ArrayList<NameValuePair>(2);
				while(keyIter.hasNext()) {
					key = keyIter.next();
					key = AppUtil.trim(key);
					strValue = AppUtil.trim(postData.get(key));
					nameValuePairs.add(new BasicNameValuePair(key, strValue));
				}
				
				// With null post data the request goes out with no body, only the query in the
				// URL.
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
			
			HttpResponse response = getHttpClient().execute(post);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			// The parser writes errors, messages and the single data row straight into responseVO,
			// so this method returns whatever the parser filled in, even on success.
			PMLSAXParser saxParser = new PMLSAXParser(is, responseVO);
			saxParser.parseDocument();
			
		} catch (UnsupportedEncodingException e) {
			responseVO.addError("Error While Processing Request With Backend Service");
			responseVO.setErrorCode(2);
			AppLoggingUtility.logError(context, e, "UnsupportedEncodingException");		
		} catch (ClientProtocolException e) {
			responseVO.addError("Could Not Connect With Backend Service");
			responseVO.setErrorCode(2);
			AppLoggingUtility.logError(context, e, "ClientProtocolException");		
		} catch(ConnectTimeoutException e) {
			responseVO.addError("Server Is Too Busy");
			responseVO.setErrorCode(4);
			AppLoggingUtility.logError(context, e, "ConnectTimeoutException");		
		} catch(HttpHostConnectException e) {
			responseVO.addError("Internet is not available, request can not be processed!!!");
			responseVO.setErrorCode(4);
			AppLoggingUtility.logError(context, e, "HttpHostConnectException");		
		} catch(SocketTimeoutException e) {
			responseVO.addError("SocketTimeoutExcp While Processing Request With Server");
			responseVO.setErrorCode(1);
			AppLoggingUtility.logError(context, e, "SocketTimeoutExcp");		
		} catch (IOException e) {
			responseVO.addError("Error While Processing Request With Backend Service. " + e.getMessage());
			responseVO.setErrorCode(4);
			AppLoggingUtility.logError(context, e, "IOException");
		} catch (SAXException e) {
			responseVO.setErrorCode(3);
			responseVO.addError("Error While Parsing response from Backend Service");
			AppLoggingUtility.logError(context, e, "SAXException");
			FirebaseCrashlytics.getInstance().recordException(e);
		} catch(ParserConfigurationException e) {
			responseVO.setErrorCode(3);
			responseVO.addError("Error While Parsing response from Backend Service");
			AppLoggingUtility.logError(context, e, "SAXException");
		} finally {
			// The stream is closed on every path; a failure to close is ignored so it cannot
			// replace the result.
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {}		
		}

		return responseVO;
	}

	/**
	 * 
	 * @param technicalPropeties
	 * @return
	 * @throws ApplicationException
	 */
	protected Map<String, String> createRequestObject(AppGenericData technicalPropeties) throws ApplicationException {
		
		// Returns a new mutable map with the three ids as decimal strings and appCurTime as the
		// current epoch time in milliseconds; for example, carrierId 7 becomes "7".
		if(technicalPropeties == null) 
			throw new ApplicationException("Can not have null technical properties");
		
		int organizationId = technicalPropeties.getOrganizationId();
		int facilityId = technicalPropeties.getFacilityId();
		int carrierId = technicalPropeties.getCarrierId();
		
		Map<String, String> inputData = new HashMap<String, String>();
		inputData.put("organizationId", String.valueOf(organizationId));
		inputData.put("facilityId", String.valueOf(facilityId));
		inputData.put("carrierId", String.valueOf(carrierId));
		inputData.put("appCurTime", String.valueOf((new Date()).getTime()));
		
		return inputData;
	}

	/**
	 * Installs one process-wide default CookieHandler on the first call; later calls leave it in
	 * place.
	 */
	public static void initializeCookies() {
		if(cookieManager == null) {
			cookieManager = new CookieManager();
			CookieHandler.setDefault(cookieManager);
		}
	}

}
