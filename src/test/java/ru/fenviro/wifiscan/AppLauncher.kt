package ru.fenviro.wifiscan

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.ScanResult
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would, with Robolectric as the host: `mvn -B -ntp test -Dtest=AppLauncher`.
 * It plays the host's part only: grants the location permission as the user would on the prompt,
 * hands the Wi-Fi radio (Robolectric's WifiManager) the scan results in stubs/scan-results.txt,
 * starts the manifest's launcher activity, lets the app's own scan loop run a few intervals and
 * saves the screen as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        grantLocation()
        shadowOf(wifiManager()).setScanResults(readScanResults(File("stubs/scan-results.txt")))

        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}

/**
 * One ScanResult per line of SSID|BSSID|capabilities|level|frequency|centerFreq0|channelWidth;
 * lines starting with # are comments.
 */
fun readScanResults(file: File): List<ScanResult> = file.readLines()
    .filter { it.isNotBlank() && !it.startsWith("#") }
    .map { line ->
        val field = line.split("|")
        scanResult(field[0], field[1], field[2], field[3].toInt(), field[4].toInt(), field[5].toInt())
            .apply { channelWidth = field[6].toInt() }
    }
