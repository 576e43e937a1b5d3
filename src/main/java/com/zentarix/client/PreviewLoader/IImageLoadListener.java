package com.zentarix.client.PreviewLoader;

import android.graphics.Bitmap;

/**
 * Callbacks of ImageLoader for one requested image. onLoadFinished gets null when the load failed.
 */
public interface IImageLoadListener {
    void onLoadStarted();
    void onLoadFinished(Bitmap bitmap);
    void updateTag(Bitmap bitmap);
    void setRotationFromTag();
}
