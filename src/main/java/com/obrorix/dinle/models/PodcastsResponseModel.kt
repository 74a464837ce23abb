/*
 * Names a mutable list of podcast elements, interchangeable with a plain ArrayList of that type.
 */
package com.obrorix.dinle.models

typealias PodcastsResponseModel = ArrayList<PodcastsResponseModelElement>
