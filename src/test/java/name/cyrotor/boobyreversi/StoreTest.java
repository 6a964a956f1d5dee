/*
 * Robolectric tests of the lite game's store paths: asking for the full version, buying it,
 * running the Edax engine it unlocks, and where the ad sits. Most tests start the activity through
 * Play.launch, while full() starts it through Play.start, keeps the controller, points the
 * asset-pack property and the native library folder at test folders, and then reports a purchase.
 * The asset-pack property, AiSearch.random and the controller are shared with later tests, so
 * stopEngine resets all three after every test. The Edax test needs its preference edits committed
 * before it starts a new game.
 */
package name.cyrotor.boobyreversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import name.cyrotor.boobyreversi.lite.R;
import reversi.engine.AiSearch;
import reversi.engine.BoardState;
import reversi.engine.EdaxEngine;

/** The store: full version request and purchase, the Edax engine of the full version, ads. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Only full() assigns this. JUnit makes a new instance per test, so it stays null in tests
     * that start through Play.launch, and stopEngine then has no controller to tear down.
     */
    ActivityController<ReversiLiteActivity> controller;

    @After
    public void stopEngine() {
        // The property and the static random source outlive this test in the same JVM; without
        // this reset, later tests would see the full asset packs and the fixed draw.
        System.clearProperty("assetpacks.dir");
        AiSearch.random = new Random();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the game, buys the full version and waits for the full assets and Edax. */
    ReversiLiteActivity full(boolean billingAnswered) throws Exception {
        // Must be set before the activity starts, so the full assets are found in the test
        // resources when the purchase unlocks them.
        System.setProperty("assetpacks.dir", new File("src/test/resources/assetpacks").getAbsolutePath());
        controller = Play.start(null);
        ReversiLiteActivity activity = controller.get();
        // Makes the Edax engine load from the stubs/edax folder instead of the app's own native
        // library folder.
        activity.getApplicationInfo().nativeLibraryDir = new File("stubs/edax").getAbsolutePath();
        // When true, the purchase query is answered while the game is still lite, so the ad is
        // shown first; aPurchaseMakesTheGameFull then sees the purchase hide it.
        if (billingAnswered) {
            ReversiLiteActivity.queryActivityPurchases(activity);
            Play.idle();
            assertTrue(activity.adView.isShown());
        }
        // State 0 is the one that makes the game full;
        // theFullVersionRequestOpensTheStoreOrTheBillingFlow shows that state 4 only reports a
        // pending purchase.
        Play.buy(activity, 0, false);
        return activity;
    }

    @Test
    public void theFullVersionRequestOpensTheStoreOrTheBillingFlow() throws Exception {
        ReversiLiteActivity activity = Play.launch();
        Play.newGame(R.id.newgame_black);
        Play.menu(activity, R.id.full_version_item);
        // With no product details loaded, the menu item falls back to a VIEW intent on the store
        // address.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.market_url), store.getDataString());

        // ProductDetails has no public constructor, so it is built by reflection from the JSON a
        // query would return. Once productDetails is set, the same menu item starts the billing
        // flow instead of an intent.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        activity.productDetails = details.newInstance("{\"productId\":\"full_upgrade\",\"type\":\"inapp\","
                + "\"title\":\"Full version\",\"name\":\"Full version\",\"oneTimePurchaseOfferDetails\":"
                + "{\"priceAmountMicros\":1000000,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"1 EUR\","
                + "\"offerIdToken\":\"offer\"}}");
        Play.menu(activity, R.id.full_version_item);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // no store answers here, so the flow reports back through onPurchasesUpdated
        assertFalse(ShadowLog.getLogsForTag("onPurchasesUpdated").isEmpty());

        // State 4 only brings up the pending text; fullVersion stays false.
        Play.buy(activity, 4, false);
        Play.awaitText(activity, activity.getString(R.string.str_purchase_pending));
        assertFalse(activity.fullVersion);
    }

    @Test
    public void aPurchaseMakesTheGameFull() throws Exception {
        ReversiLiteActivity activity = full(true);
        assertTrue(activity.fullVersion);
        assertEquals("Reversi", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.INVISIBLE, activity.adView.getVisibility());
        assertFalse(ShadowLog.getLogsForTag("acknowledgePurchase").isEmpty());
        // Slot 1 of the opening book is filled only from the full assets.
        assertNotNull(AiSearch.openingBook[1]);
        assertTrue(activity.engine instanceof EdaxEngine);
        // The Edax evaluation data is unpacked into the cache folder under data/.
        assertTrue(new File(activity.getCacheDir(), "data/eval.dat").isFile());

        RatingBar level = Play.dialog().findViewById(R.id.level_rating);
        assertTrue(level.isEnabled());
        level.setRating(4);
        Play.newGame(R.id.newgame_black);
        // The rating chosen in the new-game dialog is saved as "level" in the activity's
        // preferences once the game starts.
        assertEquals(4, activity.getPreferences(0).getInt("level", 0));
        assertEquals("Reversi - Level 4", activity.getTitle().toString());
        assertTrue(Play.menuVisible(activity, R.id.file_item));
        assertTrue(Play.menuVisible(activity, R.id.change_sides_item));
        assertFalse(Play.menuVisible(activity, R.id.full_version_item));
    }

    @Test
    public void atLevelFiveTheEdaxEnginePlaysWithTheSettingsSent() throws Exception {
        // The billing query is skipped, because this test is about the engine and not the ad.
        ReversiLiteActivity activity = full(false);
        ReversiView view = activity.reversiView;
        // commit() writes the values synchronously, so the engine settings are in place before the
        // new game reads them.
        view.prefs.edit().putBoolean("ftrace", true).putInt("edaxlevel", 3).putBoolean("edaxtimecontrol", true)
                .putString("edaxtimelimit", "5000").putBoolean("edaxponder", false).commit();
        Play.dialog().<RatingBar>findViewById(R.id.level_rating).setRating(5);
        Play.newGame(R.id.newgame_black);
        assertEquals("Reversi - Level 5", activity.getTitle().toString());
        BoardState game = view.game;
        // f5 is answered from the full version's book (its main line), then black leaves the book
        AiSearch.random = new Random() {
            @Override
            public int nextInt() {
                return -1;
            }
        };
        // Player code 102 marks the book reply below, and 99 marks a move found by the Edax
        // search, the value EdaxReader gives its search lines.
        Play.key(view, KeyEvent.KEYCODE_ENTER);
        Play.awaitComputer(activity);
        assertEquals(102, game.getPlayer(game.frontCount + 1));
        assertEquals(Play.square("d6"), game.getSquare(game.frontCount + 1));
        Play.select(view, Play.square("c4"));
        Play.key(view, KeyEvent.KEYCODE_ENTER);
        Play.awaitComputer(activity);
        // Four entries follow frontCount: f5, the book's d6, c4 and Edax's reply.
        assertEquals(game.frontCount + 4, game.moveCount);
        assertEquals(99, game.getPlayer(game.frontCount + 3));
        String edaxMove = Play.name(game.getSquare(game.frontCount + 3));
        // Characters 14 to 16 of the status text hold the square Edax played, and the text starts
        // with the level 3 that was set.
        assertEquals(edaxMove, activity.statusText.getText().toString().substring(14, 16));
        assertTrue(activity.statusText.getText().toString().startsWith("    3"));
        List<String> sent = new ArrayList<>();
        ShadowLog.getLogsForTag("EdaxThunk").forEach(log -> sent.add(log.msg));
        assertTrue(sent.toString(), sent.containsAll(List.of("level 3", "move-time 5000", "ponder off", "go")));
        // The whole board goes out just before the settings, so Edax starts from the current
        // position.
        assertTrue(sent.get(sent.indexOf("level 3") - 1).startsWith("setboard "));

        // from then on Edax is told each move, and unchanged settings are not sent again
        int move = Play.firstLegalMove(view);
        Play.select(view, move);
        Play.key(view, KeyEvent.KEYCODE_ENTER);
        Play.awaitComputer(activity);
        assertEquals(99, game.getPlayer(game.frontCount + 5));
        // Six moves have been played since the start, and each adds one disc: 4 + 6 = 10.
        assertEquals(10, view.board.discCount);
        sent.clear();
        ShadowLog.getLogsForTag("EdaxThunk").forEach(log -> sent.add(log.msg));
        // The player's move is the last line sent before "go".
        assertEquals(Play.name(move), sent.get(sent.size() - 2));
        // Across both Edax turns, "level 3" was sent once and "go" twice, so settings that did not
        // change were not sent again.
        assertEquals(1, Collections.frequency(sent, "level 3"));
        assertEquals(2, Collections.frequency(sent, "go"));

        // the Edax settings show while the engine runs, with the time limit's default as text
        view.prefs.edit().remove("edaxtimelimit").commit();
        Play.menu(activity, R.id.setup_item);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertTrue(fragment.findPreference("edaxlevel").isShown());
        assertEquals("31557600000", ((EditTextPreference) fragment.findPreference("edaxtimelimit")).getText());
        assertEquals("31557600000", view.prefs.getString("edaxtimelimit", null));
    }

    @Test
    public void liteShowsAnAdAboveThePanel() {
        ReversiLiteActivity activity = Play.launch();
        ReversiLiteActivity.queryActivityPurchases(activity);
        Play.idle();
        RelativeLayout main = activity.findViewById(R.id.main_layout);
        // The ad view is child 1 of the main layout, and the panel, child 2, is placed above it.
        assertEquals(activity.adView, main.getChildAt(1));
        assertTrue(activity.adView.isShown());
        RelativeLayout.LayoutParams panel = (RelativeLayout.LayoutParams) main.getChildAt(2).getLayoutParams();
        assertEquals(R.id.ad_view, panel.getRule(RelativeLayout.ABOVE));
        // getRule gives 0 for a rule that is not set, so the panel is no longer pinned to the
        // bottom.
        assertEquals(0, panel.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        // The request configuration is set at launch with the child-directed tag 1 and the maximum
        // content rating "G".
        assertEquals(1, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertEquals("G", MobileAds.getRequestConfiguration().getMaxAdContentRating());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void wideScreensOfAnAmazonInstallShowTheAdInTheRightPane() {
        // The installer has to be recorded before launch, because the activity decides the ad's
        // place when it starts.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.amazon.venezia");
        ReversiLiteActivity activity = Play.launch();
        // On this 800 by 480 dp landscape screen, the ad moves into the right pane and uses the
        // fixed BANNER size.
        assertEquals(R.id.land_right_pane, ((View) activity.adView.getParent()).getId());
        assertEquals(AdSize.BANNER, activity.adView.getAdSize());
        assertTrue(activity.adView.isShown());
    }
}
