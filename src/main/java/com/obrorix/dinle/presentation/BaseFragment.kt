/*
 * Gives subclass fragments a shared spinner and inflates the subclass layout without attaching it.
 * It hands that root view to the setup hook once the view is created. It also offers density
 * conversions based on system display metrics.
 */
package com.obrorix.dinle.presentation

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

import com.kaopiz.kprogresshud.KProgressHUD

abstract class BaseFragment : Fragment() {

    private lateinit var mRootView: View
    lateinit var progressView: KProgressHUD

    fun getDp(dp: Int): Int {
        // Divides and truncates toward zero: at density 2.0, 45 becomes 22.
        return (dp / Resources.getSystem().displayMetrics.density).toInt()
    }

    fun getPx(px: Int): Int {
        return (px * Resources.getSystem().displayMetrics.density).toInt()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Recreated from the host activity each time the view is created.
        progressView = KProgressHUD.create(activity).apply {
            setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            setCancellable(false)
            setAnimationSpeed(1)
            setDimAmount(0.5f)
        }

        mRootView = inflater.inflate(getLayout(), container, false)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        onSetupView(mRootView)
    }

    @LayoutRes
    protected abstract fun getLayout(): Int

    protected abstract fun onSetupView(rootView: View)
}
