/*
 * Receives Firebase Cloud Messaging callbacks. It turns notification payloads into a shown
 * notification through NotificationHelper, using the optional category and url entries of the data
 * map. It sends refreshed tokens to PushRepository in a background coroutine. Whether it updates
 * or first registers the token depends on whether TokenIdentifierRepository already holds data.
 */
package at.orf.android.push.services

import at.orf.android.push.repositories.PushRepository
import at.orf.android.push.repositories.TokenIdentifierRepository
import at.orf.android.push.util.NotificationHelper

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

import timber.log.Timber

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Koin resolves this lazily on first access, here inside sendRegistrationToServer.
     */
    private val tokenIdentifierRepository: TokenIdentifierRepository by inject()

    private val pushRepository : PushRepository by inject()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("From: %s", remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Timber.d("Message data payload: %s", remoteMessage.data)

            handleNow()
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Timber.d("Message Notification Body: %s", remoteMessage.notification?.body)
            // An absent or empty category entry falls back to "General". For example, a data map
            // with no category key yields "General".
            val category = if(remoteMessage.data["category"]?.isNotEmpty() == true) remoteMessage.data["category"]!! else "General"
            // This stays null when the data map has no url entry.
            val url = remoteMessage.data["url"]

            Timber.d("Message Notification Category: %s", category)
            val notificationHelper = NotificationHelper(this)
            // Every notification is posted with the same fixed id constant.
            notificationHelper.showNotification(NotificationHelper.NOTIFICATION_ID, notificationHelper.buildNotification(remoteMessage.notification?.title, remoteMessage.notification?.body, category, url))
        }
    }

    private fun handleNow() {
        Timber.d("Short lived task is done.")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        sendRegistrationToServer(token)

        Timber.d("Refreshed token: $token")
    }

    private fun sendRegistrationToServer(token: String) {
        // Update the token if an identifier is already stored, otherwise register it
        if (tokenIdentifierRepository.storeHasData()) {
            // The coroutine is not tied to the service's lifecycle. Exceptions are caught and only
            // logged, so a failed call is not retried here.
            GlobalScope.launch {
                try {
                    pushRepository.updateToken(token)
                    Timber.d("Token updated")
                } catch (e: Exception) {
                    Timber.d("Update Token failed: ${e.localizedMessage}")
                }
            }
        } else {
            GlobalScope.launch {
                try {
                    // Unlike the update path, success is not logged.
                    pushRepository.registerToken(token)
                } catch (e: Exception) {
                    Timber.d("Token Identifier failed: ${e.localizedMessage}")
                }
            }
        }
    }

    private fun sendNotification(messageBody: String) {

    }
}
