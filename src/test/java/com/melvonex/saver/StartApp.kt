/*
 * Starts the test server on a free port and points the app's server settings at it. It then starts
 * MainActivity and draws its window into target/screen.png. Native graphics mode and the fixed
 * 360x640dp xhdpi qualifiers make the drawing produce real pixels at a known size.
 */
package com.melvonex.saver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.melvonex.saver.view.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer
import java.io.File

/**
 * The start command (README): the stand-in server on loopback with the app's server settings
 * pointed at it, then App and MainActivity as Android starts them; the screen goes to
 * target/screen.png.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = StandInServer()
        // Port 0 lets the system choose a free port, and the printed value is whatever start
        // returns.
        println("stand-in server at " + server.start(0))
        server.pointAppAtServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Draining the main looper runs the layout passes first; without them the decor view can
        // measure 0 wide, and createBitmap rejects a zero size.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Stopped only after the PNG is written, because drawing may still trigger requests to the
        // server.
        server.stop()
    }
}
