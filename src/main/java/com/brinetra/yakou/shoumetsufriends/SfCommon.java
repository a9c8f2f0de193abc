/*
 * Holds the paths and preference keys that the activity shares, as constants only; the private
 * constructor stops instances. The paths are built by plain string concatenation. MY_ST_PREF_PATH
 * puts the game's file name, Cocos2dxPrefsFile.xml, inside this app's own shared_prefs folder, so
 * getSharedPreferences(ST_PREF_NAME) in the activity opens that copy.
 */
package com.brinetra.yakou.shoumetsufriends;

/**
 * まずは共通部品の集合 ここで色々文字列とか設定して持つ
 *
 */
public class SfCommon {

    private SfCommon() {};

    // 自分の情報
    // アプリ名
    public static final String MY_NAME = "ShoumetsuFriends";
    // パッケージ名
    public static final String MY_PACKAGE = "com.brinetra.yakou.shoumetsufriends";
    // SharedPreferenceのデータ保存場所
    public static final String MY_PREF_DIR = "/data/data/com.brinetra.yakou.shoumetsufriends/shared_prefs/";

    // 消滅都市の情報
    // パッケージ名
    public static final String ST_PACKAGE = "net.wrightflyer.shoumetsu";
    // SharedPreferenceのデータ保存場所
    public static final String ST_PREF_DIR = "/data/data/net.wrightflyer.shoumetsu/shared_prefs/";

    // SharedPreferenceでフレンド情報が入っているデータ
    public static final String ST_PREF_NAME = "Cocos2dxPrefsFile";
    // SharedPreferenceでフレンド情報が入ってるキー
    public static final String ST_PREF_KEY = "read_friend_ids";
    // SharedPreferenceのパステンプレート（get(name)するとパス出来ないので…）
    public static final String APP_BASE_PATH = "/data/data/"; // (ROOT)
    /**
     * APP_BASE_PATH + package + APP_PREF_PATH gives the same form as the two *_PREF_DIR constants.
     */
    public static final String APP_PREF_PATH = "/shared_prefs/";
    public static final String FILE_PREF_EXT = ".xml";

    /**
     * Ends in ShoumetsuFriends.xml, the file behind getSharedPreferences(MY_NAME) where the saved
     * ID set lives.
     */
    public static final String MY_PREF_PATH = MY_PREF_DIR + MY_NAME + FILE_PREF_EXT;
    public static final String ST_PREF_PATH = ST_PREF_DIR + ST_PREF_NAME + FILE_PREF_EXT;

    // 消滅都市コピー先のSharedPreferencesファイルにつける名前
    public static final String MY_ST_PREF_PATH = MY_PREF_DIR + ST_PREF_NAME + FILE_PREF_EXT;

    // 自分のSharedPreferencesでフレンドIDを保存する時のキー
    public static final String MY_PREF_KEY = "IDs";

}
