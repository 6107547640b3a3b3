/*
 * Subclass of GameActivity whose isStatsEnabled override always reports false.
 */
package com.lanrador.choicescript.game;

public class Omnibus extends GameActivity
{
	@Override
	public boolean isStatsEnabled()
	{
		return false;
	}
}
