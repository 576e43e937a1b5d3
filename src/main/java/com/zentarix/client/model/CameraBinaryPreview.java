package com.zentarix.client.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.ui.PlayerController;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

/**
 * Binary preview image
 * 
 * Parcelable
 */
public final class CameraBinaryPreview implements Parcelable {
	/**
	 * Logger
	 * 
	 * @property mLog
	 * @private
	 */
	private final Logger mLog = Logger.getLogger(CameraBinaryPreview.class);
	
	/**
	 * Binary preview
	 * 
	 * @property mBinaryPreview
	 * @private
	 */
	private byte[] mBinaryPreview;
	
	/**
	 * Image rotation degrees
	 * 
	 * @property mRotation
	 * @private
	 */
	private int mRotation = 0;
	
	private Bitmap mBitmap; //! decoded bitmap
	
	/**
	 * Constructor with bitmap
	 * 
	 * @constructor
	 * @param {Bitmap} bmp Binary preview
	 */
	public CameraBinaryPreview(Bitmap bmp) {
		// Only the bitmap is kept and mBinaryPreview stays null, so parcelling this preview
		// carries no image bytes.
		mBitmap = bmp;
	}
	
	/**
	 * Constructor for Parcelable
	 * 
	 * @constructor
	 * @param {Parcel} source Serialized preview
	 */
	private CameraBinaryPreview(Parcel source) {
		mBinaryPreview = source.createByteArray();
	}
	
	/**
	 * Constructor with binary
	 * 
	 * Constructs camera binary preview by byte array.
	 * 
	 * @constructor
	 * @param {Array} binary  Preview in byte array
	 */
	public CameraBinaryPreview(byte[] binary) {
		setBinary(binary);
	}
	
	/**
	 * Set binary
	 * 
	 * Sets camera binary preview by byte array.
	 * 
	 * @method setBinary
	 * @param {Array} binary  Preview in byte array
	 */
	public void setBinary(byte[] binary) {
		mBitmap = null;
		mBinaryPreview = binary;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the bytes are parcelled. Rotation comes back as 0, and the bitmap is decoded again
		// when first requested.
		dest.writeByteArray(mBinaryPreview);
	}
	
	/**
	 * Convert preview to bitmap
	 * 
	 * @method bitmap
	 * @return {Bitmap} Preview
	 */
	public Bitmap bitmap() {
		// Decodes lazily and caches the result. While decoding yields no bitmap, each call tries
		// again.
		if (null == mBitmap) {
			if (null != mBinaryPreview) {
				try {
					mBitmap = BitmapFactory.decodeByteArray(mBinaryPreview, 0, mBinaryPreview.length);
				} catch (OutOfMemoryError oom) {
					oom.printStackTrace();
					mLog.error("Out of memory");
					ZentaRixApplication.makeHeapDump();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				catch (Exception e) {
					// Other failures are only logged, and the method returns null.
					mLog.error(String.format("Exception in decodeByteArray: %s", e.getLocalizedMessage()));
				}
			}
		}

		return mBitmap;
	}
	
	/**
	 * Sets rotation for returning preview
	 * 
	 * @method setRotation
	 * @param {Int} rotation  Rotation in degrees
	 */
	public void setRotation(int rotation) {
		mRotation = rotation;
	}
	
	/**
	 * Get rotation value for preview
	 * 
	 * @method rotation
	 * @return {Int} Rotation in degrees
	 */
	public int rotation() {
		return mRotation;
	}
	
	/**
	 * Release decoded bitmap
	 * 
	 * @method bitmapKill
	 */
	public void bitmapKill() {
		// Recycles the bitmap, so any caller still holding it must not draw it afterwards.
		if (null != mBitmap)
			mBitmap.recycle();
		mBitmap = null;
	}
	
	/**
	 * Set empty bitmap
	 * 
	 * @method resetBitmap
	 */
	public void resetBitmap() {
		// Drops the reference without recycling. The next bitmap() call decodes the bytes again,
		// or returns null if there are none.
		mBitmap = null;
	}
	
	/**
	 * Convert preview to Drawable and rotate if need
	 * 
	 * @method toDrawable
	 * @param {Object} context
	 * @param {Int} rotation Rotation degree
	 * @param {Int} cameraWidth Camera width
	 * @param {Int} cameraHeight Camera height
	 * @return {Drawable}
	 */
	public Drawable toDrawable(Context context, int rotation, final int cameraWidth, final int cameraHeight) {
		Drawable result = null;
		Bitmap bmp = bitmap();
		
		if ( bmp != null ) {
			int maxQuality = PlayerController.maxVideoQualityForDevice(context, cameraWidth, cameraHeight);

			if ( maxQuality < 2 ) {
				final int width = cameraWidth/2;
				final int height = cameraHeight/2;
			}
			
			if (null != bmp ) {
				// Only a 180 degree rotation is applied, and it comes from the argument, not
				// mRotation. Any other value leaves the image unrotated.
				if ( rotation == 180 ) {
					bmp = Utils.rotateBitmap(bmp, rotation);
				}
				result = new BitmapDrawable(context.getResources(), bmp);
			}
		}
		
		return result;
	}
	
	public static final Parcelable.Creator<CameraBinaryPreview> CREATOR = new Parcelable.Creator<CameraBinaryPreview>()
	{
		public CameraBinaryPreview createFromParcel(Parcel in) {
			return new CameraBinaryPreview(in);
		}
	
		public CameraBinaryPreview[] newArray(int size) {
			return new CameraBinaryPreview[size];
		}
	};
}
