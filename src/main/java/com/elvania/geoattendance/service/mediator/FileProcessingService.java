package com.elvania.geoattendance.service.mediator;

import android.content.Context;

import com.elvania.geoattendance.db.handler.FileDBHandler;
import com.elvania.geoattendance.pojo.FileUploadData;
import com.elvania.geoattendance.service.CommonService;

import java.util.ArrayList;

/**
 * Every call opens a new FileDBHandler and delegates to it.
 */
public class FileProcessingService extends CommonService {

	
	public FileProcessingService(Context context) {
		super(context);
	}

	public void createCapturedImageInfo(FileUploadData fileUploadData) {
		FileDBHandler dbHanlder = new FileDBHandler(context);
		dbHanlder.createCapturedImageInfo(fileUploadData);
	}

	public ArrayList<FileUploadData> getCapturedImages(boolean getAll, String carrierId, String fileType, int maxThresHold) {
		FileDBHandler dbHanlder = new FileDBHandler(context);
		return dbHanlder.getCapturedImages(getAll, carrierId, fileType, maxThresHold);
	}
	
	public void removeSentFileAndInfo(String deviceAuditId) {
		FileDBHandler dbHanlder = new FileDBHandler(context);
		dbHanlder.deleteSentFileRecord(deviceAuditId);	
	}
	
	/**
	 * Removes the whole file database, not only the records already sent.
	 */
	public void deleteFileDatabase() {
		FileDBHandler dbHanlder = new FileDBHandler(context);
		dbHanlder.deleteFileDatabase();
	}
	
}
