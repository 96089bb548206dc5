/*
 * Starts the manifest's one MAIN/LAUNCHER activity as the launcher would and walks its visible
 * views depth-first, collecting every non-empty text. The texts are printed and then checked: the
 * title must come first, and "DJ Set 1" to "DJ Set 10" must all be shown. Tapping the list row at
 * position 4 must start Audio487771. A second test checks AndromoActivity.ParentChecker:
 * HomeActivity on its own is not reachable, but a subclass that lists an unloadable class name
 * followed by a real one is.
 */
package com.zalvorio.musikdj2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The start: the manifest's LAUNCHER activity, started as Android starts it; prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	@Config(qualifiers = "w411dp-h891dp")
	public void launcherShowsTheTenScreensAndOpensTheOneTapped() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Exactly one launcher activity must exist; otherwise the screen under test would be
		// ambiguous.
		assertEquals(1, found.size());
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity home = Robolectric.buildActivity(launcher, main).setup().visible().get();

		List<String> shown = new ArrayList<>();
		collectTexts(home.getWindow().getDecorView(), shown);
		System.out.println("Screen " + launcher.getSimpleName() + " shows:");
		for (String text : shown) {
			System.out.println("  " + text);
		}
		// Texts are collected in depth-first order, so index 0 is the first visible non-empty text
		// in the window, which must be the title.
		assertEquals("MusikDJ 2019", shown.get(0));
		for (int i = 1; i <= 10; i++) {
			assertTrue(shown.contains("DJ Set " + i));
		}

		ListView list = (ListView) home.findViewById(R.id.list);
		// Position 4 and id 4 refer to the fifth row, counting from zero.
		list.performItemClick(null, 4, 4);
		Intent started = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals("com.zalvorio.musikdj2019.Audio487771", started.getComponent().getClassName());
	}

	@Test
	public void parentIsReachableOnlyWhenANamedClassExists() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
		// The home screen names no parent of its own.
		assertFalse(checker.isReachable(home, "material"));

		// The first entry of this array is HomeActivity's own class name, which serves as a parent
		// name that is sure to load.
		String[] parents = home.getResources().getStringArray(R.array.activity_000_classes);
		assertEquals(HomeActivity.class.getName(), parents[0]);
		AndromoActivity child = new HomeActivity() {
			@Override
			public String[] getParentClassNamesArray() {
				// The first name has no class behind it, so reachability can only come from the
				// second, real name; one bad name must not end the check.
				return new String[] {"com.zalvorio.musikdj2019.NoSuchScreen", parents[0]};
			}
		};
		assertTrue(checker.isReachable(child, "material"));
	}

	/**
	 * An invisible view is skipped together with its whole subtree. Every TextView subclass,
	 * buttons included, adds its text, and children are visited in index order.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
