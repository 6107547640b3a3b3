/*
 * Holds the app-wide singleton that reacts to app lifecycle callbacks and owns the shared models
 * for notifications, navigation, games, purchases, ratings and stories. onInit configures Firebase
 * and then installs one notification delegate for both local and push messaging. onLaunch applies
 * a stored opt-out for game services authentication and logs the resulting state. It then
 * registers the achievement identifier mappings and runs the precache cleanup. The other lifecycle
 * methods only write debug log lines.
 */
package omnibus.module

import skip.firebase.core.FirebaseApp
import skip.firebase.messaging.Messaging
import skip.foundation.LogMessage
import skip.foundation.UserDefaults
import skip.game.services.GKAchievement
import skip.game.services.SkipGameServices
import skip.lib.Task
import skip.lib.Tuple2
import skip.lib.aserror
import skip.lib.dictionaryOf
import skip.lib.fatalError
import skip.ui.UNUserNotificationCenter

class OmnibusAppDelegate {

    internal val notificationsDelegate = NotificationDelegate()

    internal val navigationStateManager = NavigationStateManager()

    internal val games = Games()

    /**
     * Purchases receives this same Games instance, so both objects work against one shared Games
     * object.
     */
    internal val purchases = Purchases(games)

    internal val gameRatings = GameRatings()

    internal val stories = Stories()

    /**
     * The constructor is private, so shared in the companion object is the only instance.
     */
    private constructor() {
    }

    fun onDestroy() {
        logger.debug(LogMessage("onDestroy"))
    }

    fun onInit() {
        logger.debug(LogMessage("onInit"))
        // Firebase is configured before Messaging.messaging() is called below, because Firebase
        // services need a configured default app.
        FirebaseApp.configure()
        // The same NotificationDelegate object handles both notification center callbacks and
        // messaging callbacks.
        UNUserNotificationCenter.current().delegate = notificationsDelegate
        Messaging.messaging().delegate = notificationsDelegate
    }

    fun onLaunch() {
        logger.debug(LogMessage("onLaunch"))

        // The stored flag can only switch authentication off. When the key is false or missing,
        // bool returns false and the current authenticationDisabled value is kept.
        if (UserDefaults.standard.bool(AppStorageKeys.gameServicesAuthenticationDisabled)) {
            SkipGameServices.shared.authenticationDisabled = true
        }

        // The log line reports the effective flag value after the stored preference has been
        // applied.
        val str = LogMessage.StringInterpolation()
        str.appendLiteral("SkipGameServices.shared.authenticationDisabled: ")
        str.appendInterpolation(SkipGameServices.shared.authenticationDisabled)
        logger.info(LogMessage(str))

        // The mappings are registered during launch, so later achievement reports can be
        // translated to Play Games identifiers.
        registerPlayGamesAchievementMappings()

        PrecacheController.cleanup()

        Task {
        }
    }

    fun onLowMemory() {
        logger.debug(LogMessage("onLowMemory"))
    }

    fun onPause() {
        logger.debug(LogMessage("onPause"))
    }

    fun onResume() {
        logger.debug(LogMessage("onResume"))
    }

    fun onStart() {
        logger.debug(LogMessage("onStart"))
    }

    fun onStop() {
        logger.debug(LogMessage("onStop"))
    }

    /**
     Some/many/all game services achievement identifiers are opaque.
     Registers the mapping from the app's achievement identifiers to the Play Games ones.
     */
    private fun registerPlayGamesAchievementMappings() {
        // Each pair maps one app-side achievement key to its Play Games identifier, and the
        // dictionary holds one entry per key.
        try {
            GKAchievement.registerAchievementIdentifiers(
                dictionaryOf(
                    Tuple2("finish_1", "CgkIq-7E09IZEAIQGg"),
                    Tuple2("finish_3", "CgkIq-7E09IZEAIQFA"),
                    Tuple2("finish_10", "CgkIq-7E09IZEAIQIA"),
                    Tuple2("finish_1_in_1_day", "CgkIq-7E09IZEAIQCw"),
                    Tuple2("finish_2_in_1_day", "CgkIq-7E09IZEAIQDw"),
                    Tuple2("finish_7_in_7_days", "CgkIq-7E09IZEAIQIw"),
                    Tuple2("finish_x_in_fantasy_genre", "CgkIq-7E09IZEAIQFg"),
                    Tuple2("finish_x_in_supernatural_genre", "CgkIq-7E09IZEAIQIg"),
                    Tuple2("finish_x_in_historical_genre", "CgkIq-7E09IZEAIQEQ"),
                    Tuple2("finish_x_in_lgbtq_genre", "CgkIq-7E09IZEAIQKA"),
                    Tuple2("finish_2_times", "CgkIq-7E09IZEAIQAg"),
                    Tuple2("finish_5_times", "CgkIq-7E09IZEAIQDA"),
                    Tuple2("finish_10_times", "CgkIq-7E09IZEAIQFQ"),
                    Tuple2("try_3_games", "CgkIq-7E09IZEAIQGQ"),
                    Tuple2("try_10_games", "CgkIq-7E09IZEAIQFw"),
                    Tuple2("try_20_games", "CgkIq-7E09IZEAIQIQ"),
                    Tuple2("try_3_games_in_1_day", "CgkIq-7E09IZEAIQEw"),
                    Tuple2("try_5_games_in_1_day", "CgkIq-7E09IZEAIQHQ"),
                    Tuple2("try_10_games_in_1_day", "CgkIq-7E09IZEAIQCQ"),
                    Tuple2("streak_7", "CgkIq-7E09IZEAIQDg"),
                    Tuple2("streak_30", "CgkIq-7E09IZEAIQHg"),
                    Tuple2("streak_90", "CgkIq-7E09IZEAIQJA"),
                    Tuple2("streak_365", "CgkIq-7E09IZEAIQHA"),
                    Tuple2("make_100_choices", "CgkIq-7E09IZEAIQAw"),
                    Tuple2("make_500_choices", "CgkIq-7E09IZEAIQBg"),
                    Tuple2("make_1000_choices", "CgkIq-7E09IZEAIQBA"),
                    Tuple2("make_5000_choices", "CgkIq-7E09IZEAIQJQ"),
                    Tuple2("make_10000_choices", "CgkIq-7E09IZEAIQDQ"),
                    Tuple2("unlock_1", "CgkIq-7E09IZEAIQEA"),
                    Tuple2("unlock_3", "CgkIq-7E09IZEAIQCg"),
                    Tuple2("unlock_50", "CgkIq-7E09IZEAIQGA"),
                    Tuple2("unlock_100", "CgkIq-7E09IZEAIQHw"),
                    Tuple2("unlock_250", "CgkIq-7E09IZEAIQJg"),
                    Tuple2("unlock_1_max_point", "CgkIq-7E09IZEAIQBQ"),
                    Tuple2("unlock_5_max_point", "CgkIq-7E09IZEAIQJw"),
                    Tuple2("unlock_10_max_point", "CgkIq-7E09IZEAIQGw"),
                    Tuple2("unlock_all_in_1_game", "CgkIq-7E09IZEAIQEg"),
                    Tuple2("unlock_all_in_5_games", "CgkIq-7E09IZEAIQCA"),
                    Tuple2("unlock_all_in_10_games", "CgkIq-7E09IZEAIQBw")
                )
            )
        } catch (error: Throwable) {
            // Any failure while registering the identifiers stops the app with fatalError, and the
            // message includes the converted error.
            fatalError("Failed registering GameKit achievements: ${error.aserror()}")
        }
    }

    companion object {
        /**
         * The instance is created when the companion object is first accessed.
         */
        val shared = OmnibusAppDelegate()
    }
}
