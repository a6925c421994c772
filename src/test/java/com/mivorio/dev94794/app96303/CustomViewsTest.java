/*
 * Tests the custom views on their own, outside any screen. touch() builds MotionEvents with one or
 * more pointers on the horizontal midline and advances the main looper 60 ms after each.
 * imageView() lays out an ImageViewTouch at SIZE square with a bitmap that fills it. The zoom and
 * pan tests follow the scale and the image matrix's x translation through double taps, pinches and
 * drags. The rest check SlidingPanel's attributes and saved-state round trip, WebViewPager's
 * sideways-scroll test on a child with fixed scroll metrics, and the cursor pager adapter's
 * fragment tags and positions.
 */
package com.mivorio.dev94794.app96303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The views that layouts hold: ImageViewTouch, SlidingPanel, WebViewPager with ExtendedWebView, and the cursor pager adapter. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest
{
	/**
	 * The side of the square view and of its bitmap, so the image fills the view exactly at scale
	 * 1.
	 */
	private static final int SIZE = 480;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set on each ACTION_DOWN and reused by the events that follow, so all of a gesture's events
	 * share one down time.
	 */
	private long downTime;

	/** An ImageViewTouch as a layout holds it, laid out at SIZE x SIZE with an image that fills it (maximum zoom 3). */
	private ImageViewTouch imageView()
	{
		ImageViewTouch view = new ImageViewTouch(context, Robolectric.buildAttributeSet().build());
		view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)));
		FrameLayout layout = new FrameLayout(context);
		// Measured and laid out through a parent, so the view is 480 x 480 before any gesture or
		// zoom.
		layout.addView(view, SIZE, SIZE);
		layout.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, SIZE, SIZE);
		return view;
	}

	private void touch(View view, int action, float... xs)
	{
		if (action == MotionEvent.ACTION_DOWN)
		{
			downTime = SystemClock.uptimeMillis();
		}
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			// Every pointer lies on y = 240, so only the x distances between pointers change.
			coords[i].y = SIZE / 2;
		}
		// POINTER_DOWN and POINTER_UP carry the index of the last pointer in their high bits; two
		// x values give index 1 shifted by ACTION_POINTER_INDEX_SHIFT. Other actions go through
		// unchanged.
		int pointerAction = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP ? action | (xs.length - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT : action;
		// Delivered straight to onTouchEvent, skipping dispatch, with pointer ids 0, 1, … in the
		// order of the x values.
		view.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), pointerAction, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Advancing 60 ms after each event runs the gesture detector's timed messages and keeps
		// two quick taps close enough to count as a double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
	}

	/** Runs the zoom animations (they repost themselves until done) and gives the scale they reach. */
	private static float settle(ImageViewTouch view)
	{
		AppHost.settle();
		return view.getScale();
	}

	private static float translationX(ImageViewTouch view)
	{
		// The image matrix's nine values; MTRANS_X is the horizontal offset of the image's left
		// edge in view pixels.
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MTRANS_X];
	}

	@Test
	public void doubleTapStepsAndPinchZoomsWithinBounds()
	{
		ImageViewTouch view = imageView();
		// Each double tap steps the zoom: 1 to 2, 2 to 3, and at the maximum 3 back to 1.
		float[] steps = { 2f, 3f, 1f };
		for (float step : steps)
		{
			touch(view, MotionEvent.ACTION_DOWN, 100);
			touch(view, MotionEvent.ACTION_UP, 100);
			touch(view, MotionEvent.ACTION_DOWN, 100);
			touch(view, MotionEvent.ACTION_UP, 100);
			assertEquals(step, settle(view), 0.01f);
		}

		touch(view, MotionEvent.ACTION_DOWN, 140);
		// The second pointer starts a pinch with the fingers 200 px apart; the moves below spread
		// and squeeze them.
		touch(view, MotionEvent.ACTION_POINTER_DOWN, 140, 340);
		touch(view, MotionEvent.ACTION_MOVE, 90, 390);
		touch(view, MotionEvent.ACTION_MOVE, 15, 465);
		assertEquals(1.5f, view.getScale(), 0.01f);
		touch(view, MotionEvent.ACTION_MOVE, -2000, 2000);
		assertEquals(3f, view.getScale(), 0.01f);
		touch(view, MotionEvent.ACTION_MOVE, 140, 340);
		assertEquals(0.9f, view.getScale(), 0.01f);
		// Lifting the second finger ends the pinch, after which the animation brings a scale below
		// 1 back up to 1.
		touch(view, MotionEvent.ACTION_POINTER_UP, 140, 340);
		assertEquals("snaps back to 1 when the finger lifts", 1f, settle(view), 0.01f);
	}

	@Test
	public void theSecondPointerOnTheScreenAddsTheViewsOffset()
	{
		// Two pointers, ids 0 and 1, at raw positions (110, 220) and (150, 260).
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 110;
		coords[0].y = 220;
		coords[1].x = 150;
		coords[1].y = 260;
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		// offsetLocation shifts every pointer by (-100, -200), so pointer 1 reads (50, 60) while
		// pointer 0's raw position stays (110, 220). The helper adds back 110 - 10 = 100 and 220 -
		// 20 = 200, giving 150 and 260.
		event.offsetLocation(-100, -200);
		assertEquals(150f, MultiTouchTracker.secondPointerRawX(event), 0.01f);
		assertEquals(260f, MultiTouchTracker.secondPointerRawY(event), 0.01f);
	}

	@Test
	public void scrollPansAZoomedImageAndTapsClick()
	{
		ImageViewTouch view = imageView();
		touch(view, MotionEvent.ACTION_DOWN, 240);
		// A 40 px drag at scale 1 leaves the translation at 0, because the image already fits the
		// view.
		touch(view, MotionEvent.ACTION_MOVE, 200);
		touch(view, MotionEvent.ACTION_UP, 200);
		assertEquals("no pan at scale 1", 0f, translationX(view), 0.01f);

		// At scale 2 the image is 960 px wide, so it can move sideways, and the 40 px drag left
		// shifts the translation by exactly 40.
		view.zoomTo(2f, SIZE / 2, SIZE / 2);
		float before = translationX(view);
		touch(view, MotionEvent.ACTION_DOWN, 240);
		touch(view, MotionEvent.ACTION_MOVE, 200);
		assertEquals(before - 40, translationX(view), 0.01f);
		touch(view, MotionEvent.ACTION_UP, 200);

		// Click and long-click counters, held in an array so the anonymous listeners can change
		// them.
		final int[] clicks = new int[2];
		view.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				clicks[0]++;
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				clicks[1]++;
				return true;
			}
		});
		touch(view, MotionEvent.ACTION_DOWN, 100);
		touch(view, MotionEvent.ACTION_UP, 100);
		// 500 ms lets the double-tap wait pass, so the single tap is confirmed as one click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, clicks[0]);
		touch(view, MotionEvent.ACTION_DOWN, 100);
		// Holding the finger down for 1000 ms passes the long-press timeout and fires the long
		// click once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, clicks[1]);
	}

	@Test
	public void slidingPanelReadsItsAttributesAndItsStateParcels()
	{
		// The only attribute given is duration, as the text 500.
		SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
		// Calling the end callback by hand, with no animation, shows the panel turning GONE when
		// its animation finishes.
		panel.animationListener.onAnimationEnd((Animation) null);
		assertEquals(View.GONE, panel.getVisibility());

		SlidingPanel.SavedState state = (SlidingPanel.SavedState) SlidingPanel.SavedState.CREATOR.createFromParcel(Parcel.obtain());
		state.savedValue = 42;
		Parcel copy = Parcel.obtain();
		state.writeToParcel(copy, 0);
		// Rewinding is needed: after writing, the position is at the end and reading from there
		// would get nothing.
		copy.setDataPosition(0);
		assertEquals(42, ((SlidingPanel.SavedState) SlidingPanel.SavedState.CREATOR.createFromParcel(copy)).savedValue);
	}

	/** A page whose content is 1000 px wide in a 400 px view (the renderer's part, absent here). */
	private static final class PageView extends ExtendedWebView
	{
		/**
		 * The scroll offset the test sets. With range 1000 and extent 400, the checks below treat
		 * 599 = 1000 - 400 - 1 as the right edge.
		 */
		int offset;

		PageView(Context context)
		{
			super(context);
		}

		@Override
		protected int computeHorizontalScrollOffset()
		{
			return offset;
		}

		@Override
		protected int computeHorizontalScrollRange()
		{
			return 1000;
		}

		@Override
		protected int computeHorizontalScrollExtent()
		{
			return 400;
		}
	}

	@Test
	public void webViewScrollsSidewaysBeforeThePagerPages()
	{
		WebViewPager pager = new WebViewPager(context, Robolectric.buildAttributeSet().build());
		PageView page = new PageView(context);
		// A finger moving left (dx < 0) asks for the content to its right. The pager asks each child under the finger.
		assertTrue(pager.canScroll(page, true, -10, 100, 100));
		assertFalse("nothing to the left yet", pager.canScroll(page, true, 10, 100, 100));
		// 599 puts the content at its right edge, so there is nothing more to the right.
		page.offset = 599;
		assertFalse("at the right edge the pager pages", pager.canScroll(page, true, -10, 100, 100));
		assertTrue(pager.canScroll(page, true, 10, 100, 100));
	}

	@Test
	public void cursorPagerAdapterGivesAFragmentPerRowKeyedByItsId()
	{
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		// The container needs an id because the adapter's fragment tags include it.
		container.setId(0x7f0f0001);
		activity.setContentView(container);
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "title" });
		cursor.addRow(new Object[] { 7, "first" });
		cursor.addRow(new Object[] { 9, "second" });
		// The anonymous subclass makes one fragment per row, carrying that row's title from column
		// 1.
		CursorFragmentPagerAdapter adapter = new CursorFragmentPagerAdapter(activity, activity.getSupportFragmentManager(), cursor)
		{
			@Override
			public Fragment createFragment(Context context, android.database.Cursor row)
			{
				Fragment fragment = new Fragment();
				Bundle arguments = new Bundle();
				arguments.putString("title", row.getString(1));
				fragment.setArguments(arguments);
				return fragment;
			}
		};
		assertEquals(2, adapter.getCount());
		// Item ids come from the _id column, so row 1 has id 9, not 1.
		assertEquals(9, adapter.getItemId(1));

		// instantiateItem must go between startUpdate and finishUpdate, where the fragment
		// transaction is committed.
		adapter.startUpdate(container);
		Fragment page = (Fragment) adapter.instantiateItem(container, 1);
		adapter.finishUpdate(container);
		assertEquals("second", page.getArguments().getString("title"));
		// The tag is built from the row's id, not its position, so a row that moves keeps its
		// fragment.
		assertSame(page, activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + container.getId() + ":9"));

		// Without an index map the adapter can't place the fragment and answers POSITION_NONE.
		assertEquals("no index map yet", PagerAdapter.POSITION_NONE, adapter.getItemPosition(page));
		// The map goes from row id to new position; here id 9 moves to position 0.
		adapter.indexMap = new android.util.SparseIntArray();
		adapter.indexMap.put(9, 0);
		assertEquals("row 9 moved to the front", 0, adapter.getItemPosition(page));
		adapter.startUpdate(container);
		adapter.destroyItem(container, 1, page);
		adapter.finishUpdate(container);
		// Once destroyed, the fragment gets POSITION_NONE even though its id is still in the map.
		assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(page));
		// getItem must cope with a null cursor without throwing.
		assertNull(new CursorFragmentPagerAdapter(activity, activity.getSupportFragmentManager(), null)
		{
			@Override
			public Fragment createFragment(Context context, android.database.Cursor row)
			{
				return null;
			}
		}.getItem(0));
	}
}
