/*
 * Measures AspectRatioImageView built from attributes set through Robolectric's
 * AttributeSetBuilder, with a ShapeDrawable whose intrinsic size sets the image ratio. Each case
 * checks the measured width and height for given measure specs: first with no cap, then with a
 * target ancestor whose size, multiplied by the width and height ratios, caps the view.
 */
package com.fennomex.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private static AspectRatioImageView view(String match, int width, int height, String... ratios)
	{
		final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.matchDimensions, match);
		// Ratios come as a pair and also point targetViewId at the android content id; passing a
		// single ratio would throw on ratios[1].
		if (ratios.length > 0)
			attrs.addAttribute(R.attr.targetViewId, "@android:id/content").addAttribute(R.attr.widthRatio, ratios[0]).addAttribute(R.attr.heightRatio, ratios[1]);
		final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		final ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void assertMeasures(AspectRatioImageView view, int widthSpec, int heightSpec, int width, int height)
	{
		view.measure(widthSpec, heightSpec);
		assertEquals(width, view.getMeasuredWidth());
		assertEquals(height, view.getMeasuredHeight());
	}

	@Test
	public void keepsTheImageRatio()
	{
		// Both: a 200x100 image in a 400x300 content box measures 400x200, plus padding.
		AspectRatioImageView view = view("width|height", 200, 100);
		view.setPadding(10, 10, 10, 10);
		// Filling the width, 400 gives a height of 200, which is under the 300 available, so the
		// width sets the size.
		assertMeasures(view, MeasureSpec.makeMeasureSpec(420, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), 420, 220);
		// Width alone keeps the width spec and scales the height.
		view = view("width", 150, 100);
		// Width 300 at 150:100 gives 300 × 100 / 150 = 200, which is under the AT_MOST limit of
		// 1000.
		assertMeasures(view, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), 300, 200);
	}

	@Test
	public void aTargetAncestorCapsTheSize()
	{
		final AspectRatioImageView view = view("width|height", 200, 100, "0.5", "0.5");
		final FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
		// The view's targetViewId is android.R.id.content, so this parent is its target.
		target.setId(android.R.id.content);
		target.setLayoutParams(new LayoutParams(300, 200));
		target.addView(view);
		// The caps are 150x100, so the 200x100 image is scaled by 0.75.
		assertMeasures(view, MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), 150, 75);

		// In a window with no such ancestor, the search ends at the window's root, which is no view.
		final AspectRatioImageView alone = view("width|height", 200, 100, "0.5", "0.5");
		Robolectric.buildActivity(Activity.class).setup().get().getWindowManager().addView(alone, new WindowManager.LayoutParams());
		// With no cap, only the 400x400 box applies, so the 2:1 image measures 400x200.
		assertMeasures(alone, MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), 400, 200);
	}
}
