package com.obrorix.dinle.models

/**
 * Groups a response's link lists; each list is nullable and stays null when its JSON key is
 * absent.
 */
data class Links (

    val self : List<About> ?= null,
    val collection : List<About> ?= null,
    val about : List<About> ?= null,
    val up : List<Up> ?= null,
    val wpPostType : List<About> ?= null,
    val curies : List<Cury> ?= null
)
