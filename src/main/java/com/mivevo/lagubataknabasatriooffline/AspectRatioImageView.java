package com.mivevo.lagubataknabasatriooffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view that sets its own bounds based on an ancestor view and the image's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

  // The following two booleans come from the flag bits of the first attribute (bit 1 and bit 2).
  // Either, both or neither may be set; with both, the image is scaled to fit inside the available
  // width and height.

  /** With this flag alone, the height follows from the available width and the image's aspect ratio. */
  private final boolean widthFromAspect;
  
  /** With this flag alone, the width follows from the available height and the image's aspect ratio. */
  private final boolean heightFromAspect;

  /** The ID of the ancestor view whose dimensions we compare with, or -1 for none. */
  private final int parentId;

  /** Each time we measure, the ancestor's width will be multiplied by this; then we'll scale down if that's too wide. */
  private final double widthRatio;

  /** Each time we measure, the ancestor's height will be multiplied by this; then we'll scale down if that's too tall. */
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The first attribute is read as a bit field, so 0x01 and 0x02 are tested separately. A value
    // of 3 sets both flags, and 0 sets neither.
    widthFromAspect = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01) == 0x01; // hacky way to support either or both flags
    heightFromAspect = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02) == 0x02;
    parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    // Both ratios default to 1. When both stay at 1, onMeasure skips the ancestor lookup
    // altogether.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
    a.recycle();
  }

  @Override
  protected void onMeasure(final int requestedWidthSpec, final int requestedHeightSpec) {
    int requestedWidth = MeasureSpec.getSize(requestedWidthSpec);
    int requestedHeight = MeasureSpec.getSize(requestedHeightSpec);
    int paddingHoriz = getPaddingLeft() + getPaddingRight();
    int paddingVert = getPaddingTop() + getPaddingBottom();

    // Work in content size, without padding. The padding is added back after the aspect math.
    double measuredWidth = requestedWidth - paddingHoriz;
    double measuredHeight = requestedHeight - paddingVert;

    // The ancestor limit applies only with an ancestor ID and at least one ratio other than 1.
    if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
      // Find the ancestor with the given ID; its explicit size (or else its measured size) times
      // the ratios limits the space available to this view.
      View parent = null;
      // The break keeps the matching ancestor in parent. If the walk reaches the root without a
      // match, parent ends as null and no limit applies.
      parentLoop: {
        for (parent = getParent() instanceof View ? (View)getParent() : null; parent != null;
            parent = parent.getParent() instanceof View ? (View)parent.getParent() : null) {
          if (parent.getId() == parentId) {
            break parentLoop;
          }
        }
        parent = null;
      }
      if (parent != null) {

        int parentWidth = parent.getMeasuredWidth();
        int parentHeight = parent.getMeasuredHeight();
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        double maxWidth = -1;
        double maxHeight = -1;
        // A positive explicit layout size overrides the measured size, while MATCH_PARENT and
        // WRAP_CONTENT are negative and ignored. Without layout params both limits stay at -1 and
        // nothing is clamped.
        if (lp != null) {
          if (lp.width > 0) {
            parentWidth = lp.width;
          }
          if (lp.height > 0) {
            parentHeight = lp.height;
          }
          // Example: ancestor width 1000, widthRatio 0.5 and padding 20 give a maxWidth of 480.
          maxWidth = parentWidth * widthRatio - paddingHoriz;
          maxHeight = parentHeight * heightRatio - paddingVert;
        }
        // A limit only ever shrinks the size, and only when it is positive.
        if (maxWidth > 0 && measuredWidth > maxWidth) {
          measuredWidth = maxWidth;
        }
        if (maxHeight > 0 && measuredHeight > maxHeight) {
          measuredHeight = maxHeight;
        }
      }
    }

    Drawable d = getDrawable();
    if (d != null) {
      if (widthFromAspect && heightFromAspect) {
        double dwidth = d.getIntrinsicWidth();
        double dheight = d.getIntrinsicHeight();
        if (dwidth > 0 && dheight > 0) {
          // Both flags take the smaller of the two scale factors, so the image fits both ways.
          // Example: content 400x300 and drawable 200x100 give factors 2 and 3. Scaling by 2 gives
          // 400x200 plus padding.
          double widthFactor = Math.abs(measuredWidth / dwidth);
          double heightFactor = Math.abs(measuredHeight / dheight);
          if (heightFactor < widthFactor) {
            widthFactor = heightFactor;
          }
          // Adding .5 before the int cast rounds to the nearest pixel.
          int newWidth = (int)(dwidth * widthFactor + .5) + paddingHoriz;
          int newHeight = (int)(dheight * widthFactor + .5) + paddingVert;
          super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        } else {
          // A drawable with no intrinsic size, which reports -1, falls back to normal measurement.
          super.onMeasure(requestedWidthSpec, requestedHeightSpec);
        }
      } else if (widthFromAspect) {
        double dwidth = d.getIntrinsicWidth();
        if (dwidth > 0) {
          // Example: content width 300 and drawable 200x100 give a height of 150 plus vertical
          // padding. The width spec passes through unchanged.
          int newHeight = (int)(0.5 + measuredWidth * d.getIntrinsicHeight() / dwidth) + paddingVert;
          super.onMeasure(requestedWidthSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(requestedWidthSpec, requestedHeightSpec);
        }
      } else if (heightFromAspect) {
        double dheight = d.getIntrinsicHeight();
        if (dheight > 0) {
          // Example: content height 150 and drawable 200x100 give a width of 300 plus horizontal
          // padding.
          int newWidth = (int)(0.5 + measuredHeight * d.getIntrinsicWidth() / dheight) + paddingHoriz;
          super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), requestedHeightSpec);
        } else {
          super.onMeasure(requestedWidthSpec, requestedHeightSpec);
        }
      } else {
        super.onMeasure(requestedWidthSpec, requestedHeightSpec);
      }
    } else {
      super.onMeasure(requestedWidthSpec, requestedHeightSpec);
    }
  }
}
