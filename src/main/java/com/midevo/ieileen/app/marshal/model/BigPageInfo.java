/*
 * Describes one page as either a text page or a picture page, as chosen by pageType, and carries a
 * PageInfo, an Images.ImageInfo, a file name and a character id. Every field has its own setter,
 * and nothing ties pageType or textType to which payload has been set, so callers must keep them
 * consistent.
 */
package com.midevo.ieileen.app.marshal.model;

public class BigPageInfo {
	
	
	/**
	 * pageType codes are 0 for text and 1 for picture, and textType codes are 0 and 1 for the two
	 * text kinds. A new instance therefore starts as a text page with textType 0.
	 */
	public static int PAGETYPE_TEXT=0;
	public static int PAGETYPE_PICTURE=1;
	private int pageType;//页类型：文字 图片
	
	public static int TEXTTYPE_MARSHAL=0;
	public static int TEXTTYPE_ANALYSE=1;
	private int textType;//文字页的情况下可配置，类型：批注 分析
	
	private String fileName;
	
	private PageInfo pageInfo;
	private Images.ImageInfo imageInfo;
	
	
	private String characterId;
	
	public int getPageType() {
		return pageType;
	}
	public void setPageType(int pageType) {
		this.pageType = pageType;
	}
	
	public int getTextType() {
		return textType;
	}
	public void setTextType(int textType) {
		this.textType = textType;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public PageInfo getPageInfo() {
		return pageInfo;
	}
	public void setPageInfo(PageInfo pageInfo) {
		this.pageInfo = pageInfo;
	}
	public Images.ImageInfo getImageInfo() {
		return imageInfo;
	}
	public void setImageInfo(Images.ImageInfo imageInfo) {
		this.imageInfo = imageInfo;
	}
	
	public String getCharacterId() {
		return characterId;
	}
	public void setCharacterId(String characterId) {
		this.characterId = characterId;
	}
	
	

}
