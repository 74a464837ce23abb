/*
 * Pairs an optional Long id with an optional href string.
 */
package com.obrorix.dinle.models

data class PredecessorVersion (

  val id   : Long? = null,
  val href : String? = null

)
