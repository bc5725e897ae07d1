/*
 * Keeps composable lambdas as singleton values, created once, for the main screen. It holds two
 * empty content blocks and the Apply and Cancel button labels, styled from XhulStyle.
 */
package com.example.xhulkeylab.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.xhulkeylab.ui.theme.XhulStyle

internal object ComposableLambdas {

    object MainScreen {

        val emptyContent: @Composable () -> Unit = {}

        /**
         * Uses a RowScope receiver so it fits a Material button's row content slot.
         */
        val applyLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Apply",
                color = XhulStyle.red
            )
        }

        val cancelLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancel",
                color = XhulStyle.redDim
            )
        }

        val emptyContentSecond: @Composable () -> Unit = {}

    }

}
