package com.cleversolutions.ads

enum class AdStatus {
    Pending,
    FirstStart,
    Loading,
    Idle,
    Timeout,
    Error,
    InitFailed,
    NotSupportedType,
    Skiped,
    Ignored
}
