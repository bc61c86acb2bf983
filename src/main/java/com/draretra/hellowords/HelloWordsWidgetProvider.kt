/*
 * Draws a home-screen check-in widget from values stored in the "HomeWidgetPreferences" shared
 * preferences. onEnabled records that the widget is installed, and onUpdate sends every widget id
 * through updateWidget. updateWidget reads the check-in flag, the streak length and an optional
 * image index, then picks a checked or unchecked drawable by resource name. It rounds the
 * drawable's corners into a new bitmap, fills in the day count and message text, and makes a tap
 * open MainActivity.
 */
package com.draretra.hellowords

import res.R

import util.PendingIntentFactory

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.widget.RemoteViews

class HelloWordsWidgetProvider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        // 标记打卡小组件已安装
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // This runs when the first instance of the widget is added. It sets widget_installed to
        // true and resets widget_install_reported to false, so a true value from an earlier
        // install is cleared. apply() writes the change in the background.
        prefs.edit().apply {
            putBoolean("widget_installed", true)
            putBoolean("widget_install_reported", false)
            apply()
        }
    }

    override fun onDisabled(context: Context) {
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // 更新所有已安装的小组件
        for (appWidgetId in appWidgetIds) {
            // Every id gets the same content, because updateWidget reads only the shared
            // preferences.
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {

        /**
         * Because this sits in the companion object, it can be called without a provider instance,
         * given any AppWidgetManager and widget id.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val isCheckedIn = prefs.getBoolean("is_checked_in", false)
            val continuousDays = prefs.getInt("continuous_days", 0)

            // 计算图片索引：基于连续打卡天数循环显示1-7
            val defaultImageIndex = cycleImageIndex(continuousDays)
            // A stored image_index takes priority over the index derived from the streak; the
            // streak value is used only when the key is absent. The stored value is not
            // range-checked, but an index with no matching drawable name falls back to the default
            // drawable.
            val imageIndex = prefs.getInt("image_index", defaultImageIndex)

            val views = RemoteViews(context.packageName, R.layout.hello_words_widget)

            // 根据图片索引和打卡状态选择对应的图片
            val imageResId = if (isCheckedIn) {
                getCheckedDrawableId(context, imageIndex)
            } else {
                getUncheckedDrawableId(context, imageIndex)
            }

            // 使用Bitmap给图片添加圆角
            val originalBitmap = BitmapFactory.decodeResource(context.resources, imageResId)
            if (originalBitmap != null) {
                // The 16dp radius is scaled by screen density, so at density 2.75 it becomes 44px.
                val roundedBitmap = roundCorners(originalBitmap, dpToPx(context, 16f))
                views.setImageViewBitmap(R.id.image, roundedBitmap)
                // Only the decoded source is recycled. roundedBitmap is a separate bitmap that has
                // already been drawn, so the RemoteViews still holds valid pixels.
                if (!originalBitmap.isRecycled) {
                    originalBitmap.recycle()
                }
            } else {
                // decodeResource returns null when the resource cannot be decoded as a bitmap, for
                // example an XML drawable. The resource id is then set directly, without rounded
                // corners.
                views.setImageViewResource(R.id.image, imageResId)
            }

            // 设置连续打卡天数
            views.setTextViewText(R.id.daysText, continuousDays.toString())

            // 设置消息文本
            val message = prefs.getString("widget_message", "") ?: ""
            // A missing key shows empty text; the elvis operator covers the nullable getString
            // result.
            views.setTextViewText(R.id.messageText, message)

            // 设置点击事件：打开主界面
            val intent = PendingIntentFactory.createActivityIntent(context, MainActivity::class.java)

            views.setOnClickPendingIntent(R.id.container, intent)

            // 更新小组件
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * 循环显示1-7：基于连续打卡天数
         * 例如：
         * - 连续打卡1天 → 显示第1张
         * - 连续打卡7天 → 显示第7张
         * - 连续打卡8天 → 显示第1张（循环）
         * - 连续打卡14天 → 显示第7张
         */
        private fun cycleImageIndex(continuousDays: Int): Int {
            // A streak of zero or a negative streak shows image 1. Otherwise a streak of 15 gives
            // ((15-1)%7)+1 = 1, which starts the next cycle.
            if (continuousDays <= 0) {
                return 1  // 默认显示第1张
            }
            // 循环显示1-7
            return ((continuousDays - 1) % 7) + 1
        }

        // 根据索引获取未打卡状态的图片资源ID（1-7）
        private fun getUncheckedDrawableId(context: Context, index: Int): Int {
            val resourceName = "widget_unchecked_$index"
            val resourceId = context.resources.getIdentifier(
                resourceName, "drawable", context.packageName
            )
            // getIdentifier returns 0 when no drawable has that name, for example
            // widget_unchecked_9.
            return if (resourceId != 0) resourceId else R.drawable.widget_unchecked_default
        }

        // 根据索引获取已打卡状态的图片资源ID（1-7）
        private fun getCheckedDrawableId(context: Context, index: Int): Int {
            val resourceName = "widget_checked_$index"
            val resourceId = context.resources.getIdentifier(
                resourceName, "drawable", context.packageName
            )
            return if (resourceId != 0) resourceId else R.drawable.widget_checked_default
        }

        // dp转px
        private fun dpToPx(context: Context, dp: Float): Float {
            return dp * context.resources.displayMetrics.density
        }

        // 给Bitmap添加圆角
        private fun roundCorners(bitmap: Bitmap, radius: Float): Bitmap {
            // The output has the same size as the source. ARGB_8888 is used so that pixels outside
            // the clip stay transparent.
            val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)

            val paint = Paint().apply {
                isAntiAlias = true
            }

            val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            val path = Path().apply {
                addRoundRect(rect, radius, radius, Path.Direction.CW)
            }

            // The clip must be set before drawing; otherwise the square corners of the source
            // would be copied.
            canvas.clipPath(path)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)

            return output
        }
    }
}
