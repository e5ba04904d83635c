/*
 * Keeps app-wide static state: the sound-resume flag, plus the activity and Config that init and
 * setConfig store.
 */
package jp.valdefen.endance;

import android.app.Activity;

/**
 * アプリ全体で共有する状態
 */
public class AppHelper
{
    // 1: onPauseでUnityのサウンドを停止した（再開待ち）、0: 再開済み
    public static int soundResume = 0;

    private static Activity activity;
    private static Config config;

    public static void init(Activity act) {
        activity = act;
    }

    public static void setConfig(Config conf) {
        config = conf;
    }
}
