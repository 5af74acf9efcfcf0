/*
 * Creates the expiration-date text state, starting at the same placeholder that logout in the
 * surface content restores.
 */
package com.norteno.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object MainActivityExpirationDateInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("Cargando...")
    }
}
