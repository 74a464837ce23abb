/*
 * Defines an enum whose only constant is Category.
 */
package com.obrorix.dinle.models

enum class Taxonomy {
    Category
}
