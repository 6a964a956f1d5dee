package name.cyrotor.boobyreversi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import b.b.k.t;

import c.a.a.a.c0;
import c.a.a.a.d0;
import c.a.a.a.e0;
import c.a.a.a.f0;
import c.a.a.a.g0;
import c.a.a.a.h0;
import c.a.a.a.k0;
import c.a.a.a.m;
import c.a.a.a.n;
import c.a.a.a.n0;
import c.a.a.a.o;
import c.a.a.a.u;
import c.a.a.a.z;
import c.b.b.b.a.c0.a.s3;
import c.b.b.b.a.c0.a.w2;
import c.b.b.b.a.c0.a.x;
import c.b.b.b.a.c0.a.x2;
import c.b.b.b.a.c0.a.y2;
import c.b.b.b.a.c0.a.z2;
import c.b.b.b.e.p.d_2;
import c.b.b.b.h.a.aa0;
import c.b.b.b.h.a.ea0;
import c.b.b.b.h.a.fo;
import c.b.b.b.h.a.la0;
import c.b.b.b.h.a.rz;
import c.b.b.b.h.a.tp;
import c.b.b.b.h.g.o4;
import c.b.b.d.a.a.c_2;
import c.b.b.d.a.a.o0;
import c.b.b.d.a.a.v1;

import com.google.android.material.snackbar.Snackbar;

import reversi.engine.AiSearch;
import reversi.engine.DownloadStateListener;
import reversi.engine.EdaxEngine;
import reversi.engine.ReversiActivity;

import name.cyrotor.boobyreversi.lite.R;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ReversiLiteActivity extends ReversiActivity implements n {

    public c.b.b.b.a.i adView;
    public c.a.a.a.e_2 billingClient;
    public c.a.a.a.j productDetails;

    @Override
    public void onFullVersionRequested() {
        try {
            if (productDetails != null) {
                c.a.a.a.h.b_2.a_2 paramsBuilder = new c.a.a.a.h.b_2.a_2();
                c.a.a.a.j details = productDetails;
                paramsBuilder.a = details;
                if (details.a() != null) {
                    paramsBuilder.b = details.a().a;
                }
                d_2.H2(paramsBuilder.a, "ProductDetails is required for constructing ProductDetailsParams.");
                d_2.H2(paramsBuilder.b, "offerToken is required for constructing ProductDetailsParams.");
                List<c.a.a.a.h.b_2> prodParams = Collections.singletonList(new c.a.a.a.h.b_2(paramsBuilder));
                c.a.a.a.h.a_2 flowBuilder = new c.a.a.a.h.a_2();
                flowBuilder.a = new ArrayList<>(prodParams);
                c.a.a.a.h flowParams = flowBuilder.a();
                Log.d("ReversiActivity", billingClient.a(this, flowParams).b);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(amazonInstall ? R.string.amazon_url : R.string.market_url))));
            }
        } catch (Exception e) {
            Log.d("ReversiActivity", "doFullVersionMenu", e);
        }
    }

    public final void queryPurchases() {
        c.a.a.a.e_2 client = billingClient;
        m purchasesListener = new m() {
            public void a(c.a.a.a.i result, List<c.a.a.a.l> purchaseList) {
                Log.d("onQueryPurchasesRespons", result.b);
                if (result.a == 0)
                    handlePurchases(purchaseList);
                if (!fullVersion) {
                    if (productDetails == null) {
                        o.b_2.a_2 productBuilder = new o.b_2.a_2();
                        productBuilder.a = "full_upgrade";
                        productBuilder.b = "inapp";
                        if ("first_party".equals("inapp")) {
                            throw new IllegalArgumentException("Serialized doc id must be provided for first party products.");
                        }
                        if (productBuilder.a == null) {
                            throw new IllegalArgumentException("Product id must be provided.");
                        }
                        if (productBuilder.b == null) {
                            throw new IllegalArgumentException("Product type must be provided.");
                        }
                        List<o.b_2> prodParams = Collections.singletonList(new o.b_2(productBuilder));
                        c.a.a.a.e_2 detailsClient = billingClient;
                        o.a_2 arg = new o.a_2();
                        if (prodParams == null || prodParams.isEmpty()) {
                            throw new IllegalArgumentException("Product list cannot be empty.");
                        }
                        HashSet productTypes = new HashSet<>();
                        for (o.b_2 product : prodParams) {
                            if (!"play_pass_subs".equals(product.b)) {
                                productTypes.add(product.b);
                            }
                        }
                        if (productTypes.size() > 1) {
                            throw new IllegalArgumentException("All products should be of the same product type.");
                        }
                        arg.a = o4.q(prodParams);
                        o query = new o(arg);
                        c.a.a.a.k detailsListener = new c.a.a.a.k() {
                            public void a(c.a.a.a.i detailsResult,
                                          List<c.a.a.a.j> productDetailsList) {
                                Log.d("onProductDetailsRespons", detailsResult.b);
                                if (detailsResult.a == 0) {
                                    for (c.a.a.a.j pd : productDetailsList) {
                                        Log.d(pd.c_4, pd.f);
                                        if ("full_upgrade".equals(pd.c_4))
                                            productDetails = pd;
                                    }
                                }
                            }
                        };
                        c.a.a.a.f_2 detailsImpl = (c.a.a.a.f_2) detailsClient;
                        if (!detailsImpl.b()) {
                            detailsImpl.f.a(t.L1(2, 7, u.j));
                            detailsListener.a(u.j, new ArrayList<>());
                        } else if (!detailsImpl.q) {
                            c.b.b.b.h.g.u.g("BillingClient", "Querying product details is not supported.");
                            detailsImpl.f.a(t.L1(20, 7, u.o));
                            detailsListener.a(u.o, new ArrayList<>());
                        } else if (detailsImpl.g(new e0(detailsImpl, query, detailsListener), 30000L,
                                new f0(detailsImpl, detailsListener), detailsImpl.c()) == null) {
                            c.a.a.a.i error = detailsImpl.e();
                            detailsImpl.f.a(t.L1(25, 7, error));
                            detailsListener.a(error, new ArrayList<>());
                        }
                    }

                    // Show Ads
                    runOnUiThread(() -> initAdsIfNeeded());
                }
            }
        };
        c.a.a.a.f_2 clientImpl = (c.a.a.a.f_2) client;
        c.a.a.a.i queryResult;
        if (!clientImpl.b()) {
            clientImpl.f.a(t.L1(2, 9, u.j));
            queryResult = u.j;
        } else if (TextUtils.isEmpty("inapp")) {
            c.b.b.b.h.g.u.g("BillingClient", "Please provide a valid product type.");
            clientImpl.f.a(t.L1(50, 9, u.e));
            queryResult = u.e;
        } else {
            if (clientImpl.g(new n0(clientImpl, "inapp", purchasesListener), 30000L,
                    new k0(clientImpl, purchasesListener), clientImpl.c()) != null) {
                return;
            }
            queryResult = clientImpl.e();
            clientImpl.f.a(t.L1(25, 9, queryResult));
        }
        purchasesListener.a(queryResult, o4.r());
    }

    public void handlePurchases(List<c.a.a.a.l> list) {
        if (list == null)
            return;

        for (c.a.a.a.l pur : list) {
            // 4 marks a pending purchase, anything else counts as purchased
            int pstat = pur.c.optInt("purchaseState", 1) != 4 ? 1 : 2;
            Log.d((String) ((ArrayList) pur.a()).get(0), pur.toString());
            if (pstat == 1) {
                if ("full_upgrade".equals(((ArrayList) pur.a()).get(0))) {
                    fullVersion = true;
                    promoteToFull();

                    if (adView != null) {
                        runOnUiThread(() -> {
                            adView.c();
                            adView.setVisibility(View.INVISIBLE);
                        });
                    }

                    if (pendingCommand == R.id.new_game_item)
                        updateLevelControls(true, true);
                    setTitle(R.string.app_name);
                }

                if (!pur.c.optBoolean("acknowledged", true)) {
                    String pk = pur.c.optString("token", pur.c.optString("purchaseToken"));
                    if (pk == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }
                    c.a.a.a.a_2 arg = new c.a.a.a.a_2();
                    arg.a = pk;
                    c.a.a.a.e_2 client = billingClient;
                    c.a.a.a.b_2 ackListener = new c.a.a.a.b_2() {
                        public void a(c.a.a.a.i billingResult) {
                            if (billingResult.a != 0)
                                Log.w("acknowledgePurchase", billingResult.b);
                        }
                    };
                    c.a.a.a.f_2 clientImpl = (c.a.a.a.f_2) client;
                    c.a.a.a.i ackResult;
                    if (!clientImpl.b()) {
                        clientImpl.f.a(t.L1(2, 3, u.j));
                        ackResult = u.j;
                    } else if (TextUtils.isEmpty(arg.a)) {
                        c.b.b.b.h.g.u.g("BillingClient", "Please provide a valid purchase token.");
                        clientImpl.f.a(t.L1(26, 3, u.g));
                        ackResult = u.g;
                    } else if (!clientImpl.m) {
                        clientImpl.f.a(t.L1(27, 3, u.b));
                        ackResult = u.b;
                    } else {
                        if (clientImpl.g(new g0(clientImpl, arg, ackListener), 30000L,
                                new h0(clientImpl, ackListener), clientImpl.c()) != null) {
                            continue;
                        }
                        ackResult = clientImpl.e();
                        clientImpl.f.a(t.L1(25, 3, ackResult));
                    }
                    ackListener.a(ackResult);
                }
            } else if (pstat == 2) {
                Snackbar.h(reversiView, R.string.str_purchase_pending, Snackbar.LENGTH_SHORT).j();
            }
        }
    }

    public void L(c.a.a.a.i result, List<c.a.a.a.l> list) {
        if (result.a == 0)
            handlePurchases(list);
        else
            Log.w("onPurchasesUpdated", result.b);
    }

    public final void promoteToFull() {
        Context context = getApplicationContext();
        c_2 mgr;
        synchronized (c.b.b.c.e0.h.class) {
            mgr = (c_2) v1.a(context).A.a();
        }
        c.b.b.d.a.a.b_2 asset = mgr.c("fullassets");
        if (asset == null) {
            mgr.a(new DownloadStateListener(this));
            mgr.b(Collections.singletonList("fullassets"));
            Snackbar.h(reversiView, R.string.str_download_start, Snackbar.LENGTH_SHORT).j();
        } else {
            String path = ((o0)asset).d;
            Log.d("promoteToFull", path);

            if (fullVersion)
                try {
                    // 開幕定石データ
                    AiSearch.openingBook[1] =
                            readAssetBytes(new FileInputStream(f.a.a.a.a_2.a(path,
                                    "srbook.zip")), "srbook.zip");
                    // 評価関数データ
                    engine = new EdaxEngine(this, new FileInputStream(f.a.a.a.a_2.a(path,
                            "edaxdata.zip")));
                    engine.busy = true;
                } catch (Exception e) {
                    Log.e("ReversiActivity", "promoteToFull", e);
                }
        }
    }

    /**
     * AD表示
     */
    public final void initAds() {
        c.b.b.b.a.r current = z2.b().g;
        c.b.b.b.a.r.a_2 builder = new c.b.b.b.a.r.a_2();
        builder.b(current.a);
        int underAge = current.b;
        if (underAge != -1 && underAge != 0 && underAge != 1) {
            la0.g("Invalid value passed to setTagForUnderAgeOfConsent: " + underAge);
        } else {
            builder.b = underAge;
        }
        builder.a(current.c_4);
        List testDevices = current.d;
        builder.d.clear();
        if (testDevices != null) {
            builder.d.addAll(testDevices);
        }
        builder.b(1);
        builder.a("G");
        c.b.b.b.a.r configuration = new c.b.b.b.a.r(builder.a, builder.b, builder.c_4, builder.d);

        z2 configManager = z2.b();
        synchronized (configManager.e) {
            c.b.b.b.a.r previous = configManager.g;
            configManager.g = configuration;
            if (configManager.f != null
                    && (previous.a != configuration.a || previous.b != configuration.b)) {
                try {
                    configManager.f.u2(new s3(configuration));
                } catch (RemoteException e) {
                    la0.e("Unable to set request configuration parcel.", e);
                }
            }
        }

        // Initialize the ads SDK once
        z2 initManager = z2.b();
        boolean startInit = false;
        synchronized (initManager.a) {
            if (!initManager.c_4 && !initManager.d) {
                initManager.c_4 = true;
                startInit = true;
            }
        }
        if (startInit) {
            synchronized (initManager.e) {
                try {
                    initManager.a(this);
                    initManager.f.F0(new y2(initManager));
                    initManager.f.V0(new rz());
                    if (initManager.g.a != -1 || initManager.g.b != -1) {
                        c.b.b.b.a.r pending = initManager.g;
                        try {
                            initManager.f.u2(new s3(pending));
                        } catch (RemoteException e) {
                            la0.e("Unable to set request configuration parcel.", e);
                        }
                    }
                } catch (RemoteException e) {
                    la0.h("MobileAdsSettingManager initialization failed", e);
                }
                fo.a(this);
                if ((Boolean) tp.a.e() && (Boolean) x.d.c.a(fo.J8)) {
                    la0.b("Initializing on bg thread");
                    aa0.a.execute(new w2(initManager, this));
                } else if ((Boolean) tp.b.e() && (Boolean) x.d.c.a(fo.J8)) {
                    aa0.b.execute(new x2(initManager, this));
                } else {
                    la0.b("Initializing on calling thread");
                    initManager.d(this);
                }
            }
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();

        adView = new c.b.b.b.a.i(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        c.b.b.b.a.g adSize = c.b.b.b.a.g.i;
        LinearLayout lr = findViewById(R.id.land_right_pane);
        if (lr == null || dm.widthPixels - dm.heightPixels < adSize.a * dm.density) {
            c.b.b.b.a.g ap = ea0.e(this,
                    (int)(dm.widthPixels / dm.density), 50, 0);
            ap.d = true;
            adView.setAdSize(ap);
            adView.setId(R.id.ad_view);

            RelativeLayout baseLayout = findViewById(R.id.main_layout);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            baseLayout.addView(adView, 1, params);
            final View panel = baseLayout.getChildAt(2);
            RelativeLayout.LayoutParams panelParams =
                    (RelativeLayout.LayoutParams) panel.getLayoutParams();
            panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            panelParams.addRule(RelativeLayout.ABOVE, R.id.ad_view);
            baseLayout.updateViewLayout(panel, panelParams);
        } else {
            // Wide screen: place the ad in the right pane
            if (dm.heightPixels >= dm.density * 600)
                adSize = c.b.b.b.a.g.m;
            adView.setAdSize(adSize);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.END;
            params.topMargin = (int)(dm.density * 10);
            lr.addView(adView, params);
        }

        c.b.b.b.a.f_2.a_2 adRequestBuilder = new c.b.b.b.a.f_2.a_2();
        c.b.b.b.a.f_2 adRequest = new c.b.b.b.a.f_2(adRequestBuilder);
        adView.b(adRequest);
    }

    public void startBillingConnection() {
        z clientParams = new z();
        billingClient = new c.a.a.a.f_2(clientParams, this, this, null);
        Log.d("ReversiActivity", "billingClient.startConnection");
        c.a.a.a.e_2 client = billingClient;
        c.a.a.a.g setupListener = new c.a.a.a.g() {
            public void a(c.a.a.a.i setupResult) {
                Log.d("onBillingSetupFinished", setupResult.b);
                if (setupResult.a == 0)
                    queryActivityPurchases(ReversiLiteActivity.this);
            }
        };
        c.a.a.a.f_2 clientImpl = (c.a.a.a.f_2) client;
        c.a.a.a.i result;
        if (clientImpl.b()) {
            c.b.b.b.h.g.u.f("BillingClient", "Service connection is valid. No need to re-initialize.");
            clientImpl.f.b(t.Q1(6));
            result = u.i;
        } else {
            int state = clientImpl.a;
            int errorCode = 1;
            if (state == 1) {
                c.b.b.b.h.g.u.g("BillingClient", "Client is already in the process of connecting to billing service.");
                clientImpl.f.a(t.L1(37, 6, u.d));
                result = u.d;
            } else if (clientImpl.a == 3) {
                c.b.b.b.h.g.u.g("BillingClient",
                        "Client was already closed and can't be reused. Please create another instance.");
                clientImpl.f.a(t.L1(38, 6, u.j));
                result = u.j;
            } else {
                clientImpl.a = 1;
                d0 broadcastManager = clientImpl.d;
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                filter.addAction("com.android.vending.billing.ALTERNATIVE_BILLING");
                c0 receiver = broadcastManager.b;
                Context receiverContext = broadcastManager.a;
                if (!receiver.e) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        receiverContext.registerReceiver(receiver.f.b, filter, 2);
                    } else {
                        receiverContext.registerReceiver(receiver.f.b, filter);
                    }
                    receiver.e = true;
                }
                c.b.b.b.h.g.u.f("BillingClient", "Starting in-app billing setup.");
                clientImpl.h = new c.a.a.a.t(clientImpl, setupListener);
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                List<ResolveInfo> services = clientImpl.e.getPackageManager().queryIntentServices(intent, 0);
                if (services != null && !services.isEmpty()) {
                    ServiceInfo serviceInfo = services.get(0).serviceInfo;
                    if (serviceInfo != null) {
                        String packageName = serviceInfo.packageName;
                        String className = serviceInfo.name;
                        if ("com.android.vending".equals(packageName) && className != null) {
                            ComponentName component = new ComponentName(packageName, className);
                            Intent bindIntent = new Intent(intent);
                            bindIntent.setComponent(component);
                            bindIntent.putExtra("playBillingLibraryVersion", clientImpl.b_4);
                            if (clientImpl.e.bindService(bindIntent, clientImpl.h, 1)) {
                                c.b.b.b.h.g.u.f("BillingClient", "Service was bonded successfully.");
                                return;
                            }
                            c.b.b.b.h.g.u.g("BillingClient", "Connection to Billing service is blocked.");
                            errorCode = 39;
                        } else {
                            c.b.b.b.h.g.u.g("BillingClient", "The device doesn't have valid Play Store.");
                            errorCode = 40;
                        }
                    }
                } else {
                    errorCode = 41;
                }
                clientImpl.a = 0;
                c.b.b.b.h.g.u.f("BillingClient", "Billing service unavailable on device.");
                clientImpl.f.a(t.L1(errorCode, 6, u.c));
                result = u.c;
            }
        }
        setupListener.a(result);
    }

    @Override
    public void onDestroy() {
        c.a.a.a.e_2 client = billingClient;
        if (client != null) {
            c.a.a.a.f_2 clientImpl = (c.a.a.a.f_2) client;
            clientImpl.f.b(t.Q1(12));
            try {
                clientImpl.d.a();
                if (clientImpl.h != null) {
                    c.a.a.a.t connection = clientImpl.h;
                    synchronized (connection.a) {
                        connection.c_4 = null;
                        connection.b_4 = true;
                    }
                }
                if (clientImpl.h != null && clientImpl.g != null) {
                    c.b.b.b.h.g.u.f("BillingClient", "Unbinding from service.");
                    clientImpl.e.unbindService(clientImpl.h);
                    clientImpl.h = null;
                }
                clientImpl.g = null;
                ExecutorService executor = clientImpl.u_2;
                if (executor != null) {
                    executor.shutdownNow();
                    clientImpl.u_2 = null;
                }
            } catch (Exception e) {
                c.b.b.b.h.g.u.h("BillingClient", "There was an exception while ending connection!", e);
            } finally {
                clientImpl.a = 3;
            }
        }
        if (adView != null)
            adView.a();
        super.onDestroy();
    }

    public static void promoteActivityToFull(ReversiLiteActivity activity) {
        activity.promoteToFull();
    }

    public static void queryActivityPurchases(ReversiLiteActivity activity) {
        activity.queryPurchases();
    }

    public void initAdsIfNeeded() {
        if (adView == null) {
            initAds();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (fullVersion) {
            promoteToFull();
        } else {
            setTitle(R.string.app_name_lite);

            if (! amazonInstall) {
                startBillingConnection();
            } else {
                initAds();
            }
        }
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.c();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.d();
        }
        if (productDetails != null)
            queryPurchases();

        if (! fullVersion && ! amazonInstall && billingClient == null) {
            startBillingConnection();
        }
    }


}
