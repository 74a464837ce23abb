/*
 * Six constants, each carrying a distinct integer from 0 through 5 in declaration order.
 */
package com.obrorix.dinle.enums

enum class HomeItems(val value: Int) {
    SUGGESTIONS(0),
    CATEGORIES(1),
    MOSTLISTENED(2),
    LASTADDED(3),
    LIVESTREAMING(4),
    ALLPODCASTERS(5)
}
