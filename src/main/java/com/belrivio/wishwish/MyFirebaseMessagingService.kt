/*
 * Enqueues one MyWorker run for every received push message, whatever it carries; repeated
 * messages queue separate runs.
 */
package com.belrivio.wishwish

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(MyWorker::class.java))
    }
}
