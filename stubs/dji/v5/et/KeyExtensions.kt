/*
 * Stand-in for the DJI SDK and its aircraft (see README): the Kotlin shorthands for running an
 * action key. The stand-in aircraft accepts every action.
 */
package dji.v5.et

import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.KeyTools
import dji.v5.common.error.IDJIError

fun <T> DJIKeyInfo<T>.create(): DJIKey<T> = KeyTools.createKey(this)

@Suppress("UNUSED_PARAMETER")
fun <T> DJIKey<T>.action(onSuccess: () -> Unit, onFailure: (IDJIError) -> Unit) = onSuccess()
