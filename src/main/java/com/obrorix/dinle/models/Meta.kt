/*
 * Holds two optional lists of strings, both defaulting to null rather than empty.
 */
package com.obrorix.dinle.models

data class Meta (

    val _pagetitle : List<String>? = null,
    val _pageno    : List<String>? = null

)
