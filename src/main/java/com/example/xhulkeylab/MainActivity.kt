/*
 * Starts the app. The activity draws edge to edge with dark black status and navigation bars, then
 * hosts a Compose tree that wraps MainScreen in the app theme and passes it a MainViewModel.
 */
package com.example.xhulkeylab

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.xhulkeylab.ui.MainScreen
import com.example.xhulkeylab.ui.theme.XhulKeylabTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(android.graphics.Color.BLACK), navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.BLACK))
        setContent {
            XhulKeylabTheme {
                XhulkeyApp()
            }
        }
    }
}

@Composable
fun XhulkeyApp(vm: MainViewModel = viewModel()) {
    MainScreen(vm)
}
