/*
 * Four page kinds, each carrying a fixed Turkish title string as its value.
 */
package com.obrorix.dinle.enums

enum class PageTypes(val value: String) {
    Categories("Kategoriler"),
    SubCategories("Alt Kategoriler"),
    MostListened("En Çok Dinlenenler"),
    AllPodcasters("Tüm Konuşmacılar")
}
