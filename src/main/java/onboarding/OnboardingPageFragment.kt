/*
 * Builds the view for one onboarding page: title, formatted message, an optional tile with icon
 * and background, navigation controls and up to five page dots. Page data, page count, prefs key
 * and next listener come in through bindPage and the setters, and they are read only in
 * onCreateView, so they must be set first. The page index comes from the "idx" argument. The last
 * page gets a checkbox and a close button, and every other page gets a next button wired to the
 * NextPageClickListener. The checkbox flips a boolean stored under prefsKey in the "HostActivity"
 * SharedPreferences.
 */
package onboarding

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.CCModularOnboardingPage
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.pelrolin.myach.R.color as AppColors
import app.host2.DrawableIds
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds

class OnboardingPageFragment : BaseCcFragment() {

        private var pageTitle: String? = null
        private var message: String? = null
        private var tileElement: DALVEZOElement? = null
        /**
         * Defaults to 1, so a page whose count was never set is treated as the only and last page
         * and shows no dots.
         */
        private var pageCount = 1
        private var pageDot1: TextView? = null
        private var pageDot2: TextView? = null
        private var pageDot3: TextView? = null
        private var pageDot4: TextView? = null
        private var pageDot5: TextView? = null
        private var prefsKey: String? = null
        private var indicatorLayout : LinearLayout? = null
        private var nextButton: LinearLayout? = null
        private var closeButton: LinearLayout? = null
        private var checkboxContainer: LinearLayout? = null
        private var checkBox: TextView? = null
        private var nextIcon: TextView? = null
        private var tileLayout: RelativeLayout? = null
        private var iconView: TextView? = null
        private var titleView: TextView? = null
        private var messageView: TextView? = null
        private var backgroundView: ImageView? = null
        /**
         * Set from outside; if it is never set, the next button gets a null listener and a tap
         * does nothing.
         */
        private var nextPageListener : ModularOnboardingFragment.NextPageClickListener? = null

        private fun isCurrentPage(idx: Int): Boolean {
            // True only for the last page: with pageCount 4, idx 3 matches and idx 0 to 2 do not.
            return idx == pageCount-1
        }

        private fun highlightDot(dot: TextView?) {
            val color = ContextCompat.getColor(layoutInflater.context, AppColors.dotHighlightColor)
            dot?.setTextColor(color)
        }

        private fun setupCheckbox(typeface: Typeface?) {
            // A missing key reads as true, and a null ccHost leaves showOb null, which counts as
            // false below.
            val showOb = ccHost?.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
                ?.getBoolean(prefsKey, true)
            val isChecked = showOb == true
            val cb = checkBox
            // The glyph is the inverse of the stored flag: true shows "fa-square-o" and false
            // shows "fa-check-square-o", so the check glyph means the stored flag is false.
            if (isChecked) {
                cb?.setText(ccHost?.getIconGlyph(2000, "fa-square-o"))
            }
            else {
                cb?.setText(ccHost?.getIconGlyph(2000, "fa-check-square-o"))
            }
            checkBox?.setTypeface(typeface)
            checkboxContainer?.setVisibility(View.VISIBLE)
            checkboxContainer?.setOnClickListener {
                val prefs: SharedPreferences? =
                    ccHost?.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
                // The flag is read again on each tap rather than taken from the outer showOb, so
                // repeated taps keep toggling from the stored value.
                val showOb = prefs?.getBoolean(prefsKey, true)
                val edit: SharedPreferences.Editor? = prefs?.edit()
                if (showOb == true) {
                    checkBox?.setText(ccHost?.getIconGlyph(2000, "fa-check-square-o"))
                    edit?.putBoolean(prefsKey, false)
                } else {
                    checkBox?.setText(ccHost?.getIconGlyph(2000, "fa-square-o"))
                    edit?.putBoolean(prefsKey, true)
                }
                // apply() updates the in-memory preferences at once and writes to disk
                // asynchronously; the glyph was already switched above.
                edit?.apply()
            }
        }

        private fun setupNextButton(typeface: Typeface?) {
            nextIcon?.setTypeface(typeface)
            nextIcon?.setText(ccHost?.getIconGlyph(2000, "fa-chevron-right"))
            nextButton?.setVisibility(View.VISIBLE)
            nextButton?.setOnClickListener(nextPageListener)
        }

        private fun setupCloseButton() {
            closeButton?.setVisibility(View.VISIBLE)
            // Closing goes through the host's back handling; this fragment does not remove itself.
            closeButton?.setOnClickListener({ ccHost?.onBackPressed() })
        }

        fun bindPage(data: CCModularOnboardingPage) {
            this.pageTitle = data.title
            this.message = data.message
            try {
                // If reading tileElement throws, the page is bound without a tile, and
                // onCreateView later hides the tile layout.
                this.tileElement = data.tileElement
            } catch (e: Exception) {
                this.tileElement = null
            }
        }

        fun setNextPageListener(nextPageListener: ModularOnboardingFragment.NextPageClickListener) {
            this.nextPageListener = nextPageListener
        }

        fun setPageCount(pageCount: Int){
            this.pageCount = pageCount
        }

        fun setPrefsKey(key: String?) {
            this.prefsKey = key
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            super.onCreateView(inflater, container, savedInstanceState)

            var rootView = inflater.inflate(LayoutIds.onboardingPage, container, false);
            titleView = rootView.findViewById(ResIds.title)
            iconView = rootView.findViewById(ResIds.tileIcon)
            backgroundView = rootView.findViewById(ResIds.tileImage)
            messageView = rootView.findViewById(ResIds.message)
            tileLayout = rootView.findViewById(ResIds.tileLayout)
            checkBox = rootView.findViewById(ResIds.checkbox)
            nextIcon = rootView.findViewById(ResIds.nextIcon)
            checkboxContainer = rootView.findViewById<LinearLayout>(ResIds.checkboxLayout)
            closeButton = rootView.findViewById<LinearLayout>(ResIds.closeLayout)
            nextButton = rootView.findViewById<LinearLayout>(ResIds.nextLayout)
            indicatorLayout = rootView.findViewById<LinearLayout>(ResIds.pageIndicator)
            pageDot1 = rootView.findViewById<TextView>(ResIds.pageDot1)
            pageDot2 = rootView.findViewById<TextView>(ResIds.pageDot2)
            pageDot3 = rootView.findViewById<TextView>(ResIds.pageDot3)
            pageDot4 = rootView.findViewById<TextView>(ResIds.pageDot4)
            pageDot5 = rootView.findViewById<TextView>(ResIds.pageDot5)
            // The array order matches the page index, so indicators[i] is the dot for page i.
            val indicators = arrayOf(pageDot1, pageDot2, pageDot3, pageDot4, pageDot5)

            titleView?.setText(pageTitle)
            messageView?.setText(message)
            // The MessageFormatter output replaces the raw message set on the line before.
            messageView?.setText(MessageFormatter().format(message))

            val element = tileElement
            if (element != null) {
                with(element) {
                    Log.e("ACModOBFragment", "USING tileElement")
                    // The icon is shown only when the icon, its name and its font_name are all
                    // non-null; a missing iconset falls back to 0.
                    if (icon != null) {
                        if (icon?.name != null) {
                            if (icon?.font_name != null) {
                                Log.e("ACModOBFragment", "USING ICON")
                                iconView?.setVisibility(View.VISIBLE)
                                iconView?.setText(ccHost?.getIconGlyph(icon?.getIconset() ?: 0, icon?.name!!))
                                iconView?.setTypeface(icon?.getTypeface(inflater.context))
                                if (icon?.color != null) {
                                    Log.e("ACModOBFragment", "USING ICON COLOR")
                                    // The color must be a string Color.parseColor accepts, such as
                                    // "#FF8800" or "red".
                                    iconView?.setTextColor(Color.parseColor(icon?.color))
                                }
                            }
                        }
                    }
                    // a background image takes precedence over a background color
                    if (bg_img_def != null && bg_color != null) {
                        // This clears bg_color on the bound element itself, so any later reader of
                        // that element also sees no color.
                        bg_color = null
                    }
                    // An image id is built as "iid.ext", for example "42.png". It is fetched from
                    // dalveZo and drawn with rounded corners of radius 10.
                    if (bg_img_def != null) {
                        Log.e("ACModOBFragment", "USING BG IMAGE")
                        // Only the image view is made visible here; the icon view keeps whatever
                        // visibility the icon check above gave it.
                        backgroundView?.setVisibility(View.VISIBLE)
                        val id = "${bg_img_def?.iid}.${bg_img_def?.ext}"
                        val bitmap = ccHost?.getDalveZo()?.getImage(id)
                        val roundDrawable =
                            RoundedBitmapDrawableFactory.create(inflater.context.resources, bitmap)
                        roundDrawable.setCornerRadius(10.0f)
                        backgroundView?.setImageDrawable(roundDrawable)
                    } else if (bg_color != null) {
                        Log.e("ACModOBFragment", "USING BG COLOR")
                        Log.e("ACModOBFragment", "tileElement.getBg_color()=$bg_color")
                        iconView?.setVisibility(View.VISIBLE)
                        val drawableId: Drawable? = ContextCompat.getDrawable(
                            inflater.context,
                            DrawableIds.tileBackground
                        )
                        // mutate() gives this drawable its own state, so the color filter does not
                        // tint other drawables loaded from the same tileBackground resource.
                        drawableId?.mutate()
                        // From API 29 the BlendModeColorFilter form is used; older versions take
                        // the PorterDuff overload with the same SRC_OVER mode.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (drawableId != null) {
                                drawableId.setColorFilter(BlendModeColorFilter(Color.parseColor(bg_color),
                                    BlendMode.SRC_OVER))
                            }
                        } else {
                            if (drawableId != null) {
                                drawableId.setColorFilter(Color.parseColor(bg_color), PorterDuff.Mode.SRC_OVER)
                            }
                        }
                        iconView?.setBackground(drawableId)
                    } else {
                        // With neither an image nor a color, the tile background is tinted with
                        // the app's backgroundColor resource.
                        Log.e("ACModOBFragment", "NULL. USING ACTHEME FOR BG COLOR")
                        iconView?.setVisibility(View.VISIBLE)
                        val drawableId: Drawable? = ContextCompat.getDrawable(
                            inflater.context,
                            DrawableIds.tileBackground
                        )
                        drawableId?.mutate()
                        val primaryColor =
                            ContextCompat.getColor(
                                inflater.context,
                                AppColors.primaryColor
                            )
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (drawableId != null) {
                                drawableId.setColorFilter(
                                    BlendModeColorFilter(
                                        ContextCompat.getColor(
                                            inflater.context,
                                            AppColors.backgroundColor
                                        ), BlendMode.SRC_OVER)
                                )
                            }
                        } else {
                            if (drawableId != null) {
                                drawableId.setColorFilter(
                                    ContextCompat.getColor(
                                        inflater.context,
                                        AppColors.backgroundColor
                                    ), PorterDuff.Mode.SRC_OVER
                                )
                            }
                        }
                        iconView?.setBackground(drawableId)
                    }
                }
            } else {
                // Without a tile element, the whole tile layout is set GONE so it takes no space.
                Log.e("ACModOBFragment", "NOT USING tileElement")
                (tileLayout)?.setVisibility(View.GONE)
            }
            // Bundle.getInt returns 0 for a missing key, and the elvis covers a null arguments
            // bundle, so an unset index means the first page.
            val idx = arguments?.getInt("idx") ?: 0
            // set appropriate 'next' or 'done' icon
            ccHost?.iconTypefaces?.getTypeface("fontawesome")?.run {
                if (isCurrentPage(idx)) {
                    setupCheckbox(this)
                    setupCloseButton()
                } else {
                    setupNextButton(this)
                }
            }
            // Dots are shown only for 2 to 5 pages. A single page has none, and more than 5 only
            // logs an error, since just five dot views exist.
            if (pageCount > 1) {
                if (pageCount > 5) {
                    Log.e("ACModOBFragment", "numPages > 5!")
                } else {
                    indicatorLayout?.setVisibility(View.VISIBLE)
                    (0..pageCount-1).forEach { indicators[it]?.setVisibility(View.VISIBLE) }
                    // For example, pageCount 3 and idx 1 make dots 1 to 3 visible and highlight
                    // dot 2; an idx outside 0 to 4 highlights none.
                    when(idx) {
                        0 -> highlightDot(pageDot1)
                        1 -> highlightDot(pageDot2)
                        2 -> highlightDot(pageDot3)
                        3 -> highlightDot(pageDot4)
                        4 -> highlightDot(pageDot5)
                    }
                }
            }
            return rootView
        }

        companion object
}
