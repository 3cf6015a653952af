/*
 * The states an ad agent, or a network's initialization, can be in.
 */
package com.cleversolutions.ads

enum class AdStatus {
    Pending,
    Idle,
    FirstStart,
    Loading,
    Timeout,
    Error,
    InitFailed,
    NotSupportedType,
    Skiped,
    Ignored
}
