package com.obrorix.dinle.models

/**
 * Single-constant enum; Gson maps JSON strings by name, and unknown strings become null.
 */
enum class Href {
    HTTPSAPIWOrgRel
}
