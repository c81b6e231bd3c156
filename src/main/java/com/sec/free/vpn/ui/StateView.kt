/*
 * A round connection-state view that draws a filled disc, a toggle background, a rotating dashed
 * ring and two centre icons that cross-fade between a connected and a disconnected look. onMeasure
 * fixes a square size from the screen width, derives the centre and radius, and loads the
 * drawables, so onDraw relies on a measure pass having run first. The three public animation
 * methods write shared fields (the two alphas, the dash lengths and outlineRotation) that onDraw
 * reads on every frame. startConnectingAnimation spins the ring until a play method or detaching
 * from the window cancels connectingAnimation.
 */
package com.sec.free.vpn.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.sec.free.vpn.R
import com.sec.free.vpn.util.ResourceHelper
import kotlin.math.max
import kotlin.math.min

class StateView : View {

    val TAG = "StateView"

    /**
     * Both centre icons are assigned in onMeasure; reading them before the first measure pass
     * throws UninitializedPropertyAccessException.
     */
    lateinit var centerDisConnectedDrwable: Drawable
    lateinit var centerConnectedDrwable: Drawable
    private lateinit var toggelOnBgDrawable: Drawable
    private lateinit var toggleOffBgDrawable: Drawable

    /**
     * Set in onMeasure to half the square side, for example 297 for a 594 px view.
     */
    private var radius = 0f
    private var centerY = 0f
    private val arcRect = RectF()
    private val tmpRect= RectF()

    private var connected = false

    /**
     * Alpha values from 0 to 255. The play methods keep the pair summing to 255, so one look fades
     * in as the other fades out. onDraw also uses each value divided by 255 as a scale, so an icon
     * at alpha 0 is drawn at zero size.
     */
    var animateConnectedAlpha = 255
    var animateDisConnectedAlpha = 255
    var animateDisConnectedScale = 0f

    /**
     * Base dash and gap lengths in pixels. The animators multiply them by a factor between 0 and
     * 2, so dashOn and dashOff range from 0 to 20.
     */
    private var dashOnBase = 10f
    private var dashOffBase = 10f
    private var dashOn = 0f
    private var dashOff = 0f
    /**
     * onDraw replaces this path effect on every frame with the current dashOn and dashOff lengths
     * and a phase of 1.
     */
    private var dashPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#FF2CA4BF")
        strokeWidth = ResourceHelper.dpToPx(resources,4f)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
        pathEffect = DashPathEffect(floatArrayOf(dashOn,dashOff),1f)
    }

    /**
     * Ring angle in degrees, 0 to 360, written by connectingAnimation and applied about the view
     * centre in onDraw.
     */
    var outlineRotation = 0f
    /**
     * onDraw insets the toggle background and the ring by twice this width minus topOffset;
     * topOffset also shifts the toggle down.
     */
    val gapWidth = ResourceHelper.dpToPx(resources,20f)
    var topOffset = 0f
        private set

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var posX = 0f
    private var posY = 0f
    private var centerX = 0f
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap; Bitmap.createBitmap
     * throws if either intrinsic size is not positive.
     */
    private fun drawableToBitmap(id : Int): Bitmap {
        var drawable = ContextCompat.getDrawable(context!!, id)!!
        // Below Lollipop the drawable is wrapped and mutated, so later changes such as alpha stay
        // on this instance and do not reach other users of the same resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate()
        }
        val bitmap =
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
    private fun loadDrawable(id: Int):Drawable {
        var drawable = ContextCompat.getDrawable(context!!, id)!!
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate()
        }
        return drawable
    }

    /**
     * Always wraps and mutates, so the tint list applies only to the returned instance.
     */
    private fun loadTintedDrawable(id: Int,tid: Int):Drawable {
        val drawable = ContextCompat.getDrawable(context!!, id)!!
        val tmpDrawable = DrawableCompat.wrap(drawable).mutate()
        DrawableCompat.setTintList(tmpDrawable, ContextCompat.getColorStateList(context!!, tid))

        return tmpDrawable
    }

    // Always 55% of the screen width, whatever the measure mode
    private fun computeWidth(widthMeasureSpec: Int): Int {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        return if (widthMode == MeasureSpec.AT_MOST) {
            (context.resources.displayMetrics.widthPixels * 0.55f).toInt()
        } else if (widthMode == MeasureSpec.EXACTLY) {
            (context.resources.displayMetrics.widthPixels * 0.55f).toInt()
        } else {
            (context.resources.displayMetrics.widthPixels * 0.55f).toInt()
        }
    }
    private fun resolveWidth(widthMeasureSpec: Int):Int {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        if (widthMode == MeasureSpec.EXACTLY) {
            widthSize = context.resources.displayMetrics.widthPixels * 0.55.toInt()
        }
        return widthSize
    }
    /**
     * Reflects the last play method called; it is set at the start of the fade, not when the fade
     * ends.
     */
    fun isConnected() = connected

    /**
     * One shared animator from 0 to 360, so it can be cancelled from the play methods and from
     * onDetachedFromWindow.
     */
    var connectingAnimation = ValueAnimator.ofFloat(0f,360f)
    /**
     * Fades the connected look in over one second; at animated value 128, connected alpha is 128
     * and disconnected alpha is 127. Cancelling the spin leaves the ring at its last angle, and
     * the dash factor falls from 2 to 0 over 800 ms. The new dash lengths appear on the next
     * onDraw.
     */
    fun playConnectedAnimation() {
        connected = true
        ValueAnimator.ofInt(0, 255).apply {
            addUpdateListener {
                animateConnectedAlpha = it.animatedValue as Int
                animateDisConnectedAlpha = (255 - animateConnectedAlpha)
                postInvalidate()
            }
            duration = 1000
            start()
        }
        connectingAnimation.apply {
            cancel()
        }

        ValueAnimator.ofFloat(2f, 0f).apply {
            duration = 800
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()
            addUpdateListener {
                var value = it.animatedValue as Float
                dashOn = dashOnBase * value
                dashOff = dashOffBase * value
            }
            start()
        }

    }


    /**
     * Spins the ring one full turn every 5 seconds, repeating forever. Listeners are cleared first
     * so that repeated calls do not stack extra invalidations. The dash factor then grows from 0
     * to 2, so each dash goes from 0 to 20 px.
     */
    fun startConnectingAnimation() {
        connectingAnimation.apply {
            duration = 5000
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            removeAllUpdateListeners()
            addUpdateListener {
                outlineRotation = (it.animatedValue as Float)
                invalidate()
            }
            start()
        }

        ValueAnimator.ofFloat(0f, 2f).apply {
            duration = 800
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()
            addUpdateListener {
                var value = it.animatedValue as Float
                dashOn = dashOnBase * value
                dashOff = dashOffBase * value
            }
            start()
        }
    }

    fun playDisconnectedAnimation() {
        connected = false
        ValueAnimator.ofInt(0, 255).apply {
            addUpdateListener {
                animateDisConnectedAlpha = it.animatedValue as Int
                animateConnectedAlpha = (255-animateDisConnectedAlpha)
                postInvalidate()
            }
            // AnticipateInterpolator starts with a fraction below zero, so the disconnected alpha
            // briefly drops under 0 and the connected alpha rises above 255 before the fade goes
            // ahead.
            interpolator = AnticipateInterpolator()
            duration = 1000
            start()
        }
        connectingAnimation.apply {
            cancel()
        }

        ValueAnimator.ofFloat(2f, 0f).apply {
            duration = 800
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()
            addUpdateListener {
                var value = it.animatedValue as Float
                dashOn = dashOnBase * value
                dashOff = dashOffBase * value
            }
            start()
        }

    }

    /**
     * The infinite spin would otherwise keep invalidating a detached view; the other animators
     * stop on their own.
     */
    override fun onDetachedFromWindow() {
        connectingAnimation.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Layers are drawn back to front: disc, toggle background, dashed ring, connected icon,
     * disconnected icon. Each layer sits inside save and restore, so its translate, rotate or
     * scale does not affect the next one.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.apply {
            save()
            canvas.drawCircle(centerX,centerY,radius,bigCirclePaint)
            restore()
            // 中间的开关按钮
            save()
            translate(centerX,centerY+ topOffset)
            // Example: at density 2, gapWidth is 40 px, so with topOffset 0 the inset is 80 px; a
            // 594 px view then gets toggle bounds from -217 to 217 around the centre.
            val offsetValue = gapWidth * 2 - topOffset
            toggelOnBgDrawable.setBounds((-radius + offsetValue).toInt(), (-radius + offsetValue).toInt(),
                (radius - offsetValue).toInt(), (radius - offsetValue).toInt())
            toggelOnBgDrawable.alpha = animateConnectedAlpha
            toggelOnBgDrawable.draw(this)
            restore()
            save()
            // The ring rectangle uses untranslated view coordinates with the same inset, and the
            // rotation pivots at the view centre.
            arcRect.set(0f + offsetValue, 0f + offsetValue, viewWidth - offsetValue, viewHeight - offsetValue)
            dashPaint.pathEffect = DashPathEffect(floatArrayOf(dashOn,dashOff),1f)
            canvas.rotate(outlineRotation, viewWidth / 2, viewHeight / 2)
            drawArc(arcRect, 0f, 360f, false, dashPaint)
            restore()
            save()
            // Intrinsic sizes are halved with integer division before being offset from the float
            // centre, so the connected icon is centred at its intrinsic size.
            val bitmapLeft = viewWidth / 2 - centerConnectedDrwable.intrinsicWidth / 2
            val bitmapTop = viewHeight / 2 - centerConnectedDrwable.intrinsicHeight / 2
            val bitmapRight = viewWidth / 2 + centerConnectedDrwable.intrinsicWidth / 2
            val bitmapBottom = viewHeight / 2 + centerConnectedDrwable.intrinsicHeight / 2
            centerConnectedDrwable.setBounds(
                bitmapLeft.toInt(),
                bitmapTop.toInt(),
                bitmapRight.toInt(),
                bitmapBottom.toInt()
            )
            centerConnectedDrwable.alpha = animateConnectedAlpha
            // Scaling about the centre makes the icon grow as it fades in; alpha 128 gives a scale
            // of about 0.5.
            canvas.scale(
                animateConnectedAlpha / 255f, animateConnectedAlpha / 255f,
                viewWidth / 2, viewHeight / 2
            )
            centerConnectedDrwable.draw(canvas)
            restore()
            save()
            translate(centerX,centerY)
            // Each half-size is the larger of one eighth of the smaller canvas side and half the
            // intrinsic size. For example, a 594 px canvas gives 74, which beats a 48 px
            // half-icon. Scaling after the translate shrinks the icon about the centre.
            var halfWidth = max(min(canvas.width, canvas.height) / 8, centerDisConnectedDrwable.intrinsicWidth / 2)
            var halfHeight = max(min(canvas.width, canvas.height) / 8, centerDisConnectedDrwable.intrinsicHeight / 2)
            centerDisConnectedDrwable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight)
            centerDisConnectedDrwable.alpha = animateDisConnectedAlpha
            canvas.scale(animateDisConnectedAlpha / 255f, animateDisConnectedAlpha / 255f)
            centerDisConnectedDrwable.draw(canvas)
            restore()
        }
    }


    /**
     * The result is always a square whose side comes from computeWidth; a 1080 px wide screen
     * gives 594 by 594. Centre, radius and all four drawables are recomputed on every measure
     * pass, so each pass creates fresh drawable instances.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        viewHeight = MeasureSpec.getSize(heightMeasureSpec).toFloat()
        computeWidth(heightMeasureSpec)
        val definedWidth: Int = computeWidth(heightMeasureSpec)
        val definedHeight: Int = definedWidth
        setMeasuredDimension(
            definedWidth, definedHeight
        )
        viewWidth  = definedWidth.toFloat()
        viewHeight  = definedHeight.toFloat()
        centerX = viewWidth / 2
        centerY = viewHeight / 2
        radius = min(viewWidth , viewHeight) / 2f
        toggelOnBgDrawable = loadDrawable(R.drawable.conn_toggle_on)
        toggleOffBgDrawable = loadDrawable(R.drawable.conn_toggle_off)

        centerDisConnectedDrwable = loadDrawable(R.drawable.ic_icon_normal)
        centerConnectedDrwable = loadDrawable(R.drawable.ic_icon_pressed)
        setMeasuredDimension(
            definedWidth, definedHeight
        )
    }

    /**
     * Property initializers run in declaration order during construction, so these paints exist
     * before the first onDraw even though they are declared last.
     */
    val bigCircleColor = Color.parseColor("#293551")
    val bigCirclePaint = Paint().apply {
        setFlags(Paint.ANTI_ALIAS_FLAG)
        style = Paint.Style.FILL
        color = bigCircleColor
    }
    val strokeBgColor1 = Color.parseColor("#EEFAF5")
    val strokeBgColor2 = Color.parseColor("#B8ECD4")
    val bigCircleStrokePaint = Paint().apply {
        setFlags(Paint.ANTI_ALIAS_FLAG)
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = strokeBgColor1
    }

}
