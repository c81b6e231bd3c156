/*
 * Draws a pill-shaped toggle: a horizontal gradient outline, an inner rounded fill, and a round
 * knob with a soft glow carrying one of three icons. The animation state is circleLeft (knob
 * position), three icon scales, rotationAngle and currtColor; the show* methods animate these
 * fields and onDraw reads them on every frame. showLoading slides the knob to the centre and spins
 * the progress icon, showProgress slides it to the right edge and swaps in the ok icon and
 * endColor, and showFinish returns it to the left with the default icon and startColor. The
 * bitmaps are lateinit and built in onMeasure, so a measure pass must happen before the first
 * onDraw.
 */
package com.sec.free.vpn.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.sec.free.vpn.R
import kotlin.jvm.JvmOverloads

class ArcProgress2 @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Inner rounded rect in main_bg_color. It is drawn over the gradient, so the gradient only
     * shows as a 15 px border.
     */
    lateinit var rectBitmap: Bitmap
    lateinit var defalutBitmap: Bitmap
    lateinit var progressBitmap: Bitmap
    lateinit var okBitmap: Bitmap

    /**
     * X of the knob's left edge, so the knob's centre is circleLeft + height / 2. Example for
     * 300x100: 0 at the left, 100 in the centre, 200 at the right.
     */
    var circleLeft = 0f
    /**
     * Icon scales run from 0 to 1. Transitions tie them together, e.g. progreeIconScale = 1 -
     * defalutIconScale, so one icon shrinks while the other grows.
     */
    var defalutIconScale = 0f
    var progreeIconScale = 0f
    var okIconScale = 0f

    /**
     * Written only by rotateAnim's listener, 0 to 360, and applied only to the progress icon.
     */
    var rotationAngle = 0f

    /**
     * A single animator created in init and reused. showLoading reconfigures and starts it, and
     * showProgress, showFinish and onDetachedFromWindow cancel it.
     */
    lateinit var rotateAnim: ValueAnimator

    private var viewCache: HashMap<Int, View?>? = null

    var currntBlurRadius = 0f

    var mWidth = 0f
    var mHeight = 0f

    lateinit var circleBitmap: Bitmap

    /**
     * Rasterizes a drawable at its intrinsic size. A drawable without an intrinsic size reports
     * -1, and Bitmap.createBitmap throws for a non-positive width or height.
     */
    private fun drawableToBitmap(resId: Int): Bitmap {
        var drawable = ContextCompat.getDrawable(context!!, resId)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable!!).mutate()
        }
        val bitmap = Bitmap.createBitmap(
                drawable!!.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Bounds equal to the bitmap, so the drawable fills it exactly.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Runs in init and on every invalidate(), which includes each animation frame. It replaces
     * gradientPaint with a fresh Paint, and onDraw sets its shader again.
     */
    private fun initPaints() {
        gradientPaint = Paint()
        gradientPaint.isAntiAlias = true
        paint.isFilterBitmap = true

        paint.style = Paint.Style.FILL

        defalutPaint.isFilterBitmap = true

        backgroundPaint.isFilterBitmap = true
    }

    private var gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var defalutPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Square of side mHeight holding a circle of radius mHeight / 2 - 30, e.g. 120 gives radius 30
     * centred at 60.
     */
    private fun createCircleBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(
                mHeight.toInt().coerceAtLeast(1),
                mHeight.toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.isFilterBitmap = true
        paint.color = startColor
        canvas.drawCircle(
                mHeight / 2,
                mHeight / 2,
                mHeight / 2 - 30,
                paint
        )
        return bitmap
    }

    /**
     * Reads innerRect, so onMeasure must set innerRect before calling this.
     */
    private fun createRectBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(
                mWidth.toInt().coerceAtLeast(1),
                mHeight.toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.isFilterBitmap = true
        paint.color = resources.getColor(R.color.main_bg_color)
        val canvas = Canvas(bitmap)
        canvas.drawRoundRect(
                innerRect,
                mHeight / 2,
                mHeight / 2,
                paint
        )
        return bitmap
    }

    /**
     * Cancels the spin and runs three 400 ms animations in parallel. Each starts from the current
     * value, so interrupting another transition continues smoothly. For 300x100 the knob ends at
     * circleLeft 200, centre 250.
     */
    fun showProgress() {
        rotateAnim.cancel()
        ValueAnimator.ofFloat(
                circleLeft,
                mWidth - mHeight
        ).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 400
            addUpdateListener { a ->
                circleLeft = a.animatedValue as Float
                invalidate()
            }
        }.start()

        ValueAnimator.ofFloat(progreeIconScale, 0f).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 400
            addUpdateListener { a ->
                progreeIconScale = a.animatedValue as Float
                // Keeps the ok icon growing as the progress icon shrinks.
                okIconScale = 1 - progreeIconScale
                invalidate()
            }
        }.start()

        // ofArgb interpolates each colour channel separately rather than the raw int.
        ValueAnimator.ofArgb(currtColor, endColor).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 400
            addUpdateListener { a ->
                currtColor = a.animatedValue as Int
                invalidate()
            }
        }.start()
    }

    /**
     * Centres the knob: 300x100 gives 300/2 - 100/2 = 100. The default icon shrinks to 0 while the
     * progress icon grows to 1. okIconScale is left unchanged.
     */
    fun showLoading() {
        ValueAnimator.ofFloat(
                circleLeft,
                mWidth / 2 - mHeight / 2
        ).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 400
            addUpdateListener { a ->
                circleLeft = a.animatedValue as Float
                invalidate()
            }
        }.start()

        ValueAnimator.ofFloat(defalutIconScale, 0f).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 400
            addUpdateListener { a ->
                defalutIconScale = a.animatedValue as Float
                progreeIconScale = 1 - defalutIconScale
                invalidate()
            }
        }.start()

        // Without this, each call would add another listener to the shared animator.
        rotateAnim.removeAllUpdateListeners()
        rotateAnim.apply {
            // Restarts at 0 after each 360, one turn per second. The interpolator makes each turn
            // ease in and out.
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            duration = 1000
            interpolator = AccelerateDecelerateInterpolator()
        }.addUpdateListener { a ->
            rotationAngle = a.animatedValue as Float
            invalidate()

        }
        rotateAnim.start()
    }

    /**
     * Cancelling the spin leaves rotationAngle at its last value. Both progress and ok scales
     * follow 1 - defalutIconScale toward 0.
     */
    fun showFinish() {
        rotateAnim.cancel()
        ValueAnimator.ofFloat(
                circleLeft,
                0f
        ).apply {
            duration = 400
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { a ->
                circleLeft = a.animatedValue as Float
                invalidate()
            }
        }.start()

        ValueAnimator.ofFloat(defalutIconScale, 1f).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 400
            addUpdateListener { a ->
                defalutIconScale = a.animatedValue as Float
                progreeIconScale = 1 - defalutIconScale
                okIconScale = 1 - defalutIconScale
                invalidate()
            }
        }.start()

        ValueAnimator.ofArgb(currtColor, startColor).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 400
            addUpdateListener { a ->
                currtColor = a.animatedValue as Int
                invalidate()
            }
        }.start()
    }

    /**
     * Every redraw request passes through initPaints first.
     */
    override fun invalidate() {
        initPaints()
        super.invalidate()
    }

    /**
     * Layers from the bottom up: gradient outline, inner fill bitmap, glowing knob, then the
     * default, progress and ok icons, each inside its own save/restore.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The end point has y = top = 0, so the gradient runs purely horizontally from startColor
        // to endColor.
        gradientPaint.shader = LinearGradient(0f, 0f, outerRect.right, outerRect.top, startColor, endColor, Shader.TileMode.MIRROR)
        canvas.drawRoundRect(outerRect, outerRect.height(), outerRect.height(), gradientPaint)

        canvas.drawBitmap(rectBitmap, 0f, 0f, backgroundPaint)

        // The glow around the knob grows as the "ok" icon appears
        paint.color = currtColor
        // The radius goes from 1 to 31 as okIconScale goes from 0 to 1. The +1 keeps it above
        // zero, which BlurMaskFilter requires.
        paint.maskFilter = BlurMaskFilter(30f * okIconScale + 1, Companion.BLUR_STYLE)
        // Same radius as createCircleBitmap: mHeight / 2 - 30.
        canvas.drawCircle(
                circleLeft + height / 2,
                (height / 2).toFloat(),
                mHeight / 2 - 30,
                paint
        )

        canvas.save()
        // Pivot and bitmap are both shifted 5 px up, so the icon shrinks toward its own centre.
        canvas.scale(defalutIconScale, defalutIconScale, circleLeft + height / 2, mHeight / 2 - 5)
        canvas.drawBitmap(
                defalutBitmap,
                circleLeft + height / 2 - defalutBitmap.width / 2,
                mHeight / 2 - defalutBitmap.height / 2 - 5,
                defalutPaint
        )
        canvas.restore()

        canvas.save()
        // Rotation and scale share the knob centre as pivot, so the icon spins in place while it
        // scales.
        canvas.rotate(rotationAngle, circleLeft + height / 2, mHeight / 2)

        canvas.scale(progreeIconScale, progreeIconScale, circleLeft + height / 2, mHeight / 2)
        canvas.drawBitmap(
                progressBitmap,
                circleLeft + height / 2 - progressBitmap.width / 2,
                mHeight / 2 - progressBitmap.height / 2,
                defalutPaint
        )
        canvas.restore()

        canvas.save()
        canvas.scale(okIconScale, okIconScale, circleLeft + height / 2, mHeight / 2)
        canvas.drawBitmap(
                okBitmap,
                circleLeft + height / 2 - okBitmap.width / 2,
                mHeight / 2 - okBitmap.height / 2,
                defalutPaint
        )
        canvas.restore()
    }

    /**
     * Stops the infinite spin. The 400 ms animators are not kept in fields and are not cancelled
     * here.
     */
    override fun onDetachedFromWindow() {
        rotateAnim.cancel()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the spec sizes whatever the spec mode.
        this.mWidth = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        this.mHeight = MeasureSpec.getSize(heightMeasureSpec).toFloat()
        // The bitmaps are rebuilt on every measure pass. A zero measured width or height gives
        // them 1 px on that side.
        this.circleBitmap = createCircleBitmap()
        this.defalutBitmap = drawableToBitmap(R.drawable.ic_btn_pink)
        this.progressBitmap = drawableToBitmap(R.drawable.ic_progress)
        this.okBitmap = drawableToBitmap(R.drawable.right_icon)
        outerRect.set(
                0f,
                0f,
                MeasureSpec.getSize(widthMeasureSpec).toFloat(),
                MeasureSpec.getSize(heightMeasureSpec).toFloat()
        )
        // Inset of 15 px on each side: 300x100 gives 15,15 to 285,85. It must be set before
        // createRectBitmap at the end.
        innerRect.set(
                15f,
                15f,
                MeasureSpec.getSize(widthMeasureSpec) - 15f,
                MeasureSpec.getSize(heightMeasureSpec) - 15f
        )
        this.rectBitmap = createRectBitmap()
        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    companion object {
        /**
         * SOLID keeps the shape's interior opaque and blurs only outward, giving a glow around the
         * knob.
         */
        private val BLUR_STYLE = BlurMaskFilter.Blur.SOLID
    }

    var startColor = 0
    var endColor = 0
    /**
     * Knob colour. It starts at startColor and is animated toward endColor or startColor.
     */
    var currtColor = 0

    private val outerRect = RectF()
    private val innerRect = RectF()

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Creates the map on first use. A null result is stored, but it still fails the null check, so
     * that id is looked up again on the next call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    /**
     * The styled attributes are obtained and recycled without being read. Only the default icon
     * starts visible, and creating rotateAnim here lets the show* methods use it before any
     * animation has run.
     */
    init {
        val attributes = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.ArcProgress,
                defStyleAttr, 0
        )
        attributes.recycle()
        initPaints()

        startColor = resources.getColor(R.color.start_color)
        endColor = resources.getColor(R.color.end_color)

        currtColor = startColor

        defalutIconScale = 1.0f
        rotateAnim = ValueAnimator.ofFloat(0f, 360f)
    }
}
