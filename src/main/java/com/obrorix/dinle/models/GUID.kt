package com.obrorix.dinle.models

/**
 * Holds one nullable rendered string, filled by name from the JSON.
 */
data class GUID (

    val rendered : String ?= null
)
