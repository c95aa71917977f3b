/*
 * Polls the future until it is done or the timeout passes, idling Robolectric's main looper and
 * sleeping 10 ms each round, and finally returns get().
 */
package com.example.planckweather

import android.os.Looper
import com.google.common.util.concurrent.ListenableFuture
import org.robolectric.Shadows.shadowOf

/** Waits for a future whose work resumes on the paused main looper (as the Tile's does), running that looper meanwhile. */
fun <T> ListenableFuture<T>.awaitOnMain(timeoutMillis: Long = 30_000): T {
  val end = System.currentTimeMillis() + timeoutMillis
  while (!isDone && System.currentTimeMillis() < end) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
  }
  return get()
}
