package com.obrorix.dinle.models

/**
 * One live stream entry; all four fields are nullable and default to null.
 */
data class LiveStreamingsResponseModelElement (

    val Name : String ?= null,
    val url : String ?= null,
    val logo : String ?= null,
    val live : Boolean ?= null
)
