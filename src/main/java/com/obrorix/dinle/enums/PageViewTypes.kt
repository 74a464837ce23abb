/*
 * Mirrors PageTypes with integer codes 0 to 3, plus Loading as code 4.
 */
package com.obrorix.dinle.enums

enum class PageViewTypes(val value: Int) {
    Categories(0),
    SubCategories(1),
    MostListened(2),
    AllPodcasters(3),
    Loading(4)
}
