package com.lanrador.choicescript.game;

public abstract class AchievementsBaseActivity extends base.GameActivityBase

{
    @Override
    public GameActivity.UrlParams getQueryParams() {
        GameActivity.UrlParams result = new GameActivity.UrlParams();
        result.query = "?achievements=1";
        return result;
    }
 
}
