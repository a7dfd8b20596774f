/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, deriving the height, the
 * width or both from the space being measured. The constructor reads flags, an ancestor id and two
 * ratios from XML attributes once, and onMeasure applies them on every measure pass. Available
 * space is the spec size minus padding, optionally capped by a fraction of a named ancestor's
 * size, and the result goes to ImageView.onMeasure as EXACTLY specs.
 */
package com.torvevio.naser.albahar.app.ma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of the adjust attribute sets this and bit 2 sets adjustWidth, so a value of 3 sets
	 * both and makes onMeasure fit the whole image into the available box.
	 */
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	/**
	 * Id of an ancestor whose size caps the available space; -1, the default, turns the cap off.
	 */
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height used for the cap; both default to 1.0, and when
	 * both are 1.0 the ancestor is not looked up at all.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray typedArray;
		
		typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);

		this.adjustHeight =
				(typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1)
				== 1;
		this.adjustWidth =
				(typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2)
				== 2;
		this.parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();
		
		// This can go negative when the padding exceeds the spec size; the ratios below take
		// Math.abs of it.
		double widthAvailable = MeasureSpec.getSize(widthMeasureSpec)
				- paddingHorizontal;

		double heightAvailable = MeasureSpec.getSize(heightMeasureSpec)
				- paddingVertical;
		
		if (this.parentViewId != -1) {
			
			if (widthRatio != 1.0 || heightRatio != 1.0) {
			
				View parentView;
				
				// Walks up from the direct parent and stops at the first ancestor with the
				// matching id; if none matches, the loop ends when getParent yields null and
				// nothing is capped.
				for(ViewParent viewParent = getParent();
						(parentView = (View)viewParent) != null;
						viewParent = parentView.getParent()) {
					
					if (parentView.getId() == this.parentViewId) {
						
						ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
						
						if (layoutParams != null) {
							
							// A fixed layout size is used first because MATCH_PARENT and
							// WRAP_CONTENT are negative; otherwise the ancestor's measured size
							// from an earlier pass is used.
							int width = layoutParams.width > 0
									?
									layoutParams.width
									:
									parentView.getMeasuredWidth();
									
							int height = layoutParams.height > 0
									?
									layoutParams.height
									:
									parentView.getMeasuredHeight();
							
							final double widthParent = widthRatio * width;
							final double heightParent = heightRatio * height;
							
							// Example: ancestor 1000 px wide, widthRatio 0.5 and padding 20 give a
							// widthLimit of 480, so a 600 px spec (580 available) is cut to 480,
							// while a 400 px spec stays at 380.
							final double widthLimit = widthParent - paddingHorizontal;
							final double heightLimit = heightParent - paddingVertical;
							
							// the parent only limits the available space, it never enlarges it
							if (widthLimit > 0 && widthAvailable > widthLimit) {
								widthAvailable = widthLimit;
							}
							if (heightLimit > 0 && heightAvailable > heightLimit) {
								heightAvailable = heightLimit;
							}
						}
						
						break;
					}
				}
			}
		}
		
		Drawable drawable = getDrawable();

		if (drawable != null) {
		
			if (adjustHeight && adjustWidth) {
	
				double imageWidth = drawable.getIntrinsicWidth();
				double imageHeight = drawable.getIntrinsicHeight();
				
				if (imageWidth > 0
						&&
						imageHeight > 0) {
				
					// Scales by the smaller factor so the image fits both ways: 300x400 available
					// with a 100x200 image gives factors 3 and 2, so ratio 2 and a 200x400 content
					// box plus padding, with +0.5 rounding to the nearest pixel.
					double widthRatio = Math.abs(widthAvailable / imageWidth);
					double heightRatio = Math.abs(heightAvailable / imageHeight);
					double ratio = Math.min(widthRatio, heightRatio);
		
					widthSize = (int) ((imageWidth * ratio) + 0.5) + paddingHorizontal;
					heightSize = (int) ((imageHeight * ratio) + 0.5) + paddingVertical;
					
					widthMode = MeasureSpec.EXACTLY;
					heightMode = MeasureSpec.EXACTLY;
					
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				if (adjustHeight) {
					
					double imageWidth = drawable.getIntrinsicWidth();
					
					if (imageWidth > 0) {
					
						double imageHeight = drawable.getIntrinsicHeight();
						
						// Example: 300 px available width and a 150x100 image give 300*100/150 =
						// 200 px plus vertical padding; the width spec passes through unchanged.
						heightSize = (int) (0.5 + widthAvailable * imageHeight / imageWidth) + paddingVertical;
						heightMode = MeasureSpec.EXACTLY;
						
						heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
						
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else if (adjustWidth) {
					
					double imageHeight = drawable.getIntrinsicHeight();
					
					if (imageHeight > 0) {
					
						double imageWidth = drawable.getIntrinsicWidth();
						
						// Mirrors the height case: the width is derived from the available height,
						// and the height spec is kept.
						widthSize = (int) (0.5 + heightAvailable * imageWidth / imageHeight) + paddingHorizontal;
						widthMode = MeasureSpec.EXACTLY;
						
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);

						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						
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
