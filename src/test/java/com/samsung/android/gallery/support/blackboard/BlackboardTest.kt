/*
 * Robolectric tests of the blackboard. They cover storing and delivering values under uri-like
 * keys with query arguments, the store's read, pop and erase rules, which thread each kind of
 * listener runs on, and broadcast across instances. Each test uses its own named instance.
 */
package com.samsung.android.gallery.support.blackboard

import android.os.Bundle
import android.os.Looper
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BlackboardTest {

    @Test
    fun valuePublishedWithArgumentsIsStoredAndDeliveredUnderTheBareKey() {
        val bb = Blackboard.getInstance("args")
        val got = ArrayList<Pair<Any?, Bundle?>>()
        // setWorkingCurrent makes delivery run inside publish, so the list is filled before the
        // asserts run.
        bb.subscribe(SubscriberInfo("location://pictures", SubscriberListener { data, args -> got.add(data to args) }).setWorkingCurrent())
        bb.subscribe(SubscriberInfo("data://bitmap/*", SubscriberListener { data, _ -> got.add(data to null) }).setWorkingCurrent())

        // The query part reaches the listener as a Bundle, where showGif is the string false, and
        // is not part of the stored key.
        bb.publish("location://pictures?showGif=false", "cursor")
        bb.publish("data://bitmap/viewer/7?position=2", "bitmap")

        assertEquals("cursor", bb.read<String>("location://pictures"))
        assertEquals("cursor", got[0].first)
        assertEquals("false", got[0].second!!.getString("showGif"))
        assertEquals("bitmap", got[1].first)
        assertEquals("bitmap", bb.read<String>("data://bitmap/viewer/7"))
        assertEquals(2, got.size)
    }

    @Test
    fun publishIfEmptyStoresOnceUntilErasedOrPopped() {
        val bb = Blackboard.getInstance("store")
        // An event is delivered, not stored, so the key is still empty.
        bb.publishEvent("k", 1)
        assertTrue(bb.isEmpty("k"))

        // Even a null value published with arguments counts as present: isEmpty turns false, a
        // second publishIfEmpty is refused, and read gives null.
        assertTrue(bb.publishIfEmpty("k?a=1", null))
        assertFalse(bb.isEmpty("k"))
        assertFalse(bb.publishIfEmpty("k", 2))
        assertNull(bb.read("k"))

        // Erasing by the key with arguments clears the bare key.
        bb.erase("k?a=1")
        assertTrue(bb.publishIfEmpty("k", 3))
        // pop returns the value and empties the key; read then gives its default, 4.
        assertEquals(3, bb.pop("k"))
        assertTrue(bb.isEmpty("k"))
        assertEquals(4, bb.read("k", 4))
    }

    @Test
    fun listenersRunOnTheThreadTheirFlagsAsk() {
        val bb = Blackboard.getInstance("threads")
        val main = Thread.currentThread()
        val threads = HashMap<String, Thread>()
        val background = CountDownLatch(1)
        // A UI listener is posted to the main looper, so it has not run until the looper idles.
        bb.subscribe(SubscriberInfo("e", SubscriberListener { _, _ -> threads["ui"] = Thread.currentThread() }).setWorkingOnUI())
        bb.subscribe(SubscriberInfo("e", SubscriberListener { _, _ -> threads["current"] = Thread.currentThread() }).setWorkingCurrent())
        // Without a flag the listener runs on another thread; the latch waits up to 5 seconds, and
        // the map is locked across threads.
        bb.subscribe("e", SubscriberListener { _, _ ->
            synchronized(threads) { threads["bg"] = Thread.currentThread() }
            background.countDown()
        })

        bb.publishEvent("e", null)

        assertEquals(main, threads["current"])
        assertNull(threads["ui"])
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main, threads["ui"])
        assertTrue(background.await(5, TimeUnit.SECONDS))
        synchronized(threads) { assertTrue(threads["bg"] != main) }
    }

    @Test
    fun broadcastReachesEverySubscribedInstanceUntilDestroyed() {
        val got = ArrayList<Any?>()
        val subscribers = listOf("one", "two").map {
            object : Subscriber(Blackboard.getInstance(it)) {
                override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
                    list.add(SubscriberInfo("command://UiBroadcastEvent", SubscriberListener { data, _ -> got.add(data) }).setWorkingCurrent())
                }
            }
        }
        // onCreate registers each subscriber's list. A broadcast posted on instance one reaches
        // both instances; after onDestroy on the second, only one more copy arrives, making 3.
        subscribers.forEach { it.onCreate() }
        val msg = EventMessage.obtain(101, 1, 0, "test")

        Blackboard.getInstance("one").postBroadcastEvent(msg)
        assertEquals(listOf<Any?>(msg, msg), got)

        subscribers[1].onDestroy()
        Blackboard.getInstance("one").postBroadcastEvent(msg)
        assertEquals(3, got.size)
    }
}
