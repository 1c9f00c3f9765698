/*
 * Edits one shop record in a form and saves it through ShopDatabase. The form is filled from an
 * existing row, from intent extras carrying a web page's name, address and hours, or from a
 * fetched page. Page text is split into tokens held in webTexts; fillFormFromSearch and ParsedShop
 * pull fields out of those tokens, and the suggestion buttons offer more candidates from the same
 * tokens. Child activities for links, categories and groups report back through onActivityResult,
 * and each confirmation dialog sends its positive answer to handleDialogResult with its dialog id.
 * Saving checks for duplicates first, may then store map coordinates keyed by the address, and
 * finishes with the row id as the result.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jsoup.nodes.Document;

public class InputActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Dialog ids passed to showConfirmDialog; the positive button hands the same id to
     * handleDialogResult, which picks the follow-up action from it.
     */
    private final int dialogExit = 1;
    private final int dialogDuplicateName = 2;
    private final int dialogReplaceText = 6;
    private final int dialogReplaceUrl = 7;
    private final int dialogGroupConfirm = 8;
    private final int modeNone = 0;
    private final int modeWeb = 1;
    private final int modeSearch = 2;
    private MiseApp app;
    private SharedPreferences prefs;
    private LinearLayout rootLayout;
    private Button groupButton;
    private Button category1Button;
    private Button category2Button;
    private Button category3Button;
    private Button nameSuggestButton;
    private Button webButton;
    private Button addressSuggestButton;
    private Button telSuggestButton;
    private Button hoursSuggestButton;
    private Button holidaySuggestButton;
    private Button mapButton;
    private EditText groupEdit;
    private EditText wideAreaEdit;
    private EditText localAreaEdit;
    private EditText streetEdit;
    private EditText nameEdit;
    private EditText addressEdit;
    private EditText telEdit;
    private EditText hoursEdit;
    private EditText holidayEdit;
    private EditText coordsEdit;
    private TableRow optionalRow;
    /**
     * -1 marks a record that has no database row yet; resetShop restores it and saveShop
     * overwrites it with the id that dao.saveShop returns.
     */
    private long rowId = -1;
    /**
     * Record being edited, as loaded or last built from the form; confirmExit compares the form
     * against it to decide whether leaving needs a confirmation.
     */
    private ShopDatabase.ShopRecord shop;
    private ShopDatabase dao;
    /**
     * Web links in tag-string form, read through WebItemList and saved as the record's dining field.
     */
    private String tabeInfo = null;
    private String pageUrl;
    /**
     * Tokens of the most recently loaded page or pasted text; the suggestion buttons and
     * ParsedShop read from them, and fillFormFromSearch replaces them with tokens of the cleaned
     * text.
     */
    private ArrayList webTexts = null;
    /**
     * One flag per item of the open multi-choice dialog, set by setCheckedItem and read by
     * applyCheckedItems; showMultiChoice makes a new array for each dialog so the indexes match
     * its items.
     */
    private boolean[] checked = null;
    /**
     * Options of the open single-choice dialog or of the category picker; applyChoice reads
     * choices[which], so it must still hold the list that was shown.
     */
    private String[] choices;
    /**
     * Read from preference "76" in onCreate; when false the coordinates row is hidden and saveShop
     * skips the coordinate prompts.
     */
    private boolean coordsEnabled = false;

    private void showSnackbar() {
        Snackbar.make(rootLayout, R.string.message_input_error, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Every dialog id except the two load ids gets an empty title; the load ids share one title
     * and message and differ only in what handleDialogResult does afterwards.
     */
    private void showConfirmDialog(int dialogId) {
        String msg = "";
        String title = "";
        switch (dialogId) {
            case dialogExit:
                msg = getString(R.string.message_save_confirm);
                break;
            case dialogDuplicateName:
                msg = getString(R.string.message_duplicate);
                break;
            case dialogReplaceText:
            case dialogReplaceUrl:
                title = getString(R.string.dialog_title_load);
                msg = getString(R.string.dialog_msg_load);
                break;
            case dialogGroupConfirm:
                msg = getString(R.string.message_group_confirm);
                break;
        }
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newWithCheckbox(title, msg, false);
        // Only the positive button is wired, so dismissing or declining leaves the form and the
        // record as they are.
        dialog.setPositiveListener((d, which) -> handleDialogResult(dialogId, d, which));
        dialog.show(getSupportFragmentManager(), "dialog_fragment");
    }

    /**
     * Writes only when the new value is non-empty and differs from the current text, so a missing
     * value never clears a field the user already filled.
     */
    private void setTextIfChanged(EditText editor, String newValue) {
        String currentValue = editor.getText().toString();
        if (!TextUtils.isEmpty(newValue)
                && (TextUtils.isEmpty(currentValue) || !currentValue.equals(newValue))) {
            editor.setText(newValue);
        }
    }

    /**
     * The marker is used inside a regex, and each whole line holding it is removed with its
     * newline, the first line and a last line without a newline too.
     */
    private String removeLinesContaining(String text, String marker) {
        // Each pass of replaceAll removes every line holding the marker, so the loop normally ends
        // after one pass; it goes on only while the text still contains the marker.
        while (text.contains(marker)) {
            text = text.replaceAll("(?m)^.*" + marker + ".*\n?", "");
        }
        return text;
    }

    /**
     * Expects "lat,lng" and parses the first two comma-separated parts; Double.parseDouble ignores
     * the surrounding spaces, so "35.68, 139.76" as written by populateForm gives (35.68, 139.76).
     * Missing comma, empty text or a number format error all yield null.
     */
    private LatLng parseLatLng(String text) {
        LatLng coords = null;
        try {
            if (!TextUtils.isEmpty(text) && text.contains(",")) {
                String[] parts = text.split(",");
                coords = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return coords;
    }

    /**
     * The place is keyed by the saved record's address; when the coordinates text does not parse,
     * the GeoPlace is stored with whatever latitude and longitude its constructor gives.
     */
    private void saveCoords() {
        ShopDatabase.GeoPlace place = new ShopDatabase.GeoPlace(shop.address);
        LatLng coords = parseLatLng(coordsEdit.getText().toString());
        if (coords != null) {
            place.latitude = coords.latitude;
            place.longitude = coords.longitude;
        }
        dao.saveMapPlace(place);
    }

    /**
     * Two cases by the "24" extra: without a URL the extras name a row to edit, and a missing row
     * becomes a new record prefilled from the extras; with a URL a new record is built from page
     * data and the page itself is fetched.
     */
    private void loadFromBundle(Bundle bundle) {
        String url = bundle.getString("24");
        if (TextUtils.isEmpty(url)) {
            // findShop returning null means the row id did not match a record, so a new record is
            // started with the passed name, tel, address, hours and holiday instead.
            rowId = bundle.getLong("rowid");
            shop = dao.findShop(rowId);
            if (shop == null) {
                resetShop();
                shop.name = bundle.getString("25", "");
                shop.tel = bundle.getString("tel", "");
                shop.address = bundle.getString("addless", "");
                shop.businessHours = bundle.getString("eigyo", "");
                shop.holiday = bundle.getString("teikyu", "");
            }
            return;
        }
        resetShop();
        // parseWebName splits the page title into name, local area and genre; area and genre are
        // only taken when the fresh record has none.
        ShopDatabase.ShopRecord parsed = parseWebName(bundle.getString("25"));
        shop.name = parsed.name;
        if (TextUtils.isEmpty(shop.placeLocal) && !TextUtils.isEmpty(parsed.placeLocal)) {
            shop.placeLocal = parsed.placeLocal;
        }
        if (TextUtils.isEmpty(shop.genre) && !TextUtils.isEmpty(parsed.genre)) {
            shop.genre = parsed.genre;
        }
        shop.address = ShopTextUtils.cleanAddress(bundle.getString("addless"));
        // Wide area always comes from the address split; local area is taken from it only when the
        // title gave none, e.g. "大阪府大阪市北区梅田1" gives wide "大阪府" and local "大阪市".
        String[] place = splitAddressParts(shop.address);
        shop.placeWide = place[0];
        if (shop.placeLocal.isEmpty()) {
            shop.placeLocal = place[1];
        }
        String work = bundle.getString("tel");
        if (!TextUtils.isEmpty(work)) {
            shop.tel = work;
        }
        work = cleanHours(bundle.getString("eigyo"));
        if (!TextUtils.isEmpty(work)) {
            shop.businessHours = work;
        }
        work = bundle.getString("teikyu");
        if (!TextUtils.isEmpty(work)) {
            shop.holiday = work;
        }
        if (!TextUtils.isEmpty(url)) {
            // The page URL becomes the record's only link, stored in tag-string form together with
            // the shop name.
            WebItem tag = new WebItem(shop.name, url);
            shop.dining = tag.toTagString();
        }
        work = bundle.getString("31");
        if (!TextUtils.isEmpty(work)) {
            webTexts = ShopTextUtils.splitToTokens(work);
        }
        if (!TextUtils.isEmpty(url)) {
            WebAnalyze.WebSourceType type = detectSiteType(url);
            // For the TABE type the query string is cut before fetching, so "…/123/?tb=x" is
            // fetched as "…/123/".
            if (type == WebAnalyze.WebSourceType.TABE && url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            fetchPageAndParse(type, url);
        }
    }

    /**
     * Compares with a record built without placeholders; equal content closes at once, otherwise
     * the user is asked before the edits are thrown away.
     */
    private void confirmExit() {
        if (shop.isSameContent(buildShopFromForm(false))) {
            finish();
        } else {
            showConfirmDialog(dialogExit);
        }
    }

    /**
     * Turns the stored placeholder for an empty area or genre back into an empty field;
     * placeholderIfEmpty is the inverse used when saving.
     */
    private String blankIfPlaceholder(String value) {
        if (TextUtils.isEmpty(value) || value.equals(getString(R.string.blank))) {
            return "";
        }
        return value;
    }

    /**
     * Only with insert true, as when saving, does an empty value become the placeholder string;
     * comparisons for exit pass false and keep the empty text.
     */
    private String placeholderIfEmpty(boolean insert, String value) {
        if (insert && TextUtils.isEmpty(value)) {
            return getString(R.string.blank);
        }
        return value;
    }

    /**
     * For premium users the listed lunch and Sunday phrases and blank lines are removed; then one
     * trailing newline is dropped, so "11:00-22:00\n" becomes "11:00-22:00". Null or empty input
     * is returned unchanged.
     */
    private String cleanHours(String hours) {
        if (!TextUtils.isEmpty(hours)) {
            String[] strip = {"ランチ営業、日曜営業", "ランチ営業", "日曜営業", "\n\n"};
            if (app.isPremium()) {
                for (String s : strip) {
                    if (hours.contains(s)) {
                        hours = hours.replace(s, "");
                    }
                }
            }
            int len = hours.length();
            if (0 <= len - 1 && hours.substring(len - 1).equals("\n")) {
                hours = hours.substring(0, len - 1);
            }
        }
        return hours;
    }

    private void showErrorDialog() {
        ConfirmDialogFragment.newAlert(getString(R.string.mode_write), getString(R.string.message_get_error))
                .show(getSupportFragmentManager(), "dialog_fragment");
    }

    /**
     * A row id of -1 from dao.saveShop is treated as a failed save and only shows a message; every
     * other path ends in finishWithResult, either directly or from a dialog button.
     */
    private void saveShop() {
        rowId = dao.saveShop(shop);
        if (rowId != -1) {
            LatLng coords = parseLatLng(coordsEdit.getText().toString());
            // With coordinates enabled: no stored place for the address means the place is saved
            // now; a stored place that differs from the entered one prompts, except when the entry
            // is exactly 0.0, 0.0, which finishes without touching the stored place.
            if (coordsEnabled) {
                ShopDatabase.GeoPlace place = dao.findMapPlace(shop.address);
                if (place == null) {
                    saveCoords();
                    finishWithResult(rowId);
                } else {
                    if (coords != null) {
                        // Exact double comparison, so re-saving the text written by populateForm
                        // matches and finishes without a prompt.
                        if (place.latitude != coords.latitude || place.longitude != coords.longitude) {
                            if (0.0 == coords.latitude && 0.0 == coords.longitude) {
                                finishWithResult(rowId);
                            } else {
                                String msg = getString(R.string.message_coords_confirm);
                                ConfirmDialogFragment dialog = ConfirmDialogFragment.newWithCheckbox(getString(R.string.button_save), msg, true);
                                dialog.setPositiveListener((d, which) -> confirmSaveCoords(d, which));
                                dialog.setNegativeListener((d, which) -> cancelSaveCoords(d, which));
                                dialog.show(getSupportFragmentManager(), "dialog_fragment");
                            }
                        } else {
                            finishWithResult(rowId);
                        }
                    } else {
                        String msg = getString(R.string.message_coords_empty);
                        ConfirmDialogFragment dialog = ConfirmDialogFragment.newWithCheckbox(getString(R.string.button_save), msg, true);
                        dialog.setPositiveListener((d, which) -> confirmSaveCoordsEmpty(d, which));
                        dialog.setNegativeListener((d, which) -> cancelSaveCoordsEmpty(d, which));
                        dialog.show(getSupportFragmentManager(), "dialog_fragment");
                    }
                }
            } else {
                // With coordinates disabled, an address-only GeoPlace is registered when the field
                // is empty, the address is non-empty and no place exists yet, provided the user is
                // premium, or is not free and preference "75" equals 1.
                if (coords == null) {
                    if (app.isPremium() || (!app.isFree() && 1 == prefs.getInt("75", 0))) {
                        if (!TextUtils.isEmpty(shop.address) && null == dao.findMapPlace(shop.address)) {
                            dao.saveMapPlace(new ShopDatabase.GeoPlace(shop.address));
                        }
                    }
                }
                finishWithResult(rowId);
            }
        } else {
            Snackbar.make(rootLayout, R.string.message_save_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Candidate lines containing a clock time such as "11:00" (half- or full-width digits) or an
     * hour written with "時", such as "11時" or "十一時".
     */
    private ArrayList timeCandidates() {
        ArrayList candidates = new ArrayList(Arrays.asList("[0-9０-９][：:][0-9０-９]", "[0-9０-９〇一二三四五六七八九]時"));
        return filterByPatterns(candidates);
    }

    /**
     * Takes the text between the last "/" and the first "）" of the page title, e.g. "店 （新宿/居酒屋）"
     * gives a genre block with "居酒屋"; when "）" comes before that "/" the substring call throws and
     * an empty header is returned.
     */
    private String buildSourceHeader(String source) {
        if (!TextUtils.isEmpty(source) && source.contains("/") && source.contains("）")) {
            try {
                String genre = source.substring(source.lastIndexOf("/") + 1, source.indexOf("）"));
                return getString(R.string.label_genre) + "\n" + genre + "\n";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns {wide, local}; both stay empty unless splitAddress found prefecture, city and street
     * parts. For premium users a Tokyo address becomes "23区" plus the street part when the city
     * part contains "区", otherwise "多摩" plus the city part.
     */
    private String[] splitAddressParts(String address) {
        String[] parts = {"", ""};
        ArrayList split = splitAddress(address);
        if (split.size() == 3) {
            if (app.isPremium() && ((String) split.get(0)).equals("東京都")) {
                if (((String) split.get(1)).contains("区")) {
                    parts[0] = "23区";
                    parts[1] = (String) split.get(2);
                } else {
                    parts[0] = "多摩";
                    parts[1] = (String) split.get(1);
                }
            } else {
                parts[0] = (String) split.get(0);
                parts[1] = (String) split.get(1);
            }
        }
        return parts;
    }

    private ShopDatabase.ShopRecord buildShopFromForm(boolean applyBlank) {
        // Starts from a copy of the current record so fields the form does not show are carried
        // over, then overwrites each shown field.
        ShopDatabase.ShopRecord record = new ShopDatabase.ShopRecord(shop);
        record.rowId = rowId;
        // Group id comes from the tag set by setGroup, not from the shown label.
        record.groupId = Long.parseLong(groupEdit.getTag().toString());
        record.placeWide = placeholderIfEmpty(applyBlank, wideAreaEdit.getText().toString());
        record.placeLocal = placeholderIfEmpty(applyBlank, localAreaEdit.getText().toString());
        record.genre = placeholderIfEmpty(applyBlank, streetEdit.getText().toString());
        record.name = nameEdit.getText().toString();
        record.address = addressEdit.getText().toString();
        record.tel = telEdit.getText().toString();
        record.businessHours = hoursEdit.getText().toString();
        record.holiday = holidayEdit.getText().toString();
        // Links come from tabeInfo, not from a text field, because they are edited in the link
        // activities.
        record.dining = tabeInfo;
        return record;
    }

    /**
     * Three title formats by marker: with the tabelog string removed, "name - area/genre" splits
     * into name, local area and genre (other counts of "/" parts keep only the name); Retty and
     * gnavi titles just lose their site suffixes. Null input yields an empty record.
     */
    private ShopDatabase.ShopRecord parseWebName(String raw) {
        ShopDatabase.ShopRecord record = new ShopDatabase.ShopRecord();
        if (raw != null) {
            if (raw.contains(getString(R.string.tabelog))) {
                String text = raw.replace(getString(R.string.tabelog), "");
                // For "麺屋 - 新宿/ラーメン" the name is "麺屋", and the rest " - 新宿/ラーメン" splits into " -
                // 新宿" and "ラーメン".
                if (text.contains(" - ")) {
                    record.name = text.substring(0, text.indexOf(" - "));
                    String[] info = text.substring(text.indexOf(" - ")).split("/");
                    if (info.length == 2) {
                        record.placeLocal = info[0].replace(" - ", "").trim();
                        record.genre = info[1].trim();
                    }
                } else {
                    record.name = text;
                }
            } else if (raw.contains("Retty")) {
                record.name = raw.replace("[Retty]", "").replace(" - Rettyグルメ", "");
            } else {
                record.name = raw.replace(" - ぐるなび", "");
            }
        }
        return record;
    }

    // Splits an address into prefecture, city and the part before the block number
    private ArrayList splitAddress(String address) {
        ArrayList parts = new ArrayList();
        int i = 0;
        // The first char from "都道府県" ends the prefecture; then the first char from "区市郡町" ends the
        // city, and the street part runs up to the first digit 1-9. "東京都新宿区西新宿2丁目" gives ["東京都",
        // "新宿区", "西新宿"].
        while (i < address.length()) {
            if ("都道府県".indexOf(address.charAt(i)) >= 0) {
                // "京都府" is checked first because its "都" would otherwise end the prefecture after
                // "京都"; i is set to the "府" so the city search starts after it.
                if (address.startsWith("京都府")) {
                    i = 2;
                    parts.add("京都府");
                } else {
                    parts.add(address.substring(0, i + 1));
                }
                i++;
                for (int j = i; j < address.length(); j++) {
                    if ("区市郡町".indexOf(address.charAt(j)) >= 0) {
                        parts.add(address.substring(i, j + 1));
                        for (int k = j + 1; k < address.length(); k++) {
                            if ("123456789１２３４５６７８９".indexOf(address.charAt(k)) >= 0) {
                                parts.add(address.substring(j + 1, k));
                                return parts;
                            }
                        }
                        // No digit follows the city, so the rest of the address becomes the street
                        // part and the list still has three entries.
                        parts.add(address.substring(j + 1));
                        return parts;
                    }
                }
            }
            i++;
        }
        return parts;
    }

    /**
     * Candidate lines naming a weekday kanji, or saying the shop has no closing day or irregular
     * closing days.
     */
    private ArrayList holidayCandidates() {
        ArrayList candidates = new ArrayList(ShopTextUtils.WEEKDAY_KANJI);
        candidates.add("無休");
        candidates.add("不定休");
        return filterByPatterns(candidates);
    }

    /**
     * Site chosen by substring of the URL, checked in this order; any URL matching none of them is
     * parsed as a generic page.
     */
    private WebAnalyze.WebSourceType detectSiteType(String url) {
        if (url.contains("tabelog.com")) {
            return WebAnalyze.WebSourceType.TABE;
        }
        if (url.contains("gnavi.co.jp")) {
            return WebAnalyze.WebSourceType.GNAVI;
        }
        if (url.contains("google.co") || url.contains("//g.co")) {
            return WebAnalyze.WebSourceType.GOOGLE;
        }
        return WebAnalyze.WebSourceType.WEB;
    }

    /**
     * Only lines shorter than 50 chars are tried; spaces and full-width spaces are removed before
     * matching, but the original line is returned. Each line is added at most once, when the first
     * pattern matches, and lines keep their token order.
     */
    private ArrayList filterByPatterns(ArrayList patterns) {
        ArrayList matches = new ArrayList();
        if (hasWebTexts()) {
            for (Object webText : webTexts) {
                String line = (String) webText;
                if (line.length() < 50) {
                    for (Object pattern : patterns) {
                        String compact = line.replace(" ", "").replace("　", "");
                        if (compact.matches(".*" + pattern + ".*")) {
                            matches.add(line);
                            break;
                        }
                    }
                }
            }
        }
        return matches;
    }

    private void openMap() {
        try {
            String rawCoords = coordsEdit.getText().toString();
            LatLng coords = parseLatLng(rawCoords);
            if (coords != null) {
                // The raw text is used in both the place path and the view centre, zoom 18;
                // nothing opens when the text does not parse, and a failure to start the viewer
                // shows a message.
                String mapUrl = "https://maps.google.co.jp/maps/place/" + rawCoords + "/@" + rawCoords + ",18z";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
                startActivity(intent);
            }
        } catch (Exception e) {
            Snackbar.make(rootLayout, getString(R.string.message_map_error), Snackbar.LENGTH_SHORT).show();
        }
    }

    private boolean hasWebTexts() {
        return webTexts != null && webTexts.size() > 0;
    }

    /**
     * Tests the lowest bit of the record's rally value; onClick passes the result to GroupActivity
     * as extra "43".
     */
    private boolean hasStatusFlag() {
        return (shop.rally & 1) == 1;
    }

    /**
     * Both positive handlers store the entered coordinates, parsed again from the field, before
     * finishing; both negative handlers finish without changing the stored place.
     */
    private void confirmSaveCoords(DialogInterface d, int which) {
        saveCoords();
        finishWithResult(rowId);
    }

    private void cancelSaveCoords(DialogInterface d, int which) {
        finishWithResult(rowId);
    }

    private void confirmSaveCoordsEmpty(DialogInterface d, int which) {
        saveCoords();
        finishWithResult(rowId);
    }

    private void cancelSaveCoordsEmpty(DialogInterface d, int which) {
        finishWithResult(rowId);
    }

    private void setCheckedItem(DialogInterface d, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

    /**
     * Checked items are joined in list order, one per line; with nothing checked the output is
     * empty and the field keeps its text.
     */
    private void applyCheckedItems(String[] items, EditText field, DialogInterface d, int which) {
        StringBuilder value = new StringBuilder();
        for (int j = 0; j < items.length; j++) {
            if (checked[j]) {
                value.append(items[j]).append("\n");
            }
        }
        String output = value.toString().trim();
        if (!TextUtils.isEmpty(output)) {
            field.setText(output);
        }
    }

    private static void ignoreClick(DialogInterface d, int which) {
    }

    /**
     * An address choice goes through setAddressFromText so it is cleaned and the empty area fields
     * are filled from it; other fields take the text as is.
     */
    private void applyChoice(EditText field, DialogInterface d, int which) {
        if (field == addressEdit) {
            setAddressFromText(choices[which]);
        } else {
            field.setText(choices[which]);
        }
    }

    /**
     * The two load ids both reuse pageUrl set in onActivityResult: for the text id it holds the
     * received text, for the URL id a link address.
     */
    private void handleDialogResult(int dialogId, DialogInterface d, int which) {
        switch (dialogId) {
            case dialogExit:
                finish();
                break;
            case dialogDuplicateName:
            case dialogGroupConfirm:
                saveShop();
                break;
            case dialogReplaceText:
                fillFormFromSearch(pageUrl);
                break;
            case dialogReplaceUrl:
                loadFromWeb(pageUrl);
                break;
        }
    }

    /**
     * Does nothing without page tokens or when the list is empty; the options are copied into
     * choices for applyChoice to read.
     */
    private void pickFromList(EditText target, String title, ArrayList options) {
        if (hasWebTexts()) {
            choices = (String[]) options.toArray(new String[0]);
            if (choices.length > 0) {
                showSingleChoice(target, title);
            }
        }
    }

    private void showMultiChoice(EditText target, String title, ArrayList options) {
        if (options != null) {
            String[] items = (String[]) options.toArray(new String[0]);
            checked = new boolean[items.length];
            if (items.length > 0) {
                MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.createMultiChoice(title, items, null);
                dialog.setMultiChoiceListener((d, which, isChecked) -> setCheckedItem(d, which, isChecked));
                dialog.setPositiveListener((d, which) -> applyCheckedItems(items, target, d, which));
                dialog.setNegativeListener((d, which) -> ignoreClick(d, which));
                dialog.show(getSupportFragmentManager(), "dialog_fragment");
            }
        }
    }

    /**
     * Category buttons are enabled only when the first option is non-empty; address and phone
     * suggestions need more than one candidate, hours and holiday at least one. Runs from onResume
     * and after each page load.
     */
    private void updateButtonStates() {
        String[] wideOptions = dao.listWidePlaces(groupEdit.getTag().toString());
        setButtonEnabled(category1Button, wideOptions.length > 0 && !TextUtils.isEmpty(wideOptions[0]));
        String[] localOptions = dao.listLocalPlaces(groupEdit.getTag().toString(), wideAreaEdit.getText().toString());
        setButtonEnabled(category2Button, localOptions.length > 0 && !TextUtils.isEmpty(localOptions[0]));
        String[] genreOptions = dao.listGenres(false);
        setButtonEnabled(category3Button, genreOptions.length > 0 && !TextUtils.isEmpty(genreOptions[0]));
        setButtonEnabled(nameSuggestButton, hasWebTexts());
        // Called even when webTexts is null; the ShopTextUtils extractors receive it as is.
        setButtonEnabled(addressSuggestButton, ShopTextUtils.extractAddresses(webTexts).size() > 1);
        setButtonEnabled(telSuggestButton, ShopTextUtils.extractPhoneNumbers(webTexts).size() > 1);
        setButtonEnabled(hoursSuggestButton, timeCandidates().size() > 0);
        setButtonEnabled(holidaySuggestButton, holidayCandidates().size() > 0);
    }

    /**
     * A disabled button is shown with empty text and no click listener rather than through
     * setEnabled, so it stays visible but does nothing.
     */
    private void setButtonEnabled(Button button, boolean enabled) {
        button.setText(enabled ? getString(R.string.button_apply) : "");
        button.setOnClickListener(enabled ? this : null);
    }

    private void loadFromWeb(String url) {
        WebAnalyze.WebSourceType type = detectSiteType(url);
        // Only the TABE type has its URL passed through stripAmpSuffix before the fetch.
        if (type == WebAnalyze.WebSourceType.TABE) {
            url = ShopTextUtils.stripAmpSuffix(url);
        }
        fetchPageAndParse(type, url);
    }

    private void fetchPageAndParse(final WebAnalyze.WebSourceType type, final String fetchUrl) {
        FragmentTransaction progress = getSupportFragmentManager().beginTransaction();
        // DataLoadTask runs the fetch and calls onSuccess with the parsed page or onFailure; the
        // progress transaction is handed to it for its progress display.
        DataLoadTask task = new DataLoadTask(InputActivity.this, progress, fetchUrl, new ResultCallback() {
            public void processDocument(Document doc) {
                try {
                    String text = "";
                    switch (type) {
                        case TABE:
                            // For TABE only the info table is converted to text; for GNAVI the
                            // title's genre block is put in front of the "info" element text,
                            // which is cut at the blog-introduction phrase when that phrase is
                            // found after the first char.
                            text = ShopTextUtils.htmlToText(doc.select("div.rstinfo-table").toString());
                            break;
                        case GNAVI:
                            text = buildSourceHeader(doc.title()) + ShopTextUtils.htmlToText(doc.getElementById("info").toString());
                            int cutoff = text.indexOf("このお店をブログで紹介する");
                            if (0 < cutoff) {
                                text = text.substring(0, cutoff);
                            }
                            break;
                        default:
                            text = ShopTextUtils.htmlToText(doc.toString());
                            break;
                    }
                    // Empty extracted text leaves the form and the tokens unchanged; any exception
                    // while parsing, such as a missing "info" element, shows the load error
                    // dialog.
                    if (!TextUtils.isEmpty(text)) {
                        webTexts = ShopTextUtils.splitToTokens(text);
                        fillFormFromSearch(text);
                        // onResume has already run, so the candidate buttons are refreshed here.
                        updateButtonStates();
                    }
                } catch (Exception e) {
                    showErrorDialog();
                }
            }

            @Override
            public void onFailure(Exception e) {
                showErrorDialog();
            }

            @Override
            public void onSuccess(Object result) {
                processDocument((Document) result);
            }
        });
        task.execute();
    }

    /**
     * Starts a new record in the current group, or in the first visible group when none is
     * current; groups.get(0) requires at least one visible group.
     */
    private void resetShop() {
        rowId = -1;
        shop = new ShopDatabase.ShopRecord();
        shop.groupId = dao.getCurrentGroupId();
        if (shop.groupId == -1) {
            List groups = dao.listVisibleGroups();
            shop.groupId = ((ShopDatabase.GroupRecord) groups.get(0)).groupId;
        }
    }

    /**
     * The caller receives the saved row id under "rowid" with RESULT_OK.
     */
    private void finishWithResult(long id) {
        Intent intent = new Intent();
        intent.putExtra("rowid", id);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Two formats: when the first token is a search-result title, ParsedShop reads labelled lines;
     * otherwise address, name, genre, phone, hours and holiday are looked up by labels in the
     * tokens. Requires webTexts to hold at least one token.
     */
    private void fillFormFromSearch(String source) {
        if (!TextUtils.isEmpty(source)) {
            if (((String) webTexts.get(0)).contains("- Google 検索")) {
                // The name is taken from the search title only when the user has not entered one.
                if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                    nameEdit.setText(((String) webTexts.get(0)).replace("- Google 検索", ""));
                }
                ParsedShop parsed = new ParsedShop(webTexts);
                setAddressFromText(parsed.address);
                setTextIfChanged(addressEdit, parsed.address);
                setTextIfChanged(telEdit, parsed.phone);
                streetEdit.setText(parsed.category);
                hoursEdit.setText(parsed.hours);
                holidayEdit.setText(parsed.closedDays);
            } else {
                // A gnavi top-page label selects the line that holds it; otherwise the first
                // address found in the tokens is used.
                String addressCandidate = "";
                if (source.contains(getString(R.string.label_address_gnavi_top))) {
                    addressCandidate = ShopTextUtils.findLineContaining(webTexts, getString(R.string.label_address_gnavi_top));
                } else {
                    addressCandidate = ShopTextUtils.extractFirstAddress(webTexts);
                }
                setAddressFromText(addressCandidate);
                if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                    nameEdit.setText(ShopTextUtils.findValueAfter(webTexts, getString(R.string.label_name)));
                }
                streetEdit.setText(ShopTextUtils.findValueAfter(webTexts, getString(R.string.label_genre)));
                String phoneLine = source.contains(getString(R.string.label_tel_gnavi_top)) ? ShopTextUtils.findLineContaining(webTexts, getString(R.string.label_tel_gnavi_top)) : ShopTextUtils.getPhoneNumber(webTexts);
                telEdit.setText(ShopTextUtils.fullWidthToHalfWidth(phoneLine));
                // Delivery hours are removed from the text before the tokens are rebuilt, so
                // getBusinessHours and getHolidayText see only shop hours; the rebuilt tokens also
                // feed the suggestion buttons afterwards.
                String cleaned = source.replace(getString(R.string.label_delyvery_hours), "");
                cleaned = removeLinesContaining(cleaned, getString(R.string.label_delyvery_available_hours));
                cleaned = removeLinesContaining(cleaned, getString(R.string.label_delivery_gnavi_top));
                webTexts = ShopTextUtils.splitToTokens(cleaned);
                hoursEdit.setText(cleanHours(ShopTextUtils.fullWidthToHalfWidth(ShopTextUtils.getBusinessHours(webTexts))));
                holidayEdit.setText(ShopTextUtils.getHolidayText(webTexts));
            }
        }
    }

    /**
     * Address is cleaned and converted to half-width before being shown; wide and local area are
     * filled from it only when those fields are still empty, so user choices are not overwritten.
     */
    private void setAddressFromText(String address) {
        if (!TextUtils.isEmpty(address)) {
            address = ShopTextUtils.cleanAddress(address);
            address = ShopTextUtils.fullWidthToHalfWidth(address);
            addressEdit.setText(address);
            String[] parts = splitAddressParts(address);
            if (TextUtils.isEmpty(wideAreaEdit.getText()) && !TextUtils.isEmpty(parts[0])) {
                wideAreaEdit.setText(parts[0]);
            }
            if (TextUtils.isEmpty(localAreaEdit.getText()) && !TextUtils.isEmpty(parts[1])) {
                localAreaEdit.setText(parts[1]);
            }
        }
    }

    /**
     * The group label is shown as text and the id is stored as the tag in string form;
     * buildShopFromForm and onClick parse that tag back to a long.
     */
    private void setGroup(long groupId) {
        ShopDatabase.GroupRecord record = dao.findGroup(groupId);
        groupEdit.setText(record.label);
        groupEdit.setTag(Long.toString(record.groupId));
    }

    /**
     * Placeholders for empty area and genre are shown as empty fields; stored coordinates appear
     * as "lat, lng", a form parseLatLng reads back.
     */
    private void populateForm() {
        setGroup(shop.groupId);
        wideAreaEdit.setText(blankIfPlaceholder(shop.placeWide));
        localAreaEdit.setText(blankIfPlaceholder(shop.placeLocal));
        streetEdit.setText(blankIfPlaceholder(shop.genre));
        nameEdit.setText(shop.name);
        tabeInfo = shop.dining;
        addressEdit.setText(shop.address);
        telEdit.setText(shop.tel);
        hoursEdit.setText(shop.businessHours);
        holidayEdit.setText(shop.holiday);
        if (coordsEnabled && !TextUtils.isEmpty(shop.address)) {
            ShopDatabase.GeoPlace place = dao.findMapPlace(shop.address);
            if (place != null) {
                coordsEdit.setText(String.format("%s, %s", place.latitude, place.longitude));
            }
        }
    }

    /**
     * Each category button gives its own option list and type code, 3 for wide area, 4 for local
     * area and 5 for genre; onActivityResult uses the same codes to pick the field to fill.
     */
    private void pickCategory(View source) {
        String[] options = null;
        String title = null;
        int categoryType = 0;
        choices = null;
        if (source == category1Button) {
            options = dao.listWidePlaces(groupEdit.getTag().toString());
            title = getString(R.string.category_area_wide);
            categoryType = 3;
        } else if (source == category2Button) {
            // Local areas are listed for the current group and the wide area currently typed, so a
            // changed wide area changes the options.
            options = dao.listLocalPlaces(groupEdit.getTag().toString(), wideAreaEdit.getText().toString());
            title = getString(R.string.category_area_local);
            categoryType = 4;
        } else if (source == category3Button) {
            options = dao.listGenres(false);
            title = getString(R.string.label_genre);
            categoryType = 5;
        }
        choices = options;
        if (options != null && options.length > 0) {
            openSelectActivity(categoryType, title);
        } else {
            Snackbar.make(rootLayout, R.string.message_category_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    private void showSingleChoice(EditText target, String title) {
        ListDialogFragment dialog = ListDialogFragment.newInstance(title, choices, -1);
        dialog.setItemListener((d, which) -> applyChoice(target, d, which));
        dialog.show(getSupportFragmentManager(), "dialog_fragment");
    }

    private void openSelectActivity(int categoryType, String title) {
        Intent intent = new Intent(this, SelectActivity.class);
        intent.putExtra("23", title);
        intent.putExtra("57", categoryType);
        intent.putExtra("51", choices);
        // Request code 2 is answered in onActivityResult, which reads the type from "57" and the
        // chosen item from "54".
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than OK is ignored, except for request 0, which closes this activity.
        if (resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }
            switch (requestCode) {
                // Requests 0 and 1 return link data: the page name fills an empty name field, and
                // empty area and genre fields take the parsed parts of it.
                case 0:
                case 1:
                    if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                        ShopDatabase.ShopRecord parsed = parseWebName(extras.getString("webname"));
                        nameEdit.setText(parsed.name);
                        if (TextUtils.isEmpty(localAreaEdit.getText().toString())
                                && !TextUtils.isEmpty(parsed.placeLocal)) {
                            localAreaEdit.setText(parsed.placeLocal);
                        }
                        if (TextUtils.isEmpty(streetEdit.getText().toString())
                                && !TextUtils.isEmpty(parsed.genre)) {
                            streetEdit.setText(parsed.genre);
                        }
                    }
                    // Links come from "tabe"; when absent they are built from the returned name
                    // and URL as a single tag.
                    tabeInfo = extras.getString("tabe");
                    if (TextUtils.isEmpty(tabeInfo)) {
                        String webName = extras.getString("webname") == null ? "" : extras.getString("webname");
                        String webUrl = extras.getString("weburl") == null ? "" : extras.getString("weburl");
                        WebItem tag = new WebItem(webName, webUrl);
                        tabeInfo = tag.toTagString();
                    }
                    pageUrl = extras.getString("01");
                    // Concatenation of the fields a load would overwrite; when all are empty the
                    // data is applied at once, otherwise the user is asked first.
                    String currentData = addressEdit.getText().toString() + telEdit.getText().toString() + hoursEdit.getText().toString() + holidayEdit.getText().toString();
                    if (TextUtils.isEmpty(pageUrl)) {
                        if (!TextUtils.isEmpty(tabeInfo)) {
                            // Without "01", the link at "position" is fetched; an index outside
                            // the link list does nothing.
                            int position = extras.getInt("position", -1);
                            WebItemList tabeList = new WebItemList(tabeInfo);
                            if (0 <= position && position < tabeList.size()) {
                                pageUrl = tabeList.getValue(position);
                                if (!TextUtils.isEmpty(pageUrl)) {
                                    if (TextUtils.isEmpty(currentData)) {
                                        loadFromWeb(pageUrl);
                                    } else {
                                        showConfirmDialog(dialogReplaceUrl);
                                    }
                                }
                            }
                        }
                    } else {
                        // The "01" extra is treated as text here: it is tokenised into webTexts
                        // and passed to fillFormFromSearch as the source.
                        webTexts = ShopTextUtils.splitToTokens(pageUrl);
                        if (TextUtils.isEmpty(currentData)) {
                            fillFormFromSearch(pageUrl);
                        } else {
                            showConfirmDialog(dialogReplaceText);
                        }
                    }
                    break;
                case 2:
                    int type = extras.getInt("57");
                    String item = extras.getString("54");
                    switch (type) {
                        case 3:
                            wideAreaEdit.setText(item);
                            break;
                        case 4:
                            localAreaEdit.setText(item);
                            break;
                        case 5:
                            streetEdit.setText(item);
                            break;
                    }
                    break;
                // Request 4 is the group picker started from onClick; the returned id replaces the
                // shown group.
                case 4:
                    setGroup(extras.getLong("groupid"));
                    break;
            }
        } else if (requestCode == 0) {
            finish();
        }
    }

    @Override
    public void onClick(View button) {
        if (button == groupButton) {
            Intent intent = new Intent(this, GroupActivity.class);
            intent.putExtra("15", 4);
            intent.putExtra("groupid", Long.parseLong(groupEdit.getTag().toString()));
            intent.putExtra("43", hasStatusFlag());
            startActivityForResult(intent, 4);
        } else if (button == category1Button) {
            pickCategory(button);
        } else if (button == category2Button) {
            pickCategory(button);
        } else if (button == category3Button) {
            pickCategory(button);
        } else if (button == nameSuggestButton) {
            // Name candidates are all page tokens, unfiltered.
            pickFromList(nameEdit, getString(R.string.label_name).concat(getString(R.string.button_apply)), webTexts);
        } else if (button == webButton) {
            // A name is required before links are edited; free users with at most one link get the
            // single-link screen, everyone else the list screen, both under request code 1.
            if (nameEdit.getText().toString().trim().length() > 0) {
                WebItemList webList = new WebItemList(tabeInfo);
                boolean hasSingle = app.isFree() && webList.size() <= 1;
                Intent intent = new Intent(this, hasSingle ? WebRegistActivity.class : WebListActivity.class);
                intent.putExtra("placewide", wideAreaEdit.getText().toString());
                intent.putExtra("placelocal", localAreaEdit.getText().toString());
                intent.putExtra("name", nameEdit.getText().toString());
                intent.putExtra("tabe", tabeInfo);
                startActivityForResult(intent, 1);
            } else {
                showSnackbar();
            }
        } else if (button == addressSuggestButton) {
            pickFromList(addressEdit, getString(R.string.label_address).concat(getString(R.string.button_apply)), ShopTextUtils.extractAddresses(webTexts));
        } else if (button == telSuggestButton) {
            pickFromList(telEdit, getString(R.string.label_tel).concat(getString(R.string.button_apply)), ShopTextUtils.extractPhoneNumbers(webTexts));
        } else if (button == hoursSuggestButton) {
            showMultiChoice(hoursEdit, getString(R.string.label_hours).concat(getString(R.string.button_apply)), timeCandidates());
        } else if (button == holidaySuggestButton) {
            showMultiChoice(holidayEdit, getString(R.string.label_holiday).concat(getString(R.string.button_apply)), holidayCandidates());
        } else if (button == mapButton) {
            openMap();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app =((MiseApp) this.getApplication());
        prefs = getSharedPreferences(app.getPrefsName(), MODE_PRIVATE);
        setTheme(app.getThemeRes());
        setContentView(R.layout.activity_input);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.mode_input));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        rootLayout = (LinearLayout) findViewById(R.id.layout_root);
        groupButton = (Button) findViewById(R.id.button_group);
        category1Button = (Button) findViewById(R.id.button_category_placewide);
        category2Button = (Button) findViewById(R.id.button_category_placelocal);
        category3Button = (Button) findViewById(R.id.button_category_streettype);
        nameSuggestButton = (Button) findViewById(R.id.button_candidate_name);
        webButton = (Button) findViewById(R.id.button_link);
        addressSuggestButton = (Button) findViewById(R.id.button_candidate_address);
        telSuggestButton = (Button) findViewById(R.id.button_candidate_tel);
        hoursSuggestButton = (Button) findViewById(R.id.button_candidate_busyness_hours);
        holidaySuggestButton = (Button) findViewById(R.id.button_candidate_holiday);
        mapButton = (Button) findViewById(R.id.button_map);
        groupEdit = (EditText) findViewById(R.id.edit_group);
        wideAreaEdit = (EditText) findViewById(R.id.edit_placewide);
        localAreaEdit = (EditText) findViewById(R.id.edit_placelocal);
        streetEdit = (EditText) findViewById(R.id.edit_streettype);
        nameEdit = (EditText) findViewById(R.id.edit_name);
        addressEdit = (EditText) findViewById(R.id.edit_address);
        telEdit = (EditText) findViewById(R.id.edit_tel);
        hoursEdit = (EditText) findViewById(R.id.edit_busyness_hours);
        holidayEdit = (EditText) findViewById(R.id.edit_holiday);
        coordsEdit = (EditText) findViewById(R.id.edit_coords);
        Button[] buttons = {groupButton, category1Button, category2Button,
                category3Button, nameSuggestButton, webButton, addressSuggestButton,
                telSuggestButton, hoursSuggestButton, holidaySuggestButton, mapButton};
        app.applyButtonBackground(buttons);
        for (Button button : buttons) {
            button.setOnClickListener(this);
        }
        // Widths are copied from the wide-area field to every text field so the form columns line
        // up.
        int width = wideAreaEdit.getWidth();
        EditText[] fields = {groupEdit, wideAreaEdit, localAreaEdit, streetEdit, nameEdit,
                addressEdit, telEdit, hoursEdit, holidayEdit, coordsEdit};
        for (EditText field : fields) {
            field.setWidth(width);
        }
        webButton.setHeight(nameSuggestButton.getHeight());
        coordsEnabled = (1 == prefs.getInt("76", 0));
        if (!coordsEnabled) {
            optionalRow = (TableRow) findViewById(R.id.row_coords);
            optionalRow.setVisibility(View.GONE);
        }
        dao = app.getStore();
        // Extras mean editing an existing row or importing page data; without them a new empty
        // record is started in the current group.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loadFromBundle(extras);
        } else {
            resetShop();
        }
        populateForm();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        if (key == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(key, event);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        Objects.requireNonNull(extras);
        loadFromBundle(extras);
        populateForm();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                // An empty or blank name blocks saving and shows the input error message.
                if (nameEdit.getText().toString().trim().length() != 0) {
                    // The form with placeholders applied replaces the current record before the
                    // duplicate check, so the confirmed saves from the dialogs store this same
                    // record.
                    shop = buildShopFromForm(true);
                    // NEW and SAMEID save at once; SAMENAME and SAMEGROUP ask first, and their
                    // positive answer calls saveShop through handleDialogResult; any other result
                    // does nothing.
                    switch (dao.checkDuplicate(shop)) {
                        case NEW:
                        case SAMEID:
                            saveShop();
                            break;
                        case SAMENAME:
                            showConfirmDialog(dialogDuplicateName);
                            break;
                        case SAMEGROUP:
                            showConfirmDialog(dialogGroupConfirm);
                            break;
                        default:
                            break;
                    }
                } else {
                    showSnackbar();
                }
                break;
            case android.R.id.home:
                confirmExit();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again after each child activity returns, so the link count on the web button and
        // the candidate buttons reflect the latest tabeInfo and tokens.
        WebItemList webList = new WebItemList(tabeInfo);
        if (webList.size() == 0) {
            webButton.setText(getString(R.string.message_linkregist));
        } else {
            webButton.setText(getString(R.string.button_links, webList.size()));
        }
        updateButtonStates();
    }

    /**
     * Reads the lines of a search result: address, phone, a category line, and a block of weekday
     * hours that is condensed into hours and closing days. All work happens in the constructor.
     */
    private class ParsedShop {

        public String category = "";
        public String address = "";
        public String phone = "";
        public String hours;
        public String closedDays;
        /**
         * Entries of "day\thours" for each weekday that has hours, consumed by buildHours.
         */
        private final ArrayList hourLines = new ArrayList();
        /**
         * Weekday kanji of days marked as closed inside the hours block.
         */
        private final ArrayList closedDayCodes = new ArrayList();

        /**
         * Position of the line's first char in WEEKDAY_KANJI; a line whose first char is no
         * weekday also gets index 0.
         */
        private int indexOfWeekday(String day) {
            int index = 0;
            for (int i = 0; i < ShopTextUtils.WEEKDAY_KANJI.size(); i++) {
                if (day.substring(0, 1).equals(ShopTextUtils.WEEKDAY_KANJI.get(i))) {
                    index = i;
                    break;
                }
            }
            return index;
        }

        /**
         * Keys each line by the weekday index of its first char; lines with the same index keep
         * only the last one, and the kept lines are joined with newlines.
         */
        private StringBuilder sortByWeekday(StringBuilder source) {
            String[] dayLines = source.toString().split("\n");
            Map sorted = new HashMap();
            for (String dayLine : dayLines) {
                sorted.put(indexOfWeekday(dayLine), dayLine);
            }
            Object[] keys = sorted.keySet().toArray();
            Arrays.sort(keys);
            StringBuilder ordered = new StringBuilder();
            Iterator keyIter = sorted.keySet().iterator();
            while (keyIter.hasNext()) {
                Object key = keyIter.next();
                if (ordered.length() > 0) {
                    ordered.append("\n");
                }
                ordered.append((String) sorted.get(key));
            }
            return ordered;
        }

        /**
         * Takes the first remaining entry, moves every later entry with identical hours into the
         * same group and emits "days hours" per group. Example: 月, 火 at 11時00分～22時00分 and 水 at
         * 11時00分～15時00分 give two groups; with only one group just the hours text is returned,
         * without days.
         */
        private String buildHours() {
            String text;
            StringBuilder result = new StringBuilder();
            int multiGroup = 0;
            String hourText = "";
            // The loop removes the first entry and the matching ones, so it ends once every entry
            // is grouped; with no entries hourText stays empty and the result is empty.
            while (hourLines.size() > 0) {
                String[] topLine = ((String) hourLines.get(0)).split("\t");
                ArrayList dayList = new ArrayList();
                dayList.add(topLine[0]);
                hourText = topLine[1];
                hourLines.remove(0);
                Iterator hourIter = hourLines.iterator();
                while (hourIter.hasNext()) {
                    String entry = (String) hourIter.next();
                    String[] fields = entry.split("\t");
                    if (hourText.equals(fields[1])) {
                        dayList.add(fields[0]);
                        hourIter.remove();
                    }
                }
                if (result.length() > 0) {
                    result.append("\n");
                    multiGroup = 1;
                }
                result.append(joinDays(dayList));
                result.append(" ").append(hourText);
            }
            if (0 != multiGroup) {
                text = sortByWeekday(result).toString();
            } else {
                text = hourText;
            }
            // Minutes written with kanji become clock form, e.g. "11時00分～22時00分" becomes
            // "11:00～22:00".
            text = text.replaceAll("時([0-9]{2})分", ":$1");
            return text;
        }

        /**
         * Days are emitted in WEEKDAY_KANJI order whatever order they were found in, then
         * compressDayRange shortens the joined string.
         */
        private String joinDays(ArrayList days) {
            StringBuilder out = new StringBuilder();
            Iterator dayIter = ShopTextUtils.WEEKDAY_KANJI.iterator();
            while (dayIter.hasNext()) {
                String day = (String) dayIter.next();
                if (days.contains(day)) {
                    out.append(day);
                }
            }
            return ShopTextUtils.compressDayRange(out.toString());
        }

        private ParsedShop(ArrayList lines) {
            String categoryLine = "";
            String fallbackLine = "";
            String currentDay = "";
            int stage = 0;
            for (int i = 0; i < lines.size(); i++) {
                // Address lines drop the label and a leading postal code up to the first space;
                // NFKC normalisation turns full-width digits and letters into half-width.
                if (((String) lines.get(i)).startsWith("所在地：")) {
                    address = ((String) lines.get(i)).replace("所在地：", "").trim();
                    if (address.startsWith("〒")) {
                        address = address.substring(address.indexOf(' ') + 1);
                    }
                    address = Normalizer.normalize(address, Normalizer.Form.NFKC);
                } else if (((String) lines.get(i)).startsWith("電話：")) {
                    phone = ((String) lines.get(i)).replace("電話：", "").trim();
                } else if (((String) lines.get(i)).startsWith("電話番号：")) {
                    phone = ((String) lines.get(i)).replace("電話番号：", "").trim();
                } else if (((String) lines.get(i)).contains("Google のクチコミ（") && categoryLine.equals("")) {
                    categoryLine = ((String) lines.get(i + 1)).trim();
                } else if (((String) lines.get(i)).contains("ジャンル, ")) {
                    fallbackLine = ((String) lines.get(i)).substring(((String) lines.get(i)).indexOf("ジャンル, "));
                    int period = fallbackLine.indexOf(",") + 1;
                    int stop = fallbackLine.indexOf(".");
                    if (period > 0 && period < stop) {
                        fallbackLine = fallbackLine.substring(period, stop).trim();
                    }
                } else if (((String) lines.get(i)).equals("営業時間：") && lines.contains(getString(R.string.label_hours_end))) {
                    while (!((String) lines.get(i)).contains(getString(R.string.label_hours_end))) {
                        i++;
                        // A "X曜日" line sets the current day; only the next line that starts with a
                        // digit, or a "定休日" line, is recorded for it, after which stage 0 ignores
                        // further lines until the next day header.
                        if (((String) lines.get(i)).substring(1).equals("曜日")) {
                            currentDay = ((String) lines.get(i)).substring(0, 1);
                            stage = 1;
                        } else if (0 != stage) {
                            if (Character.isDigit(((String) lines.get(i)).charAt(0))) {
                                hourLines.add(currentDay + "\t" + lines.get(i));
                                stage = 0;
                            } else if (((String) lines.get(i)).equals("定休日")) {
                                closedDayCodes.add(currentDay);
                                stage = 0;
                            }
                        }
                    }
                    // Empty hours leave closing days empty too; with hours but no closed days the
                    // text "なし" is used.
                    hours = buildHours();
                    if (TextUtils.isEmpty(hours)) {
                        closedDays = "";
                    } else {
                        closedDays = closedDayCodes.size() > 0 ? joinDays(closedDayCodes) : "なし";
                    }
                }
            }
            String[] parts;
            String[] remove;
            if (!categoryLine.equals("")) {
                // A category line split by " ‧ " keeps its last part; then the first matching
                // price word is removed from its start, e.g. "お手頃ラーメン" becomes "ラーメン".
                if (categoryLine.contains(" \u2027 ")) {
                    parts = categoryLine.split(" \u2027 ");
                    category = parts[parts.length - 1];
                } else {
                    category = categoryLine;
                }
                remove = new String[]{"安価", "お手頃", "高級", "贅沢"};
                for (String value : remove) {
                    if (category.startsWith(value)) {
                        category = category.replace(value, "");
                        break;
                    }
                }
            } else {
                // Used only when no review-count line was found; it stays empty if no genre line
                // was seen either.
                category = fallbackLine;
            }
        }
    }
}
