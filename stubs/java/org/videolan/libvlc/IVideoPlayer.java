/*
 * Stand-in for org.videolan.libvlc.IVideoPlayer of the customised libVLC this app was built with
 * (not served by any registry): the view side the player reports the video size to.
 */
package org.videolan.libvlc;

public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
}
