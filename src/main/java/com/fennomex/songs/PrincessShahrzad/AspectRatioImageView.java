package com.fennomex.songs.PrincessShahrzad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that supports resizing its width and/or height so that maintains the aspect ratio of its contained image.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Set from the bit flags of matchDimensions: bit 0x01 enables matchWidth and 0x02 enables
     * matchHeight, so a value of 3 enables both.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * -1 means no target view, and the ratios then have no effect.
     */
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    /* Constructors */

    /**
     * Calls an overloaded constructor with a zero default style attribute.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchDimensions, 0) & 0x01) == 0x01;
        this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchDimensions, 0) & 0x02) == 0x02;
        this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every value is copied into a final field first, because the TypedArray must not be read
        // after recycle.
        a.recycle();
    }

    /* ImageView method overrides */

    /**
     * Re-sizes the measured dimensions so that the image retains its aspect ratio when (and if) it is scaled to fit in
     * the measured dimensions.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // fetch the mode and size for each of the height and width measure specs
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // calculate the padding and initialize the default measured dimensions
        int pWidth = getPaddingLeft() + getPaddingRight();
        int pHeight = getPaddingTop() + getPaddingBottom();
        // These sizes exclude padding; the padding is added back when the EXACTLY specs are built
        // below.
        double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - pWidth;
        double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - pHeight;

        // Capping runs only with a target id and at least one ratio other than 1.0. With both
        // ratios at 1.0 the target is ignored.
        if (this.targetViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
        {
            // we are supposed to scale our dimensions to a ratio of the dimensions of another view. let's find it.
            ViewParent parent = this.getParent();
            View view = null;
            // This walks up the ancestor chain only, so the target must be an ancestor of this
            // view. The first match ends the search; the window's root, which is no view, ends it too.
            while ((view = parent instanceof View ? (View) parent : null) != null)
            {
                if (view.getId() == this.targetViewId)
                {
                    // we found the view with the supplied id
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null)
                    {
                        // attempt to fetch the width from these layout params, this will be positive if the
                        // android:layout_width attribute had been set to an explicit size on the view
                        double parentWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();

                        // scale the dimensions
                        parentWidth *= this.widthRatio;

                        // adjust parent width for padding
                        parentWidth -= pWidth;

                        // now do the same thing for the height
                        double parentHeight = layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight();
                        parentHeight *= this.heightRatio;
                        parentHeight -= pHeight;

                        // now use the calculated sizes as limits for the measured dimensions of this view, only if
                        // they are valid positive values
                        if (parentWidth > 0 && measuredWidth > parentWidth)
                        {
                            // cap the measured width to the parent width
                            measuredWidth = parentWidth;
                        }

                        if (parentHeight > 0 && measuredHeight > parentHeight)
                        {
                            // cap the measured height to the parent height
                            measuredHeight = parentHeight;
                        }
                    }
                    break;
                }
                else
                {
                    // fetch the parent of this and keep looping
                    parent = view.getParent();
                }
            }
        }


        Drawable d = this.getDrawable();

        if (d != null)
        {
            if (this.matchWidth && this.matchHeight)
            {
                // get the ratio by which the image must be scaled to match both width and height
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, which falls through to default
                // measurement.
                if (drawableWidth > 0 && drawableHeight > 0)
                {
                    // The smaller scale fits the image inside both limits. Example: a content box
                    // of 400x300 and an image of 200x100 give scales 2 and 3. Scale 2 is used,
                    // giving 400x200 plus padding. Adding 0.5 before the int cast rounds to the
                    // nearest pixel.
                    double ratio = Math.min(Math.abs(measuredWidth / drawableWidth), Math.abs(measuredHeight / drawableHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + drawableWidth * ratio) + pWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int) (0.5 + drawableHeight * ratio) + pHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.matchWidth)
            {
                double drawableWidth = d.getIntrinsicWidth();

                if (drawableWidth > 0)
                {
                    // Height follows width, and the width spec is kept. Example: a content width
                    // of 300 and an image of 150x100 give a ratio of 2 and a content height of
                    // 200.
                    double ratio = (measuredWidth / drawableWidth);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + d.getIntrinsicHeight() * ratio) + pHeight,
                                                                                  MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.matchHeight)
            {
                double drawableHeight = d.getIntrinsicHeight();

                if (drawableHeight > 0)
                {
                    // Width follows height, and the height spec is passed through unchanged.
                    double ratio = (measuredHeight / drawableHeight);
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + d.getIntrinsicWidth() * ratio) + pWidth,
                                                                MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
