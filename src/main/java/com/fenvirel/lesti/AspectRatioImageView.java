/*
 * Sizes an ImageView from its drawable's aspect ratio, optionally capped by a fraction of a chosen
 * ancestor's size. The constructor reads the mode bits, the ancestor id and the two ratios from
 * XML attributes into final fields, and onMeasure uses them on each measure pass. onMeasure first
 * shrinks the available content box to the ancestor-derived limit, then picks one of three sizing
 * modes. Cases it cannot handle fall back to ImageView's own measuring.
 */
package com.fenvirel.lesti;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Set from bit 1 of aspectMode: the width is given and the height follows from the drawable's
	 * proportions.
	 */
	private final boolean useWidthRatio;
	/**
	 * Set from bit 2 of aspectMode; with both bits set, the drawable is fitted inside the
	 * available box.
	 */
	private final boolean useHeightRatio;
	/**
	 * Multiplies the target ancestor's height to give an upper bound on the content height;
	 * defaults to 1.0.
	 */
	private final double heightRatio;
	private final double widthRatio;
	/**
	 * Id of an ancestor whose size caps this view; NO_ID turns the lookup off.
	 */
	private final int targetViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

    	// Attribute values come from the XML attributes or else the given default style; recycle
    	// below hands the TypedArray back, so it must not be used after that.
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

    	// Mode bit 1 sizes from the width, bit 2 from the height
    	useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
    	useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2 ) == 2;
    	targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, ViewGroup.NO_ID);
    	widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    	// With both ratios left at 1.0, onMeasure skips the ancestor lookup even when targetView
    	// is set.
    	heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    	a.recycle();
    }

	@SuppressWarnings({"PMD.NPathComplexity", "PMD.CyclomaticComplexity", "PMD.NcssCount"})
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// The spec size is taken whatever the spec mode, minus padding, so the numbers below are
		// content sizes.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;

		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// Example: target width 1000, widthRatio 0.5, horizontal padding 20 give a limit of 480,
		// so an available width of 800 drops to 480.
		if ((targetViewId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			
			ViewParent p = this.getParent();
			
			// The walk ends at the window root, which is a ViewParent but not a View.
			while (p instanceof View) {
				
				final View v = (View)p;
				
				// Only the nearest ancestor with the matching id is used; the break below stops
				// the walk there.
				if (v.getId() == targetViewId) {
					
					final ViewGroup.LayoutParams params = v.getLayoutParams();
					
					if (params != null) {
						// A positive fixed layout size wins; otherwise the size from the
						// ancestor's last measurement is used.
						double targetWidth = (params.width > 0) ? params.width : v.getMeasuredWidth();
						targetWidth *= this.widthRatio;
						targetWidth -= horizontalPadding;
						double targetHeight = (params.height > 0) ? params.height : v.getMeasuredHeight();
						targetHeight *= this.heightRatio;
						targetHeight -= verticalPadding;
						// The limit only ever shrinks the available size, never enlarges it, and a
						// non-positive limit is ignored.
						if ((targetWidth > 0.0) && (availableWidth > targetWidth)) {
							availableWidth = targetWidth;
						}
						if ((targetHeight > 0.0) && (availableHeight > targetHeight)) {
							availableHeight = targetHeight;
						}
					}

					break;
				}
				
				p = v.getParent();
				
			}
		}
		
		final Drawable drawable = getDrawable();
		
		if (drawable != null) {
			
			if (this.useWidthRatio && this.useHeightRatio) {
				
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// getIntrinsicWidth or getIntrinsicHeight is -1 when the drawable has no intrinsic
				// size, so no proportion can be formed.
				if ((drawableWidth <= 0.0) || (drawableHeight <= 0.0)) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Example: drawable 200x100 in a 480x300 box gives min(2.4, 3.0) = 2.4, so the
				// content becomes 480x240 before padding.
				double proportion = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
				// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
				int newWidth = (int)((drawableWidth * proportion) + 0.5);
				int newHeight = (int)((drawableHeight * proportion) + 0.5);
				newWidth += horizontalPadding;
				newHeight += verticalPadding;
				// EXACTLY specs force ImageView to take this size regardless of what the parent
				// offered.
				super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				
			} else {
			
				if (this.useWidthRatio) {
					double drawableWidth = drawable.getIntrinsicWidth();
					if (drawableWidth > 0) {
						double drawableHeight = drawable.getIntrinsicHeight();
						// Example: available width 480 and a 200x100 drawable give a content
						// height of 240; the width spec is passed on unchanged.
						int newHeight = (int)((availableWidth * drawableHeight / drawableWidth) + 0.5);
						newHeight += verticalPadding;
						super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else if (this.useHeightRatio) {
					double drawableHeight = drawable.getIntrinsicHeight();
					if (drawableHeight > 0) {
						double drawableWidth = drawable.getIntrinsicWidth();
						// Mirror of the width case: available height 300 and a 200x100 drawable
						// give a content width of 600.
						int newWidth = (int)((availableHeight * drawableWidth / drawableHeight) + 0.5);
						newWidth += horizontalPadding;
						super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			}
			
		} else {
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
		}
		
	}
	
}
