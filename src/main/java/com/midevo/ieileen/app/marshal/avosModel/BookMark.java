/*
 * Holds one reading bookmark as plain mutable fields with getters and setters: page type, text
 * type, a date string, a chapter, a paragraph index, the beginning letters and a character id. No
 * setter checks its input, so unset fields stay 0 or null.
 */
package com.midevo.ieileen.app.marshal.avosModel;

/**
 * 阅读书签
 * 
 *
 */
public class BookMark {
	private int pageType;
	public int getPageType() {
		return pageType;
	}
	public void setPageType(int pageType) {
		this.pageType = pageType;
	}
	
	private String date;
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	
	private int textType;//文本类型
	public int getTextType() {
		return textType;
	}
	public void setTextType(int textType) {
		this.textType = textType;
	}
	
	private String chapter;//所对应章节
	public String getChapter() {
		return chapter;
	}
	public void setChapter(String chapter) {
		this.chapter = chapter;
	}
	
	/**
	 * Stored as long, while NovelReadProgress keeps paraIndex as int, so moving a value from here
	 * into that class needs a narrowing cast.
	 */
	private long paraIndex;//段落所在序号
	public long getParaIndex() {
		return paraIndex;
	}
	public void setParaIndex(long paraIndex) {
		this.paraIndex = paraIndex;
	}
	
	private String beginLetters;
	public String getBeginLetters() {
		return beginLetters;
	}
	public void setBeginLetters(String beginLetters) {
		this.beginLetters = beginLetters;
	}
	
	private String characterId;
	public String getCharacterId() {
		return characterId;
	}

	public void setCharacterId(String characterId) {
		this.characterId = characterId;
	}
	
	
	
	
	
}
