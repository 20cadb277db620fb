/*
 * Runs one screen of six press-and-hold sound buttons, with a banner ad and Play Store review,
 * update and rating hooks. onCreate first checks for an internet-capable network and stops early
 * if there is none. Otherwise it sets up the Play managers, counts launches, attaches the ad after
 * layout, shows a one-time policy dialog and binds each button to a MediaPlayer keyed 1 to 6.
 * onTouch turns a button's view id into that key, starts the clip on press, and pauses and rewinds
 * it on release while swapping the button image. Button 4 also gets a delayed stop posted on
 * mainHandler, which onDestroy clears before it releases the players and the ad.
 */
package com.ralnevex.horsesounds

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The activity is itself the touch listener for all six buttons, so onTouch must tell them apart
 * by view id.
 */
class MainActivity : AppCompatActivity(), View.OnTouchListener {
    /**
     * Players are keyed by button number 1 to 6, the same number onTouch derives. The map stays
     * empty if onCreate returns early, and it is emptied again in onDestroy after release.
     */
    private var soundPlayers: MutableMap<Int, MediaPlayer> = mutableMapOf()
    /**
     * True from a press of button 4 until its release, or until the delayed stop pauses its clip.
     */
    private var sound4Active = false

    private lateinit var soundButton1: ImageButton
    private lateinit var soundButton2: ImageButton
    private lateinit var soundButton3: ImageButton
    private lateinit var soundButton4: ImageButton
    private lateinit var soundButton5: ImageButton
    private lateinit var soundButton6: ImageButton

    private lateinit var adContainer: FrameLayout

    private lateinit var adView: AdView
    /**
     * Bound to the main looper, so button 4's delayed stop runs on the UI thread, the same thread
     * that runs onTouch.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var hasPendingReview = false

    /**
     * The policy-accepted flag lives in this preference file, which is separate from the AppPrefs
     * file that holds the launch count.
     */
    private val PREFS_NAME = "MyPrefsFile"

    private val KEY_PRIVACY_POLICY_ACCEPTED = "privacyPolicyAccepted"

    private lateinit var reviewManager: ReviewManager
    private lateinit var appUpdateManager: AppUpdateManager

    /**
     * onActivityResult only checks results that carry this code.
     */
    private val UPDATE_REQUEST_CODE = 1001

    /**
     * For the update request code, only a non-OK result is logged. Other request codes get the
     * superclass handling alone.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // アップデートフロー完了後の結果を処理
        if (requestCode == UPDATE_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                Log.e("AppUpdate", "Update flow failed! Result code: $resultCode")
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both settings are applied before super.onCreate. While this activity is in front, the
        // hardware volume keys adjust the music stream.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        volumeControlStream = AudioManager.STREAM_MUSIC
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // ネットワーク接続チェック
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The device counts as connected only if the active network reports internet capability.
        // With no active network, or no capabilities, the chain falls back to false.
        val network = connectivityManager.activeNetwork
        val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }
        val isConnected = capabilities
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false

        if (!isConnected) {
            AlertDialog.Builder(this)
                .setTitle("インターネット接続エラー")
                .setMessage("インターネットに接続されていません。接続を確認してください。")
                .setCancelable(false)
                .setPositiveButton("OK") { _, _ -> finish() }
                .create()
                .show()
            // Returning here leaves adView, the buttons and the players unset. This is why
            // onResume and onPause check adView before using it.
            return
        }
// アクションバーのタイトルを非表示にする
        supportActionBar?.title = ""
        // Google Play の In-App Review の初期化
        reviewManager = ReviewManagerFactory.create(this)
        // In-App Update Manager の初期化
        appUpdateManager = AppUpdateManagerFactory.create(this) // AppUpdateManagerFactory を使用

        // The update info is only logged; no update flow is started from it.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            Log.d("AppUpdate", "appUpdateInfo.updateAvailability(): ${appUpdateInfo.updateAvailability()}")
        }
        // 1. SharedPreferences を取得
        val sharedPreferences: SharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE)

// 2. 現在の起動回数を取得（デフォルトは0）
        var launchCount = sharedPreferences.getInt("launchCount", 0)

// 3. 起動回数をインクリメントして保存
        launchCount++
        sharedPreferences.edit().putInt("launchCount", launchCount).apply()

// 4. 指定した回数ごとにレビューを依頼する (3回に1回)
        if (launchCount % 3 == 0) {
            // Launch counts 3, 6 and 9 reach this request, while 1, 2, 4 and 5 skip it. The count
            // was saved beforehand, so it advances even if the request fails.
            val request = reviewManager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // A failed request is ignored. Only a successful one yields the ReviewInfo
                    // that launchReviewFlow needs.
                    val reviewInfo: ReviewInfo = task.result
                    val flow = reviewManager.launchReviewFlow(this@MainActivity, reviewInfo)
                    flow.addOnCompleteListener { _ ->
                        Log.d("ReviewInfo", "onComplete: ")
                    }
                }
            }
        }

        // Firebase Analytics の初期化
        FirebaseAnalytics.getInstance(this)

        // Mobile Ads SDK の初期化
        MobileAds.initialize(this) { }

        // AdMob 設定
        adContainer = findViewById(R.id.ad_view)
        adView = AdView(this)
        // The unit id and size must be set before the layout listener below attaches the view and
        // calls loadAd.
        adView.adUnitId = getString(R.string.banner_ad_unit_id)
        adView.setAdSize(AdSize.BANNER)

        // The ad view is added and its ad requested only after the container's first layout pass.
        // The listener removes itself, so addView and loadAd run exactly once.
        adContainer.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    adContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    adContainer.addView(adView)
                    adView.loadAd(AdRequest.Builder().build())
                }
            }
        )



        // プライバシーポリシー表示
        val preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The flag defaults to false, so the dialog shows on every launch until OK is pressed.
        // Cancel closes the activity without saving anything.
        val isPrivacyPolicyAccepted = preferences.getBoolean(
            KEY_PRIVACY_POLICY_ACCEPTED,
            false
        )

        if (!isPrivacyPolicyAccepted) {
            AlertDialog.Builder(this)
                .setTitle("Privacy Policy")
                .setView(TextView(this).apply {
                    val privacyUrl = "Please read our Privacy Policy\nhttp://www.sample-studio.example/privacy-policy/"
                    val spanTxt = SpannableString(privacyUrl)
                    // Linkify turns the web address in this text into a link span, and
                    // LinkMovementMethod makes taps on that span open it.
                    Linkify.addLinks(spanTxt, Linkify.WEB_URLS)
                    text = spanTxt
                    movementMethod = LinkMovementMethod.getInstance()
                })
                .setCancelable(false) // キャンセル不可に設定
                .setPositiveButton("OK") { _, _ ->
                    getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putBoolean(KEY_PRIVACY_POLICY_ACCEPTED, true)
                        .apply()
                }
                .setNegativeButton("cancel") { _, _ -> finish() }
                .create()
                .show()
        }

        // サウンドボタンのセットアップ (6つ)
        soundButton1 = findViewById(R.id.sound_button_1)
        soundButton2 = findViewById(R.id.sound_button_2)
        soundButton3 = findViewById(R.id.sound_button_3)
        soundButton4 = findViewById(R.id.sound_button_4)
        soundButton5 = findViewById(R.id.sound_button_5)
        soundButton6 = findViewById(R.id.sound_button_6)

        // All six buttons share this activity as their touch listener.
        soundButton1.setOnTouchListener(this)
        soundButton2.setOnTouchListener(this)
        soundButton3.setOnTouchListener(this)
        soundButton4.setOnTouchListener(this)
        soundButton5.setOnTouchListener(this)
        soundButton6.setOnTouchListener(this)

        // MediaPlayer の初期化 (6つ)
        soundPlayers = mutableMapOf()
        // List position plus one becomes the map key. So horse01 plays for button 1 and horse06
        // for button 6, matching the numbers onTouch assigns.
        listOf(
            R.raw.horse01,
            R.raw.horse02,
            R.raw.horse03,
            R.raw.horse04,
            R.raw.horse05,
            R.raw.horse06
        ).forEachIndexed { index, soundRes ->
            soundPlayers[index + 1] = MediaPlayer.create(this, soundRes).apply {
                setVolume(1.0f, 1.0f)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Button 4's pending check would otherwise query a released player.
        mainHandler.removeCallbacksAndMessages(null)
        // Each release has its own try, so one failing release does not stop the others. The map
        // is then cleared so that no released player stays reachable.
        soundPlayers.values.forEach { mediaPlayer ->
            try {
                mediaPlayer.release()
            } catch (e: IllegalStateException) {
                Log.e("MainActivity", "MediaPlayerの解放中にエラーが発生しました: ${e.message}")
            }
        }
        soundPlayers.clear()
        // オフライン時は onCreate が広告を用意する前に終了している
        if (::adView.isInitialized) {
            adView.destroy()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Share builds a plain-text send intent and lets the user pick the target app through a
        // chooser.
        if (id == R.id.action_share) {
            val subject = getString(R.string.share_sub)
            val text = getString(R.string.share_text)
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, text)
            }
            startActivity(Intent.createChooser(share, "Share"))
            return true
        } else if (id == R.id.action_rate) {
            // The market scheme opens the store app directly. If no app handles it, the same
            // details page is opened through the web address instead.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
            return true
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Views other than the six buttons return false here, leaving the event unconsumed.
        val buttonIndex = when (view.id) {
            R.id.sound_button_1 -> 1
            R.id.sound_button_2 -> 2
            R.id.sound_button_3 -> 3
            R.id.sound_button_4 -> 4
            R.id.sound_button_5 -> 5
            R.id.sound_button_6 -> 6
            else -> return false
        }
        val logTag = "MainActivity"
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (buttonIndex == 4) {
                    // The flag is set on every press of button 4, even when the clip is already
                    // playing and start is skipped.
                    sound4Active = true
                }
                soundPlayers[buttonIndex]?.let { mediaPlayer ->
                    try {
                        // A press while the clip is still playing does not restart it; playback
                        // simply continues from its current position.
                        if (!mediaPlayer.isPlaying) {
                            mediaPlayer.start()
                            if (buttonIndex == 4) {
                                // 4番ボタン特殊処理
                                sound4Active = true
                                if (mediaPlayer.isPlaying) { // start() が成功した場合のみ遅延実行
                                    val duration = mediaPlayer.duration
                                    // The delay equals the clip length in milliseconds, so a 2500
                                    // ms clip is checked 2.5 s after start. If it is still playing
                                    // then, it is paused and rewound to 0 so the next press starts
                                    // from the beginning. An earlier press's check is dropped
                                    // first, so it cannot pause this playback early.
                                    mainHandler.removeCallbacksAndMessages(null)
                                    mainHandler.postDelayed({
                                        if (mediaPlayer.isPlaying) { // 再度チェック
                                            mediaPlayer.pause()
                                            mediaPlayer.seekTo(0)
                                            sound4Active = false
                                        }
                                    }, duration.toLong())
                                }
                            }
                        }
                    } catch (e: IllegalStateException) {
                        // Errors are logged and swallowed, so the pressed image below is still
                        // shown.
                        Log.e(logTag, "音の再生中にエラーが発生しました: ${e.message}")
                    }
                }
                // The pressed image is shown whether or not the clip started.
                when (buttonIndex) {
                    1 -> soundButton1.setImageResource(R.drawable.sound1_pressed)
                    2 -> soundButton2.setImageResource(R.drawable.sound2_pressed)
                    3 -> soundButton3.setImageResource(R.drawable.sound3_pressed)
                    4 -> soundButton4.setImageResource(R.drawable.sound4_pressed)
                    5 -> soundButton5.setImageResource(R.drawable.sound5_pressed)
                    6 -> soundButton6.setImageResource(R.drawable.sound6_pressed)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (buttonIndex == 4) {
                    sound4Active = false
                }
                soundPlayers[buttonIndex]?.let { mediaPlayer ->
                    try {
                        // Only a playing clip is paused and rewound, which makes each sound last
                        // only as long as its button is held. A clip that has already ended is
                        // left alone.
                        if (mediaPlayer.isPlaying) {
                            mediaPlayer.pause()
                            mediaPlayer.seekTo(0)
                        }
                        if (buttonIndex == 4) {
                            sound4Active = false
                        }
                    } catch (e: IllegalStateException) {
                        Log.e(logTag, "音の停止中にエラーが発生しました: ${e.message}")
                    }
                }
                // The normal image is restored on a cancelled gesture as well as on a release.
                when (buttonIndex) {
                    1 -> soundButton1.setImageResource(R.drawable.sound1)
                    2 -> soundButton2.setImageResource(R.drawable.sound2)
                    3 -> soundButton3.setImageResource(R.drawable.sound3)
                    4 -> soundButton4.setImageResource(R.drawable.sound4)
                    5 -> soundButton5.setImageResource(R.drawable.sound5)
                    6 -> soundButton6.setImageResource(R.drawable.sound6)
                }
                // onTouch consumes every event, so no click would otherwise be generated. Calling
                // performClick on a release, not a cancelled touch, keeps click and accessibility
                // handling working.
                if (event.action == MotionEvent.ACTION_UP) view.performClick()
            }
        }
        // Every event on the six buttons is consumed, including moves, which match neither branch
        // and change nothing.
        return true
    }

    override fun onResume() {
        super.onResume()
        // adView is unset when onCreate returned early for lack of a network, so the ad lifecycle
        // calls are skipped then.
        if (::adView.isInitialized) {
            adView.resume()
        }
    }

    override fun onPause() {
        // The ad is paused before super.onPause, the reverse of the order used in onResume.
        if (::adView.isInitialized) {
            adView.pause()
        }
        super.onPause()
    }
}
