/*
 * Holds an optional count and link; absent fields stay null.
 */
package com.obrorix.dinle.models

data class VersionHistory (
    val count: Long? = null,
    val href: String? = null
)
