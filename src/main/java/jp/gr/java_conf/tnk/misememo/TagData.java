/*
 * Holds one tag's id, color, text and header, and converts it to and from a JSONObject under the
 * keys ID, color, tag and header. The checked flag exists only in memory: no constructor sets it
 * true, and toJson does not write it.
 */
package jp.gr.java_conf.tnk.misememo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONEncode / JSONDecode
 *
 */
public class TagData {

    public final String keyId = "ID";
    public final String keyColor = "color";
    public final String keyTag = "tag";
    public final String keyHeader = "header";

    public int id;
    public int color;
    public String tag;
    public String header;
    public boolean checked;

    public TagData() {
    }

    /**
     * tag must be non-empty, because codePointAt(0) throws otherwise. Two chars are kept when the
     * first char is a high surrogate followed by its pair, so the pair stays together.
     */
    private String firstCodePoint(String tag) {
        return tag.substring(0, Character.charCount(tag.codePointAt(0)));
    }

    /**
     * Put failures are printed and skipped, so the returned object may lack keys but is never
     * null.
     */
    public JSONObject toJson() {

        JSONObject jo = new JSONObject();

        try {

            jo.put(keyId, id);
            jo.put(keyColor, color);
            jo.put(keyTag, tag);
            jo.put(keyHeader, header);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo;
    }

    public TagData(int id, int color, String tag, String header) {
        this.id = id;
        this.color = color;
        this.tag = tag;
        this.header = header;
        this.checked = false;
    }

    /**
     * The header is taken from the first code point of tag, e.g. tag "Cafe" gives header "C".
     */
    public TagData(int id, int color, String tag) {
        this.id = id;
        this.color = color;
        this.tag = tag;
        this.header = firstCodePoint(tag);
        this.checked = false;
    }

    /**
     * Each field is read on its own: a missing or wrong-typed value falls back to 0 or the empty
     * string without affecting the other fields.
     */
    public TagData(JSONObject jo) {

        try {
            this.id = jo.getInt(keyId);
        } catch (Exception ex) {
            this.id = 0;
        }

        try {
            this.color = jo.getInt(keyColor);
        } catch (Exception ex) {
            this.color = 0;
        }

        try {
            this.tag = jo.getString(keyTag);
        } catch (Exception ex) {
            this.tag = "";
        }

        try {
            this.header = jo.getString(keyHeader);
        } catch (Exception ex) {
            this.header = "";
        }

        this.checked = false;
    }
}
