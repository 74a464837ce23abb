/*
 * Holds one nullable href; the entry type for most Links lists.
 */
package com.obrorix.dinle.models

data class About (

    val href : String ?= null

)
