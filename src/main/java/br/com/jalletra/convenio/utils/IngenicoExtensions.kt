/*
 * Feeds images to a UPrinter: raw bytes are decoded into a Bitmap, the bitmap is cut into PNG
 * slices by chunkedImage, and the slices are queued with addImage after line spacing is set to
 * zero. A null printer turns every printer call into a no-op, and a null bitmap queues nothing.
 */
package br.com.jalletra.convenio.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.usdk.apiservice.aidl.printer.UPrinter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

private const val BITMAP_SLICE_INCREASE_SIZE = 0
private const val BITMAP_BLOCK_SIZE = 256

fun UPrinter?.addBitmap(bitmapByteArray: ByteArray?) {
    val bmpInput = ByteArrayInputStream(bitmapByteArray)
    val bitMapDecoded = BitmapFactory.decodeStream(bmpInput)
    addBitmap(bitMapDecoded)
}

fun UPrinter?.addBitmap(bitmap: Bitmap?) {
    try {
        val listBitmap = bitmap?.chunkedImage()

        // Spacing goes to zero before any slice is queued, so adjoining slices get no extra space
        // between them.
        this?.setYSpace(0)
        listBitmap?.forEach {
            // Slices are queued top to bottom, in the order chunkedImage produced them.
            this?.addImage(1, it)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Rethrown after logging so the caller still sees the failure.
        throw e
    }
}

/*
 * Splits the image into PNG-encoded slices that fit the printer limits,
 * scaling it down first when it is wider than the printable width.
 */
fun Bitmap.chunkedImage(
    printMaxWidth: Int = 380,
    printMaxHeight: Int = 1190
): ArrayList<ByteArray> {
    val listOfBitmaps = ArrayList<Bitmap>()
    val listOfByteArrays = ArrayList<ByteArray>()
    var imageBitmap = this

    if (imageBitmap.width > printMaxWidth) {
        // Example: width 760 gives ratio 2.0, so a 760x1000 image becomes 380x500, keeping the
        // aspect ratio.
        val ratio = imageBitmap.width.toFloat() / printMaxWidth
        imageBitmap =
            Bitmap.createScaledBitmap(
                imageBitmap,
                printMaxWidth,
                (imageBitmap.height / ratio).toInt(),
                true
            )
    }

    // Ceiling division: height 2500 gives (2500 + 1189) / 1190 = 3 slices, and height 0 gives
    // none, so an empty list is returned.
    val quantity = (imageBitmap.height + printMaxHeight - 1) / printMaxHeight

    var heightTotal = imageBitmap.height
    var y = 0

    for (i in 1..quantity) {
        // Every slice but the last is full height; with height 2500 the slices are 1190, 1190 and
        // 120.
        val chunkHeight = if (heightTotal >= printMaxHeight) printMaxHeight else heightTotal

        listOfBitmaps.add(Bitmap.createBitmap(imageBitmap, 0, y, imageBitmap.width, chunkHeight))

        heightTotal -= chunkHeight
        y += chunkHeight
    }

    listOfBitmaps.forEach {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        it.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()
        listOfByteArrays.add(byteArray)
        // Each slice is recycled once its bytes are captured, so the returned list holds only
        // encoded data.
        it.recycle()
    }

    return listOfByteArrays
}
