/*
 * Names a mutable list of category elements; a typealias adds no new type.
 */
package com.obrorix.dinle.models

typealias PodcastCategoriesResponseModel = ArrayList<PodcastCategoriesResponseModelElement>
