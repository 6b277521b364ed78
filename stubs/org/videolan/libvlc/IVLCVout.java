// Stand-in for libVLC's IVLCVout (org.videolan.libvlc): the video output of a MediaPlayer.
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView videoView);

    void attachViews();

    void detachViews();

    void setWindowSize(int width, int height);
}
