/*
 * Links an annotation id to the first and last BeautifulChar of its range in a ReaderTextView and
 * derives an Area from them when constructed.
 */
package com.midevo.ieileen.app.marshal.model;

import com.midevo.ieileen.app.gallery.object.BeautifulChar;
import com.midevo.ieileen.app.marshal.view.ReaderTextView;

public class BookAnnotation {
	
	
	public ReaderTextView readerTextView;//首字可在计算出来
	public String annotationID;
	public BeautifulChar annotationStartWord;//起始字
	public BeautifulChar annotationEndWord;//结束字
	public Area annotationArea;//根据起始字终点字计算出区域
	
	public BookAnnotation(ReaderTextView readerTextView,String annotationID,
			BeautifulChar annotationStartWord,
			BeautifulChar annotationEndWord){
		this.readerTextView=readerTextView;
		this.annotationID=annotationID;
		this.annotationStartWord=annotationStartWord;
		this.annotationEndWord=annotationEndWord;
		
		calcAnnotationArea();
	}
	
	/**
	 * 计算批注区域
	 */
	public void calcAnnotationArea(){
		// Uses only the start char's left and top and the end char's left and top. Call this again
		// after changing either word, because the constructor computes the area just once.
		annotationArea=new Area(annotationStartWord.getL(),annotationStartWord.getT(),annotationEndWord.getL(),annotationEndWord.getT());
	}
	
}
