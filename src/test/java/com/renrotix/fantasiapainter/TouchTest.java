/*
 * Drives the activity from Host with synthetic MotionEvents and checks what its touch buffer hands
 * back. Each event becomes a record of time, active pointer count, pointer id, action and
 * position, and reading the buffer through getAccumulatedTouchData empties it. A gesture that
 * starts 2 pixels from the top and moves down is dropped, while one along the bottom edge is kept.
 * Batched history comes before the current sample, and the buffer keeps at most 1000 records,
 * losing the oldest first.
 */
package com.renrotix.fantasiapainter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;

public class TouchTest extends Host
{
	@Before
	public void startActivity()
	{
		start();
	}

	private void touch(int action, float x, float y)
	{
		// Builds a single-pointer event with pointer id 0, both times 0 and no meta state, so
		// every record from this helper has id 0.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		activity.dispatchTouchEvent(event);
	}

	/** Records as [active count, pointer id, action, x, y], without the time. */
	private float[][] drain()
	{
		float[] data = activity.getAccumulatedTouchData();
		float[][] records = new float[data.length / 6][];
		for (int i = 0; i < records.length; i++)
		{
			// Offset 0 of each 6-float record is the time, so it is skipped. The division by 6
			// rounds down, so a lone leftover element gives no record.
			records[i] = new float[] { data[i * 6 + 1], data[i * 6 + 2], data[i * 6 + 3], data[i * 6 + 4], data[i * 6 + 5] };
		}
		return records;
	}

	@Test
	public void touchesAreBufferedAndDrainedOnce()
	{
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_UP, 110, 220);
		float[][] records = drain();
		assertArrayEquals(new float[] { 1, 0, MotionEvent.ACTION_DOWN, 100, 200 }, records[0], 0);
		assertArrayEquals(new float[] { 0, 0, MotionEvent.ACTION_UP, 110, 220 }, records[1], 0);
		assertEquals(2, records.length);
		// One element remains after the drain, which drain would turn into zero records, so the
		// first read emptied the buffer.
		assertEquals(1, activity.getAccumulatedTouchData().length);
	}

	@Test
	public void edgeTouchesAreKeptInTheZoneAndDroppedAsSwipes()
	{
		// Two pixels above the real display height puts the touch in the bottom edge zone, and all
		// three of its events still come back.
		int bottom = activity.getDisplayRealHeightPixels() - 2;
		touch(MotionEvent.ACTION_DOWN, 100, bottom);
		touch(MotionEvent.ACTION_MOVE, 120, bottom);
		touch(MotionEvent.ACTION_UP, 130, bottom);
		assertEquals(3, drain().length);

		touch(MotionEvent.ACTION_DOWN, 100, 2);
		touch(MotionEvent.ACTION_MOVE, 100, 150);
		touch(MotionEvent.ACTION_UP, 100, 300);
		// The whole gesture, its DOWN included, is left out of the buffer once it moves 298 pixels
		// away from the top edge.
		assertEquals(1, activity.getAccumulatedTouchData().length);
	}

	@Test
	public void cancelledEdgeGestureEndsLikeAnUp()
	{
		int bottom = activity.getDisplayRealHeightPixels() - 2;
		touch(MotionEvent.ACTION_DOWN, 100, bottom);
		touch(MotionEvent.ACTION_CANCEL, 100, bottom);
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_UP, 110, 220);
		float[][] records = drain();
		// The cancelled gesture's two records stay. The later tap still yields its DOWN and UP, so
		// the cancel closed the edge gesture.
		assertEquals(4, records.length);
		assertArrayEquals(new float[] { 0, 0, MotionEvent.ACTION_UP, 110, 220 }, records[3], 0);
	}

	@Test
	public void longEdgeGestureMovedIntoABusyBufferDropsTheOldestRecords()
	{
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_UP, 100, 200);
		int bottom = activity.getDisplayRealHeightPixels() - 2;
		touch(MotionEvent.ACTION_DOWN, 0, bottom);
		for (int i = 1; i < 1000; i++)
		{
			touch(MotionEvent.ACTION_MOVE, i, bottom);
		}
		touch(MotionEvent.ACTION_UP, 1000, bottom);
		float[][] records = drain();
		// A tap (2), plus DOWN, 999 moves and UP (1001), makes 1003 records. The cap drops the 3
		// oldest, so the first survivor is the move at x 1.
		assertEquals(1000, records.length);
		assertArrayEquals(new float[] { 1, 0, MotionEvent.ACTION_MOVE, 1, bottom }, records[0], 0);
		assertEquals(MotionEvent.ACTION_UP, records[999][2], 0);
	}

	@Test
	public void activeCountFollowsPointers()
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int p = 0; p < 2; p++)
		{
			properties[p] = new MotionEvent.PointerProperties();
			properties[p].id = p;
			coords[p] = new MotionEvent.PointerCoords();
			coords[p].x = 100 + p * 50;
			coords[p].y = 200;
		}
		// Puts pointer index 1 into the action bits. The records expect the bare POINTER_DOWN and
		// POINTER_UP, so those index bits do not reach them.
		int secondPointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | secondPointer, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | secondPointer, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		touch(MotionEvent.ACTION_UP, 100, 200);
		float[][] records = drain();
		assertArrayEquals(new float[] { 2, 1, MotionEvent.ACTION_POINTER_DOWN, 150, 200 }, records[1], 0);
		// The count is already 1 on POINTER_UP, so it reflects the pointers left after the event.
		assertArrayEquals(new float[] { 1, 1, MotionEvent.ACTION_POINTER_UP, 150, 200 }, records[2], 0);
		assertEquals(0, records[3][0], 0);
	}

	@Test
	public void moveWithHistoryYieldsHistoricalThenCurrentPositions()
	{
		touch(MotionEvent.ACTION_DOWN, 5, 200);
		MotionEvent move = MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 10, 210, 0);
		// Makes (10, 210) a historical sample and (20, 220) the current one, giving two MOVE
		// records in that order.
		move.addBatch(2, 20, 220, 1, 1, 0);
		activity.dispatchTouchEvent(move);
		float[][] records = drain();
		assertEquals(3, records.length);
		assertArrayEquals(new float[] { 1, 0, MotionEvent.ACTION_MOVE, 10, 210 }, records[1], 0);
		assertArrayEquals(new float[] { 1, 0, MotionEvent.ACTION_MOVE, 20, 220 }, records[2], 0);
	}

	@Test
	public void fullBufferDropsOnlyTheOldestRecord()
	{
		touch(MotionEvent.ACTION_DOWN, 0, 200);
		for (int i = 1; i < 1000; i++)
		{
			touch(MotionEvent.ACTION_MOVE, i, 200);
		}
		float[][] records = drain();
		assertEquals(1000, records.length);
		// Exactly 1000 records fit, so the DOWN survives.
		assertEquals(MotionEvent.ACTION_DOWN, records[0][2], 0);

		touch(MotionEvent.ACTION_DOWN, 0, 200);
		for (int i = 1; i <= 1000; i++)
		{
			touch(MotionEvent.ACTION_MOVE, i, 200);
		}
		records = drain();
		assertEquals(1000, records.length);
		// 1001 records overflow by one, so only the DOWN is lost and the last kept move is at x
		// 1000.
		assertArrayEquals(new float[] { 1, 0, MotionEvent.ACTION_MOVE, 1, 200 }, records[0], 0);
		assertEquals(1000, records[999][3], 0);
	}
}
