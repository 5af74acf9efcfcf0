package com.norteno.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Null means no expiration is known yet. Logout also resets it to null.
 */
internal object MainActivityExpirationEpochSecondsInit : Lambda<MutableState<Long?>>(0), Function0<MutableState<Long?>> {
    override fun invoke(): MutableState<Long?> {
        return mutableStateOf<Long?>(null)
    }
}
