/*
 * An image view that shows a progress drawable and spins it around its centre. Attaching to a
 * window starts the spin and detaching stops it, so the view animates while it is on screen. The
 * two public methods let callers restart or halt the spin by hand.
 */
package com.sec.free.vpn.ui

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import androidx.appcompat.widget.AppCompatImageView
import com.sec.free.vpn.R

/**
 * 旋转加载图标组件
 * 封装了ImageView和旋转动画，提供简洁的旋转加载效果
 */
class RotateLoadingImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        // This runs after the superclass constructor, so it replaces any image set through layout
        // attributes.
        setImageResource(R.drawable.ic_progress_bar_png)
    }

    /**
     * 开始旋转动画
     */
    fun startRotation() {
        // A pivot of 0.5 relative to the view puts the turn on its centre. Each full 360-degree
        // turn takes 800 ms and restarts from 0 without end.
        val rotateAnimation = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 800
            repeatCount = Animation.INFINITE
            repeatMode = Animation.RESTART
            // Every callback is empty, so the listener has no effect.
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {}
                override fun onAnimationRepeat(animation: Animation?) {}
            })
        }
        // Each call builds a new animation and replaces any earlier one on the view.
        animation = rotateAnimation
        rotateAnimation.start()
    }

    /**
     * 停止旋转动画
     */
    fun stopRotation() {
        // The running animation is cancelled before clearAnimation removes it from the view.
        animation?.cancel()
        clearAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startRotation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopRotation()
    }
}
