package com.obrorix.dinle.models

/**
 * Entry type of Links.curies: a name, an href and a templated flag.
 */
data class Cury (

    val name : Name ?= null,
    val href : Href ?= null,
    val templated : Boolean ?= null
)
