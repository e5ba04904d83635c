/*
 * Wraps one private SharedPreferences file named config. Each getter supplies the value a fresh
 * install sees, and each setter writes through apply, so a later read sees the new value at once
 * while the disk write happens afterwards.
 */
package jp.valdefen.endance;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリの設定（端末に保存し、次回起動時にも引き継ぐ）
 */
public class Config
{
    private static final String PREFS_NAME = "config";
    private static final String KEY_ENABLE_AD_VIEW = "enable_ad_view";
    private static final String KEY_SCREEN_LOCK_MODE = "screen_lock_mode";
    /**
     * A prefix with the item ID appended, so each speaker item gets its own key, for example
     * speaker_purchased_jp.valdefen.endance.sp_bl.
     */
    private static final String KEY_SPEAKER_PURCHASED = "speaker_purchased_";

    private final SharedPreferences prefs;

    public Config(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // 広告表示（新規インストール時は表示）
    public boolean getEnableAdView() {
        return prefs.getBoolean(KEY_ENABLE_AD_VIEW, true);
    }

    public void setEnableAdView(boolean enable) {
        prefs.edit().putBoolean(KEY_ENABLE_AD_VIEW, enable).apply();
    }

    // スクリーンロックモード（新規インストール時はオフ＝画面を点けたままにする）
    public boolean getScreenLockMode() {
        return prefs.getBoolean(KEY_SCREEN_LOCK_MODE, false);
    }

    // スピーカーアイテムの購入状況
    public boolean getSpearkerPurchased(String itemId) {
        return prefs.getBoolean(KEY_SPEAKER_PURCHASED + itemId, false);
    }

    public void setSpeakerPurchased(String itemId, boolean purchased) {
        prefs.edit().putBoolean(KEY_SPEAKER_PURCHASED + itemId, purchased).apply();
    }
}
