/*
 * Starts the app the way a launcher would on a host reported online, draws the activity's decor
 * view into a bitmap and saves it as a PNG. hostOnline and launcher are also how MainActivityTest
 * starts every activity. frontDialogTitle reads the newest dialog's title view, and with no dialog
 * or title it gives the text "null".
 */
package com.ralnevex.horsesounds

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part: the device is online and its MediaPlayer knows each clip's length. */
fun hostOnline(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    // Every MediaPlayer that the shadow creates reports a 400 ms clip, and the 0 is its
    // preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
}

/** Builds MainActivity as the launcher starts it, from the manifest's launch intent. */
fun launcher(context: Context): ActivityController<Activity> {
    // The activity class comes from the packaged manifest's launch intent. The !! fails the run if
    // the manifest declares none.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activityClass, intent)
}

/** The title of the dialog in front, as the person at the screen reads it. */
fun frontDialogTitle() =
    ShadowDialog.getLatestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

/** The start: `mvn -q test -Dtest=Launch` saves target/launch.png and prints the front dialog's title. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        hostOnline(context)
        // setup runs create, start, postCreate, resume and visible, so the decor view is laid out
        // with a real size before it is drawn.
        val decor = launcher(context).setup().get().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is resolved against the working directory.
        val png = File("target/launch.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $png\nDialog in front: ${frontDialogTitle()}")
    }
}
