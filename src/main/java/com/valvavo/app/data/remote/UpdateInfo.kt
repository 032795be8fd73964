/*
 * Describes a possible app update, with separate APK links per CPU architecture; every field has a
 * default, so a bare instance reports no update.
 */
package com.valvavo.app.data.remote

data class UpdateInfo(
    val isUpdateAvailable: Boolean = false,
    val isMandatory: Boolean = false,
    val latestVersion: String = "",
    val latestVersionCode: Int = 0,
    val minSupportedVersionCode: Int = 0,
    val title: String = "",
    val message: String = "",
    val apkArm64Url: String = "",
    val apkArmv7Url: String = "",
    val apkUniversalUrl: String = "",
    val downloadPortalUrl: String = ""
)
