/*
 * Shows SCImage items as circular thumbnails in a RecyclerView, loading each picture through the
 * SymptomContentProvider and passing the tapped SCImage to an OnImageClickListener. The holder is
 * an inner class so that bind can reach the adapter's loader. onBindViewHolder pairs each
 * position's image with the one shared listener.
 */
package app.symptoms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import app.renbetor.SymptomContentProvider
import com.velvetro.ccframework.renbetor.data.content.SCImage
import de.hdodenhof.circleimageview.CircleImageView

class ImageAdapter(
  mDataset: List<SCImage>,
  contentProvider: SymptomContentProvider,
  listener: OnImageClickListener
) : RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {
  private val images: List<SCImage> = mDataset
  private val imageLoader: SymptomContentProvider = contentProvider
  private val listener: OnImageClickListener

  interface OnImageClickListener {
    fun onImageClick(image: SCImage)
  }

  inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var imageView: CircleImageView = itemView.findViewById(ResIds.image)

    /**
     * Runs on every bind, so a recycled holder gets both the new image and a new click listener.
     * The listener captures this image rather than a position, so a tap reports the image that was
     * shown when the holder was bound.
     */
    fun bind(mImage: SCImage, listener: OnImageClickListener) {
      // show the image
      imageLoader.loadDrawableInto(mImage.imageref ?: "",imageView)
      // set a click listener for the selected image
      itemView.setOnClickListener { listener.onImageClick(mImage) }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    val view = inflater.inflate(LayoutIds.imageItem, parent, false)
    return ImageViewHolder(view)
  }

  override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
    holder.bind(images[position], listener)
  }

  override fun getItemCount(): Int {
    return images.size
  }

  init {
    this.listener = listener
  }

  companion object
}
