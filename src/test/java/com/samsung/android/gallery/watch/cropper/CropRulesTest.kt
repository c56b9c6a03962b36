/*
 * Exercises ReturnFileCropResult directly, without any screen, on small pictures whose regions
 * have known colours. Each check builds a MediaItem for a temporary file with a chosen orientation
 * and mime type. It then builds the caller's request with EXTRA_OUTPUT and optional extras, and
 * runs setResultIntent on the app ThreadPool, blocking on its future for the returned intent. The
 * output files are decoded with BitmapFactory and probed for their dominant colour at fixed
 * points. The plain Application in @Config keeps the app's own application class out of these
 * checks.
 */
package com.samsung.android.gallery.watch.cropper

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.samsung.android.gallery.support.threadpool.ThreadPool
import com.samsung.android.gallery.watch.abstraction.MediaType
import com.samsung.android.gallery.watch.data.MediaItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The rules the crop result rests on: the region of a rotated picture, the output format and size
 * the caller asks for, and a destination that can't be written.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class CropRulesTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /** A 200x100 picture as stored: left half red over green, right half blue. */
    private fun picture(format: Bitmap.CompressFormat, suffix: String): String {
        // In stored pixels, columns 0-99 are red above y 50 and green below it, and columns
        // 100-199 are blue.
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLUE)
        canvas.drawRect(0f, 0f, 100f, 50f, Paint().apply { color = Color.RED })
        canvas.drawRect(0f, 50f, 100f, 100f, Paint().apply { color = Color.GREEN })
        // createTempFile makes a uniquely named file with the given suffix in the system temp
        // folder.
        val file = File.createTempFile("picture", suffix)
        // Quality 100 keeps JPEG colour shifts small enough for the dominant-colour probes.
        file.outputStream().use { bitmap.compress(format, 100, it) }
        return file.path
    }

    private fun item(path: String, orientation: Int, mimeType: String): MediaItem {
        // The orientation and mime type come from the caller, and 200 and 100 match the stored
        // picture's size.
        return MediaItem(path, 1L, MediaType.Image, 0L, orientation, 0L, 200, 100, "a").apply { mMimeType = mimeType }
    }

    private fun crop(item: MediaItem, rect: RectF, output: Uri, extras: Intent.() -> Unit = {}): Intent? {
        // extras runs against the request, so a test can add outputFormat, outputX and outputY.
        val request = Intent().putExtra(MediaStore.EXTRA_OUTPUT, output).apply(extras)
        val result = ReturnFileCropResult(context, request, item)
        // submit runs the job on a pool thread, and get() blocks until it returns the result
        // intent, or null when there is none.
        return ThreadPool.getInstance().submit({ jc -> result.setResultIntent(jc, Intent(), rect) }, null).get()
    }

    private fun output(suffix: String) = File.createTempFile("out", suffix)

    private fun color(bitmap: Bitmap, x: Int, y: Int): Int {
        val pixel = bitmap.getPixel(x, y)
        // The strongest channel wins. On a tie red is checked first, then green, so (10, 200, 30)
        // gives GREEN.
        return when (maxOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel))) {
            Color.red(pixel) -> Color.RED
            Color.green(pixel) -> Color.GREEN
            else -> Color.BLUE
        }
    }

    @Test
    fun cropOfRotatedPictureTakesTheRegionAsShown() {
        // Turned by 90 degrees the picture shows 100x200 with the stored left half on top, green
        // on the left. The rect is of the shown picture, scaled by the stored width and height.
        val out = output(".jpg")
        val data = crop(item(picture(Bitmap.CompressFormat.JPEG, ".jpg"), 90, "image/jpeg"), RectF(0f, 0f, 0.5f, 1f), Uri.fromFile(out))

        assertEquals(Uri.fromFile(out), data!!.data)
        val bitmap = BitmapFactory.decodeFile(out.path)
        // 0.5 of the 200 stored width and all of the 100 stored height give the 100x100 result.
        assertEquals(100, bitmap.width)
        assertEquals(100, bitmap.height)
        // The probes sit a quarter and three quarters across at mid height; the shown top square
        // holds green on the left and red on the right.
        assertEquals(Color.GREEN, color(bitmap, 25, 50))
        assertEquals(Color.RED, color(bitmap, 75, 50))
    }

    @Test
    fun outputFormatAndSizeFollowTheCallerThenThePicture() {
        val jpeg = picture(Bitmap.CompressFormat.JPEG, ".jpg")
        val whole = RectF(0f, 0f, 0.5f, 1f)

        val asked = output(".png")
        // The caller's outputFormat PNG with outputX 40 and outputY 30 gives a 40x30 PNG, even
        // from a JPEG source.
        crop(item(jpeg, 0, "image/jpeg"), whole, Uri.fromFile(asked)) { putExtra("outputFormat", "PNG"); putExtra("outputX", 40); putExtra("outputY", 30) }
        // Bounds-only decoding returns no bitmap and just fills outMimeType and the sizes; the
        // same options object is reused below.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(asked.path, options)
        assertEquals("image/png", options.outMimeType)
        assertEquals(40, options.outWidth)
        assertEquals(30, options.outHeight)

        val fromPng = output(".png")
        // Without extras, the output format follows the picture's own mime type.
        crop(item(picture(Bitmap.CompressFormat.PNG, ".png"), 0, "image/png"), whole, Uri.fromFile(fromPng))
        BitmapFactory.decodeFile(fromPng.path, options)
        assertEquals("image/png", options.outMimeType)

        val fromJpeg = output(".jpg")
        crop(item(jpeg, 0, "image/jpeg"), whole, Uri.fromFile(fromJpeg))
        BitmapFactory.decodeFile(fromJpeg.path, options)
        assertEquals("image/jpeg", options.outMimeType)
        // With no size requested, the width is 0.5 x 200 = 100.
        assertEquals(100, options.outWidth)
    }

    @Test
    fun unwritableOutputGivesNoResultAndAccessDenied() {
        // The parent folder, the temp file's path plus ".d", is never created, so the output can't
        // be opened.
        val missing = Uri.fromFile(File(output(".jpg").path + ".d", "out.jpg"))
        assertNull(crop(item(picture(Bitmap.CompressFormat.JPEG, ".jpg"), 0, "image/jpeg"), RectF(0f, 0f, 0.5f, 1f), missing))
        // The toast is posted to the main looper and only appears after the looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Access denied", ShadowToast.getTextOfLatestToast())
        // The failed write leaves no file behind at the destination.
        assertTrue(!File(missing.path!!).exists())
    }
}
