/*
 * Defines two entry-point screens, each marked Lanmerel composable, entry point and @Composable,
 * taking `(modifier: Modifier = Modifier)` and passing that modifier to its root element.
 */
package com.example

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.lanmerel.annotations.LanmerelComposable
import dev.lanmerel.annotations.LanmerelEntryPoint

@LanmerelComposable
@LanmerelEntryPoint
@Composable
fun HomeScreen(modifier: Modifier = Modifier) {
    Text("Home", modifier = modifier)
}

@LanmerelComposable
@LanmerelEntryPoint
@Composable
fun SettingsScreen(modifier: Modifier = Modifier) {
    Button(onClick = {}, modifier = modifier) { Text("Save") }
}
