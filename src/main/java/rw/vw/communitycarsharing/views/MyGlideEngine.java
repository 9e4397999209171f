/*
 * Adapts Glide to the Matisse ImageEngine interface so the image picker can draw grid thumbnails
 * and full previews from content URIs. Both thumbnail methods build square, center-cropped
 * requests with the caller's placeholder and decode a still bitmap. The full-image methods use the
 * caller's separate width and height at high priority, and loadAnimatedGifImage requests a GIF
 * explicitly.
 */
package rw.vw.communitycarsharing.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.zhihu.matisse.engine.ImageEngine;

/**
 * Use the Glide image loading framework {@link Glide} to load images.
 */
public class MyGlideEngine implements ImageEngine {

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // Forcing both sides to resize and then center-cropping gives a square cell; with resize
        // 200 the image is cut to 200×200 from its middle, and the placeholder shows until
        // decoding finishes.
        RequestOptions options = new RequestOptions()
            .override(resize, resize)
            .centerCrop()
            .placeholder(placeholder);
        // asBitmap decodes a single still frame, so an animated source appears as its first frame
        // in the grid.
        Glide.with(context)
            .asBitmap() // some.gif's first frame
            .load(uri)
            .apply(options)
            .into(imageView);
    }

    @Override
    public void loadAnimatedGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // Uses the same options as loadThumbnail, and because the request below is also asBitmap,
        // a GIF thumbnail stays still rather than playing.
        RequestOptions options = new RequestOptions()
            .override(resize, resize)
            .centerCrop()
            .placeholder(placeholder);
        Glide.with(context)
            .asBitmap() // some.gif's first frame
            .load(uri)
            .apply(options)
            .into(imageView);
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // Full previews take separate width and height, have no placeholder and ask for high
        // priority so Glide serves them ahead of normal-priority requests.
        RequestOptions options = new RequestOptions()
            .override(resizeX, resizeY)
            .priority(Priority.HIGH)
            .centerCrop();

        Glide.with(context)
            .load(uri)
            .apply(options)
            .into(imageView);
    }

    @Override
    public void loadAnimatedGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        RequestOptions options = new RequestOptions()
            .override(resizeX, resizeY)
            .priority(Priority.HIGH)
            .centerCrop();

        // asGif forces GIF decoding so the preview animates.
        Glide.with(context)
            .asGif()
            .load(uri)
            .apply(options)
            .into(imageView);
    }

    /**
     * Returning true tells the picker that animated GIFs may be routed to the GIF-specific methods
     * above.
     */
    @Override
    public boolean supportAnimatedGif() {
        return true;
    }
}
