/*
 * Defines an enum with exactly one constant, Wp, so no other value can be represented.
 */
package com.obrorix.dinle.models

enum class Name {
    Wp
}
