package com.ixtalor.core.image;

import android.widget.ImageView;

/**
 * How ImageManagerImpl shows a picture: the scale type of the view, the drawable shown when the
 * picture cannot be loaded, and whether a GIF is shown still (its first frame) or animated.
 */
public class ImageOptions {

    private ImageView.ScaleType imageScaleType;
    private int failureDrawableId;
    private boolean ignoreGif;

    ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    int getFailureDrawableId() {
        return failureDrawableId;
    }

    boolean isIgnoreGif() {
        return ignoreGif;
    }

    public static class Builder {
        private final ImageOptions options = new ImageOptions();

        public Builder setImageScaleType(ImageView.ScaleType imageScaleType) {
            options.imageScaleType = imageScaleType;
            return this;
        }

        public Builder setFailureDrawableId(int failureDrawableId) {
            options.failureDrawableId = failureDrawableId;
            return this;
        }

        public Builder setIgnoreGif(boolean ignoreGif) {
            options.ignoreGif = ignoreGif;
            return this;
        }

        public ImageOptions build() {
            return options;
        }
    }
}
