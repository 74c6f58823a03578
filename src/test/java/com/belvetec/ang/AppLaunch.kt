/*
 * Drives one launch of the app under Robolectric with native graphics, so drawing the window
 * produces real pixels. The launcher activity is found from the manifest's launch intent rather
 * than named in code. The servers that StubServers starts are stopped in finally, even when the
 * launch or the drawing fails.
 */
package com.belvetec.ang

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.nio.file.Path
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers

/**
 * The README's start command: with the stand-in servers up, Robolectric (the host here) opens the
 * manifest's launcher activity and saves a PNG of its screen as target/launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLaunch {
    @Test
    fun launch() {
        val stubs = StubServers.start(Path.of("stubs"))
        try {
            val app = RuntimeEnvironment.getApplication()
            // Fails the test here if the manifest has no launcher activity.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(intent.component!!.className) as Class<Activity>
            // setup moves the activity through create, start and resume and makes it visible, so
            // the decor view has a measured size for the bitmap.
            val root = Robolectric.buildActivity(launcher, intent).setup().get().window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("opened ${launcher.simpleName}; its screen is in target/launch.png")
        } finally {
            stubs.stop()
        }
    }
}
