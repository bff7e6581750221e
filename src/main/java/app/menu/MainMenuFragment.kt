/*
 * Shows one page of a menu as six tiles, each a MaterialButton label paired with an ImageView.
 * onCreateView runs findTileViews, registerTiles, bindTiles and attachClickListeners in that
 * order: views are looked up before they are wrapped in TileHolders, and tiles get titles and
 * actions before listeners are attached. setMenuPage supplies the menu and the page index that
 * bindTiles uses to pick entries from the first section. Clicking a tile logs an event and runs
 * its action.
 */
package app.menu

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.google.android.material.button.MaterialButton
import com.pelrolin.myach.R.color as AppColors
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import app.util2.IconDrawable

open class MainMenuFragment : BaseCcFragment() {
    /**
     * Holds one tile's label and image, plus the action bound from its menu entry. The action
     * stays null for a tile with no entry, and attachClickListeners skips such tiles.
     */
    inner class TileHolder {
        lateinit var label: MaterialButton
        lateinit var image: ImageView
        var action: ACAction? = null
    }

    private var menu: DALVEZOMenu? = null
    /**
     * Zero-based page number. Each page covers six consecutive elements of the first section, so
     * page 2 starts at element 12.
     */
    private var pageIndex = 0
    private lateinit var imgTopLeft: ImageView
    private lateinit var labelTopLeft: MaterialButton
    private lateinit var imgTopMiddle: ImageView
    private lateinit var labelTopMiddle: MaterialButton
    private lateinit var imgTopRight: ImageView
    private lateinit var labelTopRight: MaterialButton
    private lateinit var imgBottomLeft: ImageView
    private lateinit var labelBottomLeft: MaterialButton
    private lateinit var imgBottomMiddle: ImageView
    private lateinit var labelBottomMiddle: MaterialButton
    private lateinit var imgBottomRight: ImageView
    private lateinit var labelBottomRight: MaterialButton
    /**
     * Filled top row left to right, then the bottom row. A holder's position in this list is the
     * slot index that bindTiles reads.
     */
    private val tiles = ArrayList<TileHolder>()

    private fun addTile(imageView: ImageView, materialButton: MaterialButton) {
        val t: TileHolder = TileHolder()
        t.image = imageView
        t.label = materialButton
        tiles.add(t)
    }

    private fun onTileClick(title: String, t: TileHolder, v: View) {
        firebaseEvent("select_from_main_menu", "item" to title)
        t.action?.execute()
    }

    /**
     * Clears the list first so that repeated calls don't append duplicates. bindTiles reads
     * tiles[0] through tiles[5], so six holders must be registered.
     */
    open fun registerTiles() {
        tiles.clear()
        addTile(imgTopLeft, labelTopLeft)
        addTile(imgTopMiddle, labelTopMiddle)
        addTile(imgTopRight, labelTopRight)
        addTile(imgBottomLeft, labelBottomLeft)
        addTile(imgBottomMiddle, labelBottomMiddle)
        addTile(imgBottomRight, labelBottomRight)
    }

    /**
     * Must run before registerTiles, which reads these lateinit fields.
     */
    fun findTileViews(root: View) {
         imgTopLeft = root.findViewById(ResIds.img_top_left)
         labelTopLeft = root.findViewById(ResIds.tv_title_top_left)
         imgTopMiddle = root.findViewById(ResIds.img_top_middle)
         labelTopMiddle = root.findViewById(ResIds.tv_title_top_middle)
         imgTopRight = root.findViewById(ResIds.img_top_right)
         labelTopRight = root.findViewById(ResIds.tv_title_top_right)
         imgBottomLeft = root.findViewById(ResIds.img_bottom_left)
         labelBottomLeft = root.findViewById(ResIds.tv_title_bottom_left)
         imgBottomMiddle = root.findViewById(ResIds.img_bottom_middle)
         labelBottomMiddle = root.findViewById(ResIds.tv_title_bottom_middle)
         imgBottomRight = root.findViewById(ResIds.img_bottom_right)
         labelBottomRight = root.findViewById(ResIds.tv_title_bottom_right)
    }

    open fun bindTiles(inflater: LayoutInflater) {
        // Bind to tiles
        // six tiles per page
        val menuOffset = 6 * pageIndex;
        // Only the first section is shown. With a null menu or null sections, sectionElements is
        // null, menuEntry comes out null and the tile is left as inflated.
        val menuSection = menu?.sections?.get(0);
        val sectionElements = menuSection?.elements;
        for (i in 0..5) {
            val tile = tiles[i];
            // With pageIndex 1 and 8 elements, tiles 0 and 1 show elements 6 and 7, while tiles 2
            // to 5 go past the end.
            val menuEntry = try {
                sectionElements?.get(i + menuOffset)
            }
            catch (e: IndexOutOfBoundsException) {
                // Each index past the end hides that tile's label, and binding moves on to the
                // next tile.
                tile.label.visibility = View.INVISIBLE
                continue
            }
            val icon = menuEntry?.icon;
            if (menuEntry != null) {
                tile.label.visibility = View.VISIBLE;
                tile.label.text = menuEntry.title;
                // Builds the image id as iid, a dot, then ext, and fetches the bitmap from the
                // host. The rounded result becomes the button's icon, not the content of the
                // ImageView.
                if (menuEntry.bg_img_def != null) {
                    tile.image.visibility = View.VISIBLE;
                    val imageId = menuEntry.bg_img_def?.iid.toString() + "." + menuEntry.bg_img_def?.ext;
                    val image = ccHost?.getDalveZo()?.getImage(imageId);
                    val drawable = RoundedBitmapDrawableFactory.create(inflater.context.resources, image);
                    drawable.cornerRadius = 10f

                    tile.label.icon = drawable;
                    tile.label.iconSize = 95;
                }
                // A font glyph replaces any bitmap icon set just above and hides the ImageView.
                // The tint comes from icon.color when present, otherwise from the app's iconColor.
                if (icon?.name != null && icon?.font_name != null) {
                    tile.image.visibility = View.GONE;
                    val icontext =
                        inflater.context.let { (inflater.context as CCHostActivity).getIconGlyph(icon.getIconset(), icon.name!!) };
                    tile.label.icon =  inflater.context.let {
                        IconDrawable(it, icontext , icon.getTypeface(inflater.context)).withColor(AppColors.iconColor) }
                    if (icon?.color != null) {
                        tile.label.icon.colorFilter = PorterDuffColorFilter(Color.parseColor(icon.color), PorterDuff.Mode.SRC_IN);
                    }
                    else {
                        tile.label.icon.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(requireContext(), AppColors.iconColor), PorterDuff.Mode.SRC_IN);
                    }
                }
                // Text falls back to white when the entry has no fg_color. The background is
                // changed only when bg_color is set.
                val fgColor = if (menuEntry?.fg_color != null) Color.parseColor(menuEntry.fg_color) else Color.WHITE;
                tile.label.setTextColor(fgColor);

                if (menuEntry?.bg_color != null) {
                    tile.label.setBackgroundColor(Color.parseColor(menuEntry.bg_color));
                }

                // The action stays null when there is no host, so that tile gets no click
                // listener.
                tile.action = ccHost?.let { menuEntry?.makeCCAction(it)?.getSubclassAction() }

            }
        }

    }

    /**
     * Empties the tile list, so registerTiles must run again before bindTiles, which indexes six
     * tiles.
     */
    public fun setMenuPage(menu: DALVEZOMenu?, pageIndex: Int) {
        tiles.clear()
        this.menu = menu;
        this.pageIndex = pageIndex;
    }

    /**
     * Each title is captured when listeners are attached, so this must follow bindTiles, which
     * sets the label text that gets logged.
     */
    public fun attachClickListeners() {
        for (tile in tiles) {
            val title = tile.label.text.toString()
            fun onClick(v: View) {
                onTileClick(title, tile, v)
            }
            val clickListener = View.OnClickListener { onClick(it) }
            if (tile.action != null) {
                tile.label.setOnClickListener(clickListener)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The root is inflated without being attached to container; the fragment machinery adds
        // the returned view.
        val root = inflater.inflate(LayoutIds.mainMenu, container, false)
        findTileViews(root)
        registerTiles()
        bindTiles(inflater)
        attachClickListeners()
        return root
    }


}
