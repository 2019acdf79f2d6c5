package com.taltevex.ultratext.misc;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.android.mms.exif.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class BitmapHelper
{
	private static final String TAG = "BitmapHelper";

	// Bitmaps
	public static Bitmap loadScaledBitmap(String filePath)
	{
		return loadScaledBitmap(filePath, null);
	}

	public static Bitmap loadScaledBitmap(AssetFileDescriptor fileDescriptor)
	{
		return loadScaledBitmap(null, fileDescriptor);
	}

	/**
	 * Exactly one of filePath or fileDescriptor is expected; if both are null, nothing is decoded
	 * and null is returned. The descriptor is closed here after decoding.
	 */
	public static Bitmap loadScaledBitmap(String filePath, AssetFileDescriptor fileDescriptor)
	{
		Bitmap result = null;

		try
		{
			//Decode the given image and
			//scale it preserving aspect ratio and
			//deal with its rotation.

			//First we decode only the image bounds (they are put in BitmapFactory.Options structure)
			//so the sample size can be chosen before the full decode (lower memory footprint)

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;

			//Used to rotate the image after decoding the bounds.
			int orientation = 0;

			//For rotated images width and height are swapped.
			int scaleToX = AnimationHelper.ImageWidth;
			int scaleToY = AnimationHelper.ImageHeight;

			if (filePath != null)
			{
				BitmapFactory.decodeFile(filePath, opts);
				orientation = getExifOrientation(filePath);

				// For 90 or 270 degrees, target bounds are swapped because the image is rotated
				// after decoding.
				if (orientation == 0 || orientation == 180)
				{
					//No rotation
					scaleToX = AnimationHelper.ImageWidth;
					scaleToY = AnimationHelper.ImageHeight;
				}
				else
				{
					//Rotate
					scaleToX = AnimationHelper.ImageHeight;
					scaleToY = AnimationHelper.ImageWidth;
				}
			}
			else if (fileDescriptor != null)
			{
				BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, opts);
			}

			// Must come after the bounds pass and before inJustDecodeBounds is cleared, otherwise
			// the full-size image is decoded.
			opts.inSampleSize = calculateBitmapFactoryInSampleSize(opts, scaleToX, scaleToY);
			opts.inJustDecodeBounds = false;

			Bitmap bitmap = null;

			if (filePath != null)
			{
				bitmap = BitmapFactory.decodeFile(filePath, opts);
			}
			else if (fileDescriptor != null)
			{
				bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, opts);
			}

			if (bitmap != null)
			{
				//bitmap exists
				Bitmap rotatedBitmap = rotateBitmap(bitmap, orientation);
				result = scaleBitmapMaintainRatio(rotatedBitmap, AnimationHelper.ImageWidth, AnimationHelper.ImageHeight);
			}
		}
		catch (OutOfMemoryError ex) {}
		finally
		{
			if (fileDescriptor != null)
			{
				try
				{
					fileDescriptor.close();
				}
				catch (IOException e) {}
			}
		}

		return result;
	}
	/**
	 * Neither stream is closed; the caller owns both. A read or write error is logged and thrown
	 * on.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException
	{
		final int bufferSize = 1024;
		byte[] bytes = new byte[bufferSize];

		try
		{
			while (true)
			{
				int count = is.read(bytes, 0, bufferSize);

				if (count == -1)
				{
					break;
				}

				os.write(bytes, 0, count);
			}
		}
		catch (IOException ex)
		{
			Log.e(TAG, "Error in copyStream", ex);
			throw ex;
		}
	}

	public static Bitmap downloadScaledBitmap(Context ctx, Uri imageUri) {
		InputStream in = null;
		OutputStream fos = null;
		Bitmap bitmap;
		File tempFile = new File(ctx.getExternalCacheDir(), "ultratext_gallery_import");

		try
		{
			if (imageUri.toString().startsWith("content://"))
			{
				in = ctx.getContentResolver().openInputStream(imageUri);
			}
			else
			{
				in = new URL(imageUri.toString()).openStream();
			}

			fos = new FileOutputStream(tempFile);
			copyStream(in, fos);

			// An empty copy means the stream gave no bytes, so decoding falls back to a descriptor
			// from the content resolver.
			if (tempFile.length() == 0)
			{
				// Nothing was copied, decode directly from the content provider
				AssetFileDescriptor fileDescriptor = ctx.getContentResolver().openAssetFileDescriptor(imageUri,"r");
				bitmap = BitmapHelper.loadScaledBitmap(fileDescriptor);
			}
			else
			{
				bitmap = BitmapHelper.loadScaledBitmap(tempFile.getAbsolutePath());
			}
		}
		catch (IOException ex)
		{
			Log.e(TAG, "Error processing stream in downloadScaledBitmap", ex);
			bitmap = null;
		}
		finally
		{
			if (fos != null)
			{
				try {
					fos.close();
				} catch (IOException e) {
					// Ignore
				}
			}

			if (in != null)
			{
				try {
					in.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}

		return bitmap;
	}

	/**
	 * Scales to fit the target width only; a tall image overflows vertically (negative translateY)
	 * and gets cropped. Recycles the input bitmap.
	 */
	public static Bitmap scaleBitmapMaintainRatio(Bitmap bitmap, int scaleToX, int scaleToY)
	{
		Bitmap scaledBitmap = Bitmap.createBitmap(scaleToX, scaleToY, Bitmap.Config.ARGB_8888);

		float bmpWidth = bitmap.getWidth();
		float bmpHeight = bitmap.getHeight();
		Canvas scaledBitmapCanvas = new Canvas(scaledBitmap);

		//Resize image to fit the target width without
		//changing aspect ratio and center it vertically.
		float scale = scaleToX / bmpWidth;
		float translateY = (scaleToY - bmpHeight * scale) / 2.0f;
		Matrix scaleMatrix = new Matrix();
		// The translate is post-applied and the scale pre-applied, so scaling happens first, then
		// the vertical centring offset.
		scaleMatrix.postTranslate(0, translateY);
		scaleMatrix.preScale(scale, scale);

		Paint paint = new Paint();
		paint.setColor(Color.TRANSPARENT);
		scaledBitmapCanvas.drawRect(new Rect(0, 0, scaleToX, scaleToY), paint);

		paint.reset();
		paint.setFilterBitmap(true);
		scaledBitmapCanvas.drawBitmap(bitmap, scaleMatrix, paint);

		//Now I'm done with this bitmap, I can try to free its memory
		bitmap.recycle();

		return scaledBitmap;
	}

	public static int getExifOrientation(String filePath)
	{
		int orientation = 0;
		ExifInterface exif = new ExifInterface();

		try
		{
			exif.readExif(filePath);
		}
		catch (FileNotFoundException ex)
		{
			return orientation;
		}
		catch (IOException ex)
		{
			return orientation;
		}

		// Orientation values other than 1, 3, 6, 8, such as mirrored ones, leave 0 degrees.
		Integer orientationObj = exif.getTagIntValue(ExifInterface.TAG_ORIENTATION);

		if (orientationObj != null)
		{
			//Translate orientation from EXIF format to degrees.
			if (orientationObj == 6)
			{
				orientation = 90;
			}
			else if (orientationObj == 8)
			{
				orientation = 270;
			}
			else if (orientationObj == 3)
			{
				orientation = 180;
			}
			else if (orientationObj == 1)
			{
				orientation = 0;
			}
		}

		return orientation;
	}

	public static Bitmap rotateBitmap(Bitmap originalBitmap, int angleInDegrees)
	{
		if (angleInDegrees != 0)
		{
			//Rotate
			Matrix rotateMatrix = new Matrix();
			rotateMatrix.setRotate(angleInDegrees);
			Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), rotateMatrix, true);

			// Recycles the input only when a new bitmap was made; with 0 degrees the same object
			// is returned.
			originalBitmap.recycle();
			return rotatedBitmap;
		}

		return originalBitmap;
	}

	//Calculate sample Size parameter for BitmapFactory.
	public static int calculateBitmapFactoryInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		//Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			//Calculate the largest inSampleSize value that is a power of 2 and keeps both
			//height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
}
