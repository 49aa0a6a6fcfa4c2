package core

import probe.EnvironmentProbe

/** One check's answer to Dart: its status, what was found, and details. */
class CheckResult(val status: EnvironmentProbe, val message: ArrayList<*>, val details: String) {
    fun toMap(): Map<String, Any?> = mapOf(
        "isDetected" to (status == EnvironmentProbe.RISK), "status" to status.name,
        "message" to message, "details" to details
    )
}
