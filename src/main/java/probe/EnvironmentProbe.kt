package probe

/** The outcome of one device-environment check. */
enum class EnvironmentProbe { SAFE, RISK, UNKNOWN }
