/*
 * A game screen opened on the choicescript_upgrade scene. The boolean intent extra restore
 * switches it to restore mode: it adds omnibusRestore=1 to the query and titles the action bar
 * Restore.
 */
package com.lanrador.choicescript.game;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

public class UpgradeActivity extends GameActivity
{
	boolean restoreRequested;

	@Override
	public GameActivity.QueryStringBridge getQueryParams()
	{
		GameActivity.QueryStringBridge result = new GameActivity.QueryStringBridge();
		result.query = "?forcedScene=choicescript_upgrade"
				+ (restoreRequested ? "&omnibusRestore=1" : "");
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Read before super.onCreate, so the flag is already set during the base class's creation.
		restoreRequested = getIntent().getBooleanExtra("restore", false);
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(restoreRequested ? "Restore" : "Upgrade");
		}
	}
}
