/*
 * Encodes a WAV and a stage model into a movie on a background thread and feeds each encoded
 * fragment to the native cast engine under this key and generation. Volatile counters let other
 * threads read progress while the worker writes them. The opening future completes once enough
 * fragments are fed for playback to begin, and the completion future completes when the producer
 * ends. Call start once, then awaitOpening; cancel and awaitClosed may follow. The worker deletes
 * the WAV, and the movie unless keepMovie is set, whether encoding succeeds or fails.
 */
package com.telrania.cast

import com.telrania.domain.Engine
import com.telrania.domain.Native
import com.telrania.playback.BossState
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

class ProgressiveCastMovie(
    private val wav: File, private val model: BossState, private val destination: File,
    val key: String, private val generation: Long, private val valid: () -> Boolean,
    private val progress: (Double) -> Unit = {}, private val failure: (Throwable) -> Unit = {},
    private val keepMovie: Boolean = false
) {
    @Volatile var expected = 0; private set
    @Volatile var fragments = 0; private set
    @Volatile var openingSeconds = 0.0; private set
    @Volatile var totalSeconds = 0.0; private set
    private var worker: Thread? = null
    private val cancelled = AtomicBoolean(false)
    // Completed by the worker after the first min(5, count) fragments; awaitOpening blocks on it.
    private val opening = CompletableFuture<Unit>()
    val completion = CompletableFuture<Unit>()

    fun start() {
        // start may run only once, because a second call throws IllegalStateException.
        check(worker == null)
        worker = Thread({
            val started = System.nanoTime()
            try {
                PreparedMovieEncoder().encode(
                    wav, model, destination, progress,
                    { initialization, data, index, total ->
                        val ordinal = index.toInt()
                        val count = total.toInt()
                        // Throwing here aborts the encoder, so the catch block fails both futures.
                        if (cancelled.get() || !valid()) throw IllegalStateException("Cast producer cancelled")
                        Engine.unwrap(Native.castFeed(key, initialization, data, ordinal, count, generation))
                        fragments = ordinal + 1; expected = count
                        // Playback may open once the first few fragments have been fed
                        if (fragments >= minOf(5, count) && !opening.isDone) {
                            // For example, with count 3 this runs after the third fragment, and
                            // with count 20 after the fifth; the time is measured from when the
                            // worker thread began.
                            openingSeconds = (System.nanoTime() - started) / 1_000_000_000.0; opening.complete(Unit)
                        }
                    }, { cancelled.get() || !valid() }
                )
                totalSeconds = (System.nanoTime() - started) / 1_000_000_000.0
                completion.complete(Unit)
            } catch (error: Throwable) {
                try {
                    // Read before completeExceptionally, which has no effect on a future that is
                    // already complete. The failure callback therefore fires only for errors after
                    // playback could open, and never after cancellation or invalidation.
                    val openingWasComplete = opening.isDone && !opening.isCompletedExceptionally
                    opening.completeExceptionally(error); completion.completeExceptionally(error)
                    if (openingWasComplete && !cancelled.get() && valid()) failure(error)
                } finally { wav.delete(); if (!keepMovie) destination.delete() }
                return@Thread
            }
            wav.delete()
            if (!keepMovie) destination.delete()
        }, "TelraNia-Cast-producer").also(Thread::start)
    }

    fun awaitOpening() {
        // Polls in 100 ms slices so a cancel or a false valid() is noticed while waiting. If
        // opening failed, get throws ExecutionException, which propagates to the caller.
        while (!cancelled.get() && valid()) {
            try { opening.get(100, TimeUnit.MILLISECONDS); return } catch (ignored: TimeoutException) {}
        }
        throw IllegalStateException("Cast preparation cancelled")
    }
    // Only sets a flag, which the worker checks at the next fragment or through the encoder's
    // cancel check.
    fun cancel() { cancelled.set(true) }
    // Waits a bounded time for the producer; any failure is ignored
    fun awaitClosed() { runCatching { completion.get(10, TimeUnit.SECONDS) } }
}
