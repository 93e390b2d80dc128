package com.example.tvmate

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.tvmate.data.UpdateInfo

/**
 * Offers the newer build that UpdateChecker found; "Update" confirms, "Later" dismisses.
 */
@Composable
fun UpdateAvailableDialog(updateInfo: UpdateInfo, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Update available") },
        text = {
            Column {
                Text("Version ${updateInfo.versionName} is available.")
                updateInfo.releaseNotes?.let { Text(it, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Update") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Later") } }
    )
}
