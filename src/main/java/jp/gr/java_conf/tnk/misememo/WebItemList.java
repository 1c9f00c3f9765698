/*
 * Parses a comma-joined list of "<name>value" items into WebItem objects and serializes them back.
 * The list is kept in order and can be edited by index, swap, replace or remove, and each of these
 * ignores an index out of range. Index getters return null for an out-of-range index.
 */
package jp.gr.java_conf.tnk.misememo;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class WebItemList {
	private final ArrayList tags;

	public WebItemList(String source) {
		tags = new ArrayList();

		if (isValidSource(source)) {
			// Only a comma followed by '<' separates items, so commas inside values survive.
			// Example: "<A>1,2,<B>3" gives "<A>1,2" and "<B>3"; items with an empty value are
			// dropped.
			for (String tagString: source.replace(",<", "\t<").split("\t")) {
				WebItem tag = new WebItem(tagString);

				if (tag.hasValue()) {
					tags.add(tag);
				}
			}
		}
	}

	public void add(WebItem item) {
		tags.add(item);
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < size());
	}

	public String getTagString(int index) {
		return isValidIndex(index) ? ((WebItem)tags.get(index)).toTagString() : null;
	}

	public List <String> getTagStrings() {
		List <String> tagStrings = new ArrayList <> ();

		try {
			for (WebItem tag : (ArrayList <WebItem>) tags) {
				tagStrings.add("" + '<' + tag.getName() + '>' + tag.getValue());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return tagStrings;
	}

	public String getName(int index) {
		return isValidIndex(index) ? ((WebItem)tags.get(index)).getName() : null;
	}

	public String getDisplayText(int index) {
		return isValidIndex(index) ? getName(index) + " " + getValue(index) : null;
	}

	public String[] getNames() {
		List <String> names = new ArrayList <> ();

		for (WebItem tag : (ArrayList <WebItem>) tags) {
			names.add(tag.getName());
		}
		return names.toArray(new String[0]);
	}

	public String getValue(int index) {
		return isValidIndex(index) ? ((WebItem)tags.get(index)).getValue() : null;
	}

	/**
	 * Each item gets a leading comma and the first is cut off, so the result can be fed back to
	 * the constructor. An empty list gives "".
	 */
	public String serialize() {
		StringBuilder sb = new StringBuilder();

		try {
			for (WebItem tag : (ArrayList <WebItem>) tags) {
				sb.append(",");
				sb.append('<');
				sb.append(tag.getName());
				sb.append('>');
				sb.append(tag.getValue());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return sb.length() > 0
			? sb.substring(1) : "";
	}

	/**
	 * An empty string or the bare "<>" tag counts as no items.
	 */
	public boolean isValidSource(String source) {
		return
			!TextUtils.isEmpty(source) &&
			!source.equals(WebItem.EMPTY_TAG);
	}

	public void removeAt(int index) {
		if (isValidIndex(index)) {
			tags.remove(index);
		}
	}

	public void replaceAt(int index, WebItem item) {
		if (isValidIndex(index)) {
			tags.set(index, item);
		}
	}

	public int size() {
		return tags.size();
	}

	public void swap(int index1, int index2) {
		if (isValidIndex(index1) && isValidIndex(index2)) {
			WebItem swap = (WebItem)tags.get(index1);

			tags.set(index1, tags.get(index2));
			tags.set(index2, swap);
		}
	}
}
