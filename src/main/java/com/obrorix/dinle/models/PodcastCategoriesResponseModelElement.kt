/*
 * Describes one category record with an id, a parent id, text fields, links and meta.
 */
package com.obrorix.dinle.models

/**
 * Every property is nullable with a null default, so an instance can be built with no arguments.
 */
data class PodcastCategoriesResponseModelElement (

  val id          : Int?      = null,
  val count       : Int?      = null,
  val description : String?   = null,
  val link        : String?   = null,
  val name        : String?   = null,
  val slug        : String?   = null,
  val taxonomy    : Taxonomy? = null,
  val parent      : Int?      = null,
  val img         : String?   = null,
  val links       : Links?    = null,
  val meta        : Meta?     = null

)
