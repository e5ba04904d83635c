/*
 * Drives DanceActivity through Robolectric lifecycles and checks its effects through the views,
 * dialogs, toasts and saved preferences it leaves, and through the messages its collaborators log
 * under the tags AdMob, Analytics, Unity and IabHelper. Purchases run the whole flow:
 * inappbillingStart shows the terms dialog, accepting it starts a buy screen for a result, and the
 * test feeds that screen's answer back. The billing client keeps owned items in the iab_purchases
 * preferences, so own seeds them directly. Callbacks posted to the main looper run only when idle
 * drains it, which is why steps that wait on an answer call it.
 */
package jp.valdefen.endance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DanceActivityTest
{
    /**
     * Log lines the Unity player writes when the activity sends SoundPause to GameStateManager:
     * true pauses the game's sound and false resumes it.
     */
    private static final String SOUND_OFF = "UnitySendMessage GameStateManager SoundPause true";
    private static final String SOUND_ON = "UnitySendMessage GameStateManager SoundPause false";
    /**
     * Set by launch and by direct builds, so a test can step the same activity through pause, stop
     * and destroy after starting it; each new launch replaces it.
     */
    private ActivityController<DanceActivity> controller;

    /**
     * setup runs create, start, postCreate, resume and visible, so the activity returned is
     * already in the foreground.
     */
    private DanceActivity launch() {
        controller = Robolectric.buildActivity(DanceActivity.class).setup();
        return controller.get();
    }

    /**
     * Runs every task queued on the main looper. Ad loads, inventory queries and consume results
     * are all posted there, so their listeners run only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the messages logged under the tag, in logging order, so tests can compare them with
     * plain strings.
     */
    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(entry -> entry.msg).collect(Collectors.toList());
    }

    /**
     * The line Unity logs when the activity grants an item. Tests count it to tell whether a grant
     * happened and how many times.
     */
    private static String bought(String itemId) {
        return "UnitySendMessage ItemShop buyItem " + itemId;
    }

    /**
     * The most recently shown AlertDialog. Every helper below reads or clicks this one, so a newer
     * dialog becomes the target.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Clicks a button on the latest dialog, then drains the looper so that anything the click
     * posted has run before the test checks.
     */
    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    // The store already holds the item (the billing stand-in keeps what is owned in the app's data).
    private static void own(Activity activity, String itemId) {
        // Replaces the whole owned set with this one item. commit writes synchronously, so the
        // next billing call reads it.
        activity.getSharedPreferences("iab_purchases", 0).edit().putStringSet("owned", Set.of(itemId)).commit();
    }

    /**
     * Opens the terms dialog, accepts it, and returns the buy screen the billing client started
     * for a result. It returns null when nothing was started, for example when the item is already
     * owned and the client answers 7 at once.
     */
    private static IntentForResult startPurchase(DanceActivity activity, String itemId) {
        activity.inappbillingStart(itemId);
        idle();
        click(DialogInterface.BUTTON_POSITIVE);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Answers the buy screen with RESULT_OK. The client then records the item as owned and reports
     * success with a Purchase for it, and idle lets the activity's posted follow-up work run.
     */
    private static void buy(DanceActivity activity, String itemId) {
        shadowOf(activity).receiveResult(startPurchase(activity, itemId).intent, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * create alone leaves the splash visible and the game view invisible. Only after resume and
     * idle does the game view show, and both the splash and the purchase-status text are gone.
     */
    @Test public void launchShowsTheSplashUntilTheBannerLoads() {
        controller = Robolectric.buildActivity(DanceActivity.class).create();
        DanceActivity activity = controller.get();
        View unityView = ((FrameLayout) activity.findViewById(R.id.UnityLayout)).getChildAt(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.INVISIBLE, unityView.getVisibility());
        controller.start().resume();
        idle();
        assertEquals(View.VISIBLE, unityView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_purchase_status).getVisibility());
    }

    /**
     * One launch is expected to log loadAd twice, once from onCreate and once from onStart.
     * Destroy logs the banner's destroy, and a saved false for the ad setting makes the next
     * launch start with the banner invisible.
     */
    @Test public void bannerLoadsOnCreateAndStartAndFollowsTheSavedSetting() {
        DanceActivity activity = launch();
        assertEquals(2, log("AdMob").stream().filter("banner loadAd"::equals).count());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        controller.pause().stop().destroy();
        assertTrue(log("AdMob").contains("banner destroy"));
        // Writes to the same config file the next launch reads.
        new Config(activity).setEnableAdView(false);
        assertEquals(View.INVISIBLE, launch().findViewById(R.id.adView).getVisibility());
    }

    @Test public void interstitialIsShownOnceLoaded() {
        launch();
        assertTrue(log("AdMob").contains("interstitial shown YOUR_ADMOB_INTERSTITIAL_ID"));
    }

    /**
     * Launch dispatches /start. A purchase queues /buy/ plus the item ID, and clearing the log
     * before pause shows that pause dispatches exactly that one page.
     */
    @Test public void analyticsSendsStartOnStartAndPurchasesOnPause() {
        DanceActivity activity = launch();
        assertTrue(log("Analytics").contains("dispatch /start"));
        buy(activity, AppConsts.ITEM_ID_SP_BL);
        ShadowLog.clear();
        controller.pause();
        assertEquals(List.of("dispatch /buy/" + AppConsts.ITEM_ID_SP_BL), log("Analytics"));
    }

    /**
     * The same wake lock is held while resumed and released on pause and on destroy. With
     * screen_lock_mode saved as true, the next launch's latest wake lock is not held.
     */
    @Test public void wakeLockIsHeldWhileResumedUnlessScreenLockModeIsOn() {
        launch();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        controller.pause();
        assertFalse(wakeLock.isHeld());
        controller.resume();
        assertTrue(wakeLock.isHeld());
        controller.pause().stop().destroy();
        assertFalse(wakeLock.isHeld());

        // Writes Config's key by hand because Config has no setter for the screen lock mode.
        controller.get().getSharedPreferences("config", 0).edit().putBoolean("screen_lock_mode", true).commit();
        launch();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void soundPausesOnPauseAndResumesOnResume() {
        launch();
        controller.pause();
        assertTrue(log("Unity").contains(SOUND_OFF));
        controller.resume();
        assertTrue(log("Unity").contains(SOUND_ON));
    }

    /**
     * Restricted input mode makes the keyguard read as showing. Resuming then must not resume the
     * sound; only the ACTION_USER_PRESENT broadcast, received after idle, brings SOUND_ON.
     */
    @Test public void soundResumesOnUnlockWhenTheKeyguardWasShowing() {
        DanceActivity activity = launch();
        controller.pause();
        shadowOf(activity.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true);
        controller.resume();
        assertFalse(log("Unity").contains(SOUND_ON));
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertTrue(log("Unity").contains(SOUND_ON));
    }

    /**
     * Lifecycle calls and a rotation are forwarded to the player, and orientation=2 is
     * ORIENTATION_LANDSCAPE. controller.get() still returns the same instance, so the activity
     * handled the change itself and was not recreated.
     */
    @Test public void lifecycleAndConfigurationChangesReachUnity() {
        DanceActivity activity = launch();
        controller.pause().resume();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertTrue(log("Unity").containsAll(List.of("resume", "pause", "configurationChanged orientation=2")));
        assertEquals(activity, controller.get());
        controller.pause().stop().destroy();
        assertTrue(log("Unity").contains("quit"));
    }

    /**
     * Keycode 4 is KEYCODE_BACK. Both key calls must return true, and the player logs each one.
     */
    @Test public void backKeyGoesToUnity() {
        DanceActivity activity = launch();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(log("Unity").containsAll(List.of("onKeyDown 4", "onKeyUp 4")));
    }

    /**
     * Menu key-downs return false at first. After 250 ms of real time, the held key's next down
     * returns true and is swallowed. A key-up resets this, so the next press starts out
     * unswallowed again.
     */
    @Test public void longMenuPressIsSwallowedAndAShortOneIsNot() throws Exception {
        DanceActivity activity = launch();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, down));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, down));
        Thread.sleep(250);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, down));
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, up);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, down));
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, up);
    }

    /**
     * The options menu holds a single quit item, and clicking it must finish the activity.
     */
    @Test public void quitMenuFinishesTheActivity() {
        DanceActivity activity = launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(1, menu.size());
        assertEquals(activity.getString(R.string.menu_quit_app), menu.getItem(0).getTitle());
        assertTrue(shadowOf(activity).clickMenuItem(menu.getItem(0).getItemId()));
        assertTrue(activity.isFinishing());
    }

    /**
     * The terms message is formatted with the item's name, the negative button reads cancel, and
     * the neutral button opens the terms URL. Accepting instead starts the buy screen with request
     * code 10001 and the item ID in the sku extra.
     */
    @Test public void buyingShowsTheTermsDialogNamingTheItem() {
        DanceActivity activity = launch();
        activity.inappbillingStart(AppConsts.ITEM_ID_SP_BL);
        idle();
        assertEquals(activity.getString(R.string.dialog_message_terms_conditions, activity.getString(R.string.item_name_sp_bl)),
                message(dialog()));
        assertEquals(activity.getString(R.string.dialog_button_cancel), dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Uri.parse(activity.getString(R.string.url_terms)), shadowOf(activity).getNextStartedActivity().getData());

        IntentForResult store = startPurchase(activity, AppConsts.ITEM_ID_SP_BL);
        assertEquals(10001, store.requestCode);
        assertEquals(AppConsts.ITEM_ID_SP_BL, store.intent.getStringExtra("sku"));
    }

    /**
     * The ad remover hides the banner and saves the ad setting as false. The speaker item is saved
     * under its own ID. Unity receives a grant for each.
     */
    @Test public void boughtNonConsumablesAreGrantedAndSaved() {
        DanceActivity activity = launch();
        buy(activity, AppConsts.ITEM_ID_ADS_REMOVER);
        buy(activity, AppConsts.ITEM_ID_SP_BL);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertTrue(log("Unity").containsAll(List.of(bought(AppConsts.ITEM_ID_ADS_REMOVER), bought(AppConsts.ITEM_ID_SP_BL))));
        Config config = new Config(activity);
        assertFalse(config.getEnableAdView());
        assertTrue(config.getSpearkerPurchased(AppConsts.ITEM_ID_SP_BL));
    }

    /**
     * The consumable is delivered with a toast naming it and a grant to Unity. Consuming removes
     * it from the owned set, so a second purchase reaches the buy screen again instead of the
     * recovery dialog.
     */
    @Test public void boughtConsumableIsConsumedThenDelivered() {
        DanceActivity activity = launch();
        buy(activity, AppConsts.ITEM_ID_FCAN_1);
        assertEquals(activity.getString(R.string.notification_purchase_item, activity.getString(R.string.item_name_fcan_1)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(log("Unity").contains(bought(AppConsts.ITEM_ID_FCAN_1)));
        // Consumed: a new purchase opens the store again instead of the recovery dialog.
        assertEquals(AppConsts.ITEM_ID_FCAN_1, startPurchase(activity, AppConsts.ITEM_ID_FCAN_1).intent.getStringExtra("sku"));
    }

    /**
     * With the item already owned, the client answers 7 and no buy screen starts. The
     * already-bought dialog shows and the item is saved. A second attempt grants nothing more, so
     * Unity sees exactly one buyItem.
     */
    @Test public void alreadyOwnedItemShowsTheDialogAndIsGrantedOnce() {
        DanceActivity activity = launch();
        own(activity, AppConsts.ITEM_ID_SP_BL);
        assertNull(startPurchase(activity, AppConsts.ITEM_ID_SP_BL));
        assertEquals(activity.getString(R.string.dialog_message_already_bought), message(dialog()));
        assertTrue(new Config(activity).getSpearkerPurchased(AppConsts.ITEM_ID_SP_BL));
        startPurchase(activity, AppConsts.ITEM_ID_SP_BL);
        assertEquals(1, log("Unity").stream().filter(bought(AppConsts.ITEM_ID_SP_BL)::equals).count());
    }

    /**
     * An owned FCAN that was never consumed blocks buying another item. The recovery message names
     * FCAN, and accepting it delivers FCAN without starting any buy screen.
     */
    @Test public void unconsumedItemBlocksAPurchaseUntilRecovered() {
        DanceActivity activity = launch();
        own(activity, AppConsts.ITEM_ID_FCAN_1);
        activity.inappbillingStart(AppConsts.ITEM_ID_SP_BL);
        idle();
        assertEquals(activity.getString(R.string.dialog_message_terms_recovery, activity.getString(R.string.item_name_fcan_1)),
                message(dialog()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(log("Unity").contains(bought(AppConsts.ITEM_ID_FCAN_1)));
    }

    /**
     * Calls the consume listener directly with chosen response codes. Code 8 shows the delay
     * message. With FCAN owned, a first 6 followed by idle ends with FCAN delivered, a second 6
     * shows the delay message, and a third shows the network error.
     */
    @Test public void consumeErrorsShowDelayOrRetryUpToTheLimit() {
        DanceActivity activity = launch();
        Purchase purchase = new Purchase(AppConsts.ITEM_ID_FCAN_1);
        // The listener is read straight from the activity, so mConsumeFinishedListener must stay
        // visible to this package.
        activity.mConsumeFinishedListener.onConsumeFinished(purchase, new IabResult(8, "not owned"));
        assertEquals(activity.getString(R.string.network_purchase_delay), message(dialog()));

        own(activity, AppConsts.ITEM_ID_FCAN_1);
        activity.mConsumeFinishedListener.onConsumeFinished(purchase, new IabResult(6, "error"));
        idle();
        assertTrue(log("Unity").contains(bought(AppConsts.ITEM_ID_FCAN_1)));
        activity.mConsumeFinishedListener.onConsumeFinished(purchase, new IabResult(6, "error"));
        assertEquals(activity.getString(R.string.network_purchase_delay), message(dialog()));
        activity.mConsumeFinishedListener.onConsumeFinished(purchase, new IabResult(6, "error"));
        assertEquals(activity.getString(R.string.network_error_occurred), message(dialog()));
    }

    /**
     * An owned ad remover found by the inventory check hides the banner and is saved. After a
     * relaunch the banner starts hidden, and the check returns without logging a new inventory
     * query.
     */
    @Test public void adsCheckHidesTheBannerAndTheSettingIsKeptAfterStop() {
        DanceActivity activity = launch();
        own(activity, AppConsts.ITEM_ID_ADS_REMOVER);
        activity.checkAdsStateFromInventory();
        idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
        controller.pause().stop().destroy();

        activity = launch();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
        ShadowLog.clear();
        activity.checkAdsStateFromInventory();
        assertFalse(log("IabHelper").contains("queryInventory"));
    }

    /**
     * A buy screen answered with RESULT_CANCELED makes the client report code 1, so nothing is
     * saved and nothing is granted. Setup is logged at launch and dispose at destroy.
     */
    @Test public void cancelledPurchaseGrantsNothingAndBillingIsDisposedOnDestroy() {
        DanceActivity activity = launch();
        assertTrue(log("IabHelper").contains("setup"));
        shadowOf(activity).receiveResult(startPurchase(activity, AppConsts.ITEM_ID_SP_BL).intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(new Config(activity).getSpearkerPurchased(AppConsts.ITEM_ID_SP_BL));
        assertFalse(log("Unity").contains(bought(AppConsts.ITEM_ID_SP_BL)));
        controller.pause().stop().destroy();
        assertTrue(log("IabHelper").contains("dispose"));
    }

    /**
     * Only the ad remover and speaker IDs are non-consumable, and an ID matching none of the three
     * gets null for its name.
     */
    @Test public void onlyFcanIsConsumableAndAnUnknownItemHasNoName() {
        DanceActivity activity = launch();
        assertTrue(AppConsts.isNonConsumableById(AppConsts.ITEM_ID_ADS_REMOVER));
        assertTrue(AppConsts.isNonConsumableById(AppConsts.ITEM_ID_SP_BL));
        assertFalse(AppConsts.isNonConsumableById(AppConsts.ITEM_ID_FCAN_1));
        assertNull(AppConsts.getProductNameById("jp.valdefen.endance.unknown", activity));
    }
}
