/*
 * Robolectric tests of MainActivity that watch it only from outside: dialogs through ShadowDialog,
 * logs through ShadowLog, started intents through the activity's shadow, saved values through
 * SharedPreferences, and the private soundPlayers map through reflection. idle moves the main
 * looper's clock forward, so work the activity posts with a delay runs only when a test idles past
 * it. Every test except the offline one calls hostOnline first.
 */
package com.ralnevex.horsesounds

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start() = launcher(app).setup().get() as MainActivity

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun click(dialog: AlertDialog?, which: Int) = dialog!!.getButton(which).performClick().also { idle() }

    /**
     * getIdentifier gives 0 for an unknown name, and findViewById with that id then yields null.
     */
    private fun resId(name: String, type: String) = app.resources.getIdentifier(name, type, app.packageName)

    private fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    private fun logs(tag: String, type: Int = Log.VERBOSE) = ShadowLog.getLogsForTag(tag).filter { it.type >= type }.map { it.msg }

    /**
     * Reads the live soundPlayers map, so tests can both inspect players and swap entries the
     * activity will use.
     */
    @Suppress("UNCHECKED_CAST")
    private fun players(activity: Activity) = MainActivity::class.java.getDeclaredField("soundPlayers")
        .apply { isAccessible = true }.get(activity) as MutableMap<Int, MediaPlayer>

    @Test
    fun offlineStartShowsAnErrorThatOnlyOkClosesAndWiresNothing() {
        // The two offline setups run in turn. First the host is left as Robolectric starts it,
        // without hostOnline. Then the active network info is set to null.
        val noNetwork = { shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null) }
        for (offline in listOf({}, noNetwork)) {
            offline()
            val controller = launcher(app).setup()
            val activity = controller.get()
            assertEquals("インターネット接続エラー", frontDialogTitle())
            assertFalse(shadowOf(dialog()).isCancelable)
            // None of sound_button_1 to sound_button_6 may carry a touch listener.
            for (n in 1..6) assertNull(shadowOf(activity.findViewById<View>(resId("sound_button_$n", "id"))).onTouchListener)
            assertTrue(players(activity).isEmpty())
            click(dialog(), DialogInterface.BUTTON_POSITIVE)
            assertTrue(activity.isFinishing)
            controller.pause().stop().destroy()
        }
        assertEquals(0, app.getSharedPreferences("AppPrefs", 0).getInt("launchCount", 0))
    }

    @Test
    fun privacyPolicyIsAskedOnEveryStartUntilAccepted() {
        hostOnline(app)
        val prefs = app.getSharedPreferences("MyPrefsFile", 0)
        val cancelled = start()
        assertEquals("Privacy Policy", frontDialogTitle())
        // Declining finishes the activity and writes no answer, so the next start asks again.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(cancelled.isFinishing)
        assertFalse(prefs.contains("privacyPolicyAccepted"))

        val accepted = start()
        val asked = dialog()
        assertTrue(asked !== null && asked.isShowing && frontDialogTitle() == "Privacy Policy")
        click(asked, DialogInterface.BUTTON_POSITIVE)
        assertFalse(accepted.isFinishing)
        assertTrue(prefs.getBoolean("privacyPolicyAccepted", false))

        // After acceptance a further start opens no new dialog, so the latest dialog is still the
        // one that was answered.
        start()
        assertSame(asked, dialog())
    }

    @Test
    fun holdingASoundButtonPlaysItsClipUntilRelease() {
        hostOnline(app)
        val activity = start()
        for (n in 1..6) {
            val button = activity.findViewById<ImageButton>(resId("sound_button_$n", "id"))
            val player = players(activity)[n]!!
            var clicks = 0
            button.setOnClickListener { clicks++ }
            assertTrue(touch(button, MotionEvent.ACTION_DOWN))
            assertTrue(player.isPlaying)
            assertEquals(resId("sound${n}_pressed", "drawable"), shadowOf(button.drawable).createdFromResId)
            idle(100)
            touch(button, MotionEvent.ACTION_DOWN)
            // The message describes the failure. A second down while playing must leave the clip
            // running at the 100 ms it reached, not seek it back to 0.
            assertEquals("pressed again while playing, clip $n restarted", 100, player.currentPosition)
            touch(button, MotionEvent.ACTION_UP)
            idle()
            // Release pauses the player and rewinds it to 0 rather than stopping it, so the same
            // player can start again.
            assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).state)
            assertEquals(0, player.currentPosition)
            assertEquals(resId("sound$n", "drawable"), shadowOf(button.drawable).createdFromResId)
            assertEquals(1, clicks)
        }
        // A view that is not a sound button is not handled: onTouch returns false.
        assertFalse(activity.onTouch(View(activity), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)))
    }

    @Test
    fun button4IsStoppedIfStillPlayingOnceItsDurationHasPassed() {
        hostOnline(app)
        val controller = launcher(app).setup()
        val activity = controller.get()
        val player = players(activity)[4]!!
        val button = activity.findViewById<View>(R.id.sound_button_4)
        touch(button, MotionEvent.ACTION_DOWN)
        idle(200)
        // After seekTo(0) at 200 ms, only 200 of the 400 ms clip has played when the check at 400
        // ms pauses it. So the stop is driven by elapsed time, not by the clip ending.
        player.seekTo(0) // playback lags behind the clock, as on a busy device
        idle(200)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).state)
        assertEquals(0, player.currentPosition)

        // Down at 0, up at 100, down again at 200. The first press's check falls due at 400 ms,
        // 200 ms into the new clip, and idling 250 ms carries the clock past it while the clip
        // must keep playing.
        touch(button, MotionEvent.ACTION_DOWN)
        idle(100)
        touch(button, MotionEvent.ACTION_UP)
        idle(100)
        touch(button, MotionEvent.ACTION_DOWN)
        idle(250)
        assertTrue("the first press's check paused the second press's clip", player.isPlaying)

        touch(button, MotionEvent.ACTION_UP)
        var released = false
        // This player fails isPlaying once released. The check scheduled by the next down is still
        // due after destroy, so the test fails if that check touches the released player when the
        // clock passes 400 ms.
        players(activity)[4] = object : MediaPlayer() { // as on a device, a released player throws
            var playing = false
            override fun start() { playing = true }
            override fun isPlaying() = check(!released) { "released" }.let { playing }
            override fun getDuration() = 400
            override fun release() { released = true }
        }
        touch(button, MotionEvent.ACTION_DOWN)
        controller.pause().stop().destroy()
        idle(400)
    }

    @Test
    fun menuSharesTheAppAndRatesItInTheStore() {
        hostOnline(app)
        val activity = start()
        idle()
        val started = shadowOf(activity)
        activity.findViewById<View>(R.id.action_share).performClick()
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        assertEquals(app.getString(R.string.share_sub), send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(app.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT))

        // With checkActivities(true), starting an intent that nothing resolves throws, so each
        // pass first registers a handler for one rate URL.
        shadowOf(app).checkActivities(true)
        // Handlers accumulate. In the first pass only the web URL resolves and must be the one
        // opened. In the second the market URL also resolves and must win.
        for (page in listOf("http://play.google.com/store/apps/details", "market://details")) {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse("$page?id=com.ralnevex.horsesounds"))
            val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = page; name = "Viewer" } }
            shadowOf(app.packageManager).addResolveInfoForIntent(view, handler)
            activity.findViewById<View>(R.id.action_rate).performClick()
            assertEquals(view.data, started.nextStartedActivity.data)
        }
    }

    @Test
    fun launchesAreCountedAndEveryThirdAsksPlayCoreForAReview() {
        hostOnline(app)
        // Six starts in one process, each idled so that pending work runs. The counts 0, 0, 1, 1,
        // 1, 2 mean a review is requested at launches 3 and 6.
        val reviewsAsked = (1..6).map { start(); idle(); logs("PlayCore").count { "requestInAppReview" in it } }
        assertEquals(listOf(0, 0, 1, 1, 1, 2), reviewsAsked)
        assertEquals(6, app.getSharedPreferences("AppPrefs", 0).getInt("launchCount", 0))
        assertTrue(logs("PlayCore").any { "Play Store app is either not installed" in it })
    }

    @Test
    fun everyStartChecksForUpdatesAndStartsAnalyticsAndFailedUpdatesAreLogged() {
        hostOnline(app)
        // Clears FirebaseAnalytics' static instance field, so a non-null value afterwards shows
        // that this start created it.
        val analytics = FirebaseAnalytics::class.java.declaredFields
            .first { it.type == FirebaseAnalytics::class.java }.apply { isAccessible = true }
        analytics.set(null, null)
        val activity = start()
        idle()
        assertNotNull(analytics.get(null))
        assertEquals(1, logs("PlayCore").count { "AppUpdateService" in it })

        // Two results come back for request 1001 and one for the unrelated code 7 with result 1.
        // Only the cancelled 1001 result, code 0, may log an error.
        for ((requestCode, result) in listOf(1001 to Activity.RESULT_CANCELED, 1001 to Activity.RESULT_OK, 7 to 1)) {
            val flow = Intent("flow $requestCode $result")
            activity.startActivityForResult(flow, requestCode)
            shadowOf(activity).receiveResult(flow, result, null)
        }
        assertEquals(listOf("Update flow failed! Result code: 0"), logs("AppUpdate", Log.ERROR))
    }

    @Test
    fun aBannerIsAddedAndLoadedOnceAfterTheContainersFirstLayout() {
        hostOnline(app)
        // Only create has run, so with no layout pass yet the container must stay empty.
        val controller = launcher(app).create()
        val container = controller.get().findViewById<FrameLayout>(R.id.ad_view)
        idle()
        assertEquals(0, container.childCount)
        controller.start().resume().visible()
        idle()
        // Forces a layout pass on the visible activity, after which exactly one banner must be
        // present.
        container.requestLayout()
        idle()
        assertEquals(1, container.childCount)
        val ad = container.getChildAt(0) as AdView
        assertEquals(app.getString(R.string.banner_ad_unit_id), ad.adUnitId)
        // The height is 50 dp times density, for example 50 px at density 1.0 or 100 px at 2.0.
        assertEquals((50 * app.resources.displayMetrics.density).toInt(), ad.height)
        assertNotNull("no ad was loaded", ad.background) // the stand-in shows a loaded ad as grey
    }

    @Test
    fun destroyReleasesEveryPlayerEvenWhenOneFails() {
        hostOnline(app)
        val controller = launcher(app).setup()
        val players = players(controller.get())
        // The other five remain the activity's own players, and all must reach END even though key
        // 1's release throws.
        val others = players.values.drop(1)
        players[1] = object : MediaPlayer() {
            override fun release() = throw IllegalStateException("already released")
        }
        controller.pause().stop().destroy()
        assertTrue(others.all { shadowOf(it).state == ShadowMediaPlayer.State.END })
        assertEquals(listOf("MediaPlayerの解放中にエラーが発生しました: already released"), logs("MainActivity", Log.ERROR))
    }
}
