/*
 * A round countdown control that draws either a filled white disc with a start or resume label,
 * or, while counting, a white stroked arc that shrinks with mm:ss text and a stop label. The
 * start, stop, pause and resume calls drive a CountDownTimer, update countDownState and the stored
 * remaining milliseconds, notify an optional listener and call invalidate, so onDraw repaints from
 * that shared state. Resume restarts from the stored remaining time, so pausing must leave that
 * value in place. onSizeChanged must run before the first draw, because viewRect is lateinit.
 */
package com.belletor.meditate.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import com.belletor.meditate.R
import java.util.Locale
import java.util.concurrent.TimeUnit

class CountDownView : View {

    /**
     * The three paints are set up once in initView; onDraw changes the arc style and the label
     * colour per state, so each branch sets them again.
     */
    private lateinit var arcPaint: Paint
    private lateinit var textPaint: Paint
    private lateinit var statePaint: Paint
    private lateinit var viewRect: RectF
    /**
     * The scratch fields are reused on each draw pass for the current text, its measured bounds
     * and the colon's x position and width.
     */
    private lateinit var scratchRect: Rect
    private lateinit var scratchText: String
    private var scratchLong: Long = 0
    private var scratchXRef: Float = 0f
    private var scratchWidthRef: Float = 0f
    private var strokeWidth: Float = 0f

    private var totalTimeMillis: Long = 0
    /**
     * Holds the remaining time, not the time passed: start sets it from millisInFuture and each
     * tick overwrites it with millisUntilFinished.
     */
    private var elapsedDurationMillis: Long = 0
    private var countDownTimer: CountDownTimer? = null

    var countDownState: Int = STATE_STOPPED // current state of the countdown view
        private set
    private var onCountDownListener: OnCountDownListener? = null

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initView()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The inset is half the stroke because a stroke is centred on its path; a 100x100 view
        // with an 8px stroke gives the rectangle 4..96, so the arc stays inside the view.
        viewRect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        viewRect.inset(0.5f * strokeWidth, 0.5f * strokeWidth)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        when (countDownState) {
            STATE_COUNTING -> {
                arcPaint.style = Paint.Style.STROKE
                statePaint.color = Color.WHITE
                // The share of the full circle still remaining: 45000 ms left of 60000 gives 270
                // degrees. A zero total draws nothing instead of dividing by zero.
                val sweepRef = if (0L == totalTimeMillis) 0f else elapsedDurationMillis * 360f / totalTimeMillis
                // The arc starts at the top (270 degrees), and the negative sweep draws it
                // counterclockwise.
                canvas.drawArc(viewRect, 270f, -1f * sweepRef, false, arcPaint)
                // Whole seconds, truncated: 125999 ms becomes 125 s, shown as "02" and "05".
                scratchLong = TimeUnit.MILLISECONDS.toSeconds(elapsedDurationMillis)
                scratchText = ":"
                textPaint.getTextBounds(scratchText, 0, scratchText.length, scratchRect)
                // The colon is placed 2.5 colon widths left of centre. The seconds are drawn from
                // centre plus 1.5 colon widths. The minutes end exactly at the colon's x. With the
                // monospace typeface, digits and the colon have the same width, which keeps the
                // spacing even.
                scratchXRef = viewRect.centerX() - 2.5f * scratchRect.width()
                scratchWidthRef = scratchRect.width().toFloat()
                canvas.drawText(scratchText, scratchXRef, viewRect.centerY() + 0.5f * scratchRect.height(), textPaint)
                // Minutes are not capped, so 100 minutes or more print three digits and push
                // further left.
                scratchText = String.format(Locale.getDefault(), "%02d", scratchLong / 60)
                textPaint.getTextBounds(scratchText, 0, scratchText.length, scratchRect)
                canvas.drawText(scratchText, scratchXRef - scratchRect.width(), viewRect.centerY() + scratchRect.height() / 2, textPaint)
                scratchText = String.format(Locale.getDefault(), "%02d", scratchLong % 60)
                textPaint.getTextBounds(scratchText, 0, scratchText.length, scratchRect)
                canvas.drawText(scratchText, viewRect.centerX() + scratchWidthRef * 1.5f, viewRect.centerY() + scratchRect.height() / 2, textPaint)
                scratchText = resources
                        .getString(R.string.lbl_stop)
                        .toUpperCase(Locale.getDefault())
                statePaint.getTextBounds(scratchText, 0, scratchText.length, scratchRect)
                // The stop label sits one text height above the bottom of the inset rectangle,
                // below the time.
                canvas.drawText(scratchText,
                        viewRect.centerX() - scratchRect.width() / 2,
                        viewRect.height() - scratchRect.height(), statePaint)
            }
            STATE_PAUSED -> {
                scratchText = resources
                        .getString(R.string.lbl_resume)
                        .toUpperCase(Locale.getDefault())
                arcPaint.style = Paint.Style.FILL
                statePaint.color = Color.BLACK
                // In the paused and stopped states the arc paint fills the whole oval, and black
                // text is drawn on it.
                canvas.drawArc(viewRect, 0f, 360f, false, arcPaint)
                statePaint.getTextBounds(scratchText, 0, scratchText.length, scratchRect)
                canvas.drawText(scratchText,
                        viewRect.centerX() - scratchRect.width() / 2,
                        viewRect.centerY() + scratchRect.height() / 2, statePaint)
            }
            else -> {
                scratchText = resources
                        .getString(R.string.lbl_start)
                        .toUpperCase(Locale.getDefault())
                arcPaint.style = Paint.Style.FILL
                statePaint.color = Color.BLACK
                canvas.drawArc(viewRect, 0f, 360f, false, arcPaint)
                statePaint.getTextBounds(scratchText, 0, scratchText.length, scratchRect)
                canvas.drawText(scratchText,
                        viewRect.centerX() - scratchRect.width() / 2,
                        viewRect.centerY() + scratchRect.height() / 2, statePaint)
            }
        }
    }

    /**
     * Any running timer is cancelled first, so repeated calls replace it rather than stack. Ticks
     * come every 1000 ms. The state becomes counting only after the timer has been started.
     */
    fun start(millisInFuture: Long, millisTotalTime: Long) {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
        totalTimeMillis = millisTotalTime
        elapsedDurationMillis = millisInFuture
        countDownTimer = object : CountDownTimer(elapsedDurationMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                elapsedDurationMillis = millisUntilFinished
                invalidate()
            }

            override fun onFinish() {
                // Natural completion resets to stopped and tells the listener before the redraw.
                countDownState = STATE_STOPPED
                onCountDownListener?.onCountDownFinished()
                invalidate()
            }
        }.apply {
            start()
        }
        countDownState = STATE_COUNTING
        onCountDownListener?.onCountDownStart()
    }

    /**
     * Acts only if a timer was ever created. The reference is kept, so a later stop or pause
     * cancels it again and notifies the listener again.
     */
    fun stop() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownState = STATE_STOPPED
            onCountDownListener?.onCountDownStop()
            invalidate()
        }
    }

    fun pause() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownState = STATE_PAUSED
            onCountDownListener?.onCountDownPause()
            invalidate()
        }
    }

    /**
     * Goes through start, so the listener gets onCountDownStart before onCountDownResume. This
     * also works after stop, continuing from the last remaining time.
     */
    fun resume() {
        start(elapsedDurationMillis, totalTimeMillis)
        onCountDownListener?.onCountDownResume()
        invalidate()
    }

    fun setOnCountDownListener(countDownListener: OnCountDownListener?) {
        this.onCountDownListener = countDownListener
    }

    /**
     * Called from every constructor, before any size change or draw.
     */
    private fun initView() {
        // getDimension already scales the dp and sp resources to pixels; the text sizes below too.
        strokeWidth = resources.getDimension(R.dimen.countdown_stroke_width)
        scratchRect = Rect()
        arcPaint = Paint().apply {
            isAntiAlias = true
            color = Color.WHITE
            style = Paint.Style.STROKE
            // Qualified because, inside apply, a bare strokeWidth would refer to the Paint's own
            // property.
            strokeWidth = this@CountDownView.strokeWidth
        }
        textPaint = Paint().apply {
            isAntiAlias = true
            color = Color.WHITE
            typeface = Typeface.MONOSPACE
            textSize = resources.getDimension(R.dimen.countdown_text_size)
        }
        statePaint = Paint().apply {
            isAntiAlias = true
            color = Color.BLACK
            typeface = Typeface.SANS_SERIF
            textSize = resources.getDimension(R.dimen.countdown_state_txt_size)
        }
    }

    /**
     * The view calls these from start, onFinish, stop, pause and resume, always after it has
     * changed its state.
     */
    interface OnCountDownListener {

        fun onCountDownStart()

        fun onCountDownFinished()

        fun onCountDownStop()

        fun onCountDownPause()

        fun onCountDownResume()
    }

    /**
     * The only values countDownState takes. onDraw treats any value other than counting or paused
     * like stopped.
     */
    companion object {
        const val STATE_STOPPED = 0
        const val STATE_COUNTING = 1
        const val STATE_PAUSED = 2
    }
}
