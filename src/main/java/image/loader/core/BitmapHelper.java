package image.loader.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BitmapHelper {

    // Loads on the calling thread; null when the image cannot be loaded.
    public static Bitmap loadBitmap(Context context, String path) {
        return imageLoader(context).loadImageSync(toUri(path));
    }

    static ImageLoader imageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return loader;
    }

    // A path with no scheme is a file on the device.
    static String toUri(String path) {
        return path.contains("://") ? path : "file://" + path;
    }
}
