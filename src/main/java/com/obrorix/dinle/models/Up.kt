/*
 * Holds an optional embeddable flag and link; absent fields stay null.
 */
package com.obrorix.dinle.models

data class Up (
    val embeddable: Boolean? = null,
    val href: String? = null
)
