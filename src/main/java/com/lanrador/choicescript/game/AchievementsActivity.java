/*
 * Concrete form of AchievementsBaseActivity; it adds no behaviour of its own.
 */
package com.lanrador.choicescript.game;

public class AchievementsActivity extends AchievementsBaseActivity

{

}
