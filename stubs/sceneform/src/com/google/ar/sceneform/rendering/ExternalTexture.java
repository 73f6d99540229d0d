// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): a texture fed
// from a Surface (e.g. a MediaPlayer's). Here a real SurfaceTexture and Surface, no GL texture.
package com.google.ar.sceneform.rendering;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class ExternalTexture {
    private final RecordingSurfaceTexture surfaceTexture = new RecordingSurfaceTexture();
    private final Surface surface = new Surface(surfaceTexture);

    public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }

    public Surface getSurface() { return surface; }

    /**
     * Test hook: a frame has arrived, so the listener last set on getSurfaceTexture() (if any)
     * is called. No frames arrive on their own here.
     */
    public void notifyFrameAvailable() {
        SurfaceTexture.OnFrameAvailableListener listener = surfaceTexture.listener;
        if (listener != null) listener.onFrameAvailable(surfaceTexture);
    }

    /** Remembers its frame listener so that notifyFrameAvailable can call it. */
    private static final class RecordingSurfaceTexture extends SurfaceTexture {
        SurfaceTexture.OnFrameAvailableListener listener;

        RecordingSurfaceTexture() { super(0); }

        @Override
        public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
            this.listener = listener;
            super.setOnFrameAvailableListener(listener);
        }
    }
}
