package com.fenvirel.lesti;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	@Test
	public void coverFitsWidthThenTargetCapsHeight() {
		final ViewGroup root = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.main, new FrameLayout(RuntimeEnvironment.getApplication()), false);
		final View cover = root.getChildAt(0);
		final int width = MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY);
		final int height = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
		root.measure(width, height);
		// 200x100 placeholder: the width limits the scale to 2.4 before the root has a size.
		assertEquals("480x240", cover.getMeasuredWidth() + "x" + cover.getMeasuredHeight());
		root.measure(width, height);
		// Now 0.4 of the root's 400 caps the height at 160, a scale of 1.6.
		assertEquals("320x160", cover.getMeasuredWidth() + "x" + cover.getMeasuredHeight());
	}

	@Test
	public void targetMissingAmongAncestorsLeavesNoCap() {
		final ViewGroup root = Start.launchScreen().findViewById(R.id.root);
		root.setId(View.NO_ID);
		// The walk from the cover now reaches the window root without finding its target.
		root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		final View cover = root.getChildAt(0);
		assertEquals("480x240", cover.getMeasuredWidth() + "x" + cover.getMeasuredHeight());
	}
}
