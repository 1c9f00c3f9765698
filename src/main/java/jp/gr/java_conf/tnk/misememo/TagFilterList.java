/*
 * Holds tag definitions, each a TagData with an id bit, color, label, short label and checked
 * state. The list begins with the entries of a JSON array, followed by a fixed set of built-in
 * tags. applyFilter turns a bit mask into checked states, and checkedMask turns them back into a
 * mask. The getters read by list index and return fallbacks for indexes past the end.
 */
package jp.gr.java_conf.tnk.misememo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagFilterList {
    /**
     * Caches the index of the tag labelled "閉店". It stays -1 until findClosedIndex finds it, and
     * the search runs again on every call while no such tag exists.
     */
    private int closedIndex;
    private final List items;

    public TagFilterList(JSONArray jsonArray) {
        closedIndex = -1;
        items = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                items.add(new TagData(jsonItem));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Append hardcode tag items.
        items.add(new TagData(1,     -65536,    "★★★★★", "５"));
        items.add(new TagData(2,     -33024,    "★★★★", "４"));
        items.add(new TagData(4,     -13718218, "★★★", "３"));
        items.add(new TagData(2048,  -16744449, "★★", "２"));
        items.add(new TagData(8,     -16776961, "★", "１"));
        items.add(new TagData(16,    -6736897,  "高い", "高"));
        items.add(new TagData(32,    -26317,    "安い", "安"));
        items.add(new TagData(64,    -13726889, "行きたい", "行"));
        items.add(new TagData(512,   -5308305,  "ランチ", "ラ"));
        items.add(new TagData(4096,  -8388608,  "ディナー", "デ"));
        items.add(new TagData(8192,  -8388480,  "宴会", "宴"));
        items.add(new TagData(1024,  -15314110, "接待", "接"));
        items.add(new TagData(128,   -52225,    "メディア情報", "メ"));
        items.add(new TagData(256,   -16777011, "友達情報", "友"));
        items.add(new TagData(32768, -16777216, "閉店", "閉"));
    }

    public int findClosedIndex() {
        if (closedIndex == -1) {
            for (int i=0; i<items.size(); ++i) {
                if (((TagData)items.get(i)).tag.equals("閉店")) {
                    closedIndex = i;
                    break;
                }
            }
        }
        return closedIndex;
    }

    public boolean isChecked(int index) {
        // An index past the end reads as unchecked instead of throwing.
        return (index < items.size()) && ((TagData)items.get(index)).checked;
    }

    public boolean[] getCheckedStates() {
        boolean[] flags = new boolean[items.size()];
        for (int i=0; i<items.size(); ++i) {
            flags[i] = ((TagData)items.get(i)).checked;
        }
        return flags;
    }

    public int getColor(int index) {
        // An index past the end returns 0xffffffff.
        return (index < items.size()) ? ((TagData)items.get(index)).color : 0xffffffff;
    }

    public String getLabel(int index) {
        return (index < items.size()) ? ((TagData)items.get(index)).tag : "";
    }

    public String getShortLabel(int index) {
        return (index < items.size()) ? ((TagData)items.get(index)).header : "";
    }

    public int nextFreeFlag() {
        // Adds all ids into a mask, then returns the lowest bit from 1 << 16 through 1 << 31 that
        // is not set, or 0 when all sixteen are taken. Example: one JSON tag with id 65536 makes
        // it return 131072.
        int mask = 0;
        Iterator it = items.iterator();
        while (it.hasNext()) {
            mask += ((TagData)it.next()).id;
        }
        int test = 1 << 16;
        for (int i=0; i<16; ++i) {
            if ((test & mask) == 0) {
                return test;
            }
            test = test << 1;
        }
        return 0;
    }

    public TagData findByLabel(String label) {
        Iterator it = items.iterator();
        while (it.hasNext()) {
            TagData data = (TagData)it.next();
            // Returns the first tag with an equal label, or null when there is none.
            if (data.tag.equals(label)) {
                return data;
            }
        }
        return null;
    }

    public int checkedMask() {
        // Adds the ids of checked tags. Example: ids 1 and 32 checked give 33.
        int flags = 0;
        for (int i=0; i<items.size(); ++i) {
            if (((TagData)items.get(i)).checked) {
                flags += ((TagData)items.get(i)).id;
            }
        }
        return flags;
    }

    public String[] getLabels() {
        String[] labels = new String[items.size()];
        for (int i=0; i<items.size(); ++i) {
            labels[i] = ((TagData)items.get(i)).tag;
        }
        return labels;
    }

    public int size() {
        return items.size();
    }

    /**
     * Unlike the getters, this does no range check, so an index past the end throws.
     */
    public void setChecked(int index, boolean state) {
        ((TagData)items.get(index)).checked = state;
    }

    public void applyFilter(int filter) {
        // A tag becomes checked only when every bit of its id is set in filter. Example: filter 33
        // checks ids 1 and 32 and unchecks id 2.
        for (int i=0; i<items.size(); ++i) {
            ((TagData)items.get(i)).checked = (((TagData)items.get(i)).id & filter) == ((TagData)items.get(i)).id;
        }
    }

}
