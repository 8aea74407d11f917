/* Stand-in for React Native's release level (React Native is not rebuilt; see ReactNative.kt). */
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
