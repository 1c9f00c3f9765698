/*
 * Holds one name/value pair and converts between it and the "<name>value" text form.
 */
package jp.gr.java_conf.tnk.misememo;

import android.text.TextUtils;

public class WebItem {
	private String name;
	private String value;

	public WebItem(String tagName, String tagValue) {
		name  = tagName;
		value = tagValue;
	}

	/**
	 * Example: "<Menu>lunch" gives name Menu and value lunch; text not starting with '<', or with
	 * no '>' after it, leaves both empty.
	 */
	public WebItem(String tag) {
		name  = "";
		value = "";

		if (!TextUtils.isEmpty(tag)) {
			int index = tag.indexOf('>');

			if (tag.charAt(0) == '<') {
				if (index > 0) {
					name = tag.substring(1, index);
	
					if (index + 1 < tag.length()) {
						value = tag.substring(index + 1);
					}
				}
			}
		}
	}

	public boolean hasValue() {
		return !TextUtils.isEmpty(value);
	}

	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}

	public static final String EMPTY_TAG = "" + '<' + '>';

	public String toTagString() {
		return TextUtils.isEmpty(name)
			? "" : '<' + name + '>' + value;
	}
}
