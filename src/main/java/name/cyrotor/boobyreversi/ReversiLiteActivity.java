/*
 * Adds the paid upgrade and advertising to the inherited reversi activity. On a Play install,
 * onCreate opens a billing connection, and its setup callback queries the owned in-app purchases.
 * handlePurchases turns an owned full_upgrade into fullVersion, hides the ad and calls
 * promoteToFull, which either loads the opening book and evaluation engine from the fullassets
 * pack or starts downloading that pack. While the app is still the lite version, the full_upgrade
 * product details are fetched once for onFullVersionRequested, and the banner is created. Amazon
 * installs skip billing and show ads at once, and their upgrade requests open a store page
 * instead; the adView, billingClient and productDetails fields are shared by these callbacks and
 * the lifecycle methods that pause, resume and release them.
 */
package name.cyrotor.boobyreversi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.material.snackbar.Snackbar;

import reversi.engine.AiSearch;
import reversi.engine.DownloadStateListener;
import reversi.engine.EdaxEngine;
import reversi.engine.ReversiActivity;

import name.cyrotor.boobyreversi.lite.R;

import io.files.PathUtils;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;

public class ReversiLiteActivity extends ReversiActivity implements PurchasesUpdatedListener {

    /**
     * Null until initAds runs; every lifecycle and purchase path checks it before use, and
     * initAdsIfNeeded relies on that null to create the banner only once.
     */
    public AdView adView;
    /**
     * Created by startBillingConnection; stays null on Amazon installs and when the activity
     * starts as the full version.
     */
    public BillingClient billingClient;
    /**
     * Details of the full_upgrade product, null until a successful details query; it decides
     * between the in-app purchase flow and the store page, and it gates the purchase re-check in
     * onResume.
     */
    public ProductDetails productDetails;

    @Override
    public void onFullVersionRequested() {
        try {
            // Without details (an Amazon install, billing not ready, or a failed query) the user
            // is sent to the store listing instead, chosen by amazonInstall.
            if (productDetails != null) {
                List<BillingFlowParams.ProductDetailsParams> prodParams = Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(prodParams).build();
                Log.d("ReversiActivity", billingClient.launchBillingFlow(this, flowParams).getDebugMessage());
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(amazonInstall ? R.string.amazon_url : R.string.market_url))));
            }
        } catch (Exception e) {
            // Launching the flow and starting the store activity can both throw, for example when
            // no app handles the store link; the failure is only logged.
            Log.d("ReversiActivity", "doFullVersionMenu", e);
        }
    }

    public final void queryPurchases() {
        PurchasesResponseListener purchasesListener = new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList) {
                Log.d("onQueryPurchasesRespons", result.getDebugMessage());
                // A failed query leaves fullVersion unchanged, so the lite path below still runs
                // and ads are still shown.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    handlePurchases(purchaseList);
                if (!fullVersion) {
                    // Product details are requested only while none are held, so later purchase
                    // checks skip this query.
                    if (productDetails == null) {
                        List<QueryProductDetailsParams.Product> prodParams = Collections.singletonList(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("full_upgrade")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build());
                        QueryProductDetailsParams query = QueryProductDetailsParams.newBuilder()
                                .setProductList(prodParams).build();
                        ProductDetailsResponseListener detailsListener = new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(BillingResult detailsResult,
                                                                 List<ProductDetails> productDetailsList) {
                                Log.d("onProductDetailsRespons", detailsResult.getDebugMessage());
                                if (detailsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // If several entries match, the last one wins; other product
                                    // ids are only logged.
                                    for (ProductDetails pd : productDetailsList) {
                                        Log.d(pd.getProductId(), pd.getName());
                                        if ("full_upgrade".equals(pd.getProductId()))
                                            productDetails = pd;
                                    }
                                }
                            }
                        };
                        billingClient.queryProductDetailsAsync(query, detailsListener);
                    }

                    // Show Ads
                    runOnUiThread(() -> initAdsIfNeeded());
                }
            }
        };
        // Only in-app products are queried, which covers the one-time full_upgrade product.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), purchasesListener);
    }

    /**
     * Receives results from both the purchase query and onPurchasesUpdated; a null list is
     * ignored.
     */
    public void handlePurchases(List<Purchase> list) {
        if (list == null)
            return;

        for (Purchase pur : list) {
            // a state of 4 in the purchase's data is PENDING, anything else counts as PURCHASED
            int pstat = pur.getPurchaseState();
            Log.d(pur.getProducts().get(0), pur.toString());
            if (pstat == Purchase.PurchaseState.PURCHASED) {
                // Only the first product id of each purchase is examined, so a purchase unlocks
                // the full version only when full_upgrade is listed first.
                if ("full_upgrade".equals(pur.getProducts().get(0))) {
                    // fullVersion must be set before promoteToFull, because that method loads the
                    // full-version data only when the flag is already true.
                    fullVersion = true;
                    promoteToFull();

                    // Ad view changes are posted to the UI thread; the banner is paused and hidden
                    // here but is destroyed only in onDestroy.
                    if (adView != null) {
                        runOnUiThread(() -> {
                            adView.pause();
                            adView.setVisibility(View.INVISIBLE);
                        });
                    }

                    // When the pending command is the new-game item, the level controls are
                    // refreshed with both flags set to true.
                    if (pendingCommand == R.id.new_game_item)
                        updateLevelControls(true, true);
                    setTitle(R.string.app_name);
                }

                // Every purchased item that is not yet acknowledged gets acknowledged, not only
                // full_upgrade. A failed acknowledgement is only logged, and it is sent again the
                // next time this purchase is handled, because isAcknowledged is still false then.
                if (!pur.isAcknowledged()) {
                    AcknowledgePurchaseParams arg = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(pur.getPurchaseToken()).build();
                    AcknowledgePurchaseResponseListener ackListener = new AcknowledgePurchaseResponseListener() {
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                Log.w("acknowledgePurchase", billingResult.getDebugMessage());
                        }
                    };
                    billingClient.acknowledgePurchase(arg, ackListener);
                }
            } else if (pstat == Purchase.PurchaseState.PENDING) {
                // A pending purchase only shows a notice; nothing is unlocked until a later query
                // or update reports it as purchased.
                Snackbar.make(reversiView, R.string.str_purchase_pending, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        // Delivers purchases made through launchBillingFlow; cancellations and errors arrive with
        // other response codes and are only logged.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            handlePurchases(list);
        else
            Log.w("onPurchasesUpdated", result.getDebugMessage());
    }

    /**
     * Full-version data comes from the fullassets asset pack. If the pack is not on the device
     * yet, a download starts and a DownloadStateListener is registered to follow it; otherwise the
     * pack's assets path is used to open both data files.
     */
    public final void promoteToFull() {
        Context context = getApplicationContext();
        AssetPackManager mgr = AssetPackManagerFactory.getInstance(context);
        AssetPackLocation asset = mgr.getPackLocation("fullassets");
        if (asset == null) {
            mgr.registerListener(new DownloadStateListener(this));
            mgr.fetch(Collections.singletonList("fullassets"));
            Snackbar.make(reversiView, R.string.str_download_start, Snackbar.LENGTH_SHORT).show();
        } else {
            String path = asset.assetsPath();
            Log.d("promoteToFull", path);

            // If the pack exists but fullVersion is false, nothing is loaded.
            if (fullVersion)
                try {
                    // 開幕定石データ
                    AiSearch.openingBook[1] =
                            readAssetBytes(new FileInputStream(PathUtils.resolve(path,
                                    "srbook.zip")), "srbook.zip");
                    // 評価関数データ
                    engine = new EdaxEngine(this, new FileInputStream(PathUtils.resolve(path,
                            "edaxdata.zip")));
                    engine.outOfSync = true;
                } catch (Exception e) {
                    // If the book file fails, neither the book slot nor the engine changes; if
                    // only the engine fails, the new book stays in place with the previous engine.
                    Log.e("ReversiActivity", "promoteToFull", e);
                }
        }
    }

    /**
     * AD表示
     */
    public final void initAds() {
        // Child-directed treatment and a general-audience rating are set before the SDK starts, so
        // they apply to every ad request that follows.
        RequestConfiguration configuration = MobileAds.getRequestConfiguration().toBuilder()
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                .build();
        MobileAds.setRequestConfiguration(configuration);

        // Initialize the ads SDK once
        MobileAds.initialize(this);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdSize adSize = AdSize.BANNER;
        LinearLayout rightPane = findViewById(R.id.land_right_pane);
        // The bottom banner is used when there is no right pane, or when width minus height is
        // narrower than a standard 320 dp banner in pixels. Example: 2400x1080 at density 2.75
        // leaves 1320 px, and the banner needs 880 px, so the right pane is used instead.
        if (rightPane == null || dm.widthPixels - dm.heightPixels < adSize.getWidth() * dm.density) {
            // The adaptive size takes the width in dp; for example, 1080 px at density 2.625 gives
            // 411 dp after the cast.
            AdSize adaptiveSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
                    (int)(dm.widthPixels / dm.density));
            adView.setAdSize(adaptiveSize);
            // The id lets the panel be anchored above the ad.
            adView.setId(R.id.ad_view);

            RelativeLayout baseLayout = findViewById(R.id.main_layout);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Inserting at index 1 shifts the former second child to index 2, which is the panel
            // that is re-anchored next; changing the child order of main_layout would break this
            // lookup.
            baseLayout.addView(adView, 1, params);
            final View panel = baseLayout.getChildAt(2);
            RelativeLayout.LayoutParams panelParams =
                    (RelativeLayout.LayoutParams) panel.getLayoutParams();
            // The panel's bottom alignment is cleared and replaced by placement above the ad, so
            // the two do not overlap.
            panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            panelParams.addRule(RelativeLayout.ABOVE, R.id.ad_view);
            baseLayout.updateViewLayout(panel, panelParams);
        } else {
            // Wide screen: place the ad in the right pane
            if (dm.heightPixels >= dm.density * 600)
                adSize = AdSize.MEDIUM_RECTANGLE;
            // A medium rectangle replaces the banner only when the screen is at least 600 dp tall,
            // for example 1650 px at density 2.75.
            adView.setAdSize(adSize);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.END;
            // The 10 dp top margin is converted to pixels, and END gravity right-aligns the ad in
            // the pane.
            params.topMargin = (int)(dm.density * 10);
            rightPane.addView(adView, params);
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public void startBillingConnection() {
        // The activity itself receives purchase updates; pending purchases must be enabled for the
        // client to report the PENDING state that handlePurchases handles.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        Log.d("ReversiActivity", "billingClient.startConnection");
        BillingClientStateListener setupListener = new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult setupResult) {
                Log.d("onBillingSetupFinished", setupResult.getDebugMessage());
                // Purchases are queried only after a successful setup; after a failed setup
                // productDetails stays null, so upgrade requests fall back to the store link.
                if (setupResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    queryActivityPurchases(ReversiLiteActivity.this);
            }

            public void onBillingServiceDisconnected() {
            }
        };
        billingClient.startConnection(setupListener);
    }

    @Override
    public void onDestroy() {
        if (billingClient != null) {
            // Billing and ad resources are released before the superclass tears the activity down.
            billingClient.endConnection();
        }
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    /**
     * Static forwarders that take the activity explicitly and call the matching instance method.
     */
    public static void promoteActivityToFull(ReversiLiteActivity activity) {
        activity.promoteToFull();
    }

    public static void queryActivityPurchases(ReversiLiteActivity activity) {
        activity.queryPurchases();
    }

    public void initAdsIfNeeded() {
        // Prevents a second banner, since queryPurchases reaches the ad step on every lite-version
        // check, including the check on each resume.
        if (adView == null) {
            initAds();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When fullVersion is already true after the superclass setup, the data is loaded directly
        // and neither billing nor ads are started.
        if (fullVersion) {
            promoteToFull();
        } else {
            setTitle(R.string.app_name_lite);

            // Play installs show ads only after the purchase check confirms the lite version;
            // Amazon installs have no billing here, so ads start at once.
            if (! amazonInstall) {
                startBillingConnection();
            } else {
                initAds();
            }
        }
    }

    @Override
    public void onPause() {
        // The banner is paused while the activity is in the background and resumed in onResume.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Re-checking on resume catches a pending purchase that completed while the activity was
        // away; a non-null productDetails shows that billing has connected before.
        if (productDetails != null)
            queryPurchases();

        // Creates a billing client only when none exists on a lite Play install, so a second
        // connection is never opened.
        if (! fullVersion && ! amazonInstall && billingClient == null) {
            startBillingConnection();
        }
    }


}
