/*
 * Keeps static billing state. init stores the billing client and activity and resets productName
 * to empty, so no earlier item's name carries into the next purchase.
 */
package jp.valdefen.endance;

import android.app.Activity;

import jp.valdefen.iab.IabHelper;

/**
 * アプリ内課金で使用するアイテム情報
 */
public class InAppBillingHelper
{
    // 購入中のアイテム名（規約確認ダイアログに表示する）
    public static String productName = "";

    private static IabHelper billingHelper;
    private static Activity activity;

    // アプリで使用するアイテム情報を初期化
    public static void init(IabHelper helper, Activity act) {
        billingHelper = helper;
        activity = act;
        productName = "";
    }
}
