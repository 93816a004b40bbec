package id.ixtavo.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import id.ixtavo.app.data.AttendanceRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplay
import stubs.api.ApiServer
import stubs.device.AndroidKeyStoreStandIn
import stubs.device.FrontCamera

/**
 * The device around the app: the API stand-in on a free 127.0.0.1 port with the base URL pointed
 * at it, the keystore and front-camera stand-ins, and the camera and location permissions granted.
 * Mails (the OTP lines) go to [mail] and are kept in [mailbox].
 */
class AppHost(private val mail: OutputStream = OutputStream.nullOutputStream()) : ExternalResource() {
    val mailbox = ByteArrayOutputStream()
    lateinit var server: ApiServer
    var scenario: ActivityScenario<MainActivity>? = null

    override fun before() {
        AndroidKeyStoreStandIn.install()
        val tee = object : OutputStream() {
            override fun write(b: Int) { mailbox.write(b); mail.write(b) }
        }
        server = ApiServer(mail = PrintStream(tee, true)).start()
        System.setProperty("ixtavo.api.url", server.url)
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // A phone-sized display, which CameraX needs; set here since size qualifiers freeze
        // dialogs with text fields under Robolectric.
        shadowOf(ShadowDisplay.getDefaultDisplay()).apply { setWidth(1080); setHeight(1920); setDensityDpi(480) }
        FrontCamera.install(app)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
    }

    override fun after() {
        scenario?.close()
        server.stop()
    }

    /** A repository signed in as the seeded user; its token is the app's kept session. */
    fun signedIn(password: String = "rahasia123") = AttendanceRepository(ApplicationProvider.getApplicationContext()).also {
        runBlocking { it.login("budi@ixtavo.example", password, null) }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun activity(): Activity {
        var activity: Activity? = null
        scenario!!.onActivity { activity = it }
        return activity!!
    }

    /** Answers the open image picker with [file]. */
    fun pick(file: File) {
        val activity = shadowOf(activity())
        val request = activity.peekNextStartedActivityForResult() ?: error("no picker is open")
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
    }

    /** The last OTP mailed to [email]. */
    fun otp(email: String) = Regex("OTP untuk ${Regex.escape(email)}: (\\d{6})").findAll(mailbox.toString()).last().groupValues[1]
}

/** Runs the main looper until [condition] holds: network answers arrive on other threads. */
fun ComposeTestRule.await(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw ComposeTimeoutException("Condition not met in $timeoutMillis ms")
        Thread.sleep(20)
    }
}

/** Clicks the first node with [text] or that content description, in an open dialog first. */
fun ComposeTestRule.tap(text: String) {
    val matcher = (hasText(text) or hasContentDescription(text)) and hasClickAction()
    val inDialog = onAllNodes(matcher and hasAnyAncestor(isDialog()))
    val node = (if (inDialog.fetchSemanticsNodes().isNotEmpty()) inDialog else onAllNodes(matcher)).onFirst()
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** Replaces the text of the field labelled [label]. */
fun ComposeTestRule.type(label: String, text: String) = onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

fun ComposeTestRule.awaitText(text: String) = await { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Every text on screen and in open dialogs, fields as [label: value]. */
fun ComposeTestRule.screenTexts(): List<String> {
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val field = node.config.getOrNull(SemanticsProperties.EditableText)
        if (field != null) texts += "[${text.orEmpty()}: $field]" else if (!text.isNullOrBlank()) texts += text
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
    return texts
}

/**
 * The start: runs MainActivity on a phone-sized display and takes steps from standard input, one a
 * line, printing the texts on screen after each (see README). Run by JUnitCore, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHost {
    @get:Rule(order = 0) val host = AppHost(System.out)
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun run() {
        host.launch()
        settle()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val (step, arg) = line.substringBefore(' ') to line.substringAfter(' ', "")
            if (step == "quit") break
            runCatching { step(step, arg) }.onFailure { println("! $line: ${it.message?.lineSequence()?.first()}") }
            settle()
        }
    }

    private fun step(step: String, arg: String) {
        when (step) {
            "tap" -> compose.tap(arg)
            "type" -> compose.type(arg.substringBefore('='), arg.substringAfter('='))
            "pull" -> compose.onAllNodes(isRoot()).onFirst().performTouchInput { swipeDown() }
            "back" -> host.scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "shot" -> shot(File(arg))
            "pick" -> host.pick(File(arg))
            else -> error("unknown step")
        }
    }

    /** Lets answers arrive: runs the looper until the screen stays the same for half a second. */
    private fun settle() {
        var last = compose.screenTexts()
        var still = 0
        compose.runCatching {
            await(15_000) {
                Thread.sleep(100)
                val now = screenTexts()
                still = if (now == last) still + 1 else 0
                last = now
                still >= 5
            }
        }
        println("--- screen")
        last.forEach { println("  $it") }
        System.out.flush()
    }

    private fun shot(file: File) {
        val decor = host.activity().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.translate((decor.width - dialog.width) / 2f, (decor.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }
}
