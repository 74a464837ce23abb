package com.obrorix.dinle.models

/**
 * Alias for the list of live streams that getLiveStreamings returns.
 */
typealias LiveStreamingsResponseModel = ArrayList<LiveStreamingsResponseModelElement>
