package app.host2

import com.pelrolin.myach.R

/** Placeholder images that the code names in camel case. */
object DrawableIds {
    @JvmField val placeholder = R.drawable.placeholder
    @JvmField val placeholderLoading = R.drawable.placeholder_loading
    @JvmField val tileBackground = R.drawable.tile_background
}
