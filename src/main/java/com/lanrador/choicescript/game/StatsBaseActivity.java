/*
 * A game screen whose query string opens the page on the choicescript_stats scene, with slot set
 * to temp.
 */
package com.lanrador.choicescript.game;

public abstract class StatsBaseActivity extends GameActivity
{
    @Override
    public GameActivity.QueryStringBridge getQueryParams() {
        GameActivity.QueryStringBridge result = new GameActivity.QueryStringBridge();
        result.query = "?forcedScene=choicescript_stats&slot=temp";
        return result;
    }
}
