/*
 * Forwards captured-image records to FileDBHandler, creating a new handler for each call, so this
 * class keeps no database state between calls.
 */
package com.elvania.geoattendance.service.mediator;

import android.content.Context;

import com.elvania.geoattendance.db.handler.FileDBHandler;
import com.elvania.geoattendance.pojo.FileUploadData;
import com.elvania.geoattendance.service.CommonService;

import java.util.ArrayList;

public class FileProcessingService extends CommonService {

	
	public FileProcessingService(Context context) {
		super(context);
	}

	public void createCapturedImageInfo(FileUploadData fileUploadData) {
		FileDBHandler dbHanlder = new FileDBHandler(context);
		dbHanlder.createCapturedImageInfo(fileUploadData);
	}

	/**
	 * All four filters are passed unchanged to FileDBHandler.getCapturedImages, which decides how
	 * latestImageOnly, sortOrder, objectType and objectId narrow the result.
	 */
	public ArrayList<FileUploadData> getCapturedImages(boolean latestImageOnly, String sortOrder, String objectType, int objectId) {
		FileDBHandler dbHanlder = new FileDBHandler(context);
		return dbHanlder.getCapturedImages(latestImageOnly, sortOrder, objectType, objectId);
	}
	
	public void removeSentFileAndInfo(String fileName) {
		FileDBHandler dbHanlder = new FileDBHandler(context);
		dbHanlder.deleteSentFileRecord(fileName);	
	}
	
	public void deleteFileDatabase() {
		FileDBHandler dbHanlder = new FileDBHandler(context);
		dbHanlder.deleteFileDatabase();
	}
	
}
