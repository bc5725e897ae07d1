package com.example.xhulkeylab

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import keylab.KeyLab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** MainActivity started as a phone starts it, with the keyboard stand-in plugged in first. */
class RunningApp(val keyLab: KeyLab = KeyLab.install()) {
    init {
        // A phone has one Application a process; Robolectric makes one a test, and lifecycle keeps the first in a static.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val vm = ViewModelProvider(activity.get())[MainViewModel::class.java]

    init {
        settle { vm.latestStatus.value == "Connected." || vm.latestStatus.value == "Connect failed." }
    }

    /** Runs the main looper, its clock and the app's MIDI thread until [done] holds. */
    fun settle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            keyLab.sync()
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }

    /** The semantics nodes that the Compose views under [root] show, in order. */
    fun nodes(root: View = activity.get().window.decorView): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return when (root) {
            is ViewRootForTest -> all(root.semanticsOwner.rootSemanticsNode)
            is ViewGroup -> (0 until root.childCount).flatMap { nodes(root.getChildAt(it)) }
            else -> emptyList()
        }
    }

    fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun press(note: Int) {
        keyLab.pressPad(note)
        settle()
    }

    fun <T> stored(key: Preferences.Key<T>) = runBlocking { activity.get().dataStore.data.first()[key] }

    fun node(text: String) = nodes().first { text in texts(it) }
    fun dialogNodes() = nodes(ShadowDialog.getLatestDialog().window!!.decorView)
    fun dialogNode(text: String) = dialogNodes().first { text in texts(it) }
    fun click(n: SemanticsNode) = n.config[SemanticsActions.OnClick].action!!()

    /** Pad [pad]'s row: its name, channel, MSB, LSB and PC fields, then its colour swatch. */
    fun row(pad: Int) = nodes().filter { SemanticsActions.SetText in it.config }.chunked(5)[pad] +
        nodes().filter { SemanticsActions.OnLongClick in it.config && SemanticsActions.SetText !in it.config }[pad]

    /** Types [text] into field [field] of pad [pad]'s row, then lets the screen follow. */
    fun type(pad: Int, field: Int, text: String) {
        row(pad)[field].config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }
}

/**
 * Robolectric runs the tests in one sandbox, with one DataStore and one Compose main dispatcher, and drops what is left
 * on the main looper after each test. So after each test the apps it started leave, the settings are cleared, and the
 * main looper runs until nothing is left: DataStore runs an edit's transform in its caller's context, the app's on the
 * main looper, and Compose's dispatcher posts no more once a post of its is dropped.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val apps = ArrayList<RunningApp>()

    fun launch(keyLab: KeyLab = KeyLab.install()) = RunningApp(keyLab).also { apps += it }

    @After
    fun leaveAndClearSettings() {
        apps.filterNot { it.activity.get().isDestroyed }.forEach { it.activity.destroy() }
        preload { it.clear() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    fun preload(edit: (MutablePreferences) -> Unit) {
        val done = CoroutineScope(Dispatchers.IO).async { RuntimeEnvironment.getApplication().dataStore.edit(edit) }
        while (!done.isCompleted) shadowOf(Looper.getMainLooper()).idle()
    }
}
