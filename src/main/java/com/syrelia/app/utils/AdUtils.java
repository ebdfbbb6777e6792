/*
 * Schedules reading ads by page number and loads banner, interstitial and rewarded ads through
 * Google Mobile Ads, all held in one lazily created shared instance. Callers set the activity,
 * banner view, book and canRequestAds, and add AdSetting rules. showAd then matches each page
 * against the rules to preload, show or keep ads. Every shown ad starts a 5 second pause that
 * blocks further ads from showAd. Two interstitial slots are kept, one used only when
 * BookOpenedTracker reports its last display for the book as older than 24 hours, and rewarded ads
 * are loaded on demand and reported through callbacks.
 */
package com.syrelia.app.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;

import com.applovin.mediation.AppLovinExtras;
import com.applovin.mediation.ApplovinAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syrelia.app.R;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.model.AdSetting;
import com.syrelia.app.io.model.Book;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Helper for easy ad logic
 */
public class AdUtils {
    private static AdUtils sInstance;

    private Book mBook;
    private Activity mActivity;
    /**
     * Banner view shared with the reading screen. showAd, loadBannerAd and interstitial display
     * all change its visibility, so it must be set before any of them run.
     */
    private AdView bannerAd;

    private String mAdGroup = null;

    private int mInterstitialCount;

    private int mSmmBannerCount;
    private int mSmmVideoInterstitialCount;

    /**
     * Two preloaded interstitial slots, filled by prepareInterstitial and set back to null when
     * the ad is dismissed or fails to load.
     */
    private InterstitialAd mInterstitialAd;
    private InterstitialAd mInterstitialAdLegimi;

    /**
     * False for 5 seconds after each ad is shown or requested; showAd returns early while it is
     * false.
     */
    private boolean enoughTimePassed = true;
    private Handler adFrequencyHandler;

    private boolean canRequestAds = false;

    /**
     * Rules are checked in insertion order, and in showAd the first rule that matches the page
     * decides the outcome.
     */
    private final List<AdSetting> adSettings = new ArrayList<>();

    private RewardedAd mRewardedAd;
    /**
     * Page from the last showAd call that got past the timing check. Delayed ads compare against
     * it and are skipped once the reader has moved to another page.
     */
    private int mLastPage;

    private AdUtils() {
    }

    /**
     * Creates the instance on the first call; later calls return the same object with all its
     * state.
     */
    public static AdUtils getInst() {
        if (sInstance == null) {
            sInstance = new AdUtils();
        }
        return sInstance;
    }

    private interface OnAdLoadedListener {
        void onAdLoaded();
    }

    private void adIsShown() {
        enoughTimePassed = false;
        // new Handler() binds to the calling thread's Looper, so the first call must come from a
        // thread that has one, such as the main thread.
        if (adFrequencyHandler == null) adFrequencyHandler = new Handler();
        // Drops any pending reset so the 5 second window restarts from the latest ad instead of
        // ending early.
        adFrequencyHandler.removeCallbacksAndMessages(null);
        adFrequencyHandler.postDelayed(() -> {
            enoughTimePassed = true;
            LogUtils.LOGD("ads", "enoughTimeHasPassed");
        }, 5000);
    }

    /**
     * Loads one interstitial into the slot chosen by isLegimiAd, using the matching ad unit id.
     * onAdLoadedListener is called only on success; a failed load leaves the slot null and the
     * listener uncalled.
     */
    private void prepareInterstitial(AdManagerAdRequest adRequest, Boolean isLegimiAd, final OnAdLoadedListener onAdLoadedListener) {
        if (adRequest == null) return;

        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

            @Override
            public void onAdDismissedFullScreenContent() {
                if (isLegimiAd) {
                    // Clearing the slot on dismiss makes the next show load a fresh ad, since a
                    // shown interstitial cannot be shown again.
                    mInterstitialAdLegimi = null;
                } else {
                    mInterstitialAd = null;
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Counts the display and hides the banner while the interstitial covers the
                // screen.
                mInterstitialCount++;
                bannerAd.setVisibility(View.INVISIBLE);
            }
        };

        InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                LogUtils.LOGI("ads", "mPublisherInterstitialAd - onAdFailedToLoad");
                if (isLegimiAd) {
                    mInterstitialAdLegimi = null;
                } else {
                    mInterstitialAd = null;
                }
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                LogUtils.LOGI("ads", "mPublisherInterstitialAd - onAdLoaded");
                interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                if (isLegimiAd) {
                    mInterstitialAdLegimi = interstitialAd;
                } else {
                    mInterstitialAd = interstitialAd;
                }
                if (onAdLoadedListener != null) onAdLoadedListener.onAdLoaded();
            }
        };

        String adUnitId = !isLegimiAd ? mActivity.getString(R.string.dfpAdUnitIdInterstitial) : mActivity.getString(R.string.dfpAdUnitIdInterstitialLegimi);
        InterstitialAd.load(mActivity, adUnitId, adRequest, adLoadCallback);
    }

    public void clearAds() {
        adSettings.clear();
    }

    /**
     * Called on each page change. Example with pageShift 2, pageCounter 5 and keepPages 2: page 6
     * preloads an interstitial because (7 - 2) % 5 == 0, and page 7 shows the ad. Page 8, at
     * offset 1, keeps what is showing. Page 9, at offset 2, falls through, and the banner is
     * hidden if no other rule matches.
     */
    public void showAd(int page, boolean showFirstInterim) {
        if (!canRequestAds) return;
        LogUtils.LOGI("ads", "we entered page " + page);

        // If one page before ad then prepare ad
        for (AdSetting adSetting : adSettings) {
            // pageCounter must be nonzero for these modulo checks. This preload loop runs even
            // during the 5 second pause.
            if (((page + 1) - adSetting.getPageShift()) % adSetting.getPageCounter() == 0
                    && adSetting.getAdKey().equals("smm_interstitial")) {
                LogUtils.LOGI("ads", "we are one page before an interstitial, lets request one...");
                prepareInterstitialAd();
            }
        }

        // Within the pause the banner and mLastPage are left as they are, and only the preloading
        // above has run.
        if (!enoughTimePassed) return;

        for (final AdSetting adSetting : adSettings) {

            // When showFirstInterim is true, a rule applies only from getPagesSkipFirstRead
            // onward. Pages before pageShift never match.
            if ((!showFirstInterim || page >= adSetting.getPagesSkipFirstRead()) && page - adSetting.getPageShift() >= 0) {
                // It is an ad page
                if ((page - adSetting.getPageShift()) % adSetting.getPageCounter() == 0) {

                    // This is the adsettings match, lets load the ad
                    if (adSetting.getAdKey().equals("smm_banner")) {

                        // It is banner Interim
                        EventBus.getDefault().post(new BaseEvent(BaseEvent.TYPE_READING_BANNERS));

                        LogUtils.LOGI("ads", "adsettings match: smm_banner");

                        if (adSetting.getAppearDelay() > 0) {
                            // Wait for the right time
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // The ad shows only if the reader is still on this page when
                                    // the delay ends. mLastPage is set to page right after
                                    // scheduling.
                                    if (page == mLastPage) {
                                        loadBannerAd();
                                    }
                                }
                            }, adSetting.getAppearDelay() * 1000L);

                        } else {
                            loadBannerAd();
                        }

                    } else if (adSetting.getAdKey().equals("smm_interstitial")) {

                        // It is real Interim
                        EventBus.getDefault().post(new BaseEvent(BaseEvent.TYPE_READING_INTERSTITIALS));

                        LogUtils.LOGI("ads", "adsettings match: smm_interstitial");

                        if (adSetting.getAppearDelay() > 0) {
                            // Wait for the right time
                            new Handler().postDelayed(() -> {
                                if (page == mLastPage) {
                                    AdManagerAdRequest request = createAdRequest();
                                    showInterstitialAd(request);
                                }
                            }, adSetting.getAppearDelay() * 1000L);

                        } else {
                            AdManagerAdRequest request = createAdRequest();
                            showInterstitialAd(request);
                        }
                    } else {
                        // An unknown ad key stops the rule scan and falls through to hiding the
                        // banner.
                        break;
                    }
                    // Returns before the hide below, so the ad from this match stays visible.
                    mLastPage = page;
                    return;
                } else if ((page - adSetting.getPageShift()) % adSetting.getPageCounter() < adSetting.getKeepPages()) {
                    mLastPage = page;
                    return;
                }
            }
        }

        // Hide as default
        bannerAd.setVisibility(View.INVISIBLE);
        mLastPage = page;
    }

    public void addAdSetting(AdSetting adSetting) {
        adSettings.add(adSetting);
    }

    /**
     * Returns null while ads are disabled, and every caller in this class checks for that. Gender,
     * age and book targeting are added only when known; userid is always added.
     */
    public AdManagerAdRequest createAdRequest() {
        if (!canRequestAds) return null;

        Bundle extras = new AppLovinExtras.Builder()
                .setMuteAudio(true)
                .build();

        AdManagerAdRequest.Builder adRequestBuilder = new AdManagerAdRequest.Builder()
                .addNetworkExtrasBundle(ApplovinAdapter.class, extras);

        if (UserUtils.getUserGender() != null) {
            adRequestBuilder.addCustomTargeting("gender", UserUtils.getUserGender().toLowerCase());
        }
        if (UserUtils.getUserDobDate() != null) {
            // The age is the number of full years given by calculateAge.
            adRequestBuilder.addCustomTargeting("age", String.valueOf(calculateAge(UserUtils.getUserDobDate())));
        }

        if (mBook != null) {
            adRequestBuilder.addCustomTargeting("genre", mBook.getGenresString());
            adRequestBuilder.addCustomTargeting("bookid", mBook.getId());
        }

        adRequestBuilder.addCustomTargeting("userid", UserUtils.getUserId());

        return adRequestBuilder.build();
    }

    public void loadBannerAd() {

        AdManagerAdRequest adRequest = createAdRequest();
        if (adRequest == null) return;

        AdListener listener = new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                LogUtils.LOGI("ads", "loadDfpBannerAd - ad loaded");
                bannerAd.setVisibility(View.VISIBLE);
                mSmmBannerCount++;
            }
        };
        bannerAd.setAdListener(listener);

        bannerAd.loadAd(adRequest);

        // Starts the 5 second pause when the banner is requested, not when it loads. The listener
        // makes it visible and counts it only on a successful load.
        adIsShown();
    }

    /**
     * Requires mBook to be set, since its id picks between the two slots.
     */
    public void showInterstitialAd(AdManagerAdRequest adRequest) {
        if (adRequest == null) return;

        BookOpenedTracker bookOpenedTracker = new BookOpenedTracker(mActivity);
        if (bookOpenedTracker.isLegimiInterstitialDisplayedTimestampOlderThan24Hours(mBook.getId())) {
            // The timestamp is stored before the ad is shown or loaded, so it is recorded even if
            // the load that follows fails.
            bookOpenedTracker.setLegimiInterstitialDisplayedTimestamp(mBook.getId());
            if (mInterstitialAdLegimi != null) {
                mInterstitialAdLegimi.show(mActivity);
                adIsShown();
            } else {
                // With an empty slot, the ad is loaded and then shown in the success callback; if
                // loading fails, nothing is shown.
                prepareInterstitial(adRequest, true, () -> {
                    mInterstitialAdLegimi.show(mActivity);
                    adIsShown();
                });
            }
        } else {
            if (mInterstitialAd != null) {
                mInterstitialAd.show(mActivity);
                adIsShown();
            } else {
                prepareInterstitial(adRequest, false, () -> {
                    mInterstitialAd.show(mActivity);
                    adIsShown();
                });
            }
        }
    }

    /**
     * Without a book, both slots are loaded. With one, the Legimi slot is loaded only while the
     * tracker reports its last display as older than 24 hours. Each call starts a new load even
     * when a slot already holds an ad.
     */
    public void prepareInterstitialAd() {
        if (!canRequestAds) return;

        BookOpenedTracker bookOpenedTracker = new BookOpenedTracker(mActivity);

        if (mBook == null) {
            prepareInterstitial(createAdRequest(), true, null);
            prepareInterstitial(createAdRequest(), false, null);
        } else {
            if (bookOpenedTracker.isLegimiInterstitialDisplayedTimestampOlderThan24Hours(mBook.getId())) {
                prepareInterstitial(createAdRequest(), true, null);
            }
            prepareInterstitial(createAdRequest(), false, null);
        }
    }

    /**
     * With list frequency F above 0, the ad shows at positions where position + 1 is a multiple of
     * F, skipping positions 0 and 1. For F = 4, positions 3, 7 and 11 show; for F = 2, position 1
     * would match but is skipped. When F is 0 or less, the view's visibility is left unchanged.
     */
    public void showAdVerticalList(final AdView adView,
                                   AdManagerAdRequest adRequest, int position, String TAG) {

        if (adRequest == null) return;
        if (UserUtils.getListAdFrequency() > 0) {
            if (position > 1 && (position + 1) % UserUtils.getListAdFrequency() == 0) {
                if (adView.getAdSize() == null) {
                    // A 300x250 size is set only when the view has no size yet.
                    adView.setAdSize(new AdSize(300, 250));
                }
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
                LogUtils.LOGE(TAG, "position: " + position+" >>>>> LOAD AD " + " ListAdFrequency: " + UserUtils.getListAdFrequency());
            } else {
                adView.setVisibility(View.GONE);
                LogUtils.LOGE(TAG, "position: " + position+" >> HIDE AD");
            }
        }
    }

    public void prepareRewardedAd(Activity activity) {
        prepareRewardedAd(activity, null);
    }

    /**
     * Calls the listener in every outcome: ads disabled, an ad already loaded, a failed load or a
     * successful load. Callers check mRewardedAd to tell success apart.
     */
    public void prepareRewardedAd(Activity activity, final OnAdLoadedListener onAdLoadedListener) {
        AdManagerAdRequest adRequest = createAdRequest();
        if (adRequest == null) {
            if (onAdLoadedListener != null) onAdLoadedListener.onAdLoaded();
            return;
        }
        if (mRewardedAd != null) {
            if (onAdLoadedListener != null) onAdLoadedListener.onAdLoaded();
            return;
        }

        String adUnitId = activity.getString(R.string.dfpAdUnitIdRewardedAd);
        RewardedAd.load(activity, adUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Failed to load rewarded ad: " + loadAdError.toString()));
                mRewardedAd = null;

                if (onAdLoadedListener != null) onAdLoadedListener.onAdLoaded();

                // Logs each mediation adapter's response when the error carries response info.
                if (loadAdError.getResponseInfo() != null) {
                    for (AdapterResponseInfo info : loadAdError.getResponseInfo().getAdapterResponses()) {
                        LogUtils.LOGE("AdAdapters", info.toString());
                    }
                }
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;

                if (onAdLoadedListener != null) onAdLoadedListener.onAdLoaded();
            }
        });
    }

    public interface OnRewardedAdClosedListener {
        void onRewardedAdClosed();
    }

    /**
     * The listener must be non-null. It runs at once when ads are disabled or no ad could be
     * loaded, and otherwise when the shown ad is dismissed or fails to show.
     */
    public void showRewardedAd(Activity activity, final OnRewardedAdClosedListener onRewardedAdClosedListener) {
        if (!canRequestAds) {
            onRewardedAdClosedListener.onRewardedAdClosed();
            return;
        }

        prepareRewardedAd(activity, () -> {
            if (mRewardedAd == null) {
                onRewardedAdClosedListener.onRewardedAdClosed();
                return;
            }

            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    onRewardedAdClosedListener.onRewardedAdClosed();
                    mRewardedAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    onRewardedAdClosedListener.onRewardedAdClosed();
                    mRewardedAd = null;
                }
            });

            mRewardedAd.show(activity, rewardItem -> {
                // A rewarded ad can be shown only once, so the reference is dropped as soon as the
                // reward is earned.
                mRewardedAd = null;
                // Initialize a new ad for the next time
                prepareRewardedAd(activity);
            });
        });
    }

    /**
     * Returns whole years between the birth date and today, reading both dates through the default
     * Calendar.
     */
    private int calculateAge(Date date_of_birth) {

        int age;

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date_of_birth);

        final Calendar now = Calendar.getInstance();

        age = now.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);

        // Subtracts a year when this year's birthday has not come yet. For example, born in
        // July, checked in May twenty years later, gives 20 - 1 = 19.
        if (now.get(Calendar.MONTH) < calendar.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < calendar.get(Calendar.DAY_OF_MONTH)))
            age--;
            // to prevent error leading to 20+years old instead of 19, we subtract additional year if day of age not arrived

        return age;
    }

    // GETTERS AND SETTERS

    public String getAdGroup() {
        return mAdGroup;
    }


    public int getSmmBannerCount() {
        return mSmmBannerCount;
    }
    public int getSmmInterstitialCount() {
        return mInterstitialCount;
    }

    public int getSmmVideoInterstitialCount() {
        return mSmmVideoInterstitialCount;
    }

    /**
     * Zeroes the three counters read by the getters above.
     */
    public void resetAdsCounters()
    {
        mSmmBannerCount = 0;
        mInterstitialCount = 0;
        mSmmVideoInterstitialCount = 0;
    }

    /**
     * Must be set before any interstitial load or show, which use it for ad unit ids and to
     * display the ad.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setAdGroup(String adGroup) {
        mAdGroup = adGroup;
    }

    public void setBannerAd(AdView bannerAd) {
        this.bannerAd = bannerAd;
    }

    public void setBook(Book book) {
        mBook = book;
    }

    /**
     * Master switch: while false, showAd, createAdRequest and prepareInterstitialAd do nothing,
     * and showRewardedAd reports the ad as closed at once.
     */
    public void setCanRequestAds(boolean canRequestAds) {
        this.canRequestAds = canRequestAds;
    }
}
