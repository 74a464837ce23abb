/*
 * Link entry holding a nullable href and a nullable embeddable flag.
 */
package com.obrorix.dinle.models

data class Author (

    val embeddable : Boolean ?= null,
    val href : String ?= null
)
