/*
 * Holds a chapter title and its bounds as start and end values for three ranges: char, charEn and
 * img. Fields other than title are package-private, so code in the same package can set them
 * without the setters. Char bounds are long, while image bounds are int.
 */
package com.midevo.ieileen.app.marshal.model;

public class Chapter {
	private String title;
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	long charStart;
	public long getCharStart() {
		return charStart;
	}
	public void setCharStart(long charStart) {
		this.charStart = charStart;
	}
	public long getCharEnd() {
		return charEnd;
	}
	public void setCharEnd(long charEnd) {
		this.charEnd = charEnd;
	}
	public long getCharEnStart() {
		return charEnStart;
	}
	public void setCharEnStart(long charEnStart) {
		this.charEnStart = charEnStart;
	}
	public long getCharEnEnd() {
		return charEnEnd;
	}
	public void setCharEnEnd(long charEnEnd) {
		this.charEnEnd = charEnEnd;
	}
	public int getImgStart() {
		return imgStart;
	}
	public void setImgStart(int imgStart) {
		this.imgStart = imgStart;
	}
	public int getImgEnd() {
		return imgEnd;
	}
	public void setImgEnd(int imgEnd) {
		this.imgEnd = imgEnd;
	}
	long charEnd;
	long charEnStart;
	long charEnEnd;
	int imgStart;
	int imgEnd;
	
	
	
}
