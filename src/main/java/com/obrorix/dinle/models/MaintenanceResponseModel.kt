/*
 * Carries one nullable maintenance flag, which is null when no value is supplied.
 */
package com.obrorix.dinle.models

data class MaintenanceResponseModel (

  val isInMaintenanceMode : Boolean? = null

)
