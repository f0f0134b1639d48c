/*
 * Holds a saved reading position as plain mutable fields: page type, whole-page index, paragraph
 * index, beginning letters, character id and a scan mode code. Nothing here validates values or
 * links the fields to each other.
 */
package com.midevo.ieileen.app.marshal.model;

public class NovelReadProgress {
	private String beginLetters;
	private int pageType;
	private int wholePageIndex;
	private int scanMode;
	/**
	 * Kept as int, unlike the long paraIndex in BookMark and PageInfo.
	 */
	private int paraIndex;
	private String characterId;

	/**
	 * Codes 0 to 4 for scanMode. A new instance has scanMode 0, which equals ScanMode_PopuoRight.
	 */
	public static int ScanMode_PopuoRight = 0;
	public static int ScanMode_PopuoLeft = 1;
	public static int ScanMode_PopuoNone = 2;
	public static int ScanMode_VerticalCH = 3;
	public static int ScanMode_VerticalEN = 4;

	public String getBeginLetters() {
		return beginLetters;
	}

	public void setBeginLetters(String beginLetters) {
		this.beginLetters = beginLetters;
	}

	public int getPageType() {
		return pageType;
	}

	public void setPageType(int pageType) {
		this.pageType = pageType;
	}

	public int getWholePageIndex() {
		return wholePageIndex;
	}

	public void setWholePageIndex(int wholePageIndex) {
		this.wholePageIndex = wholePageIndex;
	}

	public int getScanMode() {
		return scanMode;
	}

	public void setScanMode(int scanMode) {
		this.scanMode = scanMode;
	}

	public int getParaIndex() {
		return paraIndex;
	}

	public void setParaIndex(int paraIndex) {
		this.paraIndex = paraIndex;
	}

	public String getCharacterId() {
		return characterId;
	}

	public void setCharacterId(String characterId) {
		this.characterId = characterId;
	}

}
