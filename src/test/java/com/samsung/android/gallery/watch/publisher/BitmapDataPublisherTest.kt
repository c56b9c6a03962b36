/*
 * Checks how BitmapDataPublisher answers bitmap requests on its Blackboard. A request is published
 * under CommandKey.DATA_REQUEST with the item as its value. The publisher decodes the bitmap,
 * publishes it under the plain key and erases the request. The publisher is created in setUp and
 * destroyed in tearDown before the tag is reset.
 */
package com.samsung.android.gallery.watch.publisher

import android.app.Application
import android.graphics.Bitmap
import android.os.Handler
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.SubscriberListener
import com.samsung.android.gallery.support.blackboard.key.CommandKey
import com.samsung.android.gallery.watch.TestMedia
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapDataPublisherTest {
    private val tag = "BitmapDataPublisherTest"
    private lateinit var bb: Blackboard
    private lateinit var publisher: BitmapDataPublisher

    @Before
    fun setUp() {
        TestMedia.setUp()
        bb = Blackboard.getInstance(tag)
        publisher = BitmapDataPublisher(bb).apply { onCreate() }
    }

    @After
    fun tearDown() {
        publisher.onDestroy()
        bb.reset(tag)
    }

    @Test
    fun viewerBitmapRequestIsAnsweredWithTheDecodedBitmap() {
        val item = TestMedia.item(TestMedia.insert(TestMedia.image("big.jpg", 2000, 1600), 100))
        // The item's simpleHashCode names the answer key. Requests use the same key, sometimes
        // with a query such as position added.
        val key = "data://bitmap/viewer/${item.simpleHashCode}"

        // publishIfEmpty returns true because no request for this key is waiting yet.
        assertTrue(bb.publishIfEmpty(CommandKey.DATA_REQUEST("$key?position=0"), item))
        TestMedia.waitUntil { bb.read<Bitmap?>(key) != null }
        // decoded no smaller than the display (320x470 here): 2000x1600 / 2
        val bitmap = bb.read<Bitmap>(key)
        assertEquals(1000, bitmap.width)
        assertEquals(800, bitmap.height)
        // the request is erased, with its arguments, so the viewer can ask again
        assertTrue(bb.isEmpty(CommandKey.DATA_REQUEST(key)))
    }

    @Test
    fun aRequestAlreadyWaitingIsDecodedOnce() {
        val first = TestMedia.item(TestMedia.insert(TestMedia.image("first.jpg", 3000, 2400), 100))
        val second = TestMedia.item(TestMedia.insert(TestMedia.image("second.jpg", 40, 30), 200))
        val secondKey = "data://bitmap/viewer/${second.simpleHashCode}"
        val answers = AtomicInteger()
        bb.subscribe(SubscriberInfo(secondKey, SubscriberListener { _, _ -> answers.incrementAndGet() }).setWorkingCurrent())

        // the requests wait while the publisher's worker is busy
        val busy = CountDownLatch(1)
        // Reflection reaches the publisher's private handler to post a task that blocks it. This
        // makes the three requests pile up before any of them is served.
        val handler = BitmapDataPublisher::class.java.getDeclaredField("mHandler").apply { isAccessible = true }
        (handler.get(publisher) as Handler).post { busy.await() }
        bb.publish(CommandKey.DATA_REQUEST("data://bitmap/viewer/${first.simpleHashCode}"), first)
        bb.publish(CommandKey.DATA_REQUEST("$secondKey?position=1"), second)
        // The second item is requested both normally and urgently, and the test expects it to be
        // decoded and answered only once.
        bb.publish(CommandKey.DATA_REQUEST_URGENT(secondKey), second)
        busy.countDown()
        // Waits until the second item is answered and the first request is erased. It then idles
        // 300 ms so that a duplicate answer would have time to arrive.
        TestMedia.waitUntil { answers.get() > 0 && bb.isEmpty(CommandKey.DATA_REQUEST("data://bitmap/viewer/${first.simpleHashCode}")) }
        TestMedia.idle(300)
        assertEquals(1, answers.get())
    }
}
