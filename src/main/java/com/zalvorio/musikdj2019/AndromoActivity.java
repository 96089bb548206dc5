package com.zalvorio.musikdj2019;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout and toolbar, calls the toolbar colour hook once
 * the screen has built its views, and leads Up to the first class named by
 * getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a parent screen named by the activity exists in the app. */
	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String style) {
			String[] names = activity.getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					try {
						Class.forName(name);
						return true;
					} catch (ClassNotFoundException e) {
						// Not in this app: try the next one.
					}
				}
			}
			return false;
		}
	}

	/** Sets the screen's layout; called at the start of onCreate. */
	protected abstract void setContentView();

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(this.getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	public String[] getParentClassNamesArray() {
		return null;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** -1 for either colour means none: the screen keeps or derives its own. */
	protected void onToolbarSwatchReady(int color, int defaultColor) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView();
		if (this.isToolbarEnabled()) {
			Toolbar toolbar = this.findViewById(R.id.toolbar);
			if (toolbar != null) {
				this.setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int titleId) {
		this.setTitle(titleId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String[] parents = this.getParentClassNamesArray();
			if (parents != null && parents.length > 0) {
				Intent up = new Intent().setClassName(this, parents[0]);
				up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				this.startActivity(up);
			}
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
