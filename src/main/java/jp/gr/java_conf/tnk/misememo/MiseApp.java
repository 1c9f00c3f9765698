/*
 * Holds app-wide state for the whole process: the edition and default theme worked out from the
 * package name, the per-edition preferences file, the cached grid cell size, the tag list kept as
 * JSON text in preferences, and a lazily created ShopDatabase. onCreate opens the preferences, so
 * every preference read or write here depends on it having run first. Methods that read the store
 * field directly need getStore to have been called before them. The theme index selects parallel
 * entries from the icon, colour, dialog and activity-theme tables, so those tables must keep the
 * same length and order.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.multidex.MultiDex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiseApp extends Application {

    /**
     * Indexed by column mode: mode 0 gives four columns, mode 1 gives two and mode 2 gives one.
     */
    private static final int[] columnCounts = {4, 2, 1};
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static MiseApp instance;
    private static int platformIndex = -1;
    private static String appName = "";
    /**
     * Edition, platform index and app name are static caches. Each is filled from the package name
     * on first use and kept for the rest of the process.
     */
    private static Edition edition = Edition.none;

    public final int maxTagLength = 30;

    /**
     * Opened in onCreate under the edition-specific name, so each edition keeps separate settings.
     */
    private static SharedPreferences prefs;
    /**
     * Every seven-entry table in this class is indexed by themeIndex and follows the colour order
     * of themeStyles: red, yellow, black, green, blue, purple, white. A colour added to one table
     * must be added at the same position in all the others.
     */
    private final static int[] selectedIcons = {
            R.drawable.ic_record_red,
            R.drawable.ic_record_yellow,
            R.drawable.ic_record,
            R.drawable.ic_record_green,
            R.drawable.ic_record_blue,
            R.drawable.ic_record_purple,
            R.drawable.ic_record_white,
    };
    private final static int[] unselectedIcons = {
            R.drawable.ic_brightness_1_red_border_2_black,
            R.drawable.ic_brightness_1_yellow_border_2_black,
            R.drawable.ic_brightness_1_border_2_black,
            R.drawable.ic_brightness_1_green_border_2_black,
            R.drawable.ic_brightness_1_blue_border_2_black,
            R.drawable.ic_brightness_1_purple_border_2_black,
            R.drawable.ic_brightness_1_white_border_2_black,
    };
    private final static int[] themeStyles = {
            R.color.styleRed,
            R.color.styleYellow,
            R.color.styleBlack,
            R.color.styleGreen,
            R.color.styleBlue,
            R.color.stylePurple,
            R.color.styleWhite,
    };
    public boolean dataChanged;
    public boolean awaitingFilePick;
    private ShopDatabase store;
    /**
     * A value of 0 means not computed yet. getCellSize fills it in, and resetCellSize clears it so
     * the next call recomputes from the current display and column mode.
     */
    private int cellSize = 0;
    /**
     * A value of -1 means unresolved; each theme getter calls initThemeIndex on first use.
     */
    private int themeIndex = -1;
    /**
     * Null until first read from preferences; after that it is the cached JSON text that
     * saveTagWords keeps in step with storage.
     */
    private String tagWords = null;
    private final String tagWordsKey = "TagWords";
    public long lastTagId = -1;
    public String notice = "";

    public static MiseApp getInstance() {
        return instance;
    }

    /**
     * Fits the columns into 90% of the shorter screen side, less 6 px between neighbouring cells.
     * Example on a 1080x1920 screen: 1080*0.9 = 972; mode 1 (two columns) gives (972-6)/2 = 483,
     * and mode 0 (four columns) gives (972-18)/4 = 238.
     */
    private int calcCellSize(int columnMode) {
        final int gridSpacing = 6;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int targetWidth = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.9);
        int columnCount = columnCounts[columnMode];
        return (targetWidth - (gridSpacing * (columnCount - 1))) / columnCount;
    }

    private Edition getEdition() {
        // The premium package name maps to premium, the pro package name to pro, and any other
        // package to free.
        if (edition == Edition.none) {
            switch (getPackageName()) {
                case "jp.gr.java_conf.tnk.misememopremium":
                    edition = Edition.premium;
                    break;

                case "jp.gr.java_conf.tnk.misememopro":
                    edition = Edition.pro;
                    break;

                default:
                    edition = Edition.free;
                    break;
            }
        }
        return edition;
    }

    private int getPlatformIndex() {
        // Premium maps to 2, pro to 1 and anything else to 0. The result is used as an index into
        // the default theme table in initThemeIndex.
        if (platformIndex == -1) {
            switch (getPackageName()) {
                case "jp.gr.java_conf.tnk.misememopremium":
                    platformIndex = 2;
                    break;

                case "jp.gr.java_conf.tnk.misememopro":
                    platformIndex = 1;
                    break;

                default:
                    platformIndex = 0;
                    break;
            }
        }
        return platformIndex;
    }

    private void initThemeIndex() {
        // Indexed by platform index: free starts on yellow (1), pro on blue (4) and premium on
        // white (6).
        int[] defaultThemeIndexies = new int[] {
                1,
                4,
                6,
        };
        final String saveKey = "18";
        int value = prefs.getInt(saveKey, -1);
        // On first run the edition default is saved, so later launches read it back instead of
        // recomputing it.
        if (value == -1) {
            themeIndex = defaultThemeIndexies[getPlatformIndex()];
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(saveKey, themeIndex);
            editor.apply();
        } else {
            // A stored value equal to the number of colours (7) is not a real colour. It asks for
            // a random colour, which is drawn once and then kept in themeIndex for the rest of the
            // process.
            if (value == selectedIcons.length) {
                if (themeIndex == -1) {
                    themeIndex = new Random().nextInt(selectedIcons.length);
                }
            } else {
                themeIndex = value;
            }
        }
    }

    public void resetCellSize() {
        cellSize = 0;
    }

    /**
     * Returns the stored index into the external files directory list, defaulting to 0. When a
     * non-zero index is stored but only one directory exists, the choice is reset to 0 and saved,
     * so callers never index past that single entry.
     */
    private int pickStorageIndex(File[] dirList) {
        int index = prefs.getInt("67", 0);
            SharedPreferences.Editor editor;
        if (index > 0 && dirList.length == 1) {
            editor = prefs.edit();
            editor.putInt("67", 0);
            editor.apply();
            index = 0;
        }
        return index;
    }

    public void applyButtonBackground(Button[] buttonList) {
        // Every button gets the unselected-state background of the current theme.
        final boolean isSelected = false;
        int resID = getButtonBackground(isSelected);
        for (Button button : buttonList) {
            button.setBackgroundResource(resID);
        }
    }

    public void saveTagWords(String words) {
        tagWords = words;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(tagWordsKey, tagWords);
        editor.apply();
    }

    /**
     * Loads the stored tags, lets TagFilterList mark the entries selected by targetTag, clears the
     * old chips, then adds one caption-styled TextView per checked entry, using the entry's label
     * as text and its colour as background.
     */
    public void showTagChips(int targetTag, LinearLayout tagChips) {

        org.json.JSONArray tagList = loadTagArray();
        TagFilterList tagFilterList = new TagFilterList(tagList);
        tagFilterList.applyFilter(targetTag);

        tagChips.removeAllViews();
        for (int i = 0; i < tagFilterList.size(); i++) {
            if (tagFilterList.isChecked(i)) {
                TextView chip = new TextView(this);
                applyTextAppearance(chip, R.style.TextAppearance_AppCompat_Caption);
                chip.setPadding(10, 12, 10, 12);
                chip.setText(tagFilterList.getLabel(i));
                chip.setBackgroundColor(tagFilterList.getColor(i));
                tagChips.addView(chip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    public void applyTextAppearance(TextView item, int resourceID) {
        item.setTextAppearance(resourceID);
    }

    /**
     * Splits the comma-separated list and keeps only pieces that parse as a long and have a stored
     * photo, in their original order. Pieces that fail to parse are logged and dropped. Example:
     * "3,x,5" where only photo 5 exists gives {"5"}.
     */
    public String[] filterValidIds(String requestedIDs) {
        ArrayList<String> list = new ArrayList<>();
        String[] idArray = (requestedIDs).split(",");
        for (String idStr : idArray) {
            try {
                long id = Long.parseLong(idStr);
                if (store.hasPhoto(id)) {
                    list.add(idStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list.toArray(new String[list.size()]);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, so classes in secondary dex files
        // can be loaded before onCreate runs.
        MultiDex.install(this);
    }

    public boolean isFree() {
        return (getEdition() == Edition.free);
    }

    public boolean isPremium() {
        return (getEdition() == Edition.premium);
    }

    public boolean isProVersion() {
        return (getEdition() == Edition.pro);
    }

    /**
     * Removes each stored entry whose "ID" equals tag.id, then appends the tag's JSON only when
     * isStored is true, so passing false deletes the tag. The whole array is written back through
     * saveTagWords, which also refreshes the cache.
     */
    public void updateTag(TagData tag, boolean isStored) {
        JSONArray tagArray;
        try {
            tagArray = loadTagArray();
            for (int i = 0; i < tagArray.length(); i++) {
                JSONObject item = tagArray.getJSONObject(i);
                if (item.get("ID").equals(tag.id)) {
                    tagArray.remove(i);
                }
            }
            if (isStored) {
                tagArray.put(tag.toJson());
            }
            saveTagWords(tagArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with the shop's own photo field and appends the photo field of each memo of that shop
     * via ShopTextUtils.appendCsvItem, producing one combined list.
     */
    public String buildMemoText(ShopDatabase.ShopRecord shop) {
        StringBuilder shopText = new StringBuilder(shop.photo);
        List<ShopDatabase.MemoRecord> memoList = store.memosOfShop(shop.shopUniq);
        if (memoList.size() > 0) {
            for (ShopDatabase.MemoRecord memo : memoList) {
                ShopTextUtils.appendCsvItem(shopText, memo.photo);
            }
        }
        return shopText.toString();
    }

    public int getDialogTheme() {
        final int[] dialogThemeStyles = {
                R.style.DialogStyleRed,
                R.style.DialogStyleYellow,
                R.style.DialogStyleBlack,
                R.style.DialogStyleGreen,
                R.style.DialogStyleBlue,
                R.style.DialogStylePurple,
                R.style.DialogStyleWhite,
        };
        return dialogThemeStyles[getThemeIndex()];
    }

    /**
     * The resolved name also names the preferences file opened in onCreate, so changing these
     * strings moves an edition onto a fresh, empty settings file.
     */
    public String getPrefsName() {
        if (TextUtils.isEmpty(appName)) {
            switch (getPackageName()) {
                case "jp.gr.java_conf.tnk.misememopremium":
                    appName = getString(R.string.app_name_premium);
                    break;

                case "jp.gr.java_conf.tnk.misememopro":
                    appName = getString(R.string.app_name_pro);
                    break;

                default:
                    appName = getString(R.string.app_name);
                    break;
            }
        }
        return appName;
    }

    public int getThemeRes() {
        final int[] themes = {
                R.style.AppTheme_NoActionBar_Red,
                R.style.AppTheme_NoActionBar_Yellow,
                R.style.AppTheme_NoActionBar_Black,
                R.style.AppTheme_NoActionBar_Green,
                R.style.AppTheme_NoActionBar_Blue,
                R.style.AppTheme_NoActionBar_Purple,
                R.style.AppTheme_NoActionBar_White,
        };
        return themes[getThemeIndex()];
    }

    public String getZipName() {
        final String extension = ".zip";
        StringBuilder name = new StringBuilder("mmbk");
        name.append(extension);
        return name.toString();
    }

    /**
     * Resolves the theme lazily, so prefs must already be open when this is first called.
     */
    public int getThemeIndex() {
        if (themeIndex == -1) {
            initThemeIndex();
        }
        return themeIndex;
    }

    public int getButtonBackground(boolean isSelected) {
        if (themeIndex == -1) {
            initThemeIndex();
        }
        // Selected buttons get the filled record icon of the theme colour; unselected buttons get
        // the bordered circle icon.
        return (isSelected ? selectedIcons[themeIndex] : unselectedIcons[themeIndex]);
    }

    /**
     * Picks a directory from getExternalFilesDirs through pickStorageIndex and adds a trailing
     * slash, so callers can append a file name directly.
     */
    public String getStoragePath() {
        File[] dirList = getExternalFilesDirs(null);
        int index = pickStorageIndex(dirList);
        return dirList[index].getPath() + "/";
    }

    /**
     * Created on first request and then shared; PhotoActivity takes its store from here.
     */
    public ShopDatabase getStore() {
        if (store == null) {
            store = new ShopDatabase(this);
        }
        return store;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before the preferences are opened.
        instance = this;
        String prefsName = getPrefsName();
        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public int getIconRes() {
        if (themeIndex == -1) {
            initThemeIndex();
        }
        return themeStyles[themeIndex];
    }

    public int getTagCount() {
        return loadTagArray().length();
    }

    /**
     * Parses the cached text again on every call, so callers get a fresh array they may change
     * without touching the cache until saveTagWords is called. Empty or unparsable text yields an
     * empty array.
     */
    public JSONArray loadTagArray() {
        if (tagWords == null) {
            tagWords = prefs.getString(tagWordsKey, "");
        }
        JSONArray array;
        if (TextUtils.isEmpty(tagWords)) {
            array = new JSONArray();
        } else {
            try {
                array = new JSONArray(tagWords);
            } catch (JSONException e) {
                array = new JSONArray();
            }
        }
        return array;
    }

    /**
     * Collects the "tag" field of each stored entry in order. If an entry is malformed, the
     * exception is logged and the names gathered so far are returned.
     */
    public String[] getTagNames() {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array;
        try {
            array = loadTagArray();
            int length = array.length();
            for(int i = 0; i < length; i++) {
                JSONObject item = array.getJSONObject(i);
                list.add(item.getString("tag"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list.toArray(new String[list.size()]);
    }

    public int getCellSize() {
        // Reads the saved column mode, defaulting to 1 (two columns), and caches the result.
        if (cellSize == 0) {
            int selectedMode = prefs.getInt("20", 1);
            cellSize = calcCellSize(selectedMode);
        }
        return cellSize;
    }

    public int getMaxCellSize() {
        // Mode 2 means a single column, which gives the largest possible cell.
        int columnMode = 2;
        return calcCellSize(columnMode);
    }

    public String getStorageLabel() {
        File[] dirList = getExternalFilesDirs(null);
        // Index 0 of getExternalFilesDirs is the primary storage, so it is labelled as the
        // device's own storage and any other index as other storage.
        boolean ownStorage = pickStorageIndex(dirList) == 0;
        int resID = ownStorage ? R.string.storage_self : R.string.storage_other;
        return getString(resID);
    }

    public String getAppTitle() {
        // Uses the store's current group label, falling back to a fixed string resource when the
        // label is empty.
        String title = store.currentGroupLabel();
        if (TextUtils.isEmpty(title)) {
            title = getString(2131820577);
        }
        return title;
    }

    public enum Edition {
        none,
        free,
        pro,
        premium
    }

}
