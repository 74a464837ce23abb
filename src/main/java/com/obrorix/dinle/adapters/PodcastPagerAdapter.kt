/*
 * Serves a ViewPager a fixed list of BaseFragment pages, titled by the same index of titles,
 * resuming only the current page.
 */
package com.obrorix.dinle.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.obrorix.dinle.presentation.BaseFragment

class PodcastPagerAdapter(
    fragmentManager: FragmentManager,
    private val fragments: ArrayList<BaseFragment>,
    private val titles: ArrayList<String>
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    /**
     * A titles list shorter than fragments makes this throw.
     */
    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
