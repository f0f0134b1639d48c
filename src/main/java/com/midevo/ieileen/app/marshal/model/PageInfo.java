/*
 * Records the span of one page: its first and last BeautifulChar, the start and end indexes into
 * the content, and the start and end paragraph indexes.
 */
package com.midevo.ieileen.app.marshal.model;

import com.midevo.ieileen.app.gallery.object.BeautifulChar;

/**
 * 页信息(一页包含的多个文字信息集)
 * 
 *
 */
public class PageInfo {
	private BeautifulChar start;
	private BeautifulChar end;

	/**
	 * All bounds default to 0 and both chars to null until they are set. Nothing here checks that
	 * start is not after end.
	 */
	private long startIndex;//对应内容的开始序号
	private long endIndex;//对应内容的结束序号

	private long startPara;//页面起始段落索引

	private long endPara;//页面结束段落索引

	public long getStartPara() {
		return startPara;
	}

	public void setStartPara(long startPara) {
		this.startPara = startPara;
	}

	public long getEndPara() {
		return endPara;
	}

	public void setEndPara(long endPara) {
		this.endPara = endPara;
	}

	public BeautifulChar getStart() {
		return start;
	}

	public void setStart(BeautifulChar start) {
		this.start = start;
	}

	public BeautifulChar getEnd() {
		return end;
	}

	public void setEnd(BeautifulChar end) {
		this.end = end;
	}

	public long getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(long startIndex) {
		this.startIndex = startIndex;
	}

	public long getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(long endIndex) {
		this.endIndex = endIndex;
	}

}
