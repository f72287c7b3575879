// Stand-in for the TourGuide library (not served by the registries here): the members the app
// calls. playOn shows the tooltip's title and description beside the target view over a dimming
// overlay; a click on the overlay goes to the overlay's listener; cleanUp removes both.
package tourguide.tourguide

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Unlike the library, whose overlay leaves the target uncovered through a cut-out, this stub's
 * overlay dims the whole content view, target included.
 */
class Overlay {
    internal var onClickListener: View.OnClickListener? = null

    fun setOnClickListener(listener: View.OnClickListener): Overlay {
        onClickListener = listener
        return this
    }
}

class ToolTip {
    internal var title = ""
    internal var description = ""
    internal var backgroundColor = Color.DKGRAY
    internal var gravity = Gravity.BOTTOM

    fun setTitle(title: String) = apply { this.title = title }

    fun setDescription(description: String) = apply { this.description = description }

    fun setBackgroundColor(color: Int) = apply { backgroundColor = color }

    fun setGravity(gravity: Int) = apply { this.gravity = gravity }

    /**
     * Ignored in this stub; the library draws a shadow under the tooltip when asked.
     */
    fun setShadow(shadow: Boolean) = this
}

class TourGuide private constructor(private val activity: Activity) {

    enum class Technique { Click }

    private var toolTip = ToolTip()
    private var overlay = Overlay()
    private var overlayView: FrameLayout? = null

    fun with(technique: Technique) = this

    fun setToolTip(toolTip: ToolTip) = apply { this.toolTip = toolTip }

    fun setOverlay(overlay: Overlay) = apply { this.overlay = overlay }

    fun playOn(target: View): TourGuide {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val targetPlace = IntArray(2).also { target.getLocationInWindow(it) }
        val contentPlace = IntArray(2).also { content.getLocationInWindow(it) }
        val top = targetPlace[1] - contentPlace[1]

        val bubble = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(toolTip.backgroundColor)
            setPadding(24, 16, 24, 16)
            addView(TextView(activity).apply {
                text = toolTip.title
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(activity).apply {
                text = toolTip.description
                setTextColor(Color.WHITE)
            })
        }
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Only a gravity of exactly Gravity.TOP puts the bubble above the target; a value such as
        // TOP combined with LEFT puts it below instead, and the bubble always spans the full
        // width.
        if (toolTip.gravity == Gravity.TOP) {
            params.gravity = Gravity.BOTTOM
            params.bottomMargin = content.height - top
        } else {
            params.topMargin = top + target.height
        }
        overlayView = FrameLayout(activity).apply {
            setBackgroundColor(Color.argb(128, 0, 0, 0))
            setOnClickListener(this@TourGuide.overlay.onClickListener)
            addView(bubble, params)
        }
        content.addView(overlayView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return this
    }

    fun cleanUp() {
        overlayView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlayView = null
    }

    companion object {
        fun init(activity: Activity) = TourGuide(activity)
    }
}
