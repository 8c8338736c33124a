/*
 * Launches the app against the stub server and prints the screen it reaches with its visible
 * texts, then saves a drawing of that screen as target/screen.png.
 */
package z.adv

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The start (not a test): the launcher activity against the backend stand-in; prints the screen reached. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun start() {
        launch()
        // runCatching lets the run go on after the five-second wait, so it reports whatever screen
        // is current, even the entry one.
        runCatching { idleUntil("a screen past the entry", 5000) { current() !is EntryActivity } }
        val activity = current()!!
        println("Screen: ${activity.javaClass.name}")
        texts(activity).forEach { println("  $it") }
        val root = activity.window.decorView
        // Draws the decor view into a bitmap sized to it and writes it as PNG.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/screen.png")
    }
}
