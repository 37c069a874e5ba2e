package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import eu.cyrilor.digilogradio.DebugLog
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Stand-in for the Android device and its user, under Robolectric: attaches a USB DAB stick with
 * permission granted, points radioBrowserUrl at the radio-browser stand-in, launches the app as the
 * launcher would, clicks the buttons whose text starts with each name in -Dclicks, then prints the
 * status line and the debug log and writes the window to target/app.png. Only the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h860dp")
class AppHost {
    @Test
    fun run() {
        val activity = launchApp()
        settle()
        System.getProperty("clicks", "").split(',').filter(String::isNotBlank).forEach { name ->
            click(activity, name)
            settle()
        }
        println("status: ${status(activity)}")
        println(DebugLog.snapshot())
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        fun attachStick(granted: Boolean) {
            val stick = UsbDevice.Builder(
                "/dev/bus/usb/001/002", 0x3344, 0x0001, 0, 0, 0, "RAON", "DAB stick", "1.0",
                arrayOf(), null, false, false, false, false, false,
            ).build(IUsbSerialReader.Default())
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(stick, granted)
        }

        /** Attaches the stick and radio-browser, then starts the package's launch activity. */
        fun launchApp(): Activity {
            System.setProperty("radioBrowserUrl", RadioBrowserServer.url)
            attachStick(granted = true)
            val context = RuntimeEnvironment.getApplication()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activity = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(activity, intent).setup().get()
        }

        /** Runs the main looper, while other threads work, until done() holds or about timeoutMs pass. */
        fun settle(timeoutMs: Int = 1000, done: () -> Boolean = { false }): Boolean {
            repeat(timeoutMs / 20) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return true
                Thread.sleep(20)
            }
            return done()
        }

        fun texts(view: View): List<TextView> = when (view) {
            is TextView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /** The text views of the app's content, in the order a reader sees them. */
        fun screen(activity: Activity) = texts(activity.findViewById<View>(android.R.id.content)!!)

        fun status(activity: Activity) = screen(activity).first { it !is Button }.text.toString()

        fun click(activity: Activity, name: String) {
            val button = screen(activity).firstOrNull { it is Button && it.text.startsWith(name) }
            checkNotNull(button) { "no button starts with $name" }.performClick()
        }
    }
}
