/*
 * Static helpers for a shop-data app. They pull business hours, closing days, phone numbers,
 * addresses and a URL out of lists of text lines taken from web pages. They decide from a
 * closing-day text whether a shop is closed today, and they format, join and quote strings, dates,
 * file paths and import results. htmlToText and splitToTokens turn raw page text into trimmed,
 * non-empty lines, which is the shape the keyword scanners (getBusinessHours, getHolidayText,
 * getPhoneNumber, extractAddresses, findUrl) walk through. isHolidayToday combines
 * normalizeDayNames, digitValue, a fixed national-holiday table and the current date from now();
 * getShopStatus and getStatusColor build on its answer.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import jp.gr.java_conf.tnk.misememo.MemoArchive.ImportResult;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/***********************************************************
 * 機能
 *      文字列編集系ユーティリティクラス
 ***********************************************************/
public abstract class ShopTextUtils {

    // 店の状態
    public enum ShopStatus {VISIT, NOVISIT, TEIKYU, CLOSED}

    // 月曜～日曜の漢字
    public static final ArrayList WEEKDAY_KANJI = new ArrayList<>(Arrays.asList("月", "火", "水", "木", "金", "土", "日"));
    // 改行コード
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * 日付文字列を ミリ秒に変換
     *
     * @param date yyyy/MM/dd形式
     * @return ミリ秒
     */
    static public long parseDate(String date) {
        // Returns local midnight of the given day in epoch milliseconds; text that does not parse
        // leaves the result at 0. Single-digit months and days such as 4/29 also parse, because
        // SimpleDateFormat ignores the pattern letter count when reading numbers.
        long tm = 0;
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
        try {
            tm = simpleDate.parse(date).getTime();
        } catch (ParseException e) {
        }
        return tm;
    }

    /**
     * 店のステータスを取得
     */
    public static ShopStatus getShopStatus(MiseApp context, boolean isVisited, int tag, String holidays) {
        // The status is decided by overriding in order: visited or not first, then TEIKYU if the
        // closing-day text matches today, then CLOSED if the closed tag is set. A closed shop is
        // therefore CLOSED even on its regular holiday.
        ShopStatus shopStatus = isVisited ? ShopStatus.VISIT : ShopStatus.NOVISIT;
        TagFilterList tagFilter = new TagFilterList(context.loadTagArray());
        if (ShopTextUtils.isHolidayToday(holidays)) {
            shopStatus = ShopStatus.TEIKYU;
        }
        tagFilter.applyFilter(tag);
        // The tag filter is built from the app's saved tag array and then applied to this shop's
        // tag value, so the closed entry's check state reflects this shop only.
        if (tagFilter.isChecked(tagFilter.findClosedIndex())) {
            shopStatus = ShopStatus.CLOSED;
        }
        return shopStatus;
    }

    /**
     * 店のステータスに応じた色を取得
     */
    public static int getStatusColor(Context context, boolean isVisited, int tag, String holidays) {
        MiseApp mise = (MiseApp) context.getApplicationContext();
        TagFilterList tagFilter = new TagFilterList(mise.loadTagArray());
        tagFilter.applyFilter(tag);

        int retval = 0;
        // The tag filter here is built the same way as in getShopStatus, so the CLOSED color is read
        // for the same tag.
        switch (ShopTextUtils.getShopStatus(mise, isVisited, tag, holidays)) {
            case VISIT:
                retval = ContextCompat.getColor(context, R.color.darkalpha_600);
                break;
            case NOVISIT:
                retval = ContextCompat.getColor(context, R.color.alpha_auto);
                break;
            case TEIKYU:
                retval = ContextCompat.getColor(context, R.color.purple_500);
                break;
            case CLOSED:
                retval = tagFilter.getColor(tagFilter.findClosedIndex());
                break;
        }
        return retval;
    }

    /**
     * 文字列に区切りを付けたトークンの ArrayList を返す
     *  ・タブ、改行で分割
     *  ・前後の空白を削除
     *  ・分割したトークンの再結合対応はできていない
     *
     * @param inputStr
     */
    public static ArrayList splitToTokens(String inputStr) {
        // Splits on newlines and then on tabs, trims each piece and keeps only the non-empty ones,
        // in input order. For example "a\tb\n\n c " gives [a, b, c].
        ArrayList strArray = new ArrayList();
        try {
            String[] lines = inputStr.split("\n");
            for (String line : lines) {
                String[] fields = line.split("\t");
                for (String s : fields) {
                    // trim also drops a trailing \r, so CRLF text splits the same as LF text.
                    s = s.trim();
                    if (!TextUtils.isEmpty(s)) {
                        strArray.add(s);
                    }
                }
            }
        } catch (Exception e) {
            // A null input throws inside the try, is caught here, and yields an empty list.
            e.printStackTrace();
        }
        return strArray;
    }

    /**
     * ホームページ整形テキスト 店舗基本情報
     *
     * @param homedata
     */
    private static String extractHoursSection(ArrayList homedata) {
        // Example: [店舗基本情報, 営業時間, 11:00-15:00, 17:00-22:00, 予算…] gives "11:00-15:00\n17:00-22:00".
        // Lines before the exact 営業時間 line are ignored, and an empty string is returned if that
        // line never appears.
        ArrayList slist = new ArrayList();
        boolean check = false;

        // Collection starts after the exact line 営業時間. It ends at a ■定休日 header, a line starting
        // with 予算, or a 定休日 line; at 定休日, the line just before it is dropped, if one was taken.
        int lineCount = homedata.size();
        for (int i = 0; i < lineCount; i++) {
            if (check) {
                String s = (String) homedata.get(i);
                // 定休日節のヘッダーか予算行の場合ループ終わる
                if (isHolidaySectionHeader(s) || (s.startsWith("予算"))) {
                    break;
                }
                // 定休日はひとつまえの文字列を無視して最後
                if (s.equals("定休日")) {
                    // On these pages the holiday value sits on the line before a bare 定休日 label;
                    // extractHoursFromBasicInfo reads it from there too. That is why the value is
                    // removed from the hours instead of being kept.
                    if (!slist.isEmpty()) {
                        slist.remove(slist.size() - 1);
                    }
                    break;
                }
                slist.add(s);
            } else {
                String s = (String) homedata.get(i);
                if (s.equals("営業時間")) {
                    check = true;
                }
            }
        }
        return (String) slist.stream().collect(Collectors.joining("\n"));
    }

    /**
     *
     * @param homedata 情報解析済のホームページデータ
     */
    private static String extractHoursFromBasicInfo(ArrayList homedata) {
        // Despite its role in getHolidayText, this collects closing-day text. Before a ■定休日
        // header, each bare 定休日 line contributes the line just above it. After the header, every
        // line is taken until one starts with 予算. The pieces are joined with newlines.
        ArrayList slist = new ArrayList();
        boolean check = false;
        for (int i = 0; i < homedata.size(); i++) {
            if (check) {
                String str = (String) homedata.get(i);
                if (str.startsWith("予算")) {
                    break;
                }
                slist.add((String) homedata.get(i));
            } else {
                String str = (String) homedata.get(i);
                // 定休日はひとつまえの文字列を追加
                if (isHolidaySectionHeader(str)) {
                    check = true;
                } else if (str.equals("定休日")) {
                    // i - 1 is never negative here when called from getHolidayText, because index
                    // 0 holds 店舗基本情報, not 定休日.
                    slist.add((String) homedata.get(i - 1));
                }
            }
        }
        return (String) slist.stream().collect(Collectors.joining("\n"));
    }

    /**
     * 定休日の文字列を取得する
     *  呼び出し元の文字列リストの最初の行が「店舗基本情報」の場合は定休日項目を加工して取得する
     *
     * @param strList 文字列リスト
     */
    public static String getHolidayText(ArrayList strList) {
        String retStr;
        // The list must not be empty, because get(0) throws otherwise. A first line of 店舗基本情報
        // marks the structured page layout; any other list is scanned for the lines following an
        // exact 定休日 line.
        if ("店舗基本情報".equals(strList.get(0))) {
            retStr = extractHoursFromBasicInfo(strList);
        } else {
            retStr = collectUntilKeyword(strList, "定休日");
        }
        // Last resort: the first line containing 定休日： with that label removed, or an empty string
        // if there is none.
        if (retStr.isEmpty()) {
            retStr = findLineContaining(strList, "定休日：");
        }
        return retStr;
    }

    /**
     * 文字列リストから電話番号に該当する文字列を全て抽出する
     * 文字列解析で電話番号の特定ができなかった場合の処理
     *
     * @param lstStr 文字列リスト
     * @return 重複していない電話番号らしき文字列リスト
     */
    public static ArrayList extractPhoneNumbers(ArrayList lstStr) {
        ArrayList phoneNumbers = new ArrayList();
        try {
            if ((lstStr != null) && (lstStr.size() > 0)) {
                // The pattern accepts a whole line only. That is either three or more
                // hyphen-separated digit groups with an optional "+digits-" prefix (03-1234-5678,
                // +81-3-1234-5678), or exactly four digits with an optional +. A run like
                // 0312345678 does not match.
                Pattern pattern = Pattern.compile("^(?:\\+?\\d+-)?\\d+(?:-\\d+){2}$|^\\+?\\d{4}$");
                for (Object line : lstStr) {
                    Matcher matcher = pattern.matcher((String)line);
                    if (matcher.find()) {
                        phoneNumbers.add(matcher.group(0)); // マッチした文字列を追加
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Duplicates are removed while keeping the first position of each number, so the list
        // stays in input order.
        return distinctList(phoneNumbers);  // 重複を削除
    }

    /**
     * 電話番号を見つけ返します。
     *  番号が見つからない場合、番号らしき文字列で最後に見つかったものを返します。
     *
     * @param lstStr
     */
    public static String getPhoneNumber(ArrayList lstStr) {
        // Keywords are tried in this order, and the first one whose value passes isPhoneNumber
        // wins. 電話番号 comes before 電話 so that a line such as 電話番号：03-… loses the whole label rather
        // than leaving 番号 in front of the number.
        String[] keywords = {
                "電話番号",
                "電話",
                "予約・ お問い合わせ",
                "お問い合わせ"
        };
        String numberStr;

        for (String kWord : keywords) {
            numberStr = findValueAfter(lstStr, kWord);
            if (isPhoneNumber(numberStr)) {
                return numberStr;
            }
        }
        // keywordsから確定できない場合は、電話番号らしき文字列の最後を返す
        ArrayList phones = extractPhoneNumbers(lstStr);
        // The fallback list keeps the input order, each number at its first place.
        return phones.size() > 0 ? (String)phones.get(phones.size() - 1) : "";
    }

    /**
     * 文字列に含まれるURLだけを抽出 (コマンドに渡す文字列の余分な文字列削除)
     */
    public static String extractUrl(String inputStr) {
        // Drops everything before the first "http" (case-sensitive). Text without it makes
        // substring(-1) throw.
        return inputStr.substring(inputStr.indexOf("http"));
    }

    public static String findUrl(ArrayList inputList) {
        String url = null;
        try {
            for (Object str : inputList) {
                String s = (String) str;
                s = s.trim();
                if (s.toLowerCase().contains("http://") || s.toLowerCase().contains("https://")) {
                    url = extractUrl(s);
                    break;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 営業時間の文字列を取得する
     *    文字列には 営業時間と無関係の文字が以降の項目が入っている場合があるので、前半のみ抽出
     *    見つからない場合は、「：」の後の文字列を取得
     *
     * @param strList 文字列リスト
     */
    public static String getBusinessHours(ArrayList strList) {
        String retStr;
        if ("店舗基本情報".equals(strList.get(0))) {
            // The same two-layout choice as getHolidayText: the structured page uses
            // extractHoursSection, and other pages take the lines after an exact 営業時間 line. The
            // list must be non-empty for get(0).
            retStr = extractHoursSection(strList);
        } else {
            retStr = collectUntilKeyword(strList, "営業時間");
        }
        if (retStr.isEmpty()) {
            // Fallback for one-line forms such as 営業時間：11:00-22:00, which findValueAfter reduces
            // to the text after the label.
            retStr = findValueAfter(strList, "営業時間：");
        }
        return retStr;
    }

    /**
     * 今日が国民の祝日か
     *
     * @param dayOffset 本日（0）を基準に相対的に変えてチェックする場合、振替（振り替え）の検証に使う
     */
    private static boolean isNationalHolidayOffset(int dayOffset) {
        // The table must stay in ascending date order, because the loop below stops at the first
        // entry later than the target day.
        String[] holidays = {"2024/4/29","2024/5/3","2024/5/4","2024/5/5","2024/5/6","2024/7/15","2024/8/11"
                ,"2024/8/12","2024/9/16","2024/9/22","2024/9/23","2024/10/14","2024/11/3","2024/11/4"
                ,"2024/11/23","2025/1/1","2025/1/13","2025/2/11","2025/2/23","2025/2/24","2025/3/20"
                ,"2025/4/29","2025/5/3","2025/5/4","2025/5/5","2025/5/6","2025/7/21"
                ,"2025/8/11","2025/9/15","2025/9/23","2025/10/13","2025/11/3","2025/11/23","2025/11/24"};

        // Today is formatted to yyyy/MM/dd and parsed back, giving local midnight. The table
        // entries go through the same parseDate, so equal days compare equal to the millisecond.
        // An offset of -1 moves back exactly 86,400,000 ms to test yesterday.
        String today = getToday();
        long daymsec = parseDate(today);
        daymsec += (dayOffset * 1000L * 60L * 60L * 24L);
        Date targetDate = new java.sql.Date(daymsec);
        boolean isHoliday = false;
        int len = holidays.length;
        for (int i = 0; i < len; i++) {
            String holiday = holidays[i];
            long holidayTime = ShopTextUtils.parseDate(holiday);
            Date holidayDate = new java.sql.Date(holidayTime);
            int ret = targetDate.compareTo(holidayDate);
            if (ret == 0) {
                isHoliday = true;
                break;
            } else if (ret < 0) {
                break;
            }
        }
        return isHoliday;
    }

    /**
     * ホームページデータ定休日節のヘッダーか
     *
     * @param inputStr
     */
    private static boolean isHolidaySectionHeader(String inputStr) {
        // Both marks must appear, as in a ■定休日 section heading. A bare 定休日 label does not count.
        return (inputStr.contains("■")) && (inputStr.contains("定休日"));
    }

    /**
     * 電話番号判定
     *  フォーマットがかわれば、正規表現を修正する
     *
     * @param text
     * @return true:電話番号 false:それ以外は電話番号と判定しない
     */
    public static boolean isPhoneNumber(String text) {
        if (!TextUtils.isEmpty(text)) {
            // Same pattern as extractPhoneNumbers, so a number found there also passes here. Null
            // or empty text is false.
            Pattern pattern = Pattern.compile("^(?:\\+?\\d+-)?\\d+(?:-\\d+){2}$|^\\+?\\d{4}$");
            Matcher matcher = pattern.matcher(text);
            return matcher.find();
        } else {
            return false;
        }
    }

    /**
     * カンマ区切り文字列作成
     *  空白要素は追加しない
     *
     * @param strArray
     */
    public static String joinWithComma(ArrayList strArray) {
        String retVal = "";
        // One element is returned as is. With more elements, appendCsvItem skips null and empty
        // entries, so [a, "", b] gives "a,b".
        switch (strArray.size()) {
            case 0:
                break;
            case 1:
                retVal = (String) strArray.get(0);
                break;
            default:
                StringBuilder sb = new StringBuilder();
                for (Object str : strArray) {
                    appendCsvItem(sb, (String) str);
                }
                retVal = sb.toString();
        }
        return retVal;
    }

    /**
     * String型配列を連結し１つの文字列にする
     *
     * @param strArray
     * @param separator
     */
    public static String joinWithSeparator(String[] strArray, String separator) {
        String retVal = "";
        // Example: {"a","b","c"} with "/" gives "a/b/c"; an empty array gives "".
        switch (strArray.length) {
            case 0:
                break;
            case 1:
                retVal = strArray[0];
                break;
            default:
                StringBuilder sb = new StringBuilder(strArray[0]);
                for (int ix = 1; ix < strArray.length; ix++) {
                    sb.append(separator).append(strArray[ix]);
                }
                retVal = sb.toString();
        }
        return retVal;
    }

    /**
     * Positive-button listener for showFileDialog: pressing OK only dismisses the dialog.
     */
    private static void onDialogNoOp(DialogInterface dialog, int which) {
        // 何もしない
    }

    /**
     * 文字列リストソート
     *
     * @param result_id
     * @param strList
     */
    public static void sortByOption(int result_id, ArrayList strList) {
        // Sorting uses each element's natural order, and descending is ascending followed by
        // reverse. An id not listed leaves the list untouched.
        switch (result_id) {
            case R.id.menuSortAscending:
            case R.id.mappref_sort_oldest:
            case R.id.menu_sort_alph:
                Collections.sort(strList);
                break;
            case R.id.menuSortDescending:
            case R.id.mappref_sort_latest:
                Collections.sort(strList);
                Collections.reverse(strList);
                break;
        }
    }

    /**
     * 曜日以外の日付関連語を除去し、曜日の範囲指定（火～金など）を展開する
     *
     * @param plane
     */
    private static String normalizeDayNames(String plane) {
        // Each removed word contains 日 or 月 (or both). Removing them stops, for example, 祝日 from
        // reading as Sunday or 毎月 from reading as Monday when isHolidayToday looks for today's
        // weekday kanji.
        final String[] signs = {"曜日", "毎月", "祭日", "祝日", "月末", "翌日", "営業日", "く日", "当日", "前日", "正月", "日間"};
        String targetStr = plane;

        for (String sign : signs) {
            targetStr = targetStr.replaceAll(sign, "");
        }
        StringBuilder sb = new StringBuilder(targetStr);
        // Only the first ～ is expanded. It must have a character before it (ix > 0), and the text
        // must be longer than three characters.
        int ix = sb.indexOf("～");
        if (0 < ix) {
            int len = sb.length();
            if ((3 < len)) {
                String bWord = sb.substring(ix - 1, ix);
                String week_kanji = "日月火水木金土";
                boolean bValid = week_kanji.contains(bWord);
                if (bValid) {
                    // If ～ is the last character, ix + 2 runs past the end and substring throws;
                    // isHolidayToday's catch then handles it.
                    String aWord = sb.substring(ix + 1, ix + 2);
                    boolean aValid = week_kanji.contains(aWord);
                    if (aValid) {
                        // 2回繰り返しにしないとエラー
                        week_kanji += (week_kanji);
                        // The doubled string makes ranges that wrap past Saturday work. For
                        // "金～月休": ix2 = 5, fword = 金土日月火水木金土, ix3 = 3 + 1 = 4, and s = 金土日月, which
                        // replaces the three characters 金～月 to give 金土日月休. For "火～金休" the result
                        // is 火水木金休.
                        int ix2 = week_kanji.indexOf(bWord);
                        String fword = week_kanji.substring(ix2);
                        int ix3 = fword.indexOf(aWord) + 1;
                        String s = fword.substring(0, ix3);
                        int rx1 = ix - 1;
                        int rx2 = ix + 2;
                        sb.replace(rx1, rx2, s);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * 文字列を正規表現で置換
     *
     * @param plane
     * @param search
     * @param replace
     */
    private static String regexReplace(String plane, String search, String replace) {
        // The result is an empty string both for null or empty input and when compiling or
        // replacing throws. DOTALL lets .*? span line breaks, which htmlToText needs for
        // multi-line script and style blocks.
        String output = "";
        if (!TextUtils.isEmpty(plane)) {
            try {
                Pattern p = Pattern.compile(search, Pattern.DOTALL);
                Matcher m = p.matcher(plane);
                output = m.replaceAll(replace);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return output;
    }

    /**
     * SetAutoSizeText  文字サイズ自動調整
     *
     * @param ctx
     * @param tv
     * @param tvHeight
     * @param myText
     */
    public static void setAutoSizeText(Context ctx, TextView tv, int tvHeight, String myText) {
        // The size is applied in pixels, matching the Paint measurements inside
        // computeFitTextSize.
        float txtSize = computeFitTextSize(ctx, tvHeight, myText);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
        tv.setText(myText);
    }

    /**
     *   曜日文字列の短縮(月火水木金 -> 月～金)
     *     連続した曜日でない場合はそのまま返す
     *
     * @param planeText
     */
    public static String compressDayRange(String planeText) {
        String otherWord = "";
        String dayLabel = "";
        String etcStr = planeText;

        // Only the part before the first space is tested as a day list; the rest, space included,
        // is appended back unchanged. For example, "月火水木金 11:00-22:00" becomes "月～金 11:00-22:00".
        if (etcStr.contains(" ")) {
            otherWord = etcStr.substring(etcStr.indexOf(" "));              // スペース以降の文字取得
            dayLabel = etcStr.substring(0, etcStr.indexOf(" "));
        }
        else {
            dayLabel = etcStr;
        }
        // Two or fewer characters are left alone, so "月火" stays as it is rather than becoming
        // "月～火".
        if (dayLabel.length() < 3) {
            return planeText;
        }

        for (int i1 = 0; i1 < (dayLabel.length() - 1); i1++) {
            // WEEKDAY_KANJI runs Monday to Sunday, so each character must be exactly one step
            // after the previous one there. Runs that wrap from Sunday to Monday, such as 土日月, are
            // returned unchanged.
            int ix1 = WEEKDAY_KANJI.indexOf(String.valueOf(dayLabel.charAt(i1)));
            ix1++;
            int ix2 = WEEKDAY_KANJI.indexOf(String.valueOf(dayLabel.charAt(i1 + 1)));
            if (ix1 != ix2) {
                return planeText;
            }
        }
        return dayLabel.charAt(0) + "～" + dayLabel.charAt(dayLabel.length() - 1) + otherWord;
    }

    /**
     * ファイルダイアログ表示
     *
     * @param act
     * @param fileDialogInfo
     */
    public static void showFileDialog(Context act, ImportResult fileDialogInfo) {
        // The body text comes from buildFileMessage, and the title comes from the import result.
        String strMsg = buildFileMessage(act, fileDialogInfo);

        ConfirmDialogFragment dialog = ConfirmDialogFragment.newAlert(fileDialogInfo.title, strMsg);
        dialog.setPositiveListener(ShopTextUtils::onDialogNoOp);

        // The context must be a FragmentActivity, because the cast throws otherwise; the dialog is
        // shown through its support fragment manager.
        FragmentActivity activity = (FragmentActivity)act;
        dialog.show(activity.getSupportFragmentManager(), "showfile_dialog");
    }

    /**
     * 半角文字列に変換
     *
     * @param str
     */
    public static String fullWidthToHalfWidth(String str) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(str)) {
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                // Full-width characters are mapped by their position in this string to the
                // half-width string below, so both strings must stay the same length and order.
                // For example, （０３）－１２３４ becomes (03)-1234. Null or empty input gives "".
                int ix = "０１２３４５６７８９．－：（）".indexOf(ch);

                if (0 <= ix) {
                    sb.append("0123456789.-:()".charAt(ix));
                } else {
                    sb.append(ch);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 数字文字→整数変換
     *
     * @param ch
     * @return 数値 変換できない場合は-1
     */
    private static int digitValue(char ch) {
        // 半角・全角
        char[] hankakuNum = new char[]{'0', '０'};
        // Half-width 0–9 and full-width ０–９ are each contiguous code-point runs, so subtracting
        // the run's first digit gives 0–9 exactly for characters in that run.
        for (int i = 0; i < 2; i++) {
            int n = ch - hankakuNum[i];
            if (n >= 0 && n <= 9) {
                return n;
            }
        }
        // 漢数字
        char[] kanjiNum = new char[]{'〇', '一', '二', '三', '四', '五', '六', '七', '八', '九'};
        // A kanji numeral's array index is its value; any other character gives -1.
        for (int j = 0; j < 10; j++) {
            if (kanjiNum[j] == ch) {
                return j;
            }
        }
        return -1;  // エラー返却
    }

    /**
     * 入力ダイアログ用のEditText を生成
     *
     * @param context
     */
    public static EditText newInputEditText(Context context) {
        EditText et = new EditText(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        // The padding is given in dp and converted to pixels; at density 2.0, 24 dp becomes 48 px.
        int lpx = (int) (24f * dm.density);
        int tpx = (int) (20f * dm.density);
        int rpx = (int) (24f * dm.density);
        int bpx = (int) (10f * dm.density);
        et.setPadding(lpx, tpx, rpx, bpx);
        return et;
    }

    /**
     * 住所文字列から〒と郵便番号を除去
     *
     * @param addrStr
     */
    public static String cleanAddress(String addrStr) {
        // Example: "〒123-4567 東京都千代田区…" becomes "東京都千代田区…". Only the first half-width NNN-NNNN run
        // is removed, and non-breaking spaces turn into ordinary spaces before the final trim.
        // Null or empty input gives "".
        String retStr = !TextUtils.isEmpty(addrStr) ? addrStr.replace("〒", "").trim() : "";
        retStr = retStr.replaceFirst("[0-9]{3}-[0-9]{4}", "");
        retStr = retStr.replace("\u00A0", " ").trim();

        return retStr;
    }

    // The geocoding service's URL (without the query); tests and the start point it at a stand-in.
    static String geocodeUrl = "https://maps.google.co.jp/maps/api/geocode/json";

    /**
     * データ取得できないこともある
     *
     * @param address
     */
    public static String geocodeAddress(String address)
    {
        String queryAddress = address.replace("'", "'");

        // The address is URL-encoded as UTF-8 and wrapped in single quotes in the address
        // parameter.
        try {
            //json形式の文字列を返す
            URL url = new URL(geocodeUrl + "?address='"
                + URLEncoder.encode(queryAddress, "UTF-8") + "'&sensor=false&key="
                    + "YOUR_API_KEY"
            );
            // A malformed URL or an encoding failure lands in the catch and gives "". Network
            // errors are caught inside readUrlContent, which returns whatever was read.
            return readUrlContent(url, "euc-jp");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 先頭の空白・コロンを1文字除去
     *
     * @param inputStr
     */
    private static String stripLeadingSeparator(String inputStr) {
        // The input must be non-empty, because charAt(0) throws otherwise; findValueAfter calls
        // this only when at least two characters remain. At most one half-width or full-width
        // space or colon is removed.
        if ((inputStr.charAt(0) == ' ') ||
            (inputStr.charAt(0) == ':') ||
            (inputStr.charAt(0) == '　') ||
            (inputStr.charAt(0) == '：'))
        {
            return inputStr.substring(1);
        }
        return inputStr;
    }

    /**
     * カーソル位置に文字列挿入
     *
     * @param editText
     * @param insertContent
     */
    public static void insertTextAtCursor(EditText editText, String insertContent)
    {
        int sx = editText.getSelectionStart();  // 選択
        int ex = editText.getSelectionEnd();
        Editable data = editText.getText();
        // min and max order the two ends, because the selection can run backwards. With no
        // selection, both are the cursor position and the text is inserted there.
        int sch = Math.min(sx, ex);
        int ech = Math.max(sx, ex);
        data.replace(sch, ech, insertContent);
    }

    /**
     * 配列内の重複文字要素を除去
     *
     * @param list
     */
    private static ArrayList distinctList(ArrayList list)
    {
        // The result is always a new list; empty input gives an empty list.
        ArrayList newList = new ArrayList();
        int len1 = list.size();
        if (len1 > 0) {
            // LinkedHashSet keeps the input order, each element at its first place.
            Set set = new LinkedHashSet(list);
            newList.addAll(set);
        }
        return newList;
    }

    /**
     * カンマ連結 既存文字列編集
     *
     * @param strLink
     * @param addStr
     */
    public static String appendWithComma(String strLink, String addStr) {
        // An empty addStr leaves strLink unchanged. For example, "a" plus "b" gives "a,b", and ""
        // plus "b" gives "b".
        if (!TextUtils.isEmpty(addStr)) {
            StringBuilder sb = new StringBuilder(strLink);
            appendCsvItem(sb, addStr);
            strLink = sb.toString();
        }
        return strLink;
    }

    /**
     * StringBuilderにカンマ区切りで文字列追加
     *  (一覧文字エリアのカンマ区切り文字列に項目追加する等)
     *
     * @param sb
     * @param str
     */
    public static void appendCsvItem(StringBuilder sb, String str) {
        // A comma is written only when the builder already holds text, so the first item gets no
        // leading comma and empty items add nothing.
        if (!TextUtils.isEmpty(str)) {
            if (!TextUtils.isEmpty(sb)) {
                sb.append(",");
            }
            sb.append(str);
        }
    }

    /**
     * ＜写真圧縮＞バイト配列作成
     *
     * @param bmicon
     */
    public static byte[] compressBitmap(Bitmap bmicon) {
        byte[] photoByte = null;
        try {
            if (bmicon != null) {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                int imageByte = bmicon.getByteCount();
                // getByteCount is the uncompressed pixel size, e.g. 640,000 bytes for a 400×400
                // ARGB_8888 bitmap. Above 500,000 bytes the JPEG quality drops from 100 to 90. A
                // null bitmap gives null.
                int quality = (500000 < imageByte) ? 90 : 100;
                bmicon.compress(Bitmap.CompressFormat.JPEG, quality, bao);
                photoByte = bao.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photoByte;
    }

    /**
     * 本日の定休日判定
     *
     * @param holiday_text
     */
    public static boolean isHolidayToday(String holiday_text) {
        boolean isholiday = false;
        try {
            // Empty text and texts saying no fixed or irregular closing days (無休, 不定休) are never a
            // holiday.
            if (TextUtils.isEmpty(holiday_text) ||
                    (holiday_text.contains("無休")) || (holiday_text.contains("不定休"))) {
                return false;
            }
            Calendar cal = ShopTextUtils.now();
            int dayOfMonth = cal.get(Calendar.DATE);
            // 曜日番号取得
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK is 1 for Sunday, so the index selects from a Sunday-first string; this
            // differs from the Monday-first WEEKDAY_KANJI.
            int weekdayIndex = dayOfWeek - 1;
            char today = "日月火水木金土".charAt(weekdayIndex);
            // The weekday test runs on the cleaned text, so 月曜日 matches Monday through 月, while 毎月
            // or 祝日 do not count as weekdays.
            String simpleString = normalizeDayNames(holiday_text);  // 曜日以外の日付関連語を除去
            isholiday = simpleString.contains(String.valueOf(today));
            if (isholiday) {
                // 第○曜日の指定
                int ix = holiday_text.indexOf("第");
                if (0 <= ix) {
                    // The loop walks from the first 第, reading a week number one character ahead.
                    // For example, "第2・第4水曜日" on the fourth Wednesday fails at 2 and then succeeds
                    // at 4. On the third Wednesday it fails at 4, then stops at 水 with isholiday
                    // false. If the text ends before a weekday or a match, charAt throws and the
                    // catch returns the value isholiday held at that point.
                    while (true) {
                        char ch1 = holiday_text.charAt(ix + 1);
                        int dd1 = digitValue(ch1);
                        if (0 <= dd1) {
                            boolean bNumCheck = (cal.get(Calendar.DAY_OF_WEEK_IN_MONTH) == dd1);
                            isholiday = bNumCheck;
                            if (bNumCheck) {
                                break;
                            }
                        }
                        char ch2 = holiday_text.charAt(ix + 2);
                        int dd2 = "日月火水木金土".indexOf(ch2);
                        if (0 <= dd2) {
                            break;
                        }
                        ix++;
                    }
                    // If the weekday after the 第N clause is not today, today's weekday came from
                    // elsewhere in the text, so the day counts as closed. For example, "第3月曜・日曜"
                    // read on a Sunday gives true.
                    char dayWk = holiday_text.charAt(ix + 2);
                    if (today != dayWk) {
                        isholiday = true;
                    }
                }
            } else {
                // When today's weekday is absent, dates of the month are read instead. Digits
                // (half-width, full-width or kanji) build a number that a following 日 closes if it
                // is between 1 and 31, so "毎月15日" yields 15. After 第, digits are ignored until the
                // next 日, so the N in 第N is never taken as a date.
                ArrayList dayList = new ArrayList();
                int day = 0;
                boolean readsDigits = true;

                for (int i1 = 0; i1 < holiday_text.length(); i1++) {
                    int digit = digitValue(holiday_text.charAt(i1));
                    if (readsDigits && (0 <= digit)) {
                        day = (day * 10) + digit;
                    } else {
                        if ('第' == holiday_text.charAt(i1)) {
                            readsDigits = false;
                        } else if ('日' == holiday_text.charAt(i1)) {
                            if ((0 < day) && (day <= 31)) {
                                dayList.add(day);
                            }
                            readsDigits = true;
                        }
                        day = 0;
                    }
                }
                if (0 < dayList.size()) {
                    for (Object o : dayList) {
                        int dd = (Integer) o;
                        if ((dd == dayOfMonth)) {
                            isholiday = true;
                            break;
                        }
                    }
                }
            }
            // The national-holiday rule is applied after the weekday and date checks and overrides
            // them.
            if (holiday_text.contains("祝")) {
                boolean todayIsHoliday = ShopTextUtils.isNationalHolidayOffset(0);   // 今日が祝日
                if (todayIsHoliday) {
                    // On a national holiday the shop counts as closed unless the text says it
                    // opens (営業); the word 臨時営業 alone does not count as opening.
                    boolean opensOnHoliday = (holiday_text.contains("営業")) && (!holiday_text.contains("臨時営業"));
                    isholiday = !opensOnHoliday;
                } else {
                    boolean yesterdayWasHoliday = ShopTextUtils.isNationalHolidayOffset(-1); // 昨日が祝日
                    if (yesterdayWasHoliday) {
                        // On a Sunday the previous weekday is Saturday; otherwise it is the
                        // character one before today's in the Sunday-first string. For example,
                        // Tuesday (DAY_OF_WEEK 3) gives 月, so "月曜休み、祝日の場合翌日休" closes the Tuesday
                        // after a Monday holiday.
                        String yesterdayWk = (0 == weekdayIndex) ? "土" : String.valueOf("日月火水木金土".charAt(dayOfWeek - 2));
                        boolean closedAfterHoliday = holiday_text.contains("翌日休") && simpleString.contains(yesterdayWk);
                        if (closedAfterHoliday) {
                            isholiday = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception leaves the method returning whatever isholiday held when it was
            // thrown.
            e.printStackTrace();
        }
        return isholiday;
    }

    /**
     * 座標値が有効かチェック
     * <p>
     * 店舗一覧読み込み時の緯度(inpLat),経度(inpLng)の整合性チェック用
     * <p>
     *
     * @param inpLat
     * @param inpLng
     */
    public static boolean isValidCoordinate(double inpLat, double inpLng) {
        return (0.0 != inpLat) && (10000.0 != inpLat);
    }

    /**
     * CSV出力用に文字列をコーテーション
     *
     * @param origin
     */
    public static String quoteCsvField(String origin) {
        String retStr = origin;
        // Only values containing a comma are quoted, their quotes doubled. Newlines become spaces
        // either way.
        if (retStr.contains(",")) {
            // Example: a,"b" becomes "a,""b""" — the value is wrapped in quotes and each inner
            // quote is doubled.
            retStr = String.format("\"%s\"", retStr.replace("\"", "\"\""));
        }
        retStr = retStr.replaceAll("\n", " ");
        return retStr;
    }

    /**
     * 本日文字列作成
     */
    private static String getToday() {
        // Uses the default time zone, as parseDate does, so the two agree on what day it is.
        return formatDate(System.currentTimeMillis(), "yyyy/MM/dd");  // 本日文字列取得
    }

    /**
     * タイムスタンプ
     *
     * @return YYMMDDhhmmss
     */
    public static String getTimestampCode() {
        // Produces twelve characters; formatTimestamp reads back the first ten.
        return formatDate(System.currentTimeMillis(), "yyMMddHHmmss");
    }

    /**
     * リンク先パス取得
     *
     * @param context
     * @param uri
     */
    public static String getFilePath(Context context, Uri uri) {
        Cursor cursor = null;
        String path;
        try {
            // The path is read from the media DATA column. If the resolver returns no cursor, the
            // URI's own path is used instead.
            String[] proj = { MediaStore.Files.FileColumns.DATA };
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                // If the cursor has no rows, moveToFirst fails, getString throws, and the catch
                // makes the result null. The cursor is closed in every case.
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            } else {
                path = uri.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * HTMLからタグを除去してテキスト化
     *
     * @param htmlData
     */
    public static String htmlToText(String htmlData)
    {
        String strTmp = htmlData;

        // The order of steps matters: script and style blocks go first, so their code is not left
        // behind as text when tags are stripped. br, closing p and closing div become newlines
        // before the generic tag strip, so block boundaries survive as line breaks.
        strTmp = ShopTextUtils.regexReplace(strTmp, "(?i)<script.*?</script>", "");
        strTmp = ShopTextUtils.regexReplace(strTmp, "(?i)<style.*?</style>", "");
        strTmp = ShopTextUtils.regexReplace(strTmp, "(?i)<br.*?>", "\n");
        strTmp = ShopTextUtils.regexReplace(strTmp, "(?i)</p>", "\n");
        strTmp = ShopTextUtils.regexReplace(strTmp, "(?i)</div>", "\n");
        strTmp = ShopTextUtils.regexReplace(strTmp, "<[^>]*?>", "");
        ArrayList strArray = ShopTextUtils.splitToTokens(strTmp);

        StringBuilder sb = new StringBuilder();
        for (Object str : strArray) {
            // Only &nbsp; is decoded. Each kept line ends with a newline, and null or empty input
            // gives "".
            String sx = ((String) str).replace("&nbsp;", " ");
            sb.append(sx);
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * URLからAMPページ部分を削除
     *
     * @param urlOrg
     */
    public static String stripAmpSuffix(String urlOrg) {
        int ix = urlOrg.indexOf("top_amp");
        // A match at position 0 is left alone, because only ix > 0 cuts. Otherwise everything from
        // top_amp on is removed.
        if (0 < ix) {
            return urlOrg.substring(0, ix);
        }
        return urlOrg;
    }

    /**
     * 住所らしき文字列を返却
     *
     * @param linkStrList 文字列リスト
     */
    public static ArrayList extractAddresses(ArrayList linkStrList) {
        ArrayList newAddrLst = new ArrayList();
        final String[] city = {"市", "区", "町", "村", "郡"};

        try {
            if ((linkStrList != null) && (linkStrList.size() > 0)) {
                for (Object linkObj : linkStrList) {
                    String strLink = (String) linkObj;
                    String strLink_ = cleanAddress(strLink);
                    // The three-character prefix must appear in the prefecture list string; for
                    // example, 神奈川県 gives 神奈川 and 東京都 gives 東京都.
                    if (strLink_.length() < 3)
                        continue;
                    // 都道府県から始まる文字列のみ対象
                    String prefix = strLink_.substring(0, 3);
                    boolean isPrefecture = ("青森県岩手県宮城県秋田県山形県福島県茨城県栃木県群馬県埼玉県千葉県東京都神奈川県新潟県富山県石川県福井県山梨県長野県岐阜県静岡県愛知県三重県滋賀県京都府大阪府兵庫県奈良県和歌山県鳥取県島根県岡山県広島県山口県徳島県香川県愛媛県高知県福岡県佐賀県長崎県熊本県大分県宮崎県鹿児島県沖縄県").contains(prefix);
                    if (!isPrefecture)
                        continue;
                    for (String suffix : city) {
                        // A line is taken as an address when it also holds one of the municipality
                        // marks and is shorter than 50 characters; the label 住所 is removed from
                        // it.
                        if (strLink_.contains(suffix) && (strLink_.length() < 50)) {
                            if (strLink_.contains("住所")) {
                                strLink_ = strLink_.replace("住所", "");
                            }
                            newAddrLst.add(strLink_);
                            break;
                        }
                    }
                }
                // Only when no prefecture-led line qualified is the list scanned again, this time
                // without the prefecture requirement.
                if (newAddrLst.size() == 0) {
                    // 都道府県から始まらない場合
                    for (Object linkObj : linkStrList) {
                        String strLink0 = cleanAddress((String) linkObj);
                        for (String suffix : city) {
                            if (strLink0.contains(suffix) && (strLink0.length() < 50) ) {
                                if (strLink0.contains("住所")) {
                                    strLink0 = strLink0.replace("住所", "");
                                }
                                newAddrLst.add(strLink0);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Deduplication keeps the input order.
        return distinctList(newAddrLst);
    }

    /**
     * 住所１件目返却
     *
     * @param linkStrList
     */
    public static String extractFirstAddress(ArrayList linkStrList) {
        // 常にリストの１件目を返す
        ArrayList addresses = extractAddresses(linkStrList);
        // Deduplication keeps the input order, so this is the first matching line.
        return addresses.size() > 0 ? (String) addresses.get(0) : "";
    }

    public static Calendar now() {
        // Returns a new Calendar for the current moment in the default time zone; isHolidayToday
        // reads today's date and weekday through it.
        return Calendar.getInstance();
    }

    /**
     * 一致する文字列から指定文字列を除去
     *
     * @param strLst
     * @param kWord
     */
    public static String findLineContaining(ArrayList strLst, String kWord) {
        String resultStr = "";
        for (Object str : strLst) {
            if (((String) str).contains(kWord)) {
                // Only the first line that contains the keyword is used, and every occurrence of
                // the keyword is removed from it. For example, 定休日：月曜 with 定休日： gives 月曜.
                resultStr = ((String) str).replace(kWord, "");
                break;
            }
        }
        return resultStr;
    }

    /**
     * 指定キーワードに対応する文字列を取得
     *
     * @param strLst
     * @param kWord
     */
    public static String findValueAfter(ArrayList strLst, String kWord) {
        int len1 = strLst.size();
        for (int ix1 = 0; ix1 < len1; ix1++) {
            if (((String)strLst.get(ix1)).startsWith(kWord)) {
                // An exact keyword line means the value is on the next line; an exact last line
                // has none and gives an empty remainder below.
                if (((String)strLst.get(ix1)).equals(kWord) && (ix1 < (len1 - 1))) {
                    return (String)strLst.get(ix1 + 1);
                }
                else {
                    // replace removes every occurrence of the keyword, not just the prefix. A
                    // remainder of one character or less (e.g. just "：") is skipped and the search
                    // moves on to later lines.
                    String retStr = ((String)strLst.get(ix1)).replace(kWord, "");
                    int len2 = retStr.length();
                    if (1 < len2) {
                        return stripLeadingSeparator(retStr);
                    }
                }
            }
        }
        return "";
    }

    /**
     * 来訪日表示 年/月/日　時:分
     *
     * @param visitDate 「yymmddhhmm」形式
     * @return yyyy/MM/dd HH:mm
     */
    public static String formatTimestamp(String visitDate) {
        // Expects at least ten characters in the yyMMddHHmm layout that getTimestampCode starts
        // with; shorter text throws. The year is always prefixed with 20.
        return "20" + visitDate.subSequence(0,  2) + "/" +
                               visitDate.subSequence(2,  4) + "/" +
                               visitDate.subSequence(4,  6) + " " +
                               visitDate.subSequence(6,  8) + ":" +
                               visitDate.subSequence(8, 10);
    }

    /**
     * 日時ミリ秒を曜日付きyyyy/MM/dd (曜日漢字１文字)形式で出力
     *
     * @param day
     */
    static public String formatDateWithWeekday(long day) {
        Date date = new java.sql.Date(day);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_WEEK starts at 1 for Sunday, matching the Sunday-first kanji string. For example,
        // a Wednesday in the default time zone prints as yyyy/MM/dd (水).
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int weekdayIndex = dayOfWeek - 1;
        String weekdayKanji = String.valueOf("日月火水木金土".charAt(weekdayIndex));
        return ShopTextUtils.formatDate(day, "yyyy/MM/dd") + " (" + weekdayKanji + ")";
    }

    /**
     * 日付形式変換
     *
     * @param day
     */
    static private String formatDate(long day, String dayFormat) {
        java.sql.Date date = new java.sql.Date(day);
        // A new formatter is created on each call, so the method keeps no shared formatter state.
        SimpleDateFormat format = new SimpleDateFormat(dayFormat, Locale.JAPAN);
        return format.format(date);
    }

    /**
     * 結果メッセージ作成
     *  @param context
     * @param fileDialogInfo
     */
    public static String buildFileMessage(Context context, ImportResult fileDialogInfo)
    {
        StringBuilder sbAddMsg = new StringBuilder();
        // Counts are reported only when something was read (totalCount > 0) and addedCount is not
        // negative; otherwise the skip message is shown instead. Equal counts use the plain result
        // text, and differing counts use the text that includes both numbers.
        if ((0 < fileDialogInfo.totalCount) && (0 <= fileDialogInfo.addedCount)) {
            if (fileDialogInfo.addedCount == fileDialogInfo.totalCount) {
                String addMsg = context.getString(R.string.label_append_result, fileDialogInfo.totalCount);
                sbAddMsg.append(addMsg);
            }
            else {
                String addMsg = context.getString(R.string.label_duplicate_result, fileDialogInfo.totalCount, fileDialogInfo.addedCount);
                sbAddMsg.append(addMsg);
            }
            // Group names are listed only when duplicateCount is positive, each part separated by
            // the platform line separator.
            if (0 < fileDialogInfo.duplicateCount) {
                sbAddMsg.append(LINE_SEPARATOR)
                        .append(context.getString(R.string.label_same_group_title, fileDialogInfo.duplicateCount))
                        .append(LINE_SEPARATOR)
                        .append(fileDialogInfo.sameGroupNames);
            }
        } else {
            String errMsg = context.getString(R.string.label_skip_restore);
            sbAddMsg.append(errMsg);
        }
        // Final layout: the importer's message, then the same-name list, then the count text, with
        // a blank line between the non-empty parts.
        StringBuilder sbMsg = new StringBuilder();
        if (!TextUtils.isEmpty(fileDialogInfo.message)) {
            sbMsg.append(fileDialogInfo.message);
        }
        if (!TextUtils.isEmpty(fileDialogInfo.sameNames)) {
            if (!TextUtils.isEmpty(sbMsg.toString())) {
                sbMsg.append(LINE_SEPARATOR).append(LINE_SEPARATOR);
            }
            sbMsg.append(context.getString(R.string.label_same_name_title));
            sbMsg.append(fileDialogInfo.sameNames);
        }
        if (!TextUtils.isEmpty(sbMsg.toString())) {
            sbMsg.append(LINE_SEPARATOR).append(LINE_SEPARATOR);
        }
        sbMsg.append(sbAddMsg);
        return sbMsg.toString();
    }

    /**
     * テキストサイズ調整
     *
     * @param context
     * @param maxWidth
     * @param str
     */
    private static float computeFitTextSize(Context context, int maxWidth, String str) {
        // Spaces and hyphens are measured as @, a wider glyph, which makes the fitted size err on
        // the small side.
        if (str.contains(" ") || str.contains("-")) {
            str = str.replace(" ", "@").replace("-", "@");
        }
        Paint pt = new Paint();
        TextView ref = new TextView(context, null, android.R.attr.textAppearanceLarge);
        float textSize = ref.getTextSize();
        pt.setTextSize(textSize);
        float textWidth = pt.measureText(str);
        boolean isShrunk = false;
        // Starting from the large text appearance size, the size drops by one pixel until the text
        // fits. The search stops when it reaches 10 px, and that floor, or any size already at or
        // below 10, is returned as is.
        while (maxWidth < textWidth) {
            if (10 >= textSize) {
                // 最小サイズに達した場合は補正しない
                isShrunk = false;
                break;
            }
            textSize--;
            pt.setTextSize(textSize);
            textWidth = pt.measureText(str);
            isShrunk = true;
        }
        float retSize;
        if (isShrunk) {
            // A size reached by shrinking gets one pixel of extra margin. For example, if 18 px is
            // the first size that fits, 17 is returned.
            retSize = textSize - 1;
        } else {
            retSize = textSize;
        }
        return retSize;
    }

    /**
     * URLの内容を読み取り
     *
     * @param url
     */
    public static String readUrlContent(URL url, String charset) {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
            // Lines are joined without separators, so the returned text has no line breaks.
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }
            reader.close();
        } catch (IOException e) {
            // On an I/O failure, whatever was read so far (possibly nothing) is returned. The
            // connection is disconnected in every case.
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return sb.toString();
    }

    /**
     * 基準文字列から次の項目の文字列までを取得
     *
     * @param strList
     * @param criterionStr
     */
    private static String collectUntilKeyword(ArrayList strList, String criterionStr)
    {
        // Collection stops at the first later line containing any of these words, so a value line
        // that happens to contain one, such as 予約可, ends the result early.
        final String[] stopWords = {"住所", "電話", "TEL", "tel", "営業時間", "定休日", "URL", "平均", "店舗情報",
                "席", "駐車場", "ジャンル", "点数", "アクセス", "予算", "カード", "お店", "送る", "予約",
                "直接", "基本情報", "備考", "新型コロナ", "日曜営業", "もっとみる", "お席"};

        boolean isCriteria = false;
        StringBuilder result = new StringBuilder();

        for (Object str : strList) {
            if (isCriteria) {
                for (String sWord : stopWords) {
                    if (((String) str).contains(sWord)) {
                        String returnStr = result.toString();
                        // Every collected line ends with \n, so cutting the last character removes
                        // only the final newline. For example, [営業時間, 11:00～14:00, 17:00～22:00,
                        // 定休日] with 営業時間 gives "11:00～14:00\n17:00～22:00".
                        return (0 < returnStr.length()) ? returnStr.substring(0, returnStr.length() - 1) : returnStr;
                    }
                }
                result.append((String)str);
                result.append("\n");  // 最終の\nは後でカット
            } else {
                // The start line must equal the criterion exactly and is itself not collected; if
                // it never appears, the result is "".
                if (((String) str).equals(criterionStr)) {
                    isCriteria = true;
                }
            }
        }
        String returnStr = result.toString();
        return (0 < returnStr.length()) ? returnStr.substring(0, returnStr.length() - 1) : returnStr;
    }
}
