/*
 * Hosts a Unity player view inside an Android activity and wraps it with a banner ad, a
 * full-screen interstitial ad, in-app billing and a screen wake lock. onCreate builds all of these
 * and keeps the Unity view hidden behind a splash image until the banner loads, the banner fails,
 * or a 5-second timer fires. The lifecycle callbacks pause and resume Unity and take and release
 * the wake lock. Unity sound is resumed only once the keyguard is gone, using the shared
 * AppHelper.soundResume flag and an unlock receiver. Purchases start at inappbillingStart, and the
 * inventory, purchase and consume listeners then chain through confirmation dialogs, consume
 * retries, persisted Config flags and UnitySendMessage calls to the ItemShop object.
 */
package jp.valdefen.endance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;

public class DanceActivity extends Activity
{
    private static final String TAG = "DanceActivity";
    private static final String ADMOB_INTERSTITIAL = "YOUR_ADMOB_INTERSTITIAL_ID";
    private UnityPlayer mUnityPlayer;
    private PowerManager.WakeLock   mWakeLock;
    private AdView                  mAdView;
    private BroadcastReceiver       receiver;
    private KeyguardManager         keyGuardMng;
    private Config                  config;
    /**
     * In-memory copy of the Config ad flag; enabledAd changes it and onStop writes it back, so a
     * hide that is never persisted elsewhere still survives a restart.
     */
    private boolean                 enableAdView = true;
    /**
     * Bound to the thread that constructs the activity; enabledAd posts view changes through it.
     */
    private Handler                 handler = new Handler();
    private boolean					openMarket = false;
	private String                  itemId = "";
    private TextView                purchaseStatusText;
    private InterstitialAd interstitial;
    /**
     * Static, so it is shared by every instance; 0 means no menu key press is being timed.
     */
    private static long           menuKeyDownTime = 0;
    private static final long         LONG_PRESS_TIME = 200;     //長押し判定時間

    /**
     * On Activity Created
     */
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

		config = new Config(this.getApplicationContext());
		AppConsts.setBundleIdentifier(this.getPackageName());

        Log.i(TAG, AppConsts.ITEM_ID_ADS_REMOVER);
        Log.i(TAG, AppConsts.ITEM_ID_FCAN_1);
        Log.i(TAG, AppConsts.ITEM_ID_SP_BL);

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // While held, the lock keeps the screen on and bright; the class name serves as its tag.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
        mWakeLock.setReferenceCounted(false);	// onStartとonResumeで二度取得しても、onPauseの一度で解放する

        mUnityPlayer = new UnityPlayer(this);
        // Reads the GLES mode from Unity's own settings and falls back to 1 when none is stored.
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(glesMode, false);
        FrameLayout unityLayout = findViewById(R.id.UnityLayout);
        unityLayout.addView(mUnityPlayer.getView(), new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,
        		ViewGroup.LayoutParams.FILL_PARENT));
        mUnityPlayer.getView().setVisibility(View.INVISIBLE);	// 広告の読み込みまでスプラッシュを表示

        initBilling();	// 課金機能初期化

		/* AdMob */
		mAdView = findViewById(R.id.adView);
		// Both a loaded ad and a failed ad reveal Unity, so the splash never waits on the ad's
		// outcome; onViewUnity only sets visibility, so a later call from the timer leaves the
		// same state.
		mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                onViewUnity();
            }
			@Override
			public void onAdFailedToLoad(int errorcode) {
				onViewUnity();
			}
		});

	    // The banner is requested even when it will be hidden; its visibility is then set from the
	    // stored Config flag.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
        enableAdView = config.getEnableAdView();
        if (enableAdView) {
        	mAdView.setVisibility(View.VISIBLE);	// 広告を表示
        } else {
        	mAdView.setVisibility(View.INVISIBLE);	// 広告を非表示
        }

        // 広告の読み込みが終わらなくてもUnityViewを表示する
        Timer timer = new Timer();
        // The task runs on the Timer's own thread, so the view change is posted to the UI thread,
        // where views must be touched.
        timer.schedule( new TimerTask() {
            @Override public void run() {
                if (mUnityPlayer.getView().getVisibility() != View.VISIBLE) {
                    runOnUiThread( new Runnable() {
                        public void run() {
                            onViewUnity();
                        }
                    });
                }
            }
        },5000);                     // start with a 5000 millisecond delay

        purchaseStatusText = this.findViewById(R.id.text_purchase_status);
        purchaseStatusText.setVisibility(View.GONE);

		AnalyticsHelper.init(this);

		// Create AdMob Full Screen AD.
		interstitial = new InterstitialAd(this);

		// 非同期で広告取得時の設定をする
		interstitial.setAdUnitId(ADMOB_INTERSTITIAL);
		// The interstitial is shown as soon as it finishes loading, which gives one full-screen ad
		// per onCreate; a failure is only logged.
		interstitial.setAdListener(new AdListener() {

			@Override public void onAdLoaded() {
				Log.d("MY_TEST_LOG", "Did Receive Ad");
				interstitial.show();
			}

			@Override public void onAdFailedToLoad(int errorcode) {
				Log.d("MY_TEST_LOG", "failed to receive ad (" + errorcode + ")");

			}
		});

		interstitial.loadAd(new AdRequest.Builder().build());

		AppHelper.init(this);
		AppHelper.setConfig(config);

		// On unlock (ACTION_USER_PRESENT), sound is unpaused only if onPause left soundResume at
		// 1, and the flag is then cleared so the unpause happens once. The receiver is registered
		// in resumeUnitySound and unregistered in onPause.
		receiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.d(TAG, "mReceiver received : " + action);
				if (action.equals(Intent.ACTION_USER_PRESENT)) {
					Log.i(TAG, "LockedScr->Unlocked -------------------------------------------------------------");
					if (AppHelper.soundResume == 1){
						Log.i(TAG, "LockedScr->Unlocked -------------------------------------------------------------");
						UnityPlayer.UnitySendMessage("GameStateManager", "SoundPause", "false");
						AppHelper.soundResume = 0;
					}
				}
			}
		};

		// Kept for resumeUnitySound, which needs to know whether the screen is still locked.
		keyGuardMng = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
    }

    /**
     * UnityView表示
     * FrameLayoutに配置済みのUnityViewを表示させる
     */
	private void onViewUnity() {
		mUnityPlayer.getView().setVisibility(View.VISIBLE);
		ImageView splashImage = findViewById(R.id.splash);
		splashImage.setVisibility(View.GONE);
	}

    @Override protected void onDestroy ()
    {
        // Releases the wake lock and the billing service before the ad view is destroyed and Unity
        // quits.
        ReleaseWakeLock();
        disposeBilling();
        mAdView.destroy();
        mUnityPlayer.quit();
        super.onDestroy();
    }

    @Override protected void onResume ()
    {
        super.onResume();
        mUnityPlayer.resume();
        resumeUnitySound();

		AcquireWakeLock();
    }

    /**
     * If the screen is unlocked, sound is unpaused at once. Otherwise the flag stays 1 and the
     * unlock receiver does the unpause later. For example, after a pause caused by locking the
     * device, onResume can run while the lock screen still shows; unpausing then waits for the
     * USER_PRESENT broadcast.
     */
    private void resumeUnitySound() {
		if (! keyGuardMng.inKeyguardRestrictedInputMode()) {
			Log.i(TAG, "UnLockedScr->Resumed -------------------------------------------------------------");
	    	if (AppHelper.soundResume == 1){
				Log.i(TAG, "UnitySendMessage(GameStateManager, SoundPause, false) -------------------------------------------------------------");
	    		UnityPlayer.UnitySendMessage("GameStateManager", "SoundPause", "false");
	    		AppHelper.soundResume = 0;
			}
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Registered on every resume; the matching unregister is in onPause.
		registerReceiver(receiver, filter);
	}

	@Override protected void onPause()
    {
		// Sound is paused through Unity before the player pauses, and soundResume is set to 1 so
		// that the next resume or unlock knows to unpause it.
		ReleaseWakeLock();
		unregisterReceiver(receiver);
		UnityPlayer.UnitySendMessage("GameStateManager", "SoundPause", "true");
        mUnityPlayer.pause();
        AppHelper.soundResume = 1;
        super.onPause();
		AnalyticsHelper.dispatch();
    }

    @Override protected void onStart()
    {
        super.onStart();
        mUnityPlayer.resume();
		AcquireWakeLock();

	    AdRequest adRequest = new AdRequest.Builder().build();
	    // The banner is requested again each time the activity becomes visible.
	    mAdView.loadAd(adRequest);
		AnalyticsHelper.trackPageView("/start");
		AnalyticsHelper.dispatch();
    }

    @Override protected void onStop()
    {
		ReleaseWakeLock();
		mUnityPlayer.pause();
		// Persists the ad flag so that onCreate reads the same value back on the next launch.
		config.setEnableAdView(enableAdView);
        super.onStop();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    /**
     * キー入力処理（バックキーはUnityへ渡し、メニューキーの長押しは無視する）
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back key events go to Unity. On the first menu key down the method returns false, so the
        // event continues to default handling; only long presses are consumed.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ret = mUnityPlayer.onKeyDown(keyCode, event);
        }
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (menuKeyDownTime == 0) {
				menuKeyDownTime = System.currentTimeMillis();
			} else {
				// The menuKeyDownTime field is static and is zeroed in onKeyUp, so it only measures a press
				// within one activity instance; repeated KEYCODE_MENU down events arrive while the
				// key is held, and once more than LONG_PRESS_TIME (200 ms) has passed since the
				// first, the event is consumed so the options menu is not opened by a long press.
				if (System.currentTimeMillis() - menuKeyDownTime > LONG_PRESS_TIME) {
					ret = true; // 長押なので何もしない
				} else {
					// A repeat inside the window refreshes the timestamp, so the 200 ms window is
					// measured from the last repeat. For example, down at 0 and a repeat at 150
					// store 150; a repeat at 400 gives 250 > 200, and the event is consumed.
					menuKeyDownTime = System.currentTimeMillis();
				}
			}
        }
		else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Clearing on release makes the next menu press start a new timing.
			menuKeyDownTime = 0;
		}

		// Back key up goes to Unity so that it is paired with the back key down sent in onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return mUnityPlayer.onKeyUp(keyCode, event);
		}

		return super.onKeyUp(keyCode, event);
    }


	// /////////////////////////////////////////////////////////////////////////
	//
	// OptionsMenu
	//
	// /////////////////////////////////////////////////////////////////////////
	
	private enum EOptionsMenu {
		QUIT, 	// アプリを終了する
	}

	/**
	 * Three lookup tables: enum to menu item id, enum to icon resource, and the reverse map from
	 * id back to enum for onOptionsItemSelected.
	 */
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ID = new EnumMap<EOptionsMenu, Integer>(EOptionsMenu.class);
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ICON = new EnumMap<EOptionsMenu, Integer>(EOptionsMenu.class);
	private static final HashMap<Integer, EOptionsMenu> OPTIONS_MENU_VALUE = new HashMap<Integer, EOptionsMenu>();
	static {
		// Ids are assigned from 0 in put order, and each id also indexes R.array.OptionsMenuLabels
		// at onCreateOptionsMenu, so the label array must follow the same order. QUIT gets id 0
		// and label 0.
		int currentId = 0;
		OPTIONS_MENU_ID.put(EOptionsMenu.QUIT, currentId++);
		OPTIONS_MENU_ICON.put(EOptionsMenu.QUIT, android.R.drawable.ic_menu_close_clear_cancel);
		// The reverse map is filled only after every id is assigned, so it has one entry per enum
		// constant.
		for (EOptionsMenu optionsMenu : EOptionsMenu.values()) {
			OPTIONS_MENU_VALUE.put(OPTIONS_MENU_ID.get(optionsMenu), optionsMenu);
		}
	}

	/**
	 * Holds the id of the last item added in onCreateOptionsMenu; with QUIT as the only constant,
	 * this is QUIT's id, 0.
	 */
	private int menuID;

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		String[] optionsMenuLabels = getResources().getStringArray(R.array.OptionsMenuLabels);

		for (EOptionsMenu optionsMenu : EOptionsMenu.values()) {
			int id = OPTIONS_MENU_ID.get(optionsMenu);
			menuID = id;
			MenuItem optionsMenuitem = menu.add(0, id, 0, optionsMenuLabels[id]);
			optionsMenuitem.setIcon(OPTIONS_MENU_ICON.get(optionsMenu));
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(menuID);
		// Overwrites the array label with menu_quit_app every time the menu opens. This relies on
		// menuID pointing at the QUIT item.
		item.setTitle(getString(R.string.menu_quit_app));
		return true;
	}

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        // Ids not in the table, such as system items, go to the superclass. QUIT finishes the
        // activity, and the item counts as handled.
        if (OPTIONS_MENU_VALUE.containsKey(id)) {
	        switch (OPTIONS_MENU_VALUE.get(id)) {
	            case QUIT:
	                super.finish();
	        }
        	result = true;
        }
        else {
        	result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    
    //----------------------------------------------------------------------------
    // スクリーンロック/アンロックの制御
    //----------------------------------------------------------------------------
    public void AcquireWakeLock(){
		Log.i(TAG, "AquireWakeLock WakeLockMode="+config.getScreenLockMode());
    	// The lock is taken only when the stored screen lock mode is false; when that mode is
    	// true, the screen may sleep as usual.
    	if (! config.getScreenLockMode())	{
    		Log.i(TAG, "AquireWakeLock aquire!");
    		if (mWakeLock != null) mWakeLock.acquire();
    	}
    }

    /**
     * Returns true only when a held lock was actually released. It is called from onPause, onStop
     * and onDestroy, so after the first of these the later calls find nothing held and return
     * false.
     */
    public boolean ReleaseWakeLock(){
    	boolean result = false;
    	if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			result = true;
		}
    	return result;
    }
    
    //----------------------------------------------------------------------------
    // 課金処理
    //----------------------------------------------------------------------------

    private static int IABV3_API_RETRY_LIMIT = 3;

    /**
     * Counts failed consume attempts. It is reset in initBilling and in every inappbillingStart
     * and shared by all purchases consumed in one batch.
     */
    private int consumptionRetry = 0;
    private int depositRetry = 0;


    private IabHelper mBillingHelper = null;
    /**
     * Set by inappbillingStart; the purchase flow and the already-owned path read it.
     */
    private String mCurrentBillingItemId = "";

    /**
     * Unconsumed consumable purchases found by the last inventory query, waiting for the user to
     * confirm recovery.
     */
    ArrayList<Purchase> mPurchaseList = new ArrayList<Purchase>();

    /**
     * Creates the billing helper with the public key, registers the app's items with
     * InAppBillingHelper, then starts an asynchronous setup whose failure is ignored.
     */
    private void initBilling() {
        Log.d(TAG, "[IABV3] initBilling start");

        // Base64-encoded public google play billing key.
        String base64KeyString = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Create the helper, passing it our context and the public key to verify signatures with
        mBillingHelper = new IabHelper(this, base64KeyString);

        mBillingHelper.enableDebugLogging(false);

		// アプリで使用するアイテム情報を初期化
        InAppBillingHelper.init(mBillingHelper, this);


        consumptionRetry = 0;
        depositRetry = 0;

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess() == false) {
                    // セットアップ失敗時は何もしない
                }
            }
        });
    }

    private void disposeBilling(){
        if (mBillingHelper != null) {
            mBillingHelper.dispose();
            mBillingHelper = null;
        }
    }

    /**
     * Entry point for buying one item. It records the item and its display name, clears the retry
     * counters and the pending list, and starts the inventory query; the dialogs that follow come
     * from mGotInventoryListener.
     */
    public void inappbillingStart(String commodityCode) {
        mCurrentBillingItemId = commodityCode;
        InAppBillingHelper.productName = AppConsts.getProductNameById(commodityCode, this);
        consumptionRetry = 0;
        depositRetry = 0;
        mPurchaseList.clear();

        checkInventory();
    }
    
    //AD広告の 表示・非表示を事前にチェック
    public void checkAdsStateFromInventory() {
        // The query runs only while ads are still shown, since its sole effect is to hide them.
        if (config.getEnableAdView()) {
            mBillingHelper.queryInventoryAsync(mAdsCheckListener);
        }
    }

    public void checkInventory() {
        mBillingHelper.queryInventoryAsync(mGotInventoryListener);
    }
    
    IabHelper.QueryInventoryFinishedListener mAdsCheckListener =
            new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            if (result.isFailure()) {
                // handle error
                return;
            }
            // The SKU is compared as well as the null check, so only a purchase that really is the
            // ad remover hides ads. This path calls enabledAd but not config.setEnableAdView; the
            // hide reaches Config when onStop saves enableAdView.
            Purchase adsRemoverPurchase =
                    inventory.getPurchase(AppConsts.ITEM_ID_ADS_REMOVER);
            if ((adsRemoverPurchase != null)
                    && adsRemoverPurchase.getSku().equals(
                            AppConsts.ITEM_ID_ADS_REMOVER)) {
                if (config.getEnableAdView()) {
                	enabledAd(false);	// 広告の表示を停止
                }
            }
        }
    };


	//---------------------------------
	//各項目購入 初期処理
	//---------------------------------
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // A failed query ends the flow silently, with no dialog.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            /**
             * 消費アイテムがinventoryに存在する＝入金処理未実行と判断
             * invから消費アイテムを取り出して入金処理コールバックを呼ぶ
             */
            boolean hasConsumpsion = false;
            // Any owned item that is not non-consumable is treated as paid but never delivered.
            // For example, if itemCodeId has three codes and the inventory holds one consumable,
            // the list gets that one purchase and the recovery dialog is shown instead of a new
            // purchase.
            int size = AppConsts.itemCodeId.length;
            mPurchaseList.clear();
            for(int i=0; i<size; i++) {
            	String code = AppConsts.itemCodeId[i];
	            Purchase p = inventory.getPurchase(code);
	            if (p != null && !AppConsts.isNonConsumableById(p.getSku())) {
	            	hasConsumpsion = true;
	            	mPurchaseList.add(p);
	            }
            }

            //-----------------------------------------------------------------
            // 入金処理
            //-----------------------------------------------------------------
            if (hasConsumpsion)   {
                // 先頭の未消費アイテム名でメッセージを生成
				String commodityName = AppConsts.getProductNameById(mPurchaseList.get(0).getSku(), DanceActivity.this);
                // Only the first pending item's name goes into the message, even when several
                // purchases are pending.
                String message = String.format(getString(R.string.dialog_message_terms_recovery), commodityName);

				//TERMS確認ダイアログ表示
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DanceActivity.this);
				alertBuilder.setTitle(R.string.dialog_title_terms_recovery);
				alertBuilder.setMessage(message);
				alertBuilder.setNegativeButton(R.string.dialog_button_cancel, null);

				// The neutral button opens the terms URL in a viewer through ACTION_VIEW; the
				// purchase does not continue.
				alertBuilder.setNeutralButton(
					    R.string.dialog_button_terms_conditions_check_contract,
					    new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						            // 利用規約ページへ遷移する
						            Uri uri = Uri.parse(getString(R.string.url_terms));
						            Intent i = new Intent(Intent.ACTION_VIEW, uri);
						            startActivity(i);
						        }
						    });

				// Posts one consume per pending purchase. Each runnable holds its own final
				// Purchase, so clearing the list right after posting does not affect the consumes
				// still queued.
				alertBuilder.setPositiveButton(R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					        // 取り出した消費アイテムそれぞれに消費処理を呼ぶ
        					for(final Purchase p : mPurchaseList){
        						// Handler経由で消費処理を呼ぶ
        						new Handler().post(new Runnable() {
        							@Override
        							public void run() {
        								mBillingHelper.consumeAsync(p, mConsumeFinishedListener);
        							}
        						});
        					}

        					mPurchaseList.clear();

					}
				});


				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
            	// The recovery dialog takes the place of the new purchase; the user must start the
            	// purchase again once recovery is done.
            	return;

              }   else {
            // 課金処理済みアイテムなし = 通常の処理

				// 規約確認メッセージ生成
				String message = String.format(getString(R.string.dialog_message_terms_conditions), InAppBillingHelper.productName);
				// 規約確認メッセージダイアログ表示
				// ユーザが処理継続を選択された場合のみ処理継続
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DanceActivity.this);
				alertBuilder.setTitle(R.string.dialog_title_terms_conditions);
				alertBuilder.setMessage(message);
				alertBuilder.setNegativeButton(R.string.dialog_button_cancel, null);

				alertBuilder.setNeutralButton(
					    R.string.dialog_button_terms_conditions_check_contract,
					    new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						            // 利用規約ページへ遷移する
						            Uri uri = Uri.parse(getString(R.string.url_terms));
						            Intent i = new Intent(Intent.ACTION_VIEW, uri);
						            startActivity(i);
						        }
						    });

				alertBuilder.setPositiveButton(R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		            	 // Handler経由で購入フローを開始する
        				new Handler().post(new Runnable() {
        							@Override
        							public void run() {
        								// Request code 10001 identifies this purchase flow; its
        								// result comes back through onActivityResult to the helper
        								// and then to mPurchaseFinishedListener.
        								mBillingHelper.launchPurchaseFlow(DanceActivity.this, mCurrentBillingItemId, "inapp", 10001, mPurchaseFinishedListener, "");
        							}
        				});
        			}
				});

				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
				return;

            }

        }
    };
	
    
    
    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        // On success for a consumable, the purchase is tracked, a toast shows the item name (or a
        // default text when no name is found), and Unity receives buyItem with the SKU. A
        // non-consumable that reaches this success branch gets no action here.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
             if (result.isSuccess()) {
                String itemid = purchase.getSku();

    			//Analyticsで送信 アイテム名 ＝ itemId
                if (!AppConsts.isNonConsumableById(itemid)) {
					AnalyticsHelper.trackPageView("/buy/"+itemid);

			        String message;
                    String commodityName = AppConsts.getProductNameById(purchase.getSku(), DanceActivity.this);
			        if (commodityName != null) {
			            // 購入に成功し、コモディティ名取得に成功した場合
			            message = String.format(getString(R.string.notification_purchase_item), commodityName);
			        }
			        else {
			            // 購入に成功したが、コモディティ名取得に失敗した場合
			            message = getString(R.string.notification_purchase_item_default);
			        }

			        Toast.makeText(DanceActivity.this, message, Toast.LENGTH_LONG).show();
					UnityPlayer.UnitySendMessage("ItemShop", "buyItem", itemid);
                }
            }  else if (result.getResponse() == 8) { // 8: BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
                new AlertDialog.Builder(DanceActivity.this)
                                .setTitle(R.string.network_error)
                                .setMessage(R.string.network_purchase_delay)
                                .setPositiveButton(R.string.dialog_button_ok, null)
                                .create()
                                .show();
            } else {    //その他のエラーだった場合
                // Counting runs: the first failure makes 1 and retries, the second makes 2 and
                // retries, and the third makes 3, which reaches the limit and shows the error
                // dialog. A null purchase stops at once, since there is nothing to retry.
                consumptionRetry += 1;

                if ((consumptionRetry >= IABV3_API_RETRY_LIMIT)
                 || (purchase == null)) {

                    new AlertDialog.Builder(DanceActivity.this)
                                                     .setTitle(R.string.network_error)
                                                     .setMessage(R.string.network_error_occurred)
                                                     .setPositiveButton(R.string.dialog_button_ok, null)
                                                     .create()
                                                     .show();

                    return;
                } else {

            		// 消費処理をリトライする
        			new Handler().post(new Runnable() {
        							@Override
        							public void run() {
        								mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
        							}
        			});

                    return;
                }
            }
        }
    };

    public static final int REQUEST_SHOW_ITEM_LIST = 10;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // On failure, only response 7 (already owned) is handled further; every other failure
            // ends with no dialog.
            if (result.isFailure()) {
                mBillingHelper.flagEndAsync();

                // 7: 購入済みアイテム
                if (result.getResponse() == 7)   {
                    // Only non-consumables are restored here. The "already bought" dialog is shown
                    // right away, while the state change waits for a fresh inventory query that
                    // confirms ownership.
                    if (AppConsts.isNonConsumableById(mCurrentBillingItemId))   {
                        // Copied to a final local so that the callback uses this item id even if a
                        // later inappbillingStart changes mCurrentBillingItemId.
                        final String ownedItemId = mCurrentBillingItemId;
                        // 所持状況は署名検証済みのinventoryで確認してから反映する
                        mBillingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                            public void onQueryInventoryFinished(IabResult inventoryResult, Inventory inventory) {
                                if (inventoryResult.isFailure() || inventory == null) {
                                    return;
                                }
                                Purchase ownedPurchase = inventory.getPurchase(ownedItemId);
                                if (ownedPurchase == null || !ownedItemId.equals(ownedPurchase.getSku())) {
                                    return;
                                }
                                if (ownedItemId.equals(
                                        AppConsts.ITEM_ID_ADS_REMOVER)) {
                                    // Each branch acts only when the stored flag changes, so Unity
                                    // is told about a restored item at most once.
                                    if (config.getEnableAdView()) {
                                        config.setEnableAdView(false);
                                        enabledAd(false);
                                        UnityPlayer.UnitySendMessage("ItemShop", "buyItem",
                                                ownedItemId);
                                    }
                                } else {
                                    if (! config.getSpearkerPurchased(ownedItemId)) {
                                        config.setSpeakerPurchased(ownedItemId, true);
                                        UnityPlayer.UnitySendMessage("ItemShop", "buyItem",
                                                ownedItemId);
                                    }
                                }
                            }
                        });

                        new AlertDialog.Builder(DanceActivity.this)
                                                         .setTitle(R.string.dialog_title_terms_conditions)
                                                         .setMessage(R.string.dialog_message_already_bought)
                                                         .setPositiveButton(R.string.dialog_button_ok, null)
                                                         .create()
                                                         .show();
                    }
                }
            }
            else {
                // Purchase successful

                // 購入商品コモディティ名（コード）取得
                String itemId = purchase.getSku();

                // 入金処理 ------------------------------------------------------------------

                if (AppConsts.isNonConsumableById(itemId)) {

                    if (itemId.equals(AppConsts.ITEM_ID_ADS_REMOVER)) {
                        if (config.getEnableAdView() == true) {
                        	AnalyticsHelper.trackPageView("/buy/"+itemId);
                        }
						config.setEnableAdView(false);
						enabledAd(false);
					} else {
						if (!config.getSpearkerPurchased(itemId)) {
							AnalyticsHelper.trackPageView("/buy/"+itemId);
						}
						config.setSpeakerPurchased(itemId, true);
					}
					// 非消費アイテムの場合----------------------------------------------------------
					UnityPlayer.UnitySendMessage("ItemShop", "buyItem", itemId);
                } else {
                    // 消費アイテムの場合は消費処理を行う
        			new Handler().post(new Runnable() {
        							@Override
        							public void run() {
        								mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
        							}
        			});                }
            }
        }
    };


	// AdMob
	//--------------------------

	//---------------------------------------------------------
	//AD広告 表示/非表示
    private void enabledAd(final boolean enabled) {
    	// The field is updated at once. The visibility change goes through handler, so it runs on
    	// the handler's thread whatever thread calls this method.
    	enableAdView = enabled;
        handler.post(new Runnable() {
            @Override public void run () {
            	if (enabled) {
            		mAdView.setVisibility(View.VISIBLE);	// 広告を表示
            	} else {
            		mAdView.setVisibility(View.INVISIBLE);	// 広告を非表示
            	}
            }
        });
    }

	/**
	 * Billing results, such as those for request 10001, are consumed by the helper; only results
	 * it does not handle reach the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Pass on the activity result to the helper for handling
	    if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
	        // not handled, so handle it ourselves (here's where you'd perform any handling of activity results not related to in-app billing...
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}

}
