/*
 * Holds one line as a list of BeautifulChar values plus an Info record carrying a paragraph index;
 * both implement Serializable, so a line and its info can be serialized together.
 */
package com.midevo.ieileen.app.gallery.object;

import java.io.Serializable;
import java.util.ArrayList;

public class BeautifulLine implements Serializable {

	private ArrayList<BeautifulChar> chars;
	private Info info;

	public ArrayList<BeautifulChar> getChars() {
		return chars;
	}

	public void setChars(ArrayList<BeautifulChar> chars) {
		this.chars = chars;
	}

	public Info getInfo() {
		return info;
	}

	public void setInfo(Info info) {
		this.info = info;
	}

	public static class Info implements Serializable {
		private long paraIndex;

		public long getParaIndex() {
			return paraIndex;
		}

		public void setParaIndex(long paraIndex) {
			this.paraIndex = paraIndex;
		}

	}

}
