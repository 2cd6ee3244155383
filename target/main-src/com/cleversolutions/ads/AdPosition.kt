package com.cleversolutions.ads

/**
 * The order is the `bannerPosition` XML attribute's and the engine bridge's position id.
 */
enum class AdPosition {
    TopCenter,
    TopLeft,
    TopRight,
    BottomCenter,
    BottomLeft,
    BottomRight,
    Center
}
