package com.lanrador.choicescript.game;

public abstract class StatsBaseActivity extends base.GameActivityBase
{
    @Override
    public GameActivity.UrlParams getQueryParams() {
        GameActivity.UrlParams result = new GameActivity.UrlParams();
        result.query = "?forcedScene=choicescript_stats&slot=temp";
        return result;
    }
}
