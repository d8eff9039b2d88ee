package com.brabetor.android.signagev2.Helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.brabetor.android.signagev2.global.Global;

import java.io.FileInputStream;
import java.io.IOException;

public class ImageResizer {
	
	private ImageResizer(){}

	public static Bitmap readAssetsBitmap(final String fileName){
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			String dataPath = Environment.getDataDirectory() + Global.IMG_PATH;
			Bitmap bitmap;
			try (FileInputStream fileInputStream = new FileInputStream(dataPath+fileName)) {
				bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
			}
			if (bitmap == null) throw new IOException("File cannot be opened: It's value is null");
			return bitmap;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
		///Raw height and width of the image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		if (height > reqHeight || width > reqWidth) {
			//Calculate ratios of height and width to required height and width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			
			//choose the smallest ratio as inSampleSize value, this guarantees final image
			//with both dimensions larger than or equal to the required.
			while((halfHeight/inSampleSize) > reqHeight && (halfWidth/inSampleSize) > reqWidth){
				inSampleSize *= 2;				
			}
		}
		return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmapFromResource(final String fileName,
			int reqWidth, int reqHeight){
		//First decode the image with inJustDecodeBounds = true
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		String dataPath = Environment.getDataDirectory() + Global.IMG_PATH;
		BitmapFactory.decodeFile(dataPath +  fileName, options);
		//Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		//Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(dataPath +  fileName, options);
	}

}
