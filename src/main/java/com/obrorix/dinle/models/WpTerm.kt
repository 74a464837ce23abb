/*
 * Holds optional taxonomy, embeddable flag and link, each defaulting to null.
 */
package com.obrorix.dinle.models

data class WpTerm (
    val taxonomy: String? = null,
    val embeddable: Boolean? = null,
    val href: String? = null
)
