/*
 * Carries a server's answer about app version status, update text and download links for several
 * APK builds.
 */
package com.valvavo.app.data.remote

/**
 * Every field has a default, so an absent value reads as zero, empty or false.
 */
data class AppVersionCheckResponse(
    val clientVersionCode: Int = 0,
    val latestVersion: String = "",
    val latestVersionCode: Int = 0,
    val minSupportedVersionCode: Int = 0,
    val isUpdateAvailable: Boolean = false,
    val isMandatory: Boolean = false,
    val title: String = "",
    val message: String = "",
    val apkArm64Url: String = "",
    val apkArmv7Url: String = "",
    val apkUniversalUrl: String = "",
    val downloadPortalUrl: String = ""
)
