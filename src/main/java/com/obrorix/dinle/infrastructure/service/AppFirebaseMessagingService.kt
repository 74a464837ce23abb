/*
 * Turns each incoming Firebase push into a system notification that opens MainActivity.
 * onMessageReceived passes the message to setUIOfNotification. If the push has an image URL, that
 * method loads the image as a bitmap through Glide and then calls showNotificationAlert with the
 * bitmap, or with null if the load fails or is cleared. Without an image it calls
 * showNotificationAlert directly. That method copies push data into the intent extras and posts
 * the notification only when both title and body are present.
 */
package com.obrorix.dinle.infrastructure.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obrorix.dinle.R
import com.obrorix.dinle.enums.PushNotificationTypes
import com.obrorix.dinle.ui.activities.MainActivity

open class AppFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {


    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        setUIOfNotification(remoteMessage)




    }

    fun setUIOfNotification(remoteMessage: RemoteMessage){
        // The Glide load is asynchronous, so with an image the notification is posted later from
        // one of the target callbacks.
        if(remoteMessage.notification?.imageUrl != null){

            Glide.with(this)
                .asBitmap()
                .load(remoteMessage.notification!!.imageUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        showNotificationAlert(remoteMessage,resource)
                    }


                    // A cleared or failed load falls back to a text-only notification, so the push
                    // is still shown without the picture.
                    override fun onLoadCleared(placeholder: Drawable?) {

                        showNotificationAlert(remoteMessage,null)

                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        showNotificationAlert(remoteMessage,null)
                    }

                })

        }else{
            showNotificationAlert(remoteMessage,null)

        }

    }

    fun showNotificationAlert(remoteMessage: RemoteMessage, bitmap: Bitmap?){
        val intent = Intent(this, MainActivity::class.java)

        // The type extra is set even when the data has no type key, in which case its value is
        // null.
        intent.putExtra("type", remoteMessage.data["type"])

        if(remoteMessage.data.containsKey("type")){

            // Only podcast pushes forward categoryId and podcastId; every other type reaches
            // MainActivity with just the type extra.
            if(remoteMessage.data["type"] == PushNotificationTypes.podcast.value){
                intent.putExtra("categoryId", remoteMessage.data["categoryId"])
                intent.putExtra("podcastId",remoteMessage.data["podcastId"])
            }

        }


        // A push missing either title or body, such as a data-only message, builds the intent but
        // shows nothing.
        if (remoteMessage.notification?.title != null && remoteMessage.notification?.body != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // FLAG_ONE_SHOT lets the pending intent fire once, and request code 0 is shared by
            // every push, so FLAG_UPDATE_CURRENT gives it this push's extras.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // The channel id "Default" must match the channel created below, or on Android O and
            // later the notification is not shown.
            val notificationBuilder = NotificationCompat.Builder(this, "Default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSound(defaultSoundUri)
                .setVibrate(longArrayOf(500,500))
                .setContentTitle(remoteMessage.notification?.title)
                .setContentText(remoteMessage.notification?.body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            if(bitmap != null){
                notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
            }

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Channels exist only from API 26; creating one with an id that already exists leaves
            // it in place, so repeating this on each push is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel("Default", "Default channel", NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(channel)
            }

            // The fixed id 0 means each new push replaces the previous notification instead of
            // stacking a new one.
            notificationManager.notify(0, notificationBuilder.build())
        }
    }


}
