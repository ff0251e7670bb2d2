package image.loader.core;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Loads images off the main thread and sets them on their views.
 */
public class PhotoLoader {

    public PhotoLoader(Context context) {
        BitmapHelper.imageLoader(context);
    }

    public void displayImage(String path, ImageView imageView) {
        ImageLoader.getInstance().displayImage(BitmapHelper.toUri(path), imageView);
    }
}
