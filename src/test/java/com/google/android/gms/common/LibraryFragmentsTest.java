/*
 * Runs under Robolectric and checks d, e, b_2 and a_2 only through what their calls return. Each
 * test builds its own inputs. KEPT is the only state the tests share, and it only grows.
 */
package com.google.android.gms.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;


import com.google.android.gms.common.stats.e;
import com.google.android.gms.common.util.b_2;
import com.google.android.gms.common.util.d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.a.a_2;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentsTest {
	/** Unpacked Mats share native objects with the packed ones: kept from the finalizer, which would free them twice. */
	private static final List<Object> KEPT = new ArrayList<>();

	@Test
	public void smallSetsAndMapsAreImmutableAndRefuseUnequalArrays() {
		// Six arguments with "a" given twice; the test requires five entries, so the duplicate
		// must be dropped rather than rejected.
		Set<String> set = d.setOf("a", "b", "a", "c", "d", "e");
		assertEquals(5, set.size());
		Map<String, Integer> map = d.mapOfKeyValueArrays(new String[] {"x", "y", "z"}, new Integer[] {1, 2, 3});
		assertEquals(Integer.valueOf(2), map.get("y"));
		try {
			// The map must refuse the change with UnsupportedOperationException; reaching fail
			// means the put was accepted.
			map.put("w", 4);
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		try {
			// Two keys paired with one value must raise IllegalArgumentException.
			d.mapOfKeyValueArrays(new String[] {"x", "y"}, new Integer[] {1});
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void tagTimesEvictTheOldestPastCapacity() {
		e tracker = new e(2, 1000);
		assertNull(tracker.track("first"));
		// Advances Robolectric's SystemClock by five seconds before the next calls.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
		tracker.track("second");
		// The first track of a new tag is expected to return null, and tracking a tag already
		// present must return something non-null.
		assertTrue(tracker.track("second") != null);
		tracker.track("third");
		// After a third tag is added, "first" must be gone while "second" remains.
		assertFalse(tracker.untrack("first"));
		assertTrue(tracker.untrack("second"));
	}

	@Test
	public void aStoppedPackageIsReported() {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.stopped";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// Only the installed package carrying FLAG_STOPPED should be reported; the app's own
		// package and a name that was never installed must both give false.
		info.applicationInfo.flags = ApplicationInfo.FLAG_STOPPED;
		Shadows.shadowOf(context.getPackageManager()).installPackage(info);
		assertTrue(b_2.isPackageStopped(context, "com.example.stopped"));
		assertFalse(b_2.isPackageStopped(context, context.getPackageName()));
		assertFalse(b_2.isPackageStopped(context, "com.example.missing"));
	}

	@Test
	public void matListsPackIntoOneMatAndBack() {
		List<Mat> mats = Arrays.asList(new Mat(2, 2, CvType.CV_8UC1), new Mat(3, 1, CvType.CV_8UC3));
		Mat packed = a_2.vector_Mat_to_Mat(mats);
		// Two input Mats must pack into one Mat with two rows.
		assertEquals(2, packed.rows());
		List<Mat> back = new ArrayList<>();
		a_2.Mat_to_vector_Mat(packed, back);
		KEPT.add(mats);
		KEPT.add(back);
		// Equal nativeObj values mean the unpacked Mat wraps the same native matrix rather than a
		// copy of it.
		assertEquals(mats.get(0).nativeObj, back.get(0).nativeObj);
		assertEquals(3, back.get(1).rows());
		// A null list must pack into an empty Mat with zero rows.
		assertEquals(0, a_2.vector_Mat_to_Mat(null).rows());
	}
}
