/*
 * Stand-in for the DJI SDK and its aircraft (see README): the error the stand-in reports.
 */
package dji.v5.common.error

interface IDJIError {
    fun errorCode(): String
    fun description(): String?
}

/** The stand-in's own errors: a code and a readable description. */
class DJIStandInError(private val code: String, private val text: String) : IDJIError {
    override fun errorCode() = code
    override fun description() = text
}
