/*
 * Drives PhotoDetailsCommonActivity under Robolectric with native graphics through static helpers
 * that launch it with an image list and position, answer its permission request, tap views by
 * resource name, pinch the current page and run the main looper until that page shows its image.
 * The static activity field holds the last launched activity, so every helper acts on it and
 * launch has to come first. The nested Launcher reads a script from system properties, runs it,
 * prints the resulting screen state and saves a screenshot to target/viewer.png. The other tests
 * cover paging, offline limits, saving, intents, zoom, permissions and the stubbed ads.
 */
package com.brirafen.imagezoom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brirafen.photo.util.Globals;
import com.facebook.ads.Ad;
import com.facebook.ads.AdSettings;
import com.github.clans.fab.FloatingActionMenu;
import com.hd.kurti.design.free.R;

import image.loader.core.BitmapHelper;

import org.junit.Before;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoDetailsCommonActivityTest {
    /**
     * The tests tell the samples apart by decoded width: BLUE is 320 pixels wide and RED 240.
     */
    private static final String RED = "samples/red.png", BLUE = "samples/blue.png";
    /**
     * Set by launch and replaced on each launch, so a test that launches twice acts on the newer
     * activity.
     */
    static PhotoDetailsCommonActivity activity;

    // The start (README.md): the host's part, under Robolectric.
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launcher {
        @Test
        public void start() throws Exception {
            // System properties drive this run, e.g. -Doffline=true, -Dimages=a.png,b.png,
            // -Dposition=1, -Dpermission=never and -Dtaps=menu,fab_save.
            if (Boolean.getBoolean("offline")) {
                goOffline();
            }
            String images = System.getProperty("images", "");
            // An empty images property launches with no image list, the case in which the activity
            // finishes.
            launch(images.isEmpty() ? null : images.split(","), Integer.getInteger("position", 0));
            answerPermission(System.getProperty("permission", "granted"));
            // The default empty taps property splits into one empty string, which the check below
            // skips, so nothing is tapped.
            for (String name : System.getProperty("taps", "").split(",")) {
                if (!name.isEmpty()) {
                    tap(name);
                }
            }
            TouchImageView page = page();
            Dialog dialog = ShadowDialog.getLatestDialog();
            Intent intent = started();
            // The matrix is printed only when the current page has a drawable; the dialog line
            // gives the latest dialog's message only while it is showing.
            System.out.println("page: " + ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem()
                    + (page == null || page.getDrawable() == null ? ", no image" : ", image shown, " + page.getImageMatrix())
                    + "\narrows shown: prev " + shown(R.id.img_pre) + ", next " + shown(R.id.img_next)
                    + "\nbanner container shown: " + shown(R.id.layout)
                    + "\nmenu open: " + ((FloatingActionMenu) activity.findViewById(R.id.menuButton)).isOpened()
                    + "\nfinishing: " + activity.isFinishing()
                    + "\nlast message: " + ShadowToast.getTextOfLatestToast()
                    + "\ndialog: " + (dialog == null || !dialog.isShowing() ? "none" : shadowOf((AlertDialog) dialog).getMessage())
                    + "\nlast intent: " + intent + (intent == null ? "" : " " + intent.getExtras()));
            View root = activity.getWindow().getDecorView();
            // The decor view is drawn into a bitmap of its own size so the whole screen can be
            // looked at as a PNG.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/viewer.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    static boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    static Intent started() {
        // Takes the next started intent off the shadow's queue; a chooser is unwrapped through
        // EXTRA_INTENT so callers see the Set as or share intent itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null && intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    static void goOffline() {
        // A null active network makes AppUtils.isNetworkAvailable report offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static PhotoDetailsCommonActivity launch(String[] images, int position) {
        // As on a device, the public folders lie in the external storage that the FileProvider serves.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // The position is always sent, img_path only when a list is given, so null tests the
        // missing-list case.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailsCommonActivity.class).putExtra("position", position);
        if (images != null) {
            intent.putExtra("img_path", images);
        }
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the looper is run.
        activity = Robolectric.buildActivity(PhotoDetailsCommonActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    // Answers the last permission request: granted, denied, or never (denied for good).
    static void answerPermission(String answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        String[] permissions = request.requestedPermissions;
        // A new int array is all PERMISSION_GRANTED, so a grant needs only the shadow's
        // grantPermissions; the other answers fill it with PERMISSION_DENIED.
        int[] results = new int[permissions.length];
        for (String permission : permissions) {
            // The rationale flag is how the activity tells the denials apart: true for denied
            // means it may ask again, false for never means denied for good.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, answer.equals("denied"));
        }
        if (answer.equals("granted")) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, permissions, results);
        // Drops intents started while answering, so started() later returns only intents from
        // later taps.
        shadowOf(activity).clearNextStartedActivities();
        settle();
    }

    static void tap(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (name.equals("back") && dialog != null && dialog.isShowing()) {
            dialog.cancel(); // the dialog on top takes the key
        } else if (name.equals("back")) {
            activity.onBackPressed();
        } else if (name.equals("menu")) {
            ((FloatingActionMenu) activity.findViewById(R.id.menuButton)).toggle(true);
        } else if (name.equals("pinch")) {
            pinch(page(), 2f);
        } else {
            // Any other name is a view id resource name, e.g. fab_save, looked up in the app's
            // package and clicked.
            activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).performClick();
        }
        settle();
    }

    // Runs the main looper until the page shows its image, or for three seconds.
    static void settle() {
        // Each round moves the looper clock 100 ms, so 60 rounds make the three seconds; the 50 ms
        // of real parking gives background image loading time to finish.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TouchImageView page = page();
            // At least eight rounds, 800 ms of looper time, run before an early return so posted
            // work such as ad answers can happen; a page with no view also ends the wait.
            if (i > 6 && (page == null || page.getDrawable() != null)) {
                return;
            }
            LockSupport.parkNanos(50_000_000);
        }
    }

    static TouchImageView page() {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments are matched by their position argument against the pager's current item,
            // skipping one that has no view.
            if (fragment.getArguments().getInt("position") == pager.getCurrentItem() && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.img_full_photo);
            }
        }
        return null;
    }

    // Sends the view a touch event with a pointer for each pair of coordinates.
    static void touch(View view, int action, float... xy) {
        // Pointer ids are the pair indexes 0, 1 and so on; an odd trailing coordinate is dropped.
        int[] ids = new int[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates come meta state 0, x and y precision 1, then device id, edge
        // flags, source and flags, all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ids.length, ids, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    // Two fingers about the view's centre, moved apart by the factor.
    static void pinch(View view, float factor) {
        // Each finger starts d, 30% of the width, from the centre; on a 320-pixel view d is 96.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, d = view.getWidth() * 0.3f;
        // Puts pointer index 1 in the action, so the pointer-down and pointer-up name the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, x - d, y);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, x - d, y, x + d, y);
        for (int i = 1; i <= 10; i++) {
            // The gap grows evenly to factor times d over ten moves; for factor 2 and d 96, s is
            // 105.6 at i = 1 and 192 at i = 10.
            float s = d * (1 + (factor - 1) * i / 10);
            touch(view, MotionEvent.ACTION_MOVE, x - s, y, x + s, y);
        }
        // The lifts keep the final spacing, so ending the gesture adds no further scale.
        touch(view, MotionEvent.ACTION_POINTER_UP | second, x - d * factor, y, x + d * factor, y);
        touch(view, MotionEvent.ACTION_UP, x - d * factor, y);
    }

    @Before
    public void resetSharedState() {
        // These statics outlive a test, so each test starts with the counter at zero and stub ads
        // loading.
        Globals.adCounter = 0;
        AdSettings.loadError = null;
    }

    private void start(int position, String... images) {
        launch(images, position);
        answerPermission("granted");
    }

    /**
     * Index 0 of the matrix values is the x scale and index 2 the x translation.
     */
    private float matrix(int index) {
        float[] values = new float[9];
        page().getImageMatrix().getValues(values);
        return values[index];
    }

    private File[] saved() {
        // listFiles gives null while the folder does not exist, which shows that nothing was
        // saved.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Kurti Designs").listFiles();
    }

    @Test
    public void opensAtThePositionAndTheArrowsBrowseAndCloseTheMenu() {
        // Position 1 is BLUE, 320 wide; paging back twice ends on page 0, RED, 240 wide, with no
        // previous arrow.
        start(1, RED, BLUE, RED);
        assertEquals(320, ((BitmapDrawable) page().getDrawable()).getBitmap().getWidth());
        assertTrue(shown(R.id.img_pre) && shown(R.id.img_next));
        tap("menu");
        // Paging closes the open menu, and reaching the last page hides the next arrow.
        tap("img_next");
        assertFalse(((FloatingActionMenu) activity.findViewById(R.id.menuButton)).isOpened() || shown(R.id.img_next));
        tap("img_pre");
        tap("img_pre");
        assertEquals(240, ((BitmapDrawable) page().getDrawable()).getBitmap().getWidth());
        assertFalse(shown(R.id.img_pre));
    }

    @Test
    public void offlineTheNextPastPage21IsRefusedTheBannerHiddenAndBackEndsAtOnce() {
        goOffline();
        // Offline with 23 pages from position 20, paging stops at item 21 with the connection
        // toast, the banner container is hidden, and back finishes at once.
        start(20, Collections.nCopies(23, RED).toArray(new String[0]));
        assertFalse(shown(R.id.layout));
        tap("img_next");
        tap("img_next");
        assertEquals(21, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(activity.getString(R.string.connection_required_for_more), ShadowToast.getTextOfLatestToast());
        tap("back");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheImageListItClosesAndOneImageShowsNoArrow() {
        assertTrue(launch(null, 0).isFinishing());
        start(0, RED);
        assertFalse(shown(R.id.img_pre) || shown(R.id.img_next));
    }

    @Test
    public void saveWritesThePageImageOnlyWithPermissionAndAnImage() {
        // A save before any permission answer writes nothing; after granting, BLUE is saved, and
        // the missing third image adds no file, so one remains.
        launch(new String[]{RED, BLUE, "samples/missing.png"}, 1);
        tap("fab_save");
        assertNull(saved());
        answerPermission("granted");
        tap("fab_save");
        assertEquals(320, BitmapHelper.loadBitmap(activity, saved()[0].getPath()).getWidth());
        tap("img_next");
        tap("fab_save");
        assertEquals(1, saved().length);
    }

    @Test
    public void theButtonsStartTheirIntentsAndSetTheWallpaper() {
        start(1, RED, BLUE);
        tap("fab_setas");
        Intent setAs = started();
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("com.hd.kurti.design.free.fileprovider", setAs.getData().getAuthority());
        tap("fab_share");
        assertNotNull(started().getParcelableExtra(Intent.EXTRA_STREAM));
        tap("fab_more");
        assertEquals("market://search?q=pub:Brirafen", started().getDataString());
        tap("fab_rate");
        assertEquals("market://details?id=com.hd.kurti.design.free", started().getDataString());
        tap("fab_share_link");
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.hd.kurti.design.free"));
        tap("fab_setwall");
        assertEquals(320, shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
    }

    @Test
    public void aPinchZoomsWithinBoundsAndADragThenPans() {
        start(0, RED);
        // fit is the fitted x scale; a 6x pinch is held at MAX_SCALE, four times the fit.
        float fit = matrix(0);
        pinch(page(), 2f);
        assertTrue(matrix(0) > fit);
        pinch(page(), 6f);
        assertEquals(4 * fit, matrix(0), 0.01);
        float x = matrix(2);
        // A one-finger DOWN sets dragging and the last point, so the MOVE pans by its 30-pixel
        // difference.
        touch(page(), MotionEvent.ACTION_DOWN, 100, 100);
        touch(page(), MotionEvent.ACTION_MOVE, 130, 100);
        assertEquals(x + 30, matrix(2), 0.01);
    }

    @Test
    public void permissionIsAskedWhenMissingAndAPermanentDenialShowsTheSettingsDialog() {
        String[] red = {RED};
        launch(red, 0);
        // A plain denial shows no dialog, a permanent one shows the settings dialog, and after a
        // grant a new launch asks for nothing.
        answerPermission("denied");
        assertNull(ShadowDialog.getLatestDialog());
        launch(red, 0);
        answerPermission("never");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answerPermission("granted");
        assertNull(shadowOf(launch(red, 0)).getLastRequestedPermission());
    }

    @Test
    public void everySixthPageChangeShowsTheInterstitialAndBackEndsAfterIt() {
        start(0, RED, BLUE);
        // The banner container holds one child, the stub AdView.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.layout)).getChildCount());
        for (int i = 0; i < 5; i++) {
            tap(i % 2 == 0 ? "img_next" : "img_pre");
        }
        assertNull(ShadowDialog.getLatestDialog());
        // The sixth page change is clicked directly, without settle, so the ProgressDialog shown
        // before the interstitial can be seen.
        activity.findViewById(R.id.img_pre).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        settle();
        ShadowDialog.getLatestDialog().dismiss();
        settle();
        // With the ad dismissed, back shows a new interstitial, and the activity finishes only
        // once that is dismissed.
        tap("back");
        Dialog ad = ShadowDialog.getLatestDialog();
        assertFalse(ad instanceof ProgressDialog || activity.isFinishing());
        ad.dismiss();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoadErrorHidesTheBannerAndBlocksTheInterstitial() {
        // Every stub load now fails with this message, so the banner is hidden and back finishes
        // with no ad dialog.
        AdSettings.loadError = "no fill";
        start(0, RED, BLUE);
        assertFalse(shown(R.id.layout));
        tap("back");
        assertTrue(activity.isFinishing() && ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void destroyingTheActivityDestroysBothAds() {
        start(0, RED);
        // The banner reports itself destroyed, and back then shows no interstitial.
        activity.onDestroy();
        assertTrue(((Ad) ((ViewGroup) activity.findViewById(R.id.layout)).getChildAt(0)).isAdInvalidated());
        tap("back");
        assertNull(ShadowDialog.getLatestDialog());
    }
}
