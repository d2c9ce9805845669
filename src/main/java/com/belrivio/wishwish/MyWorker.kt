/*
 * WorkManager job that only logs a message and reports success; it keeps no state, and nothing in
 * this class schedules it.
 */
package com.belrivio.wishwish;

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

class MyWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    override fun doWork(): ListenableWorker.Result {
        Log.d("MyWorker", "Performing long running task in scheduled job")

        return ListenableWorker.Result.success()
    }
}
