package com.brirafen.imagezoom;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;
import com.hd.kurti.design.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The start: does the host's part for PhotoDetailsCommonActivity under Robolectric; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerLauncher {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("offline")) {
            goOffline();
        }
        String images = System.getProperty("images", "");
        PhotoDetailsCommonActivity activity = launch(images.isEmpty() ? null : images.split(","), Integer.getInteger("position", 0));
        answerPermission(activity, System.getProperty("permission", "granted"));
        for (String name : System.getProperty("taps", "").split(",")) {
            if (!name.isEmpty()) {
                tap(activity, name);
            }
        }
        TouchImageView page = page(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Intent inner = intent == null ? null : intent.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("page: " + ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem()
                + (page == null || page.getDrawable() == null ? ", no image" : ", image shown, " + page.getImageMatrix())
                + "\narrows: prev " + shown(activity, R.id.img_pre) + ", next " + shown(activity, R.id.img_next)
                + "\nbanner container: " + shown(activity, R.id.layout)
                + "\nmenu open: " + ((FloatingActionMenu) activity.findViewById(R.id.menuButton)).isOpened()
                + "\nfinishing: " + activity.isFinishing()
                + "\nlast message: " + ShadowToast.getTextOfLatestToast()
                + "\ndialog: " + (dialog == null || !dialog.isShowing() ? "none" : dialog instanceof AlertDialog
                ? shadowOf((AlertDialog) dialog).getMessage() : "full-screen ad")
                + "\nlast intent: " + intent + (inner == null ? "" : " of " + inner + " " + inner.getExtras()));
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "target/viewer.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String shown(PhotoDetailsCommonActivity activity, int id) {
        return activity.findViewById(id).isShown() ? "shown" : "hidden";
    }

    static void goOffline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static PhotoDetailsCommonActivity launch(String[] images, int position) throws InterruptedException {
        // As on a device, the public folders lie in the external storage that the FileProvider serves.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailsCommonActivity.class);
        if (images != null) {
            intent.putExtra("img_path", images).putExtra("position", position);
        }
        PhotoDetailsCommonActivity activity = Robolectric.buildActivity(PhotoDetailsCommonActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    /**
     * Answers the last permission request: granted, denied, or never (denied for good).
     */
    static void answerPermission(PhotoDetailsCommonActivity activity, String answer) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (String permission : request.requestedPermissions) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, answer.equals("denied"));
        }
        if (answer.equals("granted")) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(activity).clearNextStartedActivities();
        settle(activity);
    }

    static void tap(PhotoDetailsCommonActivity activity, String name) throws InterruptedException {
        if (name.equals("back")) {
            activity.onBackPressed();
        } else if (name.equals("menu")) {
            ((FloatingActionMenu) activity.findViewById(R.id.menuButton)).toggle(true);
        } else if (name.equals("pinch")) {
            pinch(page(activity), 2f);
        } else {
            activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).performClick();
        }
        settle(activity);
    }

    /**
     * Runs the main looper until the page shows its image, or for three seconds.
     */
    static void settle(PhotoDetailsCommonActivity activity) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TouchImageView page = page(activity);
            if (i > 6 && (page == null || page.getDrawable() != null)) {
                return;
            }
            Thread.sleep(50);
        }
    }

    static TouchImageView page(PhotoDetailsCommonActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("position") == pager.getCurrentItem() && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.img_full_photo);
            }
        }
        return null;
    }

    /**
     * Sends the view a touch event with a pointer for each pair of coordinates.
     */
    static void touch(View view, int action, float... xy) {
        int[] ids = new int[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ids.length, ids, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Two fingers about the view's centre, moved apart by the factor.
     */
    static void pinch(View view, float factor) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, d = view.getWidth() * 0.3f;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, x - d, y);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, x - d, y, x + d, y);
        for (int i = 1; i <= 10; i++) {
            float s = d * (1 + (factor - 1) * i / 10);
            touch(view, MotionEvent.ACTION_MOVE, x - s, y, x + s, y);
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | second, x - d * factor, y, x + d * factor, y);
        touch(view, MotionEvent.ACTION_UP, x - d * factor, y);
    }
}
