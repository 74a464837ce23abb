/*
 * Hosts the main screen: it adds the home fragment once, shows a swipeable mini player when the
 * App reports an initialized radio, and opens PlayerActivity from a tap or from a podcast
 * notification. onSetupView runs setPlayerUI, setEventListeners and setUI in that order, and
 * onResume repeats the first two so the mini player and its RxBus subscription are rebuilt
 * whenever the screen returns. onPageScrolled and the show button share the collapsed state
 * through isMiniPlayerVisible and 500 ms Handler posts. A back press with fragments on the back
 * stack shows one fragment and hides the last; with an empty stack, a second press within two
 * seconds is needed to exit.
 */
package com.obrorix.dinle.ui.activities

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.ViewPager
import com.obrorix.dinle.R
import com.obrorix.dinle.adapters.MiniPlayerAdapter
import com.obrorix.dinle.enums.PushNotificationTypes
import com.obrorix.dinle.models.PodcastsResponseModelElement
import com.obrorix.dinle.presentation.App
import com.obrorix.dinle.presentation.BaseActivity
import com.obrorix.dinle.ui.fragments.HomeFragment
import com.obrorix.dinle.utils.RxBus
import com.obrorix.dinle.utils.RxEvent
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity: BaseActivity(), ViewPager.OnPageChangeListener {
    // Time of the last back press that showed the exit toast; it starts at zero, so the first
    // press never exits.
    private var mBackPressed: Long = 0
    // Milliseconds within which a second back press exits.
    private val TIME_INTERVAL = 2000
    var isCheckedProgrammatically = false
    lateinit var fragmentTransaction: FragmentTransaction
    // Assigned in setEventListeners, which onSetupView calls before onDestroy can read it.
    lateinit var playerDisposable: Disposable
    var podcastDisposable: Disposable? = null
    // False once the pager reaches page 0; the delayed hide in onPageScrolled acts only if it is
    // still false.
    var isMiniPlayerVisible = true

    override fun getContentView(): Int  = R.layout.activity_main

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onSetupView() {
        setPlayerUI()
        setEventListeners()
        setUI()
        // Open the player either from a podcast push notification or from a pending notification stored in App
        if (intent?.extras != null && intent.extras?.getString("type") != null && intent.extras?.getString("type", "") == PushNotificationTypes.podcast.value && intent.extras?.getString("categoryId", "") != "" && intent.extras?.getString("podcastId", "") != "" || App.goPlayerFromNotification && App.podcastId != "" && App.categoryId != ""){
            App.goPlayerFromNotification = false

            // The intent extras win; App's stored ids fill any that are empty. Example: extras
            // categoryId "5" and no podcastId, with App.podcastId "12", give category "5" and
            // podcast "12".
            var categoryId = intent?.extras?.getString("categoryId", "") ?: ""
            var podcastId = intent?.extras?.getString("podcastId", "") ?: ""

            if (categoryId == ""){
                categoryId = App.categoryId
            }
            if (podcastId == ""){
                podcastId = App.podcastId
            }
            // Falls back to "0" so that toInt below has a number to parse.
            if (podcastId == ""){
                podcastId = "0"
            }

            progressView.show()
            // Requests page "1" of the category's podcasts and searches it for the id.
            podcastDisposable = networkingService.getPodcasts(categoryId,"1")
                .compose (applySchedulers())
                .subscribe({ list ->
                    list.forEach {
                        if (it.id == podcastId.toInt()) {
                            // addressChanged is true only when the match differs from the podcast
                            // already in App.selectedPodcast.
                            goPlayer(it, list, App.selectedPodcast != it)
                            progressView.dismiss()
                            return@subscribe
                        }
                    }
                    // RxJava's lambda subscriber passes an exception thrown in onNext to the error
                    // handler, so a missing podcast ends in the error toast and dismisses the
                    // progress view.
                    throw NoSuchElementException("Collection contains no element matching the predicate.")
                },{
                    // The toast text depends on whether the device is online.
                    if (!App.isConnectedToInternet()) {
                        Toast.makeText(this,"İnternet bağlantınızı kontrol edin.",Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this,"Bir hata oluştu.",Toast.LENGTH_LONG).show()
                    }
                    progressView.dismiss()
                })
        }
    }

    fun setUI() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        // A recreated activity gets its fragments back, home included, so home is added once.
        if (supportFragmentManager.findFragmentByTag("homeFragment") == null)
            fragmentTransaction.add(R.id.main_layout, HomeFragment(),"homeFragment").commit()

        viewPagerPlayer.addOnPageChangeListener(this)

        btnShowPlayer.setOnClickListener {
            ivArrow.visibility = View.GONE
            viewPagerPlayer.visibility = View.VISIBLE
            // Page 1 is the expanded mini player. The flag is restored only after 500 ms, once the
            // pager has moved there.
            viewPagerPlayer.currentItem = 1
            btnShowPlayer.visibility = View.GONE
            Handler().postDelayed({
                isMiniPlayerVisible = true
            }, 500)
        }
    }

    fun playerTapped() {
        val intent = Intent(this, PlayerActivity::class.java)
        // Unlike goPlayer, this always passes addressChanged false and leaves App's selection as
        // it is.
        intent.putExtra("addressChanged", false)
        startActivity(intent)
    }

    fun hideAllFragments() {
        // Each fragment is hidden in its own transaction with the forward slide animations.
        supportFragmentManager.fragments.forEach {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_out_right, R.anim.slide_in_left).hide(it).commit()
        }
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()){
                finishAffinity()
            } else {
                Toast.makeText(this, "Çıkış için tekrar geri butonuna dokunun.", Toast.LENGTH_LONG).show()
                mBackPressed = System.currentTimeMillis()
            }
        } else {
            // Picks the fragment to reveal: index 0 when there are three fragments, otherwise the
            // second to last. Example: four fragments give index 2, two give index 0.
            val previous = if (supportFragmentManager.fragments.size == 3) {
                3
            } else {
                2
            }
            // onHiddenChanged is called directly, before the show transaction is committed.
            supportFragmentManager.fragments[supportFragmentManager.fragments.size - previous].onHiddenChanged(false)

            val showTransaction = supportFragmentManager.beginTransaction()
            showTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left).show(supportFragmentManager.fragments[supportFragmentManager.fragments.size - previous]).commit()
            val hideTransaction = supportFragmentManager.beginTransaction()
            hideTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left).hide(supportFragmentManager.fragments[supportFragmentManager.fragments.size - 1]).commit()

            // The back stack is popped 300 ms later, after the show and hide transactions have
            // been committed.
            Handler().postDelayed({
                supportFragmentManager.popBackStack()
            }, 300)
        }
    }

    override fun onResume() {
        super.onResume()
        setPlayerUI()
        setEventListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reading this lateinit before setEventListeners has run would throw.
        if (!playerDisposable.isDisposed) {
            playerDisposable.dispose()
        }
        // Only set for a notification launch, so it may still be null.
        podcastDisposable?.dispose()
    }

    fun setPlayerUI() {
        val app = application as App
        // The adapter is recreated on each call and the pager reset to page 1.
        if (app.isRadioInitialized) {
            viewPagerPlayer.visibility = View.VISIBLE
            isMiniPlayerVisible = true
            viewPagerPlayer.adapter = MiniPlayerAdapter(this)
            viewPagerPlayer.currentItem = 1
        } else {
            viewPagerPlayer.visibility = View.GONE
        }
    }

    fun setEventListeners() {
        // Drop the previous subscription so repeated calls don't stack listeners
        if (::playerDisposable.isInitialized && !playerDisposable.isDisposed) {
            playerDisposable.dispose()
        }
        // Each EventReloadPlayer posted on RxBus rebuilds the mini player.
        playerDisposable = RxBus.listen(RxEvent.EventReloadPlayer::class.java).subscribe {
            setPlayerUI()
        }
    }

    fun goPlayer(selectedPodcast: PodcastsResponseModelElement, selectedPodcastList: ArrayList<PodcastsResponseModelElement>, addressChanged: Boolean) {
        // The podcast and its list go to PlayerActivity through App's static fields; only the flag
        // travels in the intent.
        App.selectedPodcast = selectedPodcast
        App.selectedPodcastList = selectedPodcastList
        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("addressChanged",addressChanged)
        startActivity(intent)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Page 0 is the collapsed position. The flag makes the delayed hide be posted once per
        // collapse, and a pager that settles back on page 1 first sets it again, which cancels
        // the hide.
        if (position == 0) {
            if (isMiniPlayerVisible) {
                isMiniPlayerVisible = false
                // After 500 ms the pager becomes invisible and untouchable, and the show button
                // and arrow appear.
                Handler().postDelayed({
                    if (!isMiniPlayerVisible) {
                        btnShowPlayer.visibility = View.VISIBLE
                        viewPagerPlayer.isEnabled = false
                        viewPagerPlayer.isClickable = false
                        viewPagerPlayer.visibility = View.INVISIBLE
                        ivArrow.visibility = View.VISIBLE
                    }
                }, 500)
            }
        } else {
            // Any other page restores the expanded state at once and cancels a pending hide.
            isMiniPlayerVisible = true
            ivArrow.visibility = View.GONE
            btnShowPlayer.visibility = View.GONE
            viewPagerPlayer.isEnabled = true
            viewPagerPlayer.isClickable = true
        }
    }

    override fun onPageSelected(position: Int) {

    }
}
