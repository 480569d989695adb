// Stand-in for com.google.android.gms.common.api (play-services-basement): Status, Result,
// ResultCallback and PendingResult, with the members the app calls. A PendingResult here delivers
// its result once, on the main thread, to the callback set on it.
package com.google.android.gms.common.api

import android.os.Handler
import android.os.Looper

class Status(val statusCode: Int) : Result {
    val isSuccess get() = statusCode <= 0
    override val status get() = this
}

interface Result { val status: Status }

fun interface ResultCallback<R : Result> { fun onResult(result: R) }

open class PendingResult<R : Result> {
    private var result: R? = null
    private var callback: ResultCallback<R>? = null

    /**
     * A second callback gets the result again; Play services throws IllegalStateException.
     */
    @Synchronized fun setResultCallback(callback: ResultCallback<R>) { this.callback = callback; deliver() }

    @Synchronized internal fun complete(value: R) { result = value; deliver() }

    private fun deliver() {
        val value = result ?: return; val target = callback ?: return
        callback = null
        Handler(Looper.getMainLooper()).post { target.onResult(value) }
    }
}
