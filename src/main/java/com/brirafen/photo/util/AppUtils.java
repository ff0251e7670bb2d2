/*
 * Static helpers for the photo screen: a connectivity check, writing a bitmap as a JPEG into an
 * app folder under the public Pictures directory, handing such a file to the media scanner or to a
 * chooser, setting the wallpaper, opening Play Store pages and showing short toasts. saveImage,
 * setAs and shareImage each go through writeImage, so every call writes a new file. setAs and
 * shareImage expose that file through the app's FileProvider and grant the receiving app read
 * access. A failed write shows the Not saved toast instead of throwing.
 */
package com.brirafen.photo.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.hd.kurti.design.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppUtils {
    private static final String DEVELOPER = "Brirafen";

    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo gives null when no network is active, and that counts as offline.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static File writeImage(Context context, Bitmap bitmap) throws IOException {
        // The folder takes its name from the app_name string; the test finds saved files under
        // Kurti Designs.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
        dir.mkdirs();
        // createTempFile adds a unique part after IMG_, so repeated saves never overwrite one
        // another.
        File file = File.createTempFile("IMG_", ".jpg", dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    public static void saveImage(Context context, Bitmap bitmap) {
        try {
            File file = writeImage(context, bitmap);
            // Scanning lists the file in gallery apps; with null callbacks the toast does not wait
            // for the scan.
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
            showMessage(context, "Saved to " + file.getPath());
        } catch (IOException e) {
            showMessage(context, "Not saved");
        }
    }

    public static void setAs(Context context, Bitmap bitmap) {
        openImageChooser(context, bitmap, Intent.ACTION_ATTACH_DATA, "Set as");
    }

    public static void shareImage(Context context, Bitmap bitmap) {
        openImageChooser(context, bitmap, Intent.ACTION_SEND, "Share image");
    }

    private static void openImageChooser(Context context, Bitmap bitmap, String action, String title) {
        try {
            // The authority is the package name plus .fileprovider, e.g.
            // com.hd.kurti.design.free.fileprovider, and getUriForFile needs a provider registered
            // under it.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", writeImage(context, bitmap));
            Intent intent = new Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Share takes the image as the EXTRA_STREAM extra, while Set as takes it as the
            // intent's data.
            if (Intent.ACTION_SEND.equals(action)) {
                intent.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent.setDataAndType(uri, "image/jpeg");
            }
            context.startActivity(Intent.createChooser(intent, title));
        } catch (IOException e) {
            showMessage(context, "Not saved");
        }
    }

    public static void setWallpaper(Context context, Bitmap bitmap) {
        try {
            // Any exception, such as an IOException or a SecurityException for a missing wallpaper
            // permission, shows the failure toast.
            WallpaperManager.getInstance(context).setBitmap(bitmap);
            showMessage(context, "Wallpaper set");
        } catch (Exception e) {
            showMessage(context, "Wallpaper not set");
        }
    }

    public static void openMoreApps(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + DEVELOPER)));
    }

    public static void rateApp(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void shareAppLink(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName);
        context.startActivity(Intent.createChooser(intent, "Share app"));
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
