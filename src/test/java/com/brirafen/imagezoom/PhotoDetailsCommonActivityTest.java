package com.brirafen.imagezoom;

import static com.brirafen.imagezoom.ViewerLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoDetailsCommonActivityTest {
    private static final String RED = "samples/red.png", BLUE = "samples/blue.png";
    private PhotoDetailsCommonActivity activity;

    @Before
    public void resetSharedState() {
        Globals.adCounter = 0;
        AdSettings.loadError = null;
    }

    private void start(int position, String... images) throws Exception {
        activity = launch(images, position);
        answerPermission(activity, "granted");
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private int width() {
        return ((BitmapDrawable) page(activity).getDrawable()).getBitmap().getWidth();
    }

    private float matrix(int index) {
        float[] values = new float[9];
        page(activity).getImageMatrix().getValues(values);
        return values[index];
    }

    private File[] saved() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Kurti Designs").listFiles();
    }

    private Intent started(String button) throws Exception {
        tap(activity, button);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void opensAtThePositionAndTheArrowsBrowseAndCloseTheMenu() throws Exception {
        start(1, RED, BLUE, RED);
        assertEquals(320, width());
        assertTrue(shown(R.id.img_pre) && shown(R.id.img_next));
        FloatingActionMenu menu = activity.findViewById(R.id.menuButton);
        tap(activity, "menu");
        assertTrue(menu.isOpened());
        tap(activity, "img_next");
        assertFalse(menu.isOpened() || shown(R.id.img_next));
        tap(activity, "img_pre");
        tap(activity, "img_pre");
        assertEquals(240, width());
        assertFalse(shown(R.id.img_pre));
    }

    @Test
    public void offlineTheNextPastPage21IsRefusedAndTheBannerHidden() throws Exception {
        goOffline();
        start(20, Collections.nCopies(23, RED).toArray(new String[0]));
        assertFalse(shown(R.id.layout));
        tap(activity, "img_next");
        tap(activity, "img_next");
        assertEquals(21, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(activity.getString(R.string.connection_required_for_more), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutExtrasItClosesAndOneImageShowsNoArrow() throws Exception {
        assertTrue(launch(null, 0).isFinishing());
        start(0, RED);
        assertFalse(shown(R.id.img_pre) || shown(R.id.img_next));
    }

    @Test
    public void saveWritesThePageImageOnlyWithPermissionAndAnImage() throws Exception {
        activity = launch(new String[]{RED, BLUE, "samples/missing.png"}, 1);
        tap(activity, "fab_save");
        assertNull(saved());
        answerPermission(activity, "granted");
        tap(activity, "fab_save");
        assertEquals(320, BitmapHelper.loadBitmap(activity, saved()[0].getPath()).getWidth());
        tap(activity, "img_next");
        tap(activity, "fab_save");
        assertEquals(1, saved().length);
    }

    @Test
    public void theButtonsStartTheirIntentsAndSetTheWallpaper() throws Exception {
        start(1, RED, BLUE);
        Intent setAs = started("fab_setas");
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("com.hd.kurti.design.free.fileprovider", setAs.getData().getAuthority());
        assertNotNull(started("fab_share").getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("market://search?q=pub:Brirafen", started("fab_more").getDataString());
        assertEquals("market://details?id=com.hd.kurti.design.free", started("fab_rate").getDataString());
        assertTrue(started("fab_share_link").getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.hd.kurti.design.free"));
        tap(activity, "fab_setwall");
        assertEquals(320, shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
    }

    @Test
    public void aPinchZoomsWithinBoundsAndADragThenPans() throws Exception {
        start(0, RED);
        float fit = matrix(0);
        pinch(page(activity), 2f);
        assertTrue(matrix(0) > fit);
        pinch(page(activity), 6f);
        assertEquals(4 * fit, matrix(0), 0.01);
        float x = matrix(2);
        touch(page(activity), MotionEvent.ACTION_DOWN, 100, 100);
        touch(page(activity), MotionEvent.ACTION_MOVE, 130, 100);
        assertEquals(x + 30, matrix(2), 0.01);
    }

    @Test
    public void permissionIsAskedWhenMissingAndAPermanentDenialShowsTheSettingsDialog() throws Exception {
        String[] red = {RED};
        answerPermission(launch(red, 0), "denied");
        assertNull(ShadowDialog.getLatestDialog());
        answerPermission(launch(red, 0), "never");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answerPermission(launch(red, 0), "granted");
        assertNull(shadowOf(launch(red, 0)).getLastRequestedPermission());
    }

    @Test
    public void everySixthPageChangeShowsTheInterstitialAndBackEndsAfterIt() throws Exception {
        start(0, RED, BLUE);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.layout)).getChildCount());
        for (int i = 0; i < 5; i++) {
            tap(activity, i % 2 == 0 ? "img_next" : "img_pre");
        }
        assertNull(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.img_pre).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        settle(activity);
        ShadowDialog.getLatestDialog().dismiss();
        settle(activity);
        tap(activity, "back");
        Dialog ad = ShadowDialog.getLatestDialog();
        assertFalse(ad instanceof ProgressDialog || activity.isFinishing());
        ad.dismiss();
        settle(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoadErrorHidesTheBannerAndBackEndsAtOnce() throws Exception {
        AdSettings.loadError = "no fill";
        start(0, RED, BLUE);
        assertFalse(shown(R.id.layout));
        tap(activity, "back");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyingTheActivityDestroysBothAds() throws Exception {
        start(0, RED);
        Field interstitial = PhotoDetailsCommonActivity.class.getDeclaredField("interstitialAd");
        interstitial.setAccessible(true);
        activity.onDestroy();
        assertTrue(((Ad) interstitial.get(activity)).isAdInvalidated());
        assertTrue(((Ad) ((ViewGroup) activity.findViewById(R.id.layout)).getChildAt(0)).isAdInvalidated());
    }
}
