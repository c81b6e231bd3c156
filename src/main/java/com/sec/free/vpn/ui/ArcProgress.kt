/*
 * An animated dashed ring view. It draws a full dashed circle and, on top of it, a second dashed
 * arc whose sweep grows or shrinks during one-shot spins. Inflation from XML starts an endless
 * rotation and a dash-length pulse. startConnectingAnimation pulses the view's alpha until
 * finishConnecting clears the shared isConnecting flag. Because invalidate is overridden to
 * rebuild the paints, every animation frame recreates them before onDraw reapplies the current
 * dash pattern and color.
 */
package com.sec.free.vpn.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.sec.free.vpn.R
import com.sec.free.vpn.util.ResourceHelper

class ArcProgress @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * A 10dp inset, converted to pixels, is applied on every side of the arc bounds in onMeasure.
     */
    private val padding: Float = ResourceHelper.dpToPx(resources, 10F)
    private var strokeWidth = 0f
    private var dashLength = 0f
    private var dashSpacing = 0f
    /**
     * The secondary arc's sweep in degrees, measured from 3 o'clock. At 0, onDraw skips the arc.
     */
    private var sweepAngle = 0f
    private var basePaint = Paint()
    private var primaryPaint = Paint()
    private var progressPaint = Paint()
    private val arcBounds = RectF()
    private val insetBounds = RectF()
    private var primaryColor = resources.getColor(R.color.colorAccent)
    private var secondaryColor = resources.getColor(R.color.colorGreen)
    var rotateAnim: ValueAnimator
    private var dashAnimation: ValueAnimator? = null
    /**
     * Both values stay 0 until the dash animator's first update. onDraw uses them instead of
     * dashLength and dashSpacing.
     */
    private var dashOn = 0f
    private var dashOff = 0f
    var rotationAngle = 0f
    var connectingAnimation: ValueAnimator? = null
    /**
     * This flag is set by startConnectingAnimation and cleared by spinOnce and finishConnecting.
     * The pulse's repeat listener reads it to decide when to stop.
     */
    private var isConnecting = false

    init {
        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ArcProgress,
            defStyleAttr,
            0
        )
        readAttributes(attributes)
        // The TypedArray is released only after readAttributes has copied every value it needs.
        attributes.recycle()
        initPaints()
        // This animator is only created here. Its duration, repeat and listener are configured in
        // startAnimations.
        rotateAnim = ValueAnimator.ofFloat(0f, 360.0f)
    }

    override fun invalidate() {
        // Every invalidate, including each animator frame, replaces all three paints. Settings
        // that are not made in initPaints therefore have to be reapplied in onDraw.
        initPaints()
        super.invalidate()
    }

    fun spinOnce() {
        isConnecting = false
        // Setting rotation to 90 degrees turns the arc's start from 3 o'clock to 6 o'clock. While
        // rotateAnim is running, its next update overwrites this value.
        rotation = 90.0F
        val spinOnce =
            ValueAnimator.ofFloat(0f, 360f).setDuration(1200)
        spinOnce.interpolator = AccelerateDecelerateInterpolator()
        spinOnce.addUpdateListener {
            sweepAngle = spinOnce.animatedValue as Float
            invalidate()
        }
        spinOnce.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The dash pattern is reapplied on every draw because initPaints, called from invalidate,
        // resets it to the unscaled lengths.
        primaryPaint.setPathEffect(DashPathEffect(floatArrayOf(dashOn, dashOff), 1f));
        primaryPaint.setColor(primaryColor);
        canvas.drawArc(
            arcBounds, 0f,
            360f, false, primaryPaint
        )
        val startAngle = 0f
        if (sweepAngle > 0) {
            progressPaint.setPathEffect(DashPathEffect(floatArrayOf(dashOn, dashOff), 1f));
            progressPaint.setColor(secondaryColor);
            // drawArc's third argument is the sweep. Since startAngle is 0, it equals sweepAngle;
            // for example, 90 draws a quarter ring clockwise from 3 o'clock.
            canvas.drawArc(
                arcBounds, startAngle, startAngle + sweepAngle,
                false, progressPaint
            )
        }
    }


    override fun onFinishInflate() {
        super.onFinishInflate()
        // This runs only for XML inflation, so a view created in code has to call startAnimations
        // itself.
        startAnimations()
    }

    override fun onDetachedFromWindow() {
        rotateAnim.cancel()
        dashAnimation?.cancel()
        connectingAnimation?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Half the stroke plus the padding keeps the stroke inside the view. For example, with a
        // width of 200, strokeWidth 4 and padding 20 px, the left edge is 22 and the right edge is
        // 178.
        arcBounds.set(strokeWidth / 2 + padding, strokeWidth / 2 + padding,
                MeasureSpec.getSize(widthMeasureSpec) - strokeWidth / 2 - padding,
                MeasureSpec.getSize(heightMeasureSpec) - strokeWidth / 2 - padding
        )
        // The inset is negative, so insetBounds is larger than arcBounds. With the numbers above,
        // it is -12, which gives a left edge of 10 and a right edge of 190.
        val inset = -strokeWidth / 2 - padding / 2
        insetBounds[arcBounds.left + inset, arcBounds.top + inset, arcBounds.right - inset] =
            arcBounds.bottom - inset
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    fun startConnectingAnimation() {
        isConnecting = true
        // The alpha dips from 1.0 to 0.3 and back over each 1.8 s cycle, and the cycle repeats
        // until cancelled.
        connectingAnimation = ValueAnimator.ofFloat(1.0f, 0.3f, 1.0f);
        connectingAnimation?.duration = 1800
        connectingAnimation?.repeatMode = ValueAnimator.RESTART
        connectingAnimation?.repeatCount = ValueAnimator.INFINITE
        connectingAnimation?.setInterpolator(LinearInterpolator())
        connectingAnimation?.addUpdateListener { animation ->
            val animatedValue = animation.animatedValue as Float
            alpha = animatedValue
        }
        connectingAnimation?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
                // Cancelling only at a repeat boundary lets the current cycle end with the alpha
                // back at 1.0.
                if (!isConnecting) {
                    animation?.cancel();
                }
            }
        })
        connectingAnimation?.start()
    }

    fun finishConnecting() {

        // While connecting, this only clears the flag, and the pulse stops at its next repeat.
        // Otherwise it plays a 1.2 s sweep from a full ring down to nothing.
        if (isConnecting) {
            isConnecting = false;
            //interrupt animation
        } else {
            val closeAnim =
                ValueAnimator.ofFloat(360f, 0f).setDuration(1200)
            closeAnim.addUpdateListener {
                sweepAngle = closeAnim.animatedValue as Float
                invalidate()
            }
            closeAnim.start()
        }
    }

    /**
     * Retrieve & store xml attributes
     * @param attributes
     */
    protected fun readAttributes(attributes: TypedArray) {
        // These read the ArcProgress styled attributes. The fallbacks are
        // 4, 4 and 10 px.
        strokeWidth = attributes.getDimension(R.styleable.ArcProgress_arc_stroke_width, 4.0f)
        dashLength = attributes.getDimension(R.styleable.ArcProgress_arc_dash_length, 4.0f)
        dashSpacing = attributes.getDimension(R.styleable.ArcProgress_arc_dash_gap, 10.0f)
    }

    /**
     * Create all paint style configurations
     */
    protected fun initPaints() {
        primaryPaint = Paint()
        primaryPaint.setAntiAlias(true)
        // The stroke is drawn 2 px thinner than the attribute; the default of 4 gives 2.
        primaryPaint.setStrokeWidth(strokeWidth - 2)
        primaryPaint.setStyle(Paint.Style.STROKE)
        primaryPaint.setStrokeCap(Paint.Cap.BUTT)
        primaryPaint.setPathEffect((DashPathEffect(floatArrayOf(dashLength, dashSpacing), 1f)))
        progressPaint = Paint()
        progressPaint.setAntiAlias(true)
        progressPaint.setStrokeWidth(strokeWidth - 2)
        progressPaint.setStyle(Paint.Style.STROKE)
        progressPaint.setStrokeCap(Paint.Cap.BUTT)
        progressPaint.setPathEffect((DashPathEffect(floatArrayOf(dashLength, dashSpacing), 1f)))
        basePaint = Paint()
        basePaint.setAntiAlias(true)
        basePaint.setStrokeWidth(ResourceHelper.dpToPx(resources, 1.0f))
        basePaint.setStyle(Paint.Style.STROKE)
        basePaint.setStrokeCap(Paint.Cap.BUTT)
    }

    /**
     * start all animations
     */
    fun startAnimations() {
        // The view rotates 0 → 360 every 10 s, linearly, until it is detached.
        rotateAnim.duration = 10000
        rotateAnim.repeatMode = ValueAnimator.RESTART
        rotateAnim.interpolator = LinearInterpolator()
        rotateAnim.repeatCount = ValueAnimator.INFINITE
        rotateAnim.addUpdateListener { animation ->
            rotationAngle = animation.animatedValue as Float
            rotation = rotationAngle
            invalidate()
        }
        rotateAnim.start()
        // The dash factor moves from 1 to 4 and back, taking 5 s each way. With the defaults of 4
        // and 10, a factor of 1 gives on 4 and off 40, and a factor of 4 gives on 16 and off 10.
        val anim = ValueAnimator.ofFloat(1.0f, 4.0f)
        dashAnimation = anim
        anim.duration = 5000
        anim.repeatMode = ValueAnimator.REVERSE
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = ValueAnimator.INFINITE
        // This listener does not invalidate. New dash values appear on the next redraw, which
        // rotateAnim's listener triggers on every frame.
        anim.addUpdateListener { animation ->
            val factor = animation.animatedValue as Float
            dashOn = dashLength * factor
            dashOff = dashSpacing * (5 - factor)
        }
        anim.start()
    }

    companion object {
        private val BLUR_STYLE = BlurMaskFilter.Blur.SOLID
    }
}
