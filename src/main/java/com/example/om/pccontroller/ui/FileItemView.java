/*
 * Builds one row of a file list as a horizontal LinearLayout. The row holds an icon, which is a
 * glyph from the icon font or, for an APK, the app's own icon, followed by a label with the file
 * name in bold and its size in Mb. The directory is always the top of filesWalkStack, and a file's
 * full path is that directory, "/" and fName. When selectedList contains that path, the row gets a
 * tinted background.
 */
package com.example.om.pccontroller.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.om.pccontroller.IconFont;

import java.io.File;
import java.util.Stack;
import java.util.Vector;

public class FileItemView {
	
	/**
	 * filesWalkStack must not be empty, because peek throws otherwise. iconSize is used as both
	 * the width and the height in pixels of the icon child.
	 */
	public static View createFileView(Context context, String fName, int iconSize,Vector selectedList, Stack filesWalkStack) {
		
		LinearLayout linView = new LinearLayout(context);
		
		linView.setOrientation(LinearLayout.HORIZONTAL);
		TextView iconFile = new TextView(context);
		TextView fileLabel = new TextView(context);
		iconFile.setGravity(Gravity.CENTER);
		// The glyph is drawn at a fixed 20dip, independent of the iconSize box around it.
		iconFile.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		iconFile.setTypeface(IconFont.loadTypeface(context));
		// Two integer divisions by 1024 truncate the size. A 1,572,864-byte file gives 1536 and
		// then 1, so it shows "1 Mb". Anything under 1,048,576 bytes shows 0, and a file that does
		// not exist has length 0.
		fileLabel.setText(Html.fromHtml("<b>" + fName + "</b><br><font color='#444'>Size: " + ((int)(new File(filesWalkStack.peek() + "/" + fName ).length()/1024)/1024)+ " Mb" + "</font>"));
		fileLabel.setTextColor(Color.WHITE);
		fileLabel.setGravity(Gravity.START);
		// The match uses exact string equality, so the stored paths must be built the same way as
		// "dir/name".
		if(selectedList.contains(filesWalkStack.peek() + "/" + fName )){
			linView.setBackgroundColor(Color.parseColor("#ddbbaa"));
		}
		// icon glyph chosen by file extension
		if(fName.endsWith(".pdf")){
			iconFile.setText(Html.fromHtml("&#xf1c1;"));
			iconFile.setTextColor(Color.RED);
			linView.addView(iconFile,iconSize,iconSize);
			linView.addView(fileLabel,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		else if(fName.endsWith(".mp3")){
			iconFile.setText(Html.fromHtml("&#xf001;"));
			iconFile.setTextColor(Color.BLUE);
			linView.addView(iconFile,iconSize,iconSize);
			linView.addView(fileLabel,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		else if(fName.endsWith(".mp4") || fName.endsWith(".3gp") || fName.endsWith(".avi")){
			iconFile.setText(Html.fromHtml("&#xf1c8;"));
			iconFile.setTextColor(Color.BLUE);
			linView.addView(iconFile,iconSize,iconSize);
			linView.addView(fileLabel,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		else if(fName.endsWith(".apk")){
			ImageView appIcon = new ImageView(context);
			// a damaged archive has no package info, and an app's icon need not be a bitmap
			PackageInfo archive = context.getPackageManager().getPackageArchiveInfo( filesWalkStack.peek() + "//" + fName , PackageManager.GET_ACTIVITIES);
			// With no package info, the ImageView stays empty but still takes the iconSize box, so
			// the label stays aligned with the other rows.
			if(archive != null){
				appIcon.setImageDrawable(archive.applicationInfo.loadIcon(context.getPackageManager()));
			}
			linView.addView(appIcon,iconSize,iconSize);
			linView.addView(fileLabel,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		else if(fName.endsWith(".7z") || fName.endsWith(".zip") || fName.endsWith(".rar")){
			iconFile.setText(Html.fromHtml("&#xf1c6;"));
			iconFile.setTextColor(Color.BLUE);
			linView.addView(iconFile,iconSize,iconSize);
			linView.addView(fileLabel,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		else if(fName.endsWith(".xml") || fName.endsWith(".html") || fName.endsWith(".java") || fName.endsWith(".c") || fName.endsWith(".cpp") || fName.endsWith(".php")){
			iconFile.setText(Html.fromHtml("&#xf1c9;"));
			iconFile.setTextColor(Color.BLUE);
			linView.addView(iconFile,iconSize,iconSize);
			linView.addView(fileLabel,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		else if(fName.endsWith(".png") || fName.endsWith(".jpg") || fName.endsWith(".jpeg") ||fName.endsWith(".JPEG")|| fName.endsWith(".PNG") || fName.endsWith(".gif") || fName.endsWith(".GIF") || fName.endsWith(".JPG")){
			iconFile.setText(Html.fromHtml("&#xf1c5;"));
			iconFile.setTextColor(Color.BLUE);
			linView.addView(iconFile,iconSize,iconSize);
			linView.addView(fileLabel,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		else{
			iconFile.setText(Html.fromHtml("&#xf0f6;"));
			iconFile.setTextColor(Color.BLUE);
			linView.addView(iconFile,iconSize,iconSize);
			linView.addView(fileLabel,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		return linView;
	}
}
