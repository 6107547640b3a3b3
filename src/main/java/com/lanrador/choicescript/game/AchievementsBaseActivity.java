/*
 * A game screen whose getQueryParams returns a new bridge holding the query string
 * "?achievements=1" on each call.
 */
package com.lanrador.choicescript.game;

public abstract class AchievementsBaseActivity extends GameActivity

{
    @Override
    public GameActivity.QueryStringBridge getQueryParams() {
        GameActivity.QueryStringBridge result = new GameActivity.QueryStringBridge();
        result.query = "?achievements=1";
        return result;
    }
 
}
