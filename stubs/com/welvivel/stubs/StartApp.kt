// Start runner, not a test: starts the IPTV stand-in, opens HomeActivity as Android's launcher does, prints the screen's texts and writes target/home.png.
package com.welvivel.stubs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.welvivel.app.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class StartApp {
    @Test fun start() {
        val stub = IptvStub().apply { start() }
        try {
            val app = RuntimeEnvironment.getApplication()
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("playlist_url", stub.xtreamUrl()).commit()
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HomeActivity::class.java)
            val home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
            // The rows load on background threads and post back to the main looper.
            repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            val root = home.window.decorView
            texts(root).forEach(::println)
            val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(png))
            File("target/home.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: target/home.png (${root.width}x${root.height})")
        } finally {
            stub.stop()
        }
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() }?.let { "[${v.javaClass.simpleName}] $it" })
        v is ViewGroup -> v.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }
}
