/*
 * Shows a swipeable full-screen gallery of image paths passed in the launching intent, with save,
 * set-as, wallpaper and share actions, plus a banner and an interstitial ad. onCreate reads the
 * intent extras, builds the pager and buttons, asks for storage write permission and starts the
 * banner, whose loader also creates and loads the interstitial. Each page change updates the
 * previous/next arrows, closes the action menu and passes through showInterstitialOrFinish, which
 * counts calls in the shared Globals.adCounter and shows the interstitial on every sixth. The
 * adFailedLoad and finishOnAdClosed flags are shared between those calls and the interstitial
 * listener, which either finishes the activity or loads the next ad when one is dismissed.
 */
package com.brirafen.imagezoom;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.brirafen.photo.BaseActivity;
import com.brirafen.photo.util.AppLog;
import com.brirafen.photo.util.AppUtils;
import com.brirafen.photo.util.Globals;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.hd.kurti.design.free.R;

import image.loader.core.BitmapHelper;
import image.loader.core.PhotoLoader;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class PhotoDetailsCommonActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Paths of every page, in pager order; the adapter, the fragments and the action buttons all
     * index into it with the pager's current position. If the intent lacks the extra, onCreate
     * stops before any view uses it.
     */
    private ArrayList<String> imagePaths;
    private ViewPager viewPager;
    private FloatingActionButton saveButton, moreButton, rateButton, setAsButton, setWallpaperButton, shareButton, shareLinkButton;
    private ImageView prevButton, nextButton;
    /**
     * Page index to open first, taken from the intent's position extra; stays 0 when that extra is
     * absent.
     */
    int initialPosition = 0;
    private InterstitialAd interstitialAd;
    private FloatingActionMenu fabMenu;
    private AdView adView;
    /**
     * adFailedLoad is set by the interstitial listener on error and keeps a loaded ad from being
     * shown until a later load, display or impression clears it. finishOnAdClosed is set only by
     * onBackPressed, so that a dismissed or unavailable interstitial ends the activity instead of
     * loading another.
     */
    private Boolean adFailedLoad = false, finishOnAdClosed = false;
    private String tag = PhotoDetailsCommonActivity.class.getSimpleName();
    /**
     * Shown for the half-second before the interstitial appears; it is dismissed by that delayed
     * task and again when the ad reports it is displayed.
     */
    private ProgressDialog progressDialog;


    /**
     * Asks for write permission only when it is missing. The answer arrives with request code 1010
     * through onRequestPermissionsResult, which passes it to EasyPermissions.
     */
    private void requestStoragePermission() {
        try {
            if (!EasyPermissions.hasPermissions(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                EasyPermissions.requestPermissions(getActivity(), getString(R.string.permission_write),
                        1010, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the banner and adds it to the container only once it has loaded, hiding the container
     * on error or when offline. The same method then creates the interstitial, so the interstitial
     * exists only after this has run from onCreate.
     */
    private void loadBannerAd() {
        try {
            adView = new AdView(this, getString(R.string.banner_ad_unit_id_2), AdSize.BANNER_HEIGHT_50);
            AdSettings.addTestDevice(getString(R.string.test_id));
            final LinearLayout adContainer = findViewById(R.id.layout);

            if (AppUtils.isNetworkAvailable(getActivity())) {
                try {
                    AdView.AdViewLoadConfig loadAdConfig = adView.buildLoadAdConfig().withAdListener(new AdListener() {
                        @Override
                        public void onError(Ad ad, AdError adError) {
                            AppLog.debug(tag, "onError: " + adError.getErrorMessage());
                            try {
                                adContainer.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            AppLog.debug(tag, "onAdLoaded");
                            try {
                                // Clears the container before adding the banner, so the container
                                // holds only this view.
                                adContainer.removeAllViews();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                adContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                adContainer.addView(adView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            AppLog.debug(tag, "onAdClicked");
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                            AppLog.debug(tag, "onLoggingImpression");
                        }
                    }).build();
                    adView.loadAd(loadAdConfig);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                adContainer.setVisibility(View.GONE);
            }
            // Runs whether or not the device is online, so the interstitial load is attempted
            // either way.
            createInterstitialAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any existing interstitial, destroying the old one first so its resources are
     * released, then starts loading the new one.
     */
    private void createInterstitialAd() {
        try {
            if (interstitialAd != null) {
                interstitialAd.destroy();
                interstitialAd = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        interstitialAd = new InterstitialAd(this, getString(R.string.int_ad_unit_id_1));
        loadInterstitialAd();
    }

    /**
     * With 3 pages, index 0 hides the previous arrow and shows next; index 2 shows previous, hides
     * next and returns early; index 1 shows both. With a single page, index 0 hides both arrows,
     * because the final line checks the list size.
     */
    private void updateNavigationButtons() {
        if (viewPager.getCurrentItem() <= 0) {
            prevButton.setVisibility(View.GONE);
        } else if (viewPager.getCurrentItem() >= imagePaths.size() - 1) {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            return;
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        nextButton.setVisibility(imagePaths.size() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Granting only logs, so an action that triggered the request is not resumed and the user
        // must tap it again.
        AppLog.info("EasyPermissions", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        AppLog.info("EasyPermissions", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Supplies one PhotoFragment per path, creating each page's fragment on demand from its
     * position; the page count follows the current size of imagePaths.
     */
    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new PhotoFragment().newInstance(position);

        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

    }

    /**
     * Displays one path in a zoomable image view, choosing the path by the index stored in its
     * arguments.
     */
    public static class PhotoFragment extends Fragment {
        /**
         * The index is stored in the arguments under "position". It must match the key read back
         * in onCreateView(...).
         */
        public PhotoFragment newInstance(int position) {
            PhotoFragment f = new PhotoFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            f.setArguments(args);
            return f;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            PhotoLoader mImageLoader = new PhotoLoader(getActivity());
            // Inflated without a parent; the fragment framework adds the returned view to the
            // pager's container.
            View itemView = inflater.inflate(R.layout.item_full_mage_view, null);
            TouchImageView imgFullImageview = itemView.findViewById(R.id.img_full_photo);

            // The result of getActivity() is cast to PhotoDetailsCommonActivity, so this fragment only works
            // when hosted by that activity.
            mImageLoader.displayImage(((PhotoDetailsCommonActivity) getActivity()).imagePaths.get(getArguments().getInt("position")), imgFullImageview);
            return itemView;
        }
    }

    @Override
    public void onBackPressed() {
        // Offers an ad on back only when the device is online and a valid interstitial is ready
        // with no failure recorded; otherwise the activity finishes at once.
        if (AppUtils.isNetworkAvailable(getActivity()) && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated() && !adFailedLoad) {
            AppLog.debug("isFailedLoad", "isFailedLoad=" + adFailedLoad);
            // With this flag set, dismissing the ad finishes the activity instead of loading
            // another.
            finishOnAdClosed = true;
            // Setting the counter to 5 makes the next increment inside showInterstitialOrFinish
            // reach 6, and 6 % 6 == 0, so the ad shows on this press however many pages were
            // turned before.
            Globals.adCounter = 5;
            showInterstitialOrFinish();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullzoom_photo);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait while load Advt...");
        logScreen(getLocalClassName(), null);
        readIntentExtras();
        // readIntentExtras finishes when the path list is missing; returning here keeps setupViews
        // from giving the adapter a null list.
        if (isFinishing()) {
            return;
        }
        setupViews();
        requestStoragePermission();
        loadBannerAd();
    }

    private void setupViews() {
        nextButton = findViewById(R.id.img_next);
        prevButton = findViewById(R.id.img_pre);
        nextButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
        // The initial page is set before the page-change listener is attached, so opening at a
        // given index does not count toward an interstitial. The call to updateNavigationButtons
        // at the end of this method sets the arrows for that first page instead.
        viewPager.setCurrentItem(initialPosition);
        saveButton = findViewById(R.id.fab_save);
        setAsButton = findViewById(R.id.fab_setas);
        setWallpaperButton = findViewById(R.id.fab_setwall);
        shareButton = findViewById(R.id.fab_share);
        moreButton = findViewById(R.id.fab_more);
        rateButton = findViewById(R.id.fab_rate);
        shareLinkButton = findViewById(R.id.fab_share_link);

        saveButton.setOnClickListener(clickListener);
        shareLinkButton.setOnClickListener(clickListener);
        setAsButton.setOnClickListener(clickListener);
        setWallpaperButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        rateButton.setOnClickListener(clickListener);
        fabMenu = findViewById(R.id.menuButton);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateNavigationButtons();
                closeFabMenu();
                // finishOnAdClosed is normally false on ordinary swipes, so a missing or failed ad
                // here leads to another load rather than to finishing.
                showInterstitialOrFinish();
            }
        });
        updateNavigationButtons();
    }

    private void closeFabMenu() {
        try {
            if (fabMenu.isOpened()) {
                fabMenu.close(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every action first closes the floating menu. The image actions decode the bitmap for the
     * page currently shown and do nothing if decoding returns null.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeFabMenu();
            switch (v.getId()) {
                case R.id.fab_save:
                    // Saving, set-as and sharing check write permission and only ask for it when
                    // it is missing; they do not carry out the action in that case.
                    if (EasyPermissions.hasPermissions(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        Bitmap bitmap = BitmapHelper.loadBitmap(getActivity(), imagePaths.get(viewPager.getCurrentItem()));
                        if (bitmap != null) {
                            AppUtils.saveImage(getActivity(), bitmap);
                        }
                    } else {
                        requestStoragePermission();
                    }
                    break;
                case R.id.fab_setas:
                    if (EasyPermissions.hasPermissions(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        Bitmap bitmap = BitmapHelper.loadBitmap(getActivity(), imagePaths.get(viewPager.getCurrentItem()));
                        if (bitmap != null) {
                            AppUtils.setAs(getActivity(), bitmap);
                        }

                    } else {
                        requestStoragePermission();
                    }
                    break;
                case R.id.fab_setwall:
                    // Setting the wallpaper runs without the permission check used by the other
                    // image actions.
                    Bitmap bitmap = BitmapHelper.loadBitmap(getActivity(), imagePaths.get(viewPager.getCurrentItem()));
                    if (bitmap != null) {
                        AppUtils.setWallpaper(getActivity(), bitmap);
                    }
                    break;
                case R.id.fab_share:
                    if (EasyPermissions.hasPermissions(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        bitmap = BitmapHelper.loadBitmap(getActivity(), imagePaths.get(viewPager.getCurrentItem()));
                        if (bitmap != null) {
                            AppUtils.shareImage(getActivity(), bitmap);
                        }
                    } else {
                        requestStoragePermission();
                    }
                    break;
                case R.id.fab_more:
                    AppUtils.openMoreApps(getActivity());
                    break;
                case R.id.fab_rate:
                    AppUtils.rateApp(getActivity(), getPackageName());
                    break;
                case R.id.fab_share_link:
                    AppUtils.shareAppLink(getActivity(), getPackageName());
                    break;
                case R.id.img_pre:
                    // updateNavigationButtons hides this arrow at index 0, so taps only come from
                    // later pages.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    break;
                case R.id.img_next:
                    // Without a connection only the first pages can be browsed
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    } else if (viewPager.getCurrentItem() <= 20) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    } else {
                        AppUtils.showMessage(getActivity(), getString(R.string.connection_required_for_more));
                    }
                    break;
            }
        }
    };

    private void readIntentExtras() {
        try {
            // Without the image list there is nothing to show.
            if (getIntent().getStringArrayExtra("img_path") == null) {
                finish();
                return;
            }
            if (getIntent().getExtras().containsKey("img_path")) {
                imagePaths = new ArrayList<>(Arrays.asList(getIntent().getStringArrayExtra("img_path")));
            }
            if (getIntent().getExtras().containsKey("position")) {
                // Not checked against the list size; ViewPager.setCurrentItem clamps it to the
                // valid page range.
                initialPosition = getIntent().getIntExtra("position", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the interstitial on counted calls when one is ready. It finishes the activity only
     * when no usable ad exists and finishOnAdClosed is set; otherwise a missing or failed ad leads
     * to another load attempt.
     */
    private void showInterstitialOrFinish() {
        try {
            if (interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated() && !adFailedLoad) {
                // Only calls made while a valid ad is ready increment the counter, so swipes with
                // no ad loaded do not move it toward the sixth.
                Globals.adCounter++;
                // Show the interstitial on every sixth call
                if (Globals.adCounter % 6 == 0) {
                    progressDialog.setMessage("Please wait while load Advt...");
                    progressDialog.show();
                    // The progress dialog stays up for 500 ms, then the task dismisses it and
                    // shows the ad.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            interstitialAd.show();
                        }
                    }, 500);


                }
            } else if (finishOnAdClosed) {
                finish();
            } else {
                loadInterstitialAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a load only when no valid ad is held, so repeated calls while an ad is ready do
     * nothing. Each load attaches a new listener that updates adFailedLoad and, on dismissal,
     * either finishes the activity or starts the next load.
     */
    private void loadInterstitialAd() {
        try {
            if (!interstitialAd.isAdLoaded() || interstitialAd.isAdInvalidated()) {
                InterstitialAd.InterstitialAdLoadConfigBuilder interstitialAdLoadConfigBuilder = interstitialAd.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                        AppLog.debug(tag, "Interstitial ad displayed.");
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        adFailedLoad = false;
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        AppLog.debug(tag, "Interstitial ad dismissed.");
                        adFailedLoad = false;
                        if (finishOnAdClosed) {
                            finish();
                        } else {
                            // Loading again after dismissal keeps an ad ready for the next counted
                            // call.
                            loadInterstitialAd();
                        }
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        AppLog.debug(tag, "Interstitial ad onError." + adError.getErrorMessage());
                        // While this stays true, both showInterstitialOrFinish and onBackPressed
                        // ignore any loaded ad, and the next showInterstitialOrFinish call retries
                        // the load.
                        adFailedLoad = true;
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        AppLog.debug(tag, "Interstitial ad is loaded and ready to be displayed!");
                        AppLog.debug("Int ADVT", "onAdLoaded()");
                        adFailedLoad = false;
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        AppLog.debug("Int ADVT", "onAdClicked()");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        AppLog.debug("Int ADVT", "onLoggingImpression()");
                        adFailedLoad = false;
                    }
                });


                // The VIDEO cache flag asks the ads library to cache video content as part of the
                // load.
                interstitialAd.loadAd(interstitialAdLoadConfigBuilder.withCacheFlags(EnumSet.of(CacheFlag.VIDEO)).build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases both ad objects before the base teardown. Each release is in its own try block, so
     * a failure in one still lets the other be destroyed.
     */
    @Override
    protected void onDestroy() {
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which reports granted and denied permissions
        // through the PermissionCallbacks methods of the object passed as the last argument.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, getActivity());
    }

}
