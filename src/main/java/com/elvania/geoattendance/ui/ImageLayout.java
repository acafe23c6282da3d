/*
 * Relative layout that holds one image loaded from a file path, plus an unlabelled checkbox that
 * starts checked. The layout carries a caller-chosen id and the image's path and name. setImage
 * builds both child views each time it is called, so calling it twice adds a second image and
 * checkbox. setViewId must be called first, because setImage gives the image that id.
 */
package com.elvania.geoattendance.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

public class ImageLayout extends RelativeLayout{
	/**
	 * viewId defaults to 0 when only the standard constructors are used, so the image then gets id
	 * 0.
	 */
	private int viewId;
	private String imagePath;
	private String imageName;
	
	public ImageView image;
	public CheckBox imageCheck;

	public ImageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageLayout(Context context) {
		super(context);
	}
	
	/**
	 * Lets the caller fix the id before setImage assigns it to the image view.
	 */
	public ImageLayout(Context context, int viewId) {
		super(context);
		this.setViewId(viewId);
	}

	
	public int getViewId() {
		return viewId;
	}

	public void setViewId(int viewId) {
		this.viewId = viewId;
	}
	

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public void setImage(String imagePath,int imgSize) {
		
		// The LinearLayout WRAP_CONTENT constant is the same value as the generic one, so the
		// layout sizes itself to its children.
		RelativeLayout.LayoutParams layoutParams = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(layoutParams);
		this.setImagePath(imagePath);
		
		image = new ImageView(getContext());
		imageCheck = new CheckBox(getContext());
		
		// imgSize is used as a square width and height in pixels, with 5-pixel left and right
		// margins; for example, 100 gives a 100×100 image area.
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imgSize, imgSize);
		imageParams.setMargins(5, 0, 5, 0);
		image.setLayoutParams(imageParams);	
		
		image.setVisibility(View.VISIBLE);
	    // The image is loaded from the file path as a file URI; a path that does not exist leaves
	    // the image empty rather than failing here.
	    image.setImageURI(Uri.fromFile(new File(imagePath)));
	    image.setId(viewId);
	    addView(image);
		
		imageCheck.setText("");
		// No position rules are set, so the checkbox is added after the image and drawn over it at
		// the top-left corner.
		imageCheck.setChecked(true);
		addView(imageCheck);
		
	}
	
	
	
}
