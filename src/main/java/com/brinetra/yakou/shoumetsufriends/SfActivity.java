/*
 * On launch, the activity uses su to copy the game's friend-list preferences file into its own
 * shared_prefs folder, then reads the comma-separated friend IDs from that copy. It compares them
 * with the ID set it saved on the previous run. Once the copy is readable, the new list always
 * replaces the saved one. IDs that were saved before but are missing now are sorted by number and
 * shown in a list dialog, where tapping an ID copies it to the clipboard. Every dialog's single
 * button finishes the activity and kills the process, so each launch makes one comparison.
 */
package com.brinetra.yakou.shoumetsufriends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class SfActivity extends Activity {

    /**
     * Set from the app_name string in onCreate and used as the title of every dialog, so it is
     * empty until onCreate runs.
     */
    private String MY_NAME_JP = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MY_NAME_JP = this.getString(R.string.app_name);

        // オブジェクト作成
        Boolean isRoot = true;
        // True only when no ID set has been saved yet; the loss check is then skipped because
        // there is nothing to compare against.
        boolean isFirst = false;
        SharedPreferences myPref;
        TreeSet<String> myIDs;
        SharedPreferences.Editor editor;
        TreeSet<String> stIDs;

        // 自分が持っている情報を取得
        myPref = getSharedPreferences(SfCommon.MY_NAME, MODE_PRIVATE);
        // 初回判定
        Set<String> tmpIds = myPref.getStringSet(SfCommon.MY_PREF_KEY, null);
        // Null means the key was never written. Storing an empty set right away makes the next run
        // take the else branch even if the steps below fail. The else branch copies the returned
        // set because myIDs is later changed by removeAll.
        if (tmpIds == null) {
            // フレンドIDが何もないので初回起動
            isFirst = true;
            myIDs = new TreeSet<String>();
            editor = myPref.edit();
            editor.putStringSet(SfCommon.MY_PREF_KEY, myIDs);
            editor.commit();
        } else {
            // TreeSetに詰め直す
            myIDs = new TreeSet<String>(tmpIds);
        }
        // ここまでで外面上まず見えやすい変な処理は終わったはず いよいよこっから本番だ

        DataOutputStream dos = null;
        // Only assigned and used inside the try; if exec throws, control goes straight to the
        // catch and isRoot becomes false.
        Process p;

        // An earlier copy is removed first, so the check below does not pass on a stale one.
        new File(SfCommon.MY_ST_PREF_PATH).delete();

        // Any exception from starting su or writing commands counts as no root. The finally closes
        // dos only when an exception left it open, since the normal path closes it and sets it to
        // null.
        try {
            // ここでスーパーユーザーコマンドを取得
            p = Runtime.getRuntime().exec("su");

            // ファイルコピーとパーミッション変更用コマンド発行
            dos = new DataOutputStream(p.getOutputStream());
            // The game's preferences file is copied into this app's own shared_prefs folder under
            // the same file name, so getSharedPreferences(ST_PREF_NAME) below opens the copy.
            // chown gives the file that root created to this app's user, and chmod 0600 keeps it
            // from other apps.
            dos.writeBytes("/system/bin/cp " + SfCommon.ST_PREF_PATH + " " + SfCommon.MY_ST_PREF_PATH
                    + "\n");
            dos.writeBytes("/system/bin/chown " + android.os.Process.myUid() + " "
                    + SfCommon.MY_ST_PREF_PATH + "\n");
            dos.writeBytes("/system/bin/chmod 0600 " + SfCommon.MY_ST_PREF_PATH + "\n");
            // exit ends the su shell, so the waitFor below returns instead of blocking.
            dos.writeBytes("exit\n");
            dos.flush();
            dos.close();
            dos = null;

            // The exit status of su is not read, so a refused or failed copy is detected only by
            // the file check below. That check can't be fooled by an old copy because of the
            // earlier delete.
            try {
                // 確保したsuコマンドの終了を待つ
                p.waitFor();
            } catch (Exception e) {
                isRoot = false;
                e.printStackTrace();
            }

        } catch (Exception e) {
            isRoot = false;
            e.printStackTrace();
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // ここでピンと来た人は鋭い
        // try-catchのfinallyの所でcloseしたってどうせ接続切れたら駄目なんだよちくしょおおおおお！！！
        if (isRoot) {
            // root取れたので処理を続行
            final File stPrefFile = new File(SfCommon.MY_ST_PREF_PATH);
            // Reached when su ran but the copy is missing or unreadable; return skips the
            // comparison.
            if (!stPrefFile.exists() || !stPrefFile.canRead()) {
                // 取得失敗
                showDialog("消滅都市設定ファイルの取得に失敗しました");
                finish();
                moveTaskToBack(true);
                return;
            }

            // 本家持っている情報を取得
            final SharedPreferences stPref = getSharedPreferences(SfCommon.ST_PREF_NAME,
                    Activity.MODE_PRIVATE);

            // 本家のフレンドIDを取得して分割
            String stTmpIDs = stPref.getString(SfCommon.ST_PREF_KEY, "");
            // "101,205,,330" gives {"101","205","330"} once the empty piece is removed; duplicates
            // collapse, and the TreeSet orders them as strings.
            stIDs = new TreeSet<String>(Arrays.asList(stTmpIDs.split(",")));
            // An empty string gives {""}, which is no ID.
            stIDs.remove("");
            // 無事にとってこれたのでここでいよいよ本丸を修正
            editor = myPref.edit();
            // The saved set is replaced before any comparison, so the next launch compares against
            // this list and an ID reported lost now is not reported again.
            editor.putStringSet(SfCommon.MY_PREF_KEY, stIDs);
            // 保存
            editor.commit();

            if (isFirst) {
                // フレンドIDが無かった状態から書き込んだ
                showDialog("フレンドリストを保存しました");
                return;
            }

            // The loss check runs only when a saved ID is missing from the current list.
            if (stIDs.containsAll(myIDs)) {
                // 消えてない
                showDialog("フレンドリストを更新しました");
                return;
            }
            // パイセンをふるいにかける
            myIDs.removeAll(stIDs);
            // After removeAll, myIDs holds only IDs that were saved but are now absent. For
            // example, saved {10,2,7} and current {2,7,9} leave {10}.
            if (myIDs.size() > 0) {
                // ヤベえの来た ID取る
                ArrayList<String> mySortIDs = new ArrayList<String>(myIDs);
                // As strings, "100" sorts before "25", so the IDs are parsed as long:
                // ["100","25","3"] becomes ["3","25","100"]. An ID that isn't a number makes
                // parseLong throw NumberFormatException.
                Collections.sort(mySortIDs, new Comparator<String>() {
                    // 数値順なのにじゃなければ文字列として見てくるのでこう言うのが必要
                    public int compare(String src, String target) {
                        long s = Long.parseLong(src);
                        long t = Long.parseLong(target);
                        return s > t ? 1 : s < t ? -1 : 0;
                    }
                });
                // The dialog's listener indexes this array by the tapped row, so row order and
                // array order are the same.
                final String[] lostIDs = mySortIDs.toArray(new String[mySortIDs.size()]);
                // ダイアログ出してコピー選択出来るようにする
                showLostDialog(lostIDs.length + "人のフレンドが消滅しました", lostIDs);
                return;
            }
        }

        // ヤベえの来ずに終わったぜってやつにのみ到達する終了処理
        if (isRoot) {
            showDialog("フレンドリストを更新しました");
        } else {
            // Reached when su could not be started, written to or waited on.
            showDialog("root権限の取得に失敗しました");
        }
        return;
    }

    /**
     * 指定したIDリストの中からIDを指定するメニューを表示する ダイアログからクリップボードへ保存するを想定
     *
     * @param title ダイアログのタイトル
     * @param items 選択肢として表示するIDリスト
     */
    private void showLostDialog(String title, final String[] items) {
        // ダイアログ作成
        AlertDialog.Builder adb = new AlertDialog.Builder(SfActivity.this);
        // \r\n puts the app name and the loss message on separate title lines.
        adb.setTitle(MY_NAME_JP + "\r\n" + title);
        adb.setIcon(R.drawable.ic_launcher);
        // リスト生成
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            // クリックされたときの処理
            public void onClick(DialogInterface dialog, int which) {
                // クリップボードにコピー
                copyClipboard(items[which]);
                // items[which] turns the tapped row back into its lost ID, and the toast confirms
                // each copy.
                Toast.makeText(getApplicationContext(), "クリップボードにコピーしました",
                        Toast.LENGTH_SHORT).show();
                // ダイアログを閉じないままコピー出来るようにsetterはせずに個別で処理
            }
        };
        // 追加
        adb.setSingleChoiceItems(items, 0, listener);
        // キャンセル時の処理を設定
        adb.setNegativeButton("終了", new DialogInterface.OnClickListener() {
            // Killing the process after finish ends the app outright, so the activity does nothing
            // after this button.
            public void onClick(DialogInterface dialog, int which) {
                finish();
                moveTaskToBack(true);
                // プロセスを終了させる
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        AlertDialog alertDialog = adb.create();
        // ダイアログ表示
        alertDialog.show();
    }

    /**
     * ダイアログを表示 ボタンは終了のみ
     *
     * @param msg ダイアログの中身
     */
    private void showDialog(String msg) {
        // ダイアログ作成
        AlertDialog.Builder adb = new AlertDialog.Builder(SfActivity.this);
        // Every message dialog shares this title and icon and has only the closing button.
        adb.setTitle(MY_NAME_JP);
        adb.setIcon(R.drawable.ic_launcher);
        // ダイアログの中身設定
        adb.setMessage(msg);
        // キャンセル時の処理を設定
        adb.setNegativeButton("終了", new DialogInterface.OnClickListener() {
            // Same ending as the lost-ID dialog: finish, move to back, then kill the process.
            public void onClick(DialogInterface dialog, int which) {
                finish();
                moveTaskToBack(true);
                // プロセスを終了させる
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        AlertDialog alertDialog = adb.create();
        alertDialog.show();
    }

    /**
     * 指定した文字列をクリップボードに保存する
     *
     * @param content クリップボードに保存する文字列
     */
    private void copyClipboard(String content) {
        // クリップボードサービス利用
        ClipboardManager cm;
        // The ClipboardManager imported from android.content is the one this cast expects.
        cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // ClipDataにはMIMEタイプ、ラベル、URIなども格納出来るが今回はテキストのみ有効
        ClipData.Item item = new ClipData.Item(content);
        // Only plain text is offered, labelled with the app's MY_NAME.
        String[] mimeType = { ClipDescription.MIMETYPE_TEXT_PLAIN };
        // ClipDataはClipDescriptionとItemからなる
        ClipData cd = new ClipData(new ClipDescription(SfCommon.MY_NAME, mimeType), item);
        // クリップボードに格納
        cm.setPrimaryClip(cd);
    }
}
