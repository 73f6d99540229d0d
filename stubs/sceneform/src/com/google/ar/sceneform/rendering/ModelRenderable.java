// Stand-in for Sceneform (Google's AR scene renderer, not served by any registry): a model
// renderable loaded from a raw resource. No model is parsed: build() only checks that the
// resource can be opened.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {
    private final int sourceResId;

    private ModelRenderable(int sourceResId) { this.sourceResId = sourceResId; }

    /** The raw resource id it was built from. */
    public int getSourceResId() { return sourceResId; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Context context;
        private int resId;

        public Builder setSource(Context context, int rawResId) {
            this.context = context;
            this.resId = rawResId;
            return this;
        }

        /**
         * Completes at once (not on a later frame): with a new renderable when the source raw
         * resource opens, exceptionally when there is no source or it cannot be opened.
         */
        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
            if (context == null) {
                future.completeExceptionally(new IllegalStateException("No source set"));
                return future;
            }
            try {
                context.getResources().openRawResource(resId).close();
                future.complete(new ModelRenderable(resId));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
            return future;
        }
    }
}
