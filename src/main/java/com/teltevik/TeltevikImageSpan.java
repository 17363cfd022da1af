/*
 * Image span that, for small icons, overwrites top, ascent, descent and bottom with one negative
 * value while still reporting the drawable's width.
 */
package com.teltevik;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.teltevik.data.Phrase;

public class TeltevikImageSpan extends ImageSpan {
	public static float density = 1f;
	public IconData icon;
	public Phrase phrase;
	public boolean isFromEmoticonsButton;
	private boolean mIsSmallIcon = false;
	
	public TeltevikImageSpan(Drawable image, Phrase phrase, IconData icon,
			boolean isFromEmoticonsButton, boolean isSmallIcon) {
		super(image);
		
		this.icon = icon;
		this.phrase = phrase;
		this.isFromEmoticonsButton = isFromEmoticonsButton;
		mIsSmallIcon = isSmallIcon;
	}
	
	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {		
		
		// For small icons, set all font metrics to the same negative value derived from the icon size
		if (mIsSmallIcon) {
			// A fresh metrics object takes the values when the caller passes none; the returned
			// width is the same either way.
			if (fm == null) {
				fm = new Paint.FontMetricsInt();
			}
			
			
			int iconWidth = super.getSize(paint, text, start, end, fm);
			// For a 40 px icon: 40 - 40/10 = 36, so every metric becomes -36.
			int negativeMetric = -(iconWidth - iconWidth/10); 				
			fm.top = negativeMetric;
			fm.bottom = negativeMetric;
			fm.ascent = negativeMetric;
			fm.descent = negativeMetric;
			return iconWidth;
		}
		
		return super.getSize(paint, text, start, end, fm);
	}
}
