/*
 * Describes one system notification as mutable fields, then posts it. Callers set fields directly,
 * through the helpers or inside an update block. update applies the block, registers the channel
 * on Android O and newer, and posts the result of createNotification under id. Posting again with
 * the same id replaces the shown notification, and remove cancels it.
 */
package de.landenia.vienna.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import de.landenia.vienna.R
import java.util.concurrent.atomic.AtomicInteger
import splitties.init.appCtx
import splitties.systemservices.notificationManager

class Notifier(
    var channel: String,
    var category: String,
    var id: Int = nextId.getAndIncrement(),
    var mainText: String? = null,
    var description: String? = null,
    var icon: Int = R.drawable.vienna_icon_glyph,
    var additionalInfo: String? = null,
    var ticker: String? = null,
    var largeIcon: Bitmap? = null,
    var smallIconColor: Int? = null,
    var progress: Double? = null,
    var autoCancel: Boolean = false,
    var visibility: Int = NotificationCompat.VISIBILITY_PUBLIC,
    var count: Int? = null,
    var priority: Int = NotificationCompat.PRIORITY_DEFAULT
) {
    fun largeIcon(@DrawableRes largeIcon: Int) {
        this.largeIcon = BitmapFactory.decodeResource(appCtx.resources, largeIcon)
    }

    /**
     * Stores a fraction, so 50 of 200 becomes 0.25.
     */
    fun progress(max: Int, curr: Int) {
        progress = curr.toDouble() / max
    }

    /**
     * For example, 40 becomes 40 / 100 = 0.4.
     */
    fun progress(percent: Int) = progress(100, percent)

    fun indeterminateProgress() {
        progress = Double.NaN
    }

    /**
     * The block runs before the notification is built, so its changes appear in this post.
     */
    fun update(updater: (Notifier.() -> Unit)? = null) {
        updater?.invoke(this)

        // The channel uses its id as its display name and low importance, and it is registered
        // again on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel(
                    channel,
                    channel,
                    NotificationManager.IMPORTANCE_LOW
                )
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notification = createNotification()
        notificationManager.notify(id, notification)
    }

    fun remove() {
        notificationManager.cancel(id)
    }

    fun createNotification(): Notification {
        val notif = NotificationCompat.Builder(appCtx, channel)
        notif.setContentTitle(
            mainText
        )
        notif.setContentText(description)
        notif.setSmallIcon(icon)
        notif.setCategory(category)
        notif.setTicker(ticker)
        notif.setSubText(additionalInfo)
        notif.setLargeIcon(largeIcon)
        notif.setAutoCancel(autoCancel)
        notif.setVisibility(visibility)
        notif.setPriority(priority)
        // A null count is passed as 0.
        notif.setNumber(count ?: 0)

        smallIconColor?.let {
            notif.setColorized(true)
            notif.setColor(it)
        }

        // NaN progress is shown as an indeterminate bar
        progress?.let {
            // The fraction is scaled to 1000 steps, so 0.25 gives 250. NaN turns into 0 and sets
            // the indeterminate flag.
            notif.setProgress(1000, (1000 * it).toInt(), it.isNaN())
        }

        return notif.build()
    }

    companion object {
        private val nextId = AtomicInteger()
    }
}
