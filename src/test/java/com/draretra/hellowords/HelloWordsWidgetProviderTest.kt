/*
 * Robolectric tests of the widget provider: each seeds the "HomeWidgetPreferences" shared
 * preferences with check-in state, creates or updates a widget through the shadow
 * AppWidgetManager, and reads back the text views and the picture. The picture comes from the
 * description of the ImageView's bitmap, recorded with BaseUiExample.ClipRecordingCanvas installed
 * as a shadow. The picture test clears the preferences before each case so values don't leak
 * between cases.
 */
package com.draretra.hellowords

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import examples.BaseUiExample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import res.R

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BaseUiExample.ClipRecordingCanvas::class])
class HelloWordsWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    private val manager = shadowOf(AppWidgetManager.getInstance(app))

    /** What was drawn on the widget's picture, after its size: the clip, then the drawable. */
    private fun drawn(id: Int): List<String> {
        val shown = (manager.getViewFor(id).findViewById<ImageView>(R.id.image)!!.drawable as BitmapDrawable).bitmap
        return shadowOf(shown).description.lines().drop(1)
    }

    /**
     * Keeps the resource name after "drawable/" in the last drawn line, e.g.
     * ".../drawable/widget_unchecked_5" gives "widget_unchecked_5".
     */
    private fun picture(id: Int) = drawn(id).last().substringAfter("drawable/")

    @Test
    fun rendersTheCheckInAndOpensTheApp() {
        prefs.edit().putBoolean("is_checked_in", true).putInt("continuous_days", 9).putString("widget_message", "Great job!").commit()
        val id = manager.createWidget(HelloWordsWidgetProvider::class.java, R.layout.hello_words_widget)
        val view = manager.getViewFor(id)

        // No image_index is stored here, so nine checked-in days alone give widget_checked_2,
        // drawn inside a 96 by 96 rounded clip at the origin.
        assertEquals(listOf("clip rounded [0.0,0.0][96.0,96.0]", "Bitmap for resource:${app.packageName}:drawable/widget_checked_2"), drawn(id))
        assertEquals("9", view.findViewById<TextView>(R.id.daysText)!!.text.toString())
        assertEquals("Great job!", view.findViewById<TextView>(R.id.messageText)!!.text.toString())

        view.findViewById<android.view.View>(R.id.container)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun pictureFollowsStoredIndexDayCycleAndFallbacks() {
        val id = manager.createWidget(HelloWordsWidgetProvider::class.java, R.layout.hello_words_widget)
        fun show(checked: Boolean, days: Int, index: Int? = null): String {
            // clear() comes first, so an image_index from an earlier case can't carry into a case
            // that passes none.
            prefs.edit().clear().putBoolean("is_checked_in", checked).putInt("continuous_days", days)
                .apply { if (index != null) putInt("image_index", index) }.commit()
            HelloWordsWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), id)
            return picture(id)
        }
        // Unchecked with no index gives picture 1, a stored index 5 is used as is, and index 9
        // falls back to the default picture, checked or not.
        assertEquals("widget_unchecked_1", show(false, 0))
        assertEquals("widget_unchecked_5", show(false, 2, index = 5))
        assertEquals("widget_unchecked_default", show(false, 2, index = 9))
        assertEquals("widget_checked_default", show(true, 2, index = 9))
    }
    @Test
    fun enablingMarksTheWidgetInstalledAndNotReported() {
        prefs.edit().putBoolean("widget_install_reported", true).commit()
        HelloWordsWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        assertTrue(prefs.getBoolean("widget_installed", false))
        // The default true means a missing key would fail here: enabling must store false, not
        // just remove the flag.
        assertFalse(prefs.getBoolean("widget_install_reported", true))
    }
}
