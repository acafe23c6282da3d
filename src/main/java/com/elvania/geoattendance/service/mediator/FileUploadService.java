/*
 * Uploads captured images to a server, either from image bytes handed to the constructor or from
 * queued files on the device. uploadCapturedImageFiles starts an AsyncTask whose doInBackground
 * chooses, for each upload, a URL-encoded Base64 POST or a hand-built multipart POST, based on the
 * carrier config's image upload type. After a successful upload it removes the entry's record
 * through FileProcessingService. The byteData field is shared by the task and both upload methods:
 * the PHP path fills it from the file when it is null, so the file loop resets it before each
 * upload.
 */
package com.elvania.geoattendance.service.mediator;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.FileUploadData;
import com.elvania.geoattendance.pojo.ResponseVO;
import com.elvania.geoattendance.service.CommonService;
import com.elvania.geoattendance.service.PMLSAXParser;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FileUploadService extends CommonService {

	AppGenericData appConfig;
	Context context;
	/**
	 * Image bytes passed in by the caller. When non-null, the task uploads only these bytes, under
	 * the first fileList entry; otherwise the PHP path fills it per file.
	 */
	byte[] byteData;
	ArrayList<FileUploadData> fileList;
	/**
	 * When true, no progress dialog is created, and the progress and post-execute callbacks skip
	 * it.
	 */
	boolean runInBackground;
	public FileUploadService(Context context, AppGenericData appConfig, byte[] byteData, ArrayList<FileUploadData> fileList, boolean runInBackground){
		super(context);
		this.context = context;
		this.appConfig = appConfig;
		this.byteData = byteData;
		this.runInBackground= runInBackground;
		this.fileList = fileList;
	}

	/**
	 * Returns true only when a task was started; the upload outcome is never reported back.
	 * fileList is read here only when byteData is null, so an empty list with null bytes returns
	 * false and starts nothing.
	 */
	public boolean uploadCapturedImageFiles(){
		boolean haveToUpload = false;
		if((this.byteData!=null||fileList.size()>0)){
			UploadImageAsyncTask uploadTasks = new UploadImageAsyncTask();
			// Runs on the shared thread pool rather than the default serial executor, so it does
			// not wait behind other AsyncTasks.
			uploadTasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			haveToUpload = true;
		}
		return haveToUpload;
	}

	/**
	 * Multipart delimiters: each part is preceded by "--*****\r\n", and the body ends with
	 * "--*****--\r\n".
	 */
	private static final String TWO_HYPENS = "--";
	private static final String BOUNDARY = "*****";
	private static final String LINE_END = "\r\n";

	/**
	 * Sends the image as a Base64 form field and succeeds on status alone. Any throwable becomes
	 * one generic error prefixed "PHP:". file may be null only when byteData is already set.
	 */
	private ResponseVO uploadFileViePHP(File file, FileUploadData fileInfo){
		ResponseVO result = new ResponseVO();
		try {

			// Read the file only when no image data was handed over directly
			if(byteData==null){
				// The read bytes stay in the shared field, which is why the task loop sets it to
				// null before each file.
				byteData = new byte[(int)file.length()];
				InputStream fis = null;
				try {
					fis = new FileInputStream(file);
					fis.read(byteData);
				} finally {
					if (fis != null) try { fis.close(); } catch (IOException ignored) { }
				}
			}
			int organizationId = PMLAppCache.getCarrierConfig(context).getOrganizationId();
			int facilityId = PMLAppCache.getCarrierConfig(context).getFacilityId();
			int carrierId = PMLAppCache.getCarrierConfig(context).getCarrierId();
			// Base64.DEFAULT wraps lines, and the form encoding below escapes those line breaks.
			String base64Image = Base64.encodeToString(byteData,Base64.DEFAULT);

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// "name" carries the current time in epoch milliseconds.
			nameValuePairs.add(new BasicNameValuePair("name", String.valueOf(new Date().getTime())));
			nameValuePairs.add(new BasicNameValuePair("image", base64Image));
			nameValuePairs.add(new BasicNameValuePair("fileName", fileInfo.getFileName()));
			nameValuePairs.add(new BasicNameValuePair("createdTimeLng", String.valueOf(fileInfo.getCreatedTime().getTime())));
			nameValuePairs.add(new BasicNameValuePair("objectType", fileInfo.getObjectType()));
			nameValuePairs.add(new BasicNameValuePair("objectId", String.valueOf(fileInfo.getObjectId())));
			nameValuePairs.add(new BasicNameValuePair("purposeToken", fileInfo.getPurposeToken()));
			nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(fileInfo.getLongitude())));
			nameValuePairs.add(new BasicNameValuePair("lattitude", String.valueOf(fileInfo.getLattitude())));
			nameValuePairs.add(new BasicNameValuePair("speed", String.valueOf(fileInfo.getSpeed())));
			nameValuePairs.add(new BasicNameValuePair("organizationId", String.valueOf(organizationId)));
			nameValuePairs.add(new BasicNameValuePair("facilityId", String.valueOf(facilityId)));
			nameValuePairs.add(new BasicNameValuePair("carrierId", String.valueOf(carrierId)));

			String httpUrl = (new MiscService(context)).getPHPUploadURL();
			HttpPost httpPost = new HttpPost(httpUrl);

			// Copying the entity's header gives the request the form-urlencoded content type.
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs);
			httpPost.addHeader(formEntity.getContentType());
			httpPost.setEntity(formEntity);
			HttpResponse response = getHttpClient().execute(httpPost);
			HttpEntity httpEntity = response.getEntity();
			// Stays empty when the response has no entity. The trimmed body is not inspected
			// further.
			String responseContent="";
			if (httpEntity != null) {
				responseContent = EntityUtils.toString(httpEntity);
				responseContent = responseContent.trim();
			}

			// Only 200 counts as success; a 201, for example, still adds an error.
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				result.addError("PHP:"+AndroidAppUtil.getString(context, R.string.errorUploadImage) + " Status!=200");
			}
		} catch (Throwable ex) {
			result.addError("PHP:"+AndroidAppUtil.getString(context, R.string.errorUploadImage));
		}
		return result;
	}
	/**
	 * Builds a multipart/form-data body by hand: one text part per request parameter, then a
	 * CAPTURED_IMAGE part with bytes from file, or from byteData when file is null. The server
	 * reply is parsed into the same ResponseVO. Any exception yields the generic upload error plus
	 * a log entry, and finally releases every stream and the connection.
	 */
	public ResponseVO uploadFileVieJava(File file, FileUploadData fileInfo) {
		ResponseVO result = new ResponseVO();
		HttpURLConnection urlConnection = null;
		OutputStream outputStream = null;
		FileInputStream fileInputStream = null;
		InputStream inputStream = null;
		try {
			StringBuffer postContent = new StringBuffer();

			CommonService.initializeCookies();

			// open a URL connection to the Servlet
			String mediaUploadSvcUrl = PMLAppCache.getCarrierConfig(context).getFileProcessingUrl() +"/AppRequestProcessor?_action=a1016&_subAction=s003";
			// Target is the carrier's file-processing URL plus a fixed action query.
			URL url = new URL(mediaUploadSvcUrl);

			// Open a HTTP connection to the URL
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true); // Allow Inputs
			urlConnection.setDoOutput(true); // Allow Outputs
			urlConnection.setUseCaches(false); // Don't use a Cached Copy
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			// This boundary must match the BOUNDARY delimiters written into the body below.
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);
			urlConnection.setRequestProperty("facilityId", String.valueOf(PMLAppCache.getCarrierConfig(context).getFacilityId()));
			urlConnection.setConnectTimeout(10000);

			// Obtaining the output stream opens the connection, so every request property must be
			// set before this call.
			outputStream = urlConnection.getOutputStream();

			// Opening delimiter. Each loop iteration closes its own part with another delimiter,
			// so the file part below follows a delimiter directly.
			postContent.append(TWO_HYPENS).append(BOUNDARY).append(LINE_END);

			// Base parameters come from appConfig; the file metadata is put on top, replacing any
			// equal keys.
			Map<String, String> reqParamMap = createRequestObject(appConfig);
			reqParamMap.put("fileName", fileInfo.getFileName());
			reqParamMap.put("createdTimeLng", String.valueOf(fileInfo.getCreatedTime().getTime()));
			reqParamMap.put("objectType", fileInfo.getObjectType());
			reqParamMap.put("objectId", String.valueOf(fileInfo.getObjectId()));
			reqParamMap.put("longitude", String.valueOf(fileInfo.getLongitude()));
			reqParamMap.put("lattitude", String.valueOf(fileInfo.getLattitude()));
			reqParamMap.put("speed", String.valueOf(fileInfo.getSpeed()));
			reqParamMap.put("purposeToken", fileInfo.getPurposeToken());
			reqParamMap.put("dontRotate", "Y");
			reqParamMap.put("vcode", AndroidAppUtil.getAppVersionInfo(context)[1]);  //Index 1 = version code
			if (reqParamMap != null){
				String key;
				String val;
				for (String keyEl : reqParamMap.keySet()) {
					key = AppUtil.trim(keyEl);
					// Each parameter becomes one part. For key objectId with value 42 the text is:
					// Content-Disposition line, a blank line, "42", then "--*****".
					val = AppUtil.trim(reqParamMap.get(key));
					postContent.append("Content-Disposition: form-data; name=\"" + key + "\"").append(LINE_END);
					postContent.append(LINE_END);
					postContent.append(val).append(LINE_END);
					postContent.append(TWO_HYPENS).append(BOUNDARY).append(LINE_END);
				}
			}

			// For in-memory bytes there is no file, so the queued entry's file name is sent as
			// filename.
			if(file!=null)
				postContent.append("Content-Disposition: form-data; name=\"" + "CAPTURED_IMAGE" + "\"; filename=\"" + file.getName() + "\"").append(LINE_END);
			else
				postContent.append("Content-Disposition: form-data; name=\"" + "CAPTURED_IMAGE" + "\"; filename=\"" + fileInfo.getFileName() + "\"").append(LINE_END);
			// The part is always declared image/png. The blank line after it separates the part
			// headers from the raw bytes.
			postContent.append("Content-Type: image/png").append(LINE_END).append(LINE_END);
			outputStream.write( postContent.toString().getBytes() );

			// read file and write it into form...
			int bytesRead;

			// In-memory bytes are written in one call.
			if(file==null){
				outputStream.write(byteData);
			}
			else{
				fileInputStream = new FileInputStream(file);
				// Chunks are min(available, 1024). A 2500-byte file reads 1024, 1024 and 452;
				// available is then 0, the read returns 0, and the loop ends.
				int bufferSize = fileInputStream.available();
				bufferSize = Math.min(bufferSize, 1024);
				byte[] buffer = new byte[bufferSize];
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				while (bytesRead > 0){
					outputStream.write(buffer, 0, bytesRead);
					bufferSize = fileInputStream.available();
					bufferSize = Math.min(bufferSize, 1024);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}
			}
			// CRLF ends the file part, then the closing delimiter with its trailing dashes ends
			// the body.
			outputStream.write(LINE_END.getBytes());
			outputStream.write((TWO_HYPENS+ BOUNDARY + TWO_HYPENS + LINE_END).getBytes());

			// This sends the request and waits for the reply. An HTTP error status throws here and
			// lands in the catch.
			inputStream = urlConnection.getInputStream();

			if(inputStream!=null ){
				// The parser writes into result, so server-reported errors surface through
				// hasErrors like local ones.
				PMLSAXParser pmlsaxParser = new PMLSAXParser(inputStream, result);
				pmlsaxParser.parseDocument();
			}

		} catch (Exception ex) {
			result.addError(AndroidAppUtil.getString(context, R.string.errorUploadImage));
			AppLoggingUtility.logError(context, "Upload Error");
		}finally{
			// Close failures are swallowed and leave result unchanged.
			try{
				if(fileInputStream!=null){
					fileInputStream.close();
				}
				if(inputStream!=null){
					inputStream.close();
				}
				if(outputStream!=null){
					outputStream.flush();
					outputStream.close();
				}
				if(urlConnection != null){
					urlConnection.disconnect();
				}
			}catch(Exception ex){

			}
			System.gc();
		}
		return result;
	}

	/**
	 * Runs the uploads off the UI thread. Progress and dismissal run on the UI thread and use the
	 * outer runInBackground flag.
	 */
	public class UploadImageAsyncTask extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created only in foreground mode, so context must be able to show one.
			if(!runInBackground){
				this.progressDialog = new ProgressDialog(context);
				this.progressDialog.setMessage(AndroidAppUtil.getString(context, R.string.photosUploadInProgress));
				this.progressDialog.setMax(100);
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				this.progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			File fileToUpload = null;
			ResponseVO respVO = null;
			if(byteData==null){
				int totalSize = fileList.size();
				for(int i=0; i<totalSize ; i++){
					try{
						fileToUpload = AndroidAppUtil.getClientFile(context, fileList.get(i).getFileName());
						// Progress is published before each upload; with 4 files the values are 0,
						// 25, 50 and 75, and the dialog is dismissed without reaching 100.
						publishProgress(100 * i / totalSize);
						// A missing file has its record removed without any upload attempt.
						boolean isFileExists= (fileToUpload!=null && fileToUpload.exists()) ;
						if(isFileExists){
							// Clears bytes left by the previous file so the PHP path reads this
							// file instead.
							byteData = null;
							if ("PHP".equalsIgnoreCase(PMLAppCache.getCarrierConfig(context).getImageUploadType())) {
								respVO=  uploadFileViePHP(fileToUpload,fileList.get(i));
							} else {
								respVO=  uploadFileVieJava(fileToUpload,fileList.get(i));
							}
							// On success the record and the local file are removed; on error both
							// are kept.
							if(!respVO.hasErrors()){
								FileProcessingService fps = new FileProcessingService(context);
								fps.removeSentFileAndInfo(fileList.get(i).getFileName());
								fileToUpload.delete();
							}
						}else{
							FileProcessingService fps = new FileProcessingService(context);
							fps.removeSentFileAndInfo(fileList.get(i).getFileName());
						}
					}catch (Exception ex) {
						// A failure on one file is logged and the loop moves on to the next.
						AppLoggingUtility.logError(context, ex, "Error in uploadImage Async");
					}
				}
			}else{
				try{
					FileUploadData firstFileData = null;
					File imageFile = null;
					ResponseVO respVOCam = null;
					// The in-memory image data belongs to the first queued entry
					Iterator<FileUploadData> iterator = fileList.iterator();
					// Only the first queued entry is paired with the in-memory bytes.
					if (iterator.hasNext()) {
						firstFileData = iterator.next();
						if ("PHP".equalsIgnoreCase(PMLAppCache.getCarrierConfig(context).getImageUploadType())){
							respVOCam = uploadFileViePHP(null, firstFileData);
						}else{
							respVOCam = uploadFileVieJava(null, firstFileData);
						}
					}
					if(!respVOCam.hasErrors()){
						FileProcessingService fps = new FileProcessingService(context);
						fps.removeSentFileAndInfo(firstFileData.getFileName());
					} else {
						// On failure the bytes are written to the client file under the entry's
						// name, so the image is kept on disk.
						imageFile = AndroidAppUtil.getClientFile(context, firstFileData.getFileName());
						FileOutputStream fos;
						try {
							fos = new FileOutputStream(imageFile);
							fos.write(byteData);
							fos.close();
						} catch (Exception e) {
							AppLoggingUtility.logError(context, "Error:" +e.getMessage());
						}
					}
				}catch(Exception e){
					AppLoggingUtility.logError(context, e, "Error in file upload");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
				// Dismissal errors are ignored.
				if(!runInBackground)
					progressDialog.dismiss();
			}catch(Exception ex){}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// progress[0] is the percentage published in doInBackground.
			if(!runInBackground)
				progressDialog.setProgress(progress[0]);
		}
	}
}
