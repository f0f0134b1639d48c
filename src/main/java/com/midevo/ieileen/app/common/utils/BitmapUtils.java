/*
 * Static helpers that load images from the app's assets or from files under App.SDCARD_PATH,
 * optionally passing the bytes through FileEncodeUtil.decode first, then scale, stack and compose
 * them into share images. The asset loaders feed the two share builders, which size a canvas from
 * the wrapped text and image heights, tile a background, draw the text layouts with a translated
 * canvas and add a footer. Loaders that open their own stream print failures and return null; the
 * InputStream variants throw IOException instead and leave the stream open for the caller to
 * close.
 */
package com.midevo.ieileen.app.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.midevo.ieileen.app.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
	
	/**
	 * Opens the named asset and decodes it directly; returns null if opening or reading fails, and
	 * the stream is closed in every case.
	 */
	public static Bitmap createBitmapFromAssert(Context context, String fileName) {
		AssetManager am = context.getAssets();
		InputStream in = null;
		Bitmap bitmap = null;
		try {
			in = am.open(fileName);
			BitmapFactory.Options options = new BitmapFactory.Options();  
			options.inPurgeable=true;
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(in != null){
					in.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * The file name is appended to App.SDCARD_PATH without a separator, so fileName must supply
	 * any needed slash.
	 */
	public static Bitmap createBitmapFromSDCard(Context context, String fileName) {
		FileInputStream in = null;
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();  
			options.inPurgeable=true;
			in = new FileInputStream(App.SDCARD_PATH + fileName);
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(in != null){
					in.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Reads the whole asset into memory, runs FileEncodeUtil.decode on those bytes, and only then
	 * decodes the result as an image, so the asset is not expected to be a plain image file.
	 */
	public static Bitmap decodeAndCreateBitmapFromAssert(
			Context context, String fileName) {
		AssetManager am = context.getAssets();
		InputStream in = null;
		Bitmap bitmap = null;
		try {
			in = am.open(fileName);
			// The buffer is sized from available() and filled with a single read call.
			byte[] srcByte = new byte[in.available()];
			in.read(srcByte);  
			byte[] descByte =  FileEncodeUtil.decode(srcByte);  
			BitmapFactory.Options options = new BitmapFactory.Options();  
			options.inPurgeable=true;
			bitmap = BitmapFactory.decodeByteArray( descByte, 0, descByte.length, options);  
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(in != null){
					in.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * The caller owns the stream: it is neither closed here nor caught on failure, and
	 * inSampleSize is passed straight to the decoder, so 4 turns a 1200x800 image into 300x200.
	 */
	public static Bitmap decodeAndCreateBitmapFromInputStream(
			InputStream in, int inSampleSize) throws IOException {
	
		byte[] srcByte = new byte[in.available()];
		in.read(srcByte);  
		byte[] descByte =  FileEncodeUtil.decode(srcByte);  
		
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// Full pixel decode rather than a bounds-only pass.
		newOpts.inJustDecodeBounds = false;
		newOpts.inSampleSize = inSampleSize;
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		newOpts.inPurgeable=true;
		newOpts.inInputShareable = true;
		
		return BitmapFactory.decodeByteArray( descByte, 0, descByte.length, newOpts);  
	}
	
	/**
	 * Same as the method above but without FileEncodeUtil.decode, for streams holding an ordinary
	 * image.
	 */
	public static Bitmap createBitmapFromInputStream(
			InputStream in, int inSampleSize) throws IOException {
	
		byte[] srcByte = new byte[in.available()];
		in.read(srcByte);  
		
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = false;
		newOpts.inSampleSize = inSampleSize;
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		newOpts.inPurgeable=true;
		newOpts.inInputShareable = true;
		
		return BitmapFactory.decodeByteArray(srcByte, 0, srcByte.length, newOpts);  
	}
	
	public static Bitmap decodeAndCreateBitmapFromSDCard(
			Context context, String fileName) {
		InputStream in = null;
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();  
			options.inPurgeable=true;
			// Fixed downsampling by 2 in each dimension, so a 1000x800 image comes back as
			// 500x400, a quarter of the pixels.
			options.inSampleSize = 2;
			File file = new File(App.SDCARD_PATH + fileName);
			in = new FileInputStream(file);
			byte[] srcByte = new byte[in.available()];
			in.read(srcByte);  
			byte[] descByte =  FileEncodeUtil.decode(srcByte);  
			bitmap = BitmapFactory.decodeByteArray( descByte, 0, descByte.length, options);  
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(in != null){
					in.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Stacks the bitmaps top to bottom; the array must hold at least one element, and the first
	 * one's width becomes the output width, so wider later bitmaps are clipped at the right edge.
	 */
	public static Bitmap composeBitmap(Bitmap... bitmaps) {
		int width = bitmaps[0].getWidth();
		int height = 0;
		
		for(int i = 0; i < bitmaps.length; i++) {
			height += bitmaps[i].getHeight();
		}
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		
		int left = 0, top = 0;
		for(int i = 0; i < bitmaps.length; i++) {
			canvas.drawBitmap(bitmaps[i], left, top, null);
			top += bitmaps[i].getHeight();
		}
		
		return bitmap;
	}
	
	/**
	 * A zero w or h means keep the aspect ratio using the other side: w=640, h=0 on a 320x400
	 * source gives scale 2.0 on both axes and a 640x800 result. With both non-zero the axes scale
	 * independently.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap,int w,int h){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        if(w == 0){
            float scaleHeight = ((float) h / height);
            matrix.postScale(scaleHeight, scaleHeight);
        }else if(h == 0){
            float scaleWidth = ((float) w / width);
            matrix.postScale(scaleWidth, scaleWidth);
        }else{
            float scaleWidth = ((float) w / width);
            float scaleHeight = ((float) h / height);
            matrix.postScale(scaleWidth, scaleHeight);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
	
	public static Bitmap createMarshalShareBitmap(Context context, String title, String content) {
		Bitmap topBitmap = createBitmapFromAssert(context, "marshal/share/share_1_top.png");
		Bitmap middleBitmap = createBitmapFromAssert(context, "marshal/share/share_1_mid.png");
		Bitmap bottomBitmap = createBitmapFromAssert(context, "marshal/share/share_1_bottom.png");
		Bitmap lineBitmap = createBitmapFromAssert(context, "marshal/share/share_1_line_new.png");
		
		int height = topBitmap.getHeight();
		// The output width is fixed at 840 pixels whatever width the asset images have.
		int width = 840;
		final String FONT_FAMILY = "fonts/SourceHanSansCN-Normal.otf";
		
		Typeface typeface = 
				Typeface.createFromAsset(context.getAssets(),FONT_FAMILY);
		TextPaint textPaint = new TextPaint();
		textPaint.setTypeface(typeface);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(28);
		textPaint.setColor(Color.rgb(50, 42, 34));
		
		// Text wraps at the top image width minus 190, with 28 extra pixels added to each line's
		// spacing; the later 100-pixel translate leaves a margin on both sides.
		StaticLayout layout = new StaticLayout(title, textPaint, topBitmap.getWidth() - 190, Layout.Alignment.ALIGN_NORMAL, 1.0f, 28, true);
		int titleHeight = layout.getHeight();
		
		TextPaint contentPaint = new TextPaint();
		contentPaint.setTypeface(typeface);
		contentPaint.setAntiAlias(true);
		contentPaint.setTextSize(28);
		contentPaint.setColor(Color.rgb(107, 91, 81));
		
		StaticLayout contentLayout = new StaticLayout(content, contentPaint, topBitmap.getWidth() - 190, Layout.Alignment.ALIGN_NORMAL, 1.0f, 28, true);
		int contentHeight = contentLayout.getHeight();

		// The canvas height is the top image plus the wrapped title, one middle tile, wrapped content
		// and bottom image, so it grows with the text length.
		height = height + titleHeight + middleBitmap.getHeight() + contentHeight + bottomBitmap.getHeight();
		
		Bitmap shareBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shareBitmap);
		canvas.save();
		
		canvas.drawBitmap(topBitmap, 0, 0, null);
		// tile the middle background below the top image
		int middleHeight = middleBitmap.getHeight();
		int totalHeight = titleHeight + middleHeight + contentHeight;
		// Using <= draws one more tile than the integer quotient, covering the remainder: with
		// totalHeight 250 and tiles of 100, count is 2 and tiles at 0, 100 and 200 cover 300
		// pixels.
		int count = totalHeight / middleBitmap.getHeight();
		for (int i = 0; i <= count; i++) {
			canvas.drawBitmap(middleBitmap, 0, middleHeight * i + topBitmap.getHeight(), null);
		}
		
		// The translate places the title origin below the top image; restore undoes it so the line
		// image after it is drawn in absolute coordinates.
		canvas.translate(100, topBitmap.getHeight());
		layout.draw(canvas);
		canvas.restore();
		canvas.save();
		
		// The separator line goes right under the title, and the content starts one middle-tile
		// height below the title.
		canvas.drawBitmap(lineBitmap, 0, topBitmap.getHeight() + titleHeight, null);
		
		canvas.translate(100, topBitmap.getHeight() + titleHeight + middleHeight);
		contentLayout.draw(canvas);
		canvas.restore();
		
		canvas.drawBitmap(bottomBitmap, 0, topBitmap.getHeight() + titleHeight + middleHeight + contentHeight, null);
		
		// The four asset bitmaps are loaded only for this composition, so they are recycled once
		// drawn; the returned bitmap does not reference them.
		if(!topBitmap.isRecycled())
			topBitmap.recycle();
		if(!middleBitmap.isRecycled())
			middleBitmap.recycle();
		if(!lineBitmap.isRecycled())
			lineBitmap.recycle();
		if(!bottomBitmap.isRecycled())
			bottomBitmap.recycle();
		
		return shareBitmap;
	}
	
	public static Bitmap createDivinationShareBitmap(Context context, Bitmap bitmap, String question) {
		// Scales the caller's image to 640 pixels wide, keeping its aspect ratio.
		Bitmap divinationResultBitmap = zoomBitmap(bitmap, 640, 0);
		Bitmap middleBitmap = createBitmapFromAssert(context, "divination/share/share_mid.png");
		Bitmap bottomBitmap = createBitmapFromAssert(context, "divination/share/share_bottom.png");
		
		int middleHeight = middleBitmap.getHeight();
		int width = 838;
		final String FONT_FAMILY = "fonts/SourceHanSansCN-Normal.otf";
		
		Typeface typeface = 
				Typeface.createFromAsset(context.getAssets(),FONT_FAMILY);
		
		TextPaint textPaint = new TextPaint();
		textPaint.setTypeface(typeface);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(28);
		textPaint.setColor(Color.rgb(50, 42, 34));
		
		StaticLayout layout = new StaticLayout(question, textPaint, 800, Layout.Alignment.ALIGN_CENTER, 1.0f, 28, true);
		
		int titleHeight = layout.getHeight();
		
		// background covers the question text, the result image and the margins around them
		int backgroundHeight = titleHeight;
		// 65 pixels separate the text from the image region and the rest is margin: the image is
		// drawn at titleHeight + 135, leaving 80 pixels below it before the footer.
		backgroundHeight += 65 + 150;
		backgroundHeight += divinationResultBitmap.getHeight();
		
		int height = backgroundHeight + bottomBitmap.getHeight();
		
		Bitmap shareBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shareBitmap);
		canvas.save();
		// Tiles start at y 0 and, as above, one extra tile covers any remainder of
		// backgroundHeight.
		int count = backgroundHeight / middleBitmap.getHeight();
		for (int i = 0; i <= count; i++) {
			canvas.drawBitmap(middleBitmap, 0, middleHeight * i, null);
		}
		
		// Question text starts 20 pixels in and 60 down, centred within its 800-pixel layout
		// width.
		canvas.translate(20, 60);
		layout.draw(canvas);
		canvas.restore();
		
		canvas.save();
		
		canvas.drawBitmap(divinationResultBitmap, 100, titleHeight + 65 + 70, null);
		
		canvas.restore();
		// The footer is drawn exactly where the tiled background ends, and its height was already
		// added to the canvas height.
		canvas.drawBitmap(bottomBitmap, 0, backgroundHeight, null);
		
		if(!bottomBitmap.isRecycled())
			bottomBitmap.recycle();
		
		return shareBitmap;
	}
	
	 /**
	  * Returns null if either input is null. Output width comes from bitmap, with shadowBitmap
	  * placed directly below it; bitmap is recycled here, so the caller must not use it
	  * afterwards, while shadowBitmap stays usable.
	  */
	 public static Bitmap createManuscriptBitmap(Bitmap shadowBitmap, Bitmap bitmap) {
		if(shadowBitmap == null || bitmap == null) 
			return null;
		int height = bitmap.getHeight() + shadowBitmap.getHeight();
		Bitmap manucsriptBitmap = Bitmap.createBitmap(
									bitmap.getWidth(),
									height,
									Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(manucsriptBitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawBitmap(shadowBitmap, 0, bitmap.getHeight(), null);
		bitmap.recycle();
		return manucsriptBitmap;
	 }
}
