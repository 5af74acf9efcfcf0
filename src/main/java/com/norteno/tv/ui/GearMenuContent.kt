/*
 * Adds two entries, My account and Logout, to a dropdown menu column that the caller places. It
 * keeps no state of its own, so the caller holds the menu's open flag, which these items only ever
 * set to false.
 */
package com.norteno.tv.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Items of the settings dropdown; each item closes the menu before running its action.
 */
@Composable
fun ColumnScope.GearMenuContent(
    onSettingsMenuChange: (Boolean) -> Unit,
    onOpenMyAccount: () -> Unit,
    onLogout: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text("My account") },
        onClick = {
            onSettingsMenuChange(false)
            onOpenMyAccount()
        },
    )
    DropdownMenuItem(
        text = { Text("Logout") },
        onClick = {
            onSettingsMenuChange(false)
            onLogout()
        },
    )
}
