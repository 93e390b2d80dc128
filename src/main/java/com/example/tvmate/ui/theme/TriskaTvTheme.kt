package com.example.tvmate.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.example.tvmate.R

/**
 * The app's dark theme: navy backgrounds, gold accents and white text, from the triska_* colours.
 */
@Composable
fun TriskaTvTheme(content: @Composable () -> Unit) {
    val navyDarkest = colorResource(R.color.triska_navy_darkest)
    val white = colorResource(R.color.triska_white)
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = colorResource(R.color.triska_gold),
            onPrimary = navyDarkest,
            primaryContainer = colorResource(R.color.triska_gold_dark),
            onPrimaryContainer = white,
            secondary = colorResource(R.color.triska_blue),
            onSecondary = white,
            background = colorResource(R.color.triska_navy_dark),
            onBackground = white,
            surface = colorResource(R.color.triska_navy),
            onSurface = white,
            surfaceVariant = colorResource(R.color.triska_navy_light),
            onSurfaceVariant = white,
        ),
        content = content
    )
}
