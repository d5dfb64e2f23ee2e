/*
 * Starts the app against the test server, waits out a fixed two seconds, then prints every
 * visible, non-blank text on the home screen and saves the whole window as a PNG. onScreen walks
 * the view tree depth first and drops any branch that is hidden, fully transparent or off screen.
 */
package ir.calvinor.apl

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the backend stand-in, then the launcher under Robolectric, its host here.
 * Prints what the home screen shows and draws it to target/home.png.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test
    fun run() {
        println("Backend stand-in at ${server.url}")
        val app = startApp().get()
        // two more seconds for the pictures to come in
        runCatching { waitFor("nothing", 2000) { false } }
        val root = app.window.decorView
        onScreen(root).forEach { println(it) }
        // The bitmap takes the decor view's laid-out size, and a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/home.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen drawn to ${png.absolutePath}")
    }

    private fun onScreen(root: View): List<String> = when {
        // getGlobalVisibleRect returns false when no part of the view is on screen, so clipped
        // views drop out with their whole subtree.
        root.visibility != View.VISIBLE || root.alpha == 0f || !root.getGlobalVisibleRect(Rect()) -> emptyList()
        // EditTexts and Buttons are TextViews too, and a TextView is not a ViewGroup, so the walk
        // stops here with at most one string.
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        root is ViewGroup -> (0 until root.childCount).flatMap { onScreen(root.getChildAt(it)) }
        else -> emptyList()
    }
}
