package com.norteno.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Initial placeholder text, the same value that logout restores.
 */
internal object MainActivityExpirationDateInit : Lambda<MutableState<String>>(0), Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("Cargando...")
    }
}
