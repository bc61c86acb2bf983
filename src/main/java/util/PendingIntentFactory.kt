/*
 * Builds a PendingIntent that starts the activity. With request code 0 and FLAG_UPDATE_CURRENT, a
 * later call for the same activity updates the existing intent rather than making a new one.
 */
package util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object PendingIntentFactory {
    /** Opens the activity, as a new task. */
    fun createActivityIntent(context: Context, activity: Class<*>): PendingIntent =
        PendingIntent.getActivity(
            context, 0, Intent(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
