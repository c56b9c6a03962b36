/*
 * Runs the pictures list against a media provider filled by TestMedia. It checks the order, the
 * GIF filter, reloads after an insert or delete, the batching of change events, and reloads on
 * resume. setUp starts ListDataPublisher on this test's Blackboard, opens ThumbnailLoader and
 * inserts three images; tearDown closes the loader and resets the tag. DataChangeEventPublisher
 * and LifecycleReloader are created only in the tests that need them, so the other tests get no
 * change events.
 */
package com.samsung.android.gallery.watch.data

import android.app.Application
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.SubscriberListener
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import com.samsung.android.gallery.watch.TestMedia
import com.samsung.android.gallery.watch.publisher.DataChangeEventPublisher
import com.samsung.android.gallery.watch.publisher.LifecycleReloader
import com.samsung.android.gallery.watch.publisher.ListDataPublisher
import com.samsung.android.gallery.watch.thumbnail.ThumbnailLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.atomic.AtomicInteger

/**
 * The pictures list from the media provider, and its reload when the images change.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PicturesDataTest {
    private lateinit var app: Application
    private val tag = "PicturesDataTest"
    private lateinit var bb: Blackboard

    @Before
    fun setUp() {
        app = TestMedia.setUp()
        bb = Blackboard.getInstance(tag)
        // Started on the same Blackboard that open uses, before any list is opened.
        ListDataPublisher(bb).onCreate()
        ThumbnailLoader.getInstance().open()
        TestMedia.insert(TestMedia.image("a.jpg", 40, 30), 100)
        TestMedia.insert(TestMedia.image("b.gif", 1, 1), 200)
        TestMedia.insert(TestMedia.image("c.png", 30, 40), 300)
    }

    @After
    fun tearDown() {
        ThumbnailLoader.getInstance().close()
        bb.reset(tag)
    }

    /**
     * Returns only once data is available, so count and read can be used right away.
     */
    private fun open(key: String): MediaData {
        val data = MediaDataFactory.getInstance(bb).open(key)
        TestMedia.waitUntil { data.isDataAvailable() }
        return data
    }

    /**
     * Collects every title in list order. read must return non-null for every index below count.
     */
    private fun titles(data: MediaData) = (0 until data.count).map { data.read(it)!!.mTitle }

    @Test
    fun picturesAreListedNewestFirstAndThePickerLeavesGifsOut() {
        // showGif=false drops b.gif and keeps c.png ahead of a.jpg.
        assertEquals(listOf("c.png", "a.jpg"), titles(open("location://pictures?showGif=false")))
        // Reads c.png back through its content Uri. Width 30 and the png MIME type match what was
        // inserted for it.
        val item = TestMedia.item(TestMedia.imagesUri.buildUpon().appendPath("3").build())
        assertEquals(30, item.width)
        assertEquals("image/png", item.mimeType)
    }

    @Test
    fun anInsertedOrDeletedImageReloadsTheList() {
        val data = open("location://pictures")
        assertEquals(listOf("c.png", "b.gif", "a.jpg"), titles(data))
        val changes = AtomicInteger()
        data.register(object : MediaData.SimpleDataChangeListener() {
            override fun onDataChanged() {
                changes.incrementAndGet()
            }
        })
        // Created after register, so the listener's first call comes from registering, not from a
        // change event.
        DataChangeEventPublisher(bb).onCreate()

        TestMedia.insert(TestMedia.image("d.jpg", 20, 20), 400)
        TestMedia.waitUntil { data.count == 4 }
        assertEquals("d.jpg", data.read(0)!!.mTitle)

        // The File is taken before the delete, so the test can check that deleting the row also
        // removes the file on disk.
        val file = TestMedia.image("a.jpg", 40, 30)
        app.contentResolver.delete(TestMedia.imagesUri, "_display_name=?", arrayOf("a.jpg"))
        TestMedia.waitUntil { data.count == 3 }
        assertEquals(listOf("d.jpg", "c.png", "b.gif"), titles(data))
        assertFalse(file.exists())
        // one on registering, one for each change
        assertEquals(3, changes.get())
    }

    @Test
    fun changesMadeWhileCollectingGiveOneEventWhenCollectingEnds() {
        val events = AtomicInteger()
        // Counts every message on the event key. Each one must carry what 101.
        bb.subscribe(SubscriberInfo("command://eventDataChanged", SubscriberListener { msg, _ ->
            assertEquals(101, (msg as EventMessage).what)
            events.incrementAndGet()
        }).setWorkingCurrent())
        DataChangeEventPublisher(bb).onCreate()

        // While collecting is on, both the insert and the delete are held back, and a second of
        // idling sends no event.
        bb.publishEvent("command://CollectExternalDataChangeEvent?enable=true", null)
        TestMedia.insert(TestMedia.image("d.jpg", 20, 20), 400)
        app.contentResolver.delete(TestMedia.imagesUri, "_id=?", arrayOf("1"))
        TestMedia.idle(1000)
        assertEquals(0, events.get())

        // Turning collecting off releases the held changes as exactly one event, not two.
        bb.publishEvent("command://CollectExternalDataChangeEvent?enable=false", null)
        TestMedia.waitUntil { events.get() == 1 }
    }

    @Test
    fun lifecycleReloaderReloadsOnResumeOnlyWhenTheImagesChanged() {
        val broadcasts = AtomicInteger()
        // Counts only broadcasts whose what is 101 and ignores other UI broadcasts.
        bb.subscribe(SubscriberInfo("command://UiBroadcastEvent", SubscriberListener { msg, _ ->
            if ((msg as EventMessage).what == 101) broadcasts.incrementAndGet()
        }).setWorkingCurrent())
        LifecycleReloader(bb).onCreate()

        bb.publish("lifecycle://on_activity_pause", null)
        // drain lets the pause be handled before resume is published, so the reloader sees pause
        // and then resume.
        TestMedia.drain(bb)
        bb.publish("lifecycle://on_activity_resume", null)
        // A pause and resume with no image change must not broadcast. The 1.5 s idle gives a wrong
        // broadcast time to show up.
        TestMedia.idle(1500)
        assertEquals(0, broadcasts.get())

        bb.publish("lifecycle://on_activity_pause", null)
        TestMedia.drain(bb)
        // The insert between pause and resume is what makes the resume broadcast.
        TestMedia.insert(TestMedia.image("d.jpg", 20, 20), 400)
        bb.publish("lifecycle://on_activity_resume", null)
        TestMedia.waitUntil { broadcasts.get() == 1 }
    }
}
