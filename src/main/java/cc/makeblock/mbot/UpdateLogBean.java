/*
 * Holds a language string and a list of content strings for an update log, with getters, setters
 * and a toString that prints both fields.
 */
package cc.makeblock.mbot;

import java.util.ArrayList;

public class UpdateLogBean {
	private String language;

	public String getLanguage() {
		return language;
	}

	public String toString() {
		return "UpdateLogBean [language=" + language + ", contentArrayList=" + contentArrayList + "]";
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public ArrayList<String> getContentArrayList() {
		return contentArrayList;
	}

	public void setContentArrayList(ArrayList<String> contentArrayList) {
		this.contentArrayList = contentArrayList;
	}

	private ArrayList<String> contentArrayList;

}
