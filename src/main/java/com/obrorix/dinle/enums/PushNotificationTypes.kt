/*
 * Two notification kinds whose string value equals each constant's own name.
 */
package com.obrorix.dinle.enums

enum class PushNotificationTypes(val value: String) {
    podcast("podcast"),
    generic("generic")
}
