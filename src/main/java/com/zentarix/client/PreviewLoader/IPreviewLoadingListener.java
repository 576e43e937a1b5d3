/*
 * Callback contract for per-item preview loading: each method gets the item's
 * SimpleImageLoadListener, so one receiver can serve many list items and tell them apart.
 */
package com.zentarix.client.PreviewLoader;

import android.graphics.Bitmap;

/**
 * Receives PreviewRequester's state changes for each list item's preview.
 */
public interface IPreviewLoadingListener {
    void onPreviewLoadStarted(SimpleImageLoadListener listener);
    void onPreviewLoadDone(Bitmap preview, SimpleImageLoadListener listener);
    void onPreviewLoadFailed(SimpleImageLoadListener listener);
    void updateTag(SimpleImageLoadListener listener, Bitmap bitmap);
    void setRotationFromTag(SimpleImageLoadListener listener);
}
