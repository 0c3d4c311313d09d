// Stand-in for the auto image slider's SliderView: shows one page of its SliderViewAdapter at a
// time with a row of page dots, and while auto-cycling turns the page every scroll time.
package com.smarteist.autoimageslider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType

private const val DIRECTION_LEFT = 1
private const val DIRECTION_BACK_AND_FORTH = 2

class SliderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var adapter: SliderViewAdapter<*>? = null
    var currentPagePosition = 0
        private set
    private var direction = 0
    private var forward = true
    private var scrollTimeInSec = 2
    private var indicatorAnimation = IndicatorAnimationType.WORM
    private var transformAnimation = SliderAnimations.SIMPLETRANSFORMATION
    private var selectedColor = Color.WHITE
    private var unselectedColor = Color.GRAY
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val turn = object : Runnable {
        override fun run() {
            turnPage()
            postDelayed(this, scrollTimeInSec * 1000L)
        }
    }

    init {
        setWillNotDraw(false)
    }

    fun setSliderAdapter(adapter: SliderViewAdapter<*>) {
        removeAllViews()
        this.adapter = adapter
        if (adapter.getCount() > 0) show(0)
    }

    private fun show(position: Int) {
        val page = adapter?.pageView(this, position) ?: return
        currentPagePosition = position
        if (page.parent == null) addView(page)
        invalidate()
    }

    private fun turnPage() {
        val count = adapter?.getCount() ?: return
        if (count < 2) return
        val at = currentPagePosition.coerceAtMost(count - 1)
        show(
            when (direction) {
                DIRECTION_LEFT -> (at + count - 1) % count
                DIRECTION_BACK_AND_FORTH -> {
                    if (at == count - 1) forward = false else if (at == 0) forward = true
                    if (forward) at + 1 else at - 1
                }
                else -> (at + 1) % count
            }
        )
    }

    /**
     * Only stored: this stub draws its dots without moving them and swaps pages with no transform,
     * unlike the library, which animates both.
     */
    fun setIndicatorAnimation(type: IndicatorAnimationType) {
        indicatorAnimation = type
    }

    fun setSliderTransformAnimation(animation: SliderAnimations) {
        transformAnimation = animation
    }

    /** 0 turns right, 1 left, 2 back and forth. */
    fun setAutoCycleDirection(direction: Int) {
        this.direction = direction
    }

    fun setIndicatorSelectedColor(color: Int) {
        selectedColor = color
        invalidate()
    }

    fun setIndicatorUnselectedColor(color: Int) {
        unselectedColor = color
        invalidate()
    }

    fun setScrollTimeInSec(time: Int) {
        scrollTimeInSec = time
    }

    fun setAutoCycle(autoCycle: Boolean) {
        // The page turns only on the posted timer; unlike the library's pager, this view takes no
        // swipe, and a new scroll time applies only after the next startAutoCycle call.
        if (!autoCycle) removeCallbacks(turn)
    }

    fun startAutoCycle() {
        removeCallbacks(turn)
        postDelayed(turn, scrollTimeInSec * 1000L)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val count = adapter?.getCount() ?: return
        if (count < 2) return
        val d = resources.displayMetrics.density
        val startX = width / 2f - (count - 1) * 6 * d
        for (i in 0 until count) {
            dotPaint.color = if (i == currentPagePosition) selectedColor else unselectedColor
            canvas.drawCircle(startX + i * 12 * d, height - 12 * d, 3 * d, dotPaint)
        }
    }
}
