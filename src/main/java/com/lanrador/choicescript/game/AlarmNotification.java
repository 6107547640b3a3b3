/*
 * A concrete notification class that inherits everything from base.AlarmNotificationBase
 * unchanged.
 */
package com.lanrador.choicescript.game;

public class AlarmNotification extends base.AlarmNotificationBase

{

}
