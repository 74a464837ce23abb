/*
 * Same list type as PodcastsResponseModel, so both aliases are interchangeable.
 */
package com.obrorix.dinle.models

typealias SearchResponseModel = ArrayList<PodcastsResponseModelElement>
