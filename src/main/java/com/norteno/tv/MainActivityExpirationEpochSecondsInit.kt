/*
 * Creates the nullable expiration timestamp state, starting as null, which is the same value
 * logout restores.
 */
package com.norteno.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object MainActivityExpirationEpochSecondsInit : () -> MutableState<Long?> {
    override fun invoke(): MutableState<Long?> {
        return mutableStateOf<Long?>(null)
    }
}
