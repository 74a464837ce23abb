/*
 * Describes one podcast record; every property is nullable and defaults to null.
 */
package com.obrorix.dinle.models

/**
 * Only media and video are var, so only they can be reassigned after construction; as
 * primary-constructor properties of a data class they still feed equals, hashCode and copy.
 */
data class PodcastsResponseModelElement (

  val id            : Int?               = null,
  val date          : String?            = null,
  val guid          : GUID?              = null,
  val modified      : String?            = null,
  val slug          : String?            = null,
  val status        : String?            = null,
  val link          : String?            = null,
  val title         : String?            = null,
  val excerpt       : String?            = null,
  val featuredMedia : Int?               = null,
  val categories    : List<Int>?         = null,
  val ReklamUrl     : String?            = null,
  val post_image    : String?            = null,
  val mediaTime     : String?            = null,
  var media         : String?            = null,
  val links         : Links?             = null,
    var video : Boolean? = null

)
