/*
 * Gives subclass activities a shared setup: onCreate builds a blocking progress spinner and pins
 * font scale to 1.0. It then inflates the subclass layout and calls its setup hook, in that order
 * so views exist before setup runs. Each instance creates its own Retrofit-backed network service,
 * which can be rebuilt. applySchedulers returns a function that runs Observable work on the IO
 * pool and delivers results on the main thread.
 */
package com.obrorix.dinle.presentation

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.kaopiz.kprogresshud.KProgressHUD
import com.obrorix.dinle.infrastructure.network.RetrofitFactory
import com.obrorix.dinle.infrastructure.service.NetworkService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

abstract class BaseActivity : AppCompatActivity() {

    lateinit var progressView: KProgressHUD
    /**
     * Built when the activity is constructed; reloadRetroFit replaces it, so a reference captured
     * earlier keeps pointing at the old instance.
     */
    var networkingService: NetworkService = RetrofitFactory.create(NetworkService::class.java)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        progressView = KProgressHUD.create(this).apply {
            setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            setCancellable(false)
            setAnimationSpeed(1)
            setDimAmount(0.5f)
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        val configuration = resources.configuration
        adjustFontScale(configuration)

        setContentView(getContentView())
        onSetupView()
    }

    @SuppressLint("ServiceCast")
    open fun adjustFontScale(configuration: Configuration) {
        // Setting scaledDensity equal to density makes sp sizes render like dp whatever the user's
        // font setting; at density 3.0, scaledDensity becomes 3.0.
        configuration.fontScale = 1.0f
        val metrics: DisplayMetrics = resources.displayMetrics
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.resources.updateConfiguration(configuration, metrics)
    }

    @LayoutRes
    protected abstract fun getContentView(): Int

    protected abstract fun onSetupView()

    fun <T> applySchedulers(): (Observable<T>) -> Observable<T> {
        // A plain function rather than a transformer type, so callers apply it as
        // applySchedulers<T>()(observable).
        return {
            it
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /* recreates the network service */
    fun reloadRetroFit() {
        networkingService = RetrofitFactory.create(NetworkService::class.java)
    }

}
