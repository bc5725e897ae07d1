package com.example.xhulkeylab

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import keylab.KeyLab
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity started as a phone starts it, with the keyboard stand-in plugged in first. */
class RunningApp(val keyLab: KeyLab = KeyLab.install()) {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val vm = ViewModelProvider(activity.get())[MainViewModel::class.java]

    init {
        settle { vm.latestStatus.value == "Connected." || vm.latestStatus.value == "Connect failed." }
    }

    /** Runs the main looper, its clock and the app's MIDI thread until [done] holds. */
    fun settle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 5000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            keyLab.sync()
            shadowOf(Looper.getMainLooper()).idle()
        } while (!done() && System.currentTimeMillis() < end && Unit == Thread.sleep(10))
    }

    /** The semantics nodes the screen shows, in order: the activity's, then those of an open dialog. */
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
}
