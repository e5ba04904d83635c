/*
 * Holds the three in-app item IDs that setBundleIdentifier builds from a package name, with
 * lookups that classify an ID as non-consumable and map it to a display name. Until
 * setBundleIdentifier runs, every ID is empty and itemCodeId has no entries.
 */
package jp.valdefen.endance;

import android.content.Context;

/**
 * アプリ内課金アイテムの定数
 * アイテムIDはパッケージ名（バンドルID）から作る
 */
public class AppConsts
{
    public static String ITEM_ID_ADS_REMOVER = "";	// 広告の非表示（非消費）
    public static String ITEM_ID_FCAN_1 = "";		// FCAN ×1（消費）
    public static String ITEM_ID_SP_BL = "";		// スピーカー（非消費）

    public static String[] itemCodeId = {};

    /**
     * For example, jp.valdefen.endance yields jp.valdefen.endance.ads_remover,
     * jp.valdefen.endance.fcan_1 and jp.valdefen.endance.sp_bl. itemCodeId is rebuilt here so it
     * always lists the current IDs.
     */
    public static void setBundleIdentifier(String bundleIdentifier) {
        ITEM_ID_ADS_REMOVER = bundleIdentifier + ".ads_remover";
        ITEM_ID_FCAN_1 = bundleIdentifier + ".fcan_1";
        ITEM_ID_SP_BL = bundleIdentifier + ".sp_bl";
        itemCodeId = new String[] { ITEM_ID_ADS_REMOVER, ITEM_ID_FCAN_1, ITEM_ID_SP_BL };
    }

    public static boolean isNonConsumableById(String itemId) {
        return ITEM_ID_ADS_REMOVER.equals(itemId) || ITEM_ID_SP_BL.equals(itemId);
    }

    // アイテム名（該当しないIDはnull）
    public static String getProductNameById(String itemId, Context context) {
        if (ITEM_ID_ADS_REMOVER.equals(itemId)) {
            return context.getString(R.string.item_name_ads_remover);
        } else if (ITEM_ID_FCAN_1.equals(itemId)) {
            return context.getString(R.string.item_name_fcan_1);
        } else if (ITEM_ID_SP_BL.equals(itemId)) {
            return context.getString(R.string.item_name_sp_bl);
        }
        return null;
    }
}
