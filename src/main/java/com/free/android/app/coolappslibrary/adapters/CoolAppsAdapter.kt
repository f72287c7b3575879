/*
 * Shows a list of CoolAppsModel items as cards in a RecyclerView. Each bind loads the icon with
 * Picasso, fills the title and description, passes clicks on by position, and raises the card
 * while it is pressed. Each bind also hides the card and starts a thread that sleeps for a delay
 * that grows with animCount. The thread then calls back on the UI thread to count animCount down
 * and run setAnimation. setAnimation slides in a position only the first time it goes past
 * lastPosition.
 */
package com.free.android.app.coolappslibrary.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.free.android.app.coolappslibrary.R
import com.free.android.app.coolappslibrary.models.CoolAppsModel
import com.free.android.app.coolappslibrary.online.CoolAppsPathFactory
import com.squareup.picasso.Picasso

import java.util.ArrayList

class CoolAppsAdapter(
    val context: Activity,
    private val coolAppsModels: ArrayList<CoolAppsModel>,
    private val clickCallback: (Int) -> Unit
) :
    RecyclerView.Adapter<CoolAppsAdapter.ViewHolder>() {
    /**
     * Highest position that has already slid in; starting at -1 lets position 0 animate.
     */
    private var lastPosition = -1
    /**
     * For example, three cards bound in a row before any start get delays of 150, 300 and 450 ms.
     */
    var animCount = 0

    /**
     * Finds the row's child views once, when the holder is created, so later binds reuse them.
     */
    inner class ViewHolder(var cardView: CardView) : RecyclerView.ViewHolder(cardView) {
        var iconImgView: ImageView
        var titleTv: TextView
        var descriptionTv: TextView
        var installTv: TextView

        init {
            iconImgView = cardView.findViewById(R.id.cool_apps_icon_img_view)
            titleTv = cardView.findViewById(R.id.cool_apps_title_tv)
            descriptionTv = cardView.findViewById(R.id.cool_apps_short_description_tv)
            installTv = cardView.findViewById(R.id.cool_apps_install_tv)
        }

    }

    /**
     * Example: after positions 0 to 4 have slid in, binding 2 again only shows the card, while
     * binding 5 plays the slide and sets lastPosition to 5.
     */
    fun setAnimation(viewToAnimate: View, position: Int) {
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left)
            viewToAnimate.startAnimation(animation)
            lastPosition = position

            animation.setAnimationListener(object : Animation.AnimationListener {
                // Alpha goes back to 1 when the slide begins, undoing the 0 set during binding.
                override fun onAnimationStart(animation: Animation) {
                    viewToAnimate.alpha = 1f
                }

                override fun onAnimationEnd(animation: Animation) {

                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
        } else {
            // A card bound again after its slide-in shows at once.
            viewToAnimate.alpha = 1f
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // RecyclerView attaches the row itself, hence false; the cast needs the layout's root to
        // be a CardView.
        val cv = LayoutInflater.from(parent.context)
            .inflate(R.layout.cool_apps_list_row, parent, false) as CardView
        return ViewHolder(cv)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get the data model based on position
        val coolAppsModel: CoolAppsModel = coolAppsModels[position]

        // Set item views based on your views and data model
        Picasso.get()
            .load(CoolAppsPathFactory.getImagePath(coolAppsModel.imagePath))
            .error(R.drawable.no_image)
            .fit()
            .centerCrop()
            .into(holder.iconImgView)

        holder.titleTv.text = coolAppsModel.title
        holder.descriptionTv.text = coolAppsModel.description

        // The position is the one captured at bind time.
        holder.cardView.setOnClickListener {
            clickCallback.invoke(position)
        }

        // Lifts the card while pressed and lowers it on release or cancel; elevation is only set
        // on API 21 and above.
        holder.cardView.setOnTouchListener { v, motionEvent ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        holder.cardView.elevation = 6f
                    }
                    MotionEvent.ACTION_UP -> {
                        holder.cardView.elevation = 4f
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        holder.cardView.elevation = 4f
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the click listener still gets it.
            return@setOnTouchListener false
        }

        // Hide the card until its staggered slide-in animation starts
        holder.cardView.alpha = 0f
        // Counted here on the UI thread, and counted down as each card starts, so only the cards
        // still waiting stagger the next one.
        val delay = (++animCount * 150).toLong()
        Thread(
            object : Runnable {
                public override fun run() {
                    try {
                        // Sleeping here keeps the UI thread free; if the sleep is interrupted, the
                        // trace is printed and the card animates at once.
                        Thread.sleep(delay)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }

                    // View and counter changes go back to the UI thread, where binding also runs.
                    context.runOnUiThread(object : Runnable {
                        public override fun run() {
                            // Frees this card's slot, so the next bound card waits one step less.
                            animCount--
                            setAnimation(holder.cardView, position)
                        }
                    })
                }
            }).start()
    }

    override fun getItemCount(): Int {
        // Every model in the list gives one card.
        return coolAppsModels.size
    }
}
