/*
 * Renders the home screen once: after HostRule starts the servers, MainActivity is set up, the
 * main looper idled so posted work ends, the decor view drawn into a bitmap written as
 * target/start/home.png, and the visible texts printed, with those of a dialog if one is showing.
 * The NATIVE graphics mode makes the drawing give real pixels.
 */
package br.com.jalletra.convenio.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.jalletra.convenio.ui.commom.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command (README): the host starts the replacements of stubs/, creates the real App,
 * launches MainActivity, saves the screen as target/start/home.png and prints the texts it shows.
 * Run with: mvn -B test -Dtest=StartHost
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHost {

    @get:Rule
    val host = HostRule()

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets posted work finish so the window has its size and content before drawing.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start/home.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${png.absolutePath}")
        println("Screen texts: " + texts(root))
        // Only the latest dialog, and only while it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog texts: " + texts(it.window!!.decorView))
        }
    }

    /**
     * Walks the tree in child order: a hidden view yields nothing, hidden children included; a
     * TextView yields its non-blank text and its hint; e.g. an empty field with hint "PIN" yields
     * ["PIN"].
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() } +
                listOfNotNull(view.hint?.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
