/*
 * Fills each grid cell with one image's thumbnail. The cell is the layout's root ImageView, reused
 * when the grid passes one back, and Picasso loads MEDIA_ENDPOINT plus the thumbnail file name
 * into it, showing a placeholder until the image arrives.
 */
package id.valdaza.peranggambar.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.squareup.picasso.Picasso
import id.valdaza.peranggambar.MEDIA_ENDPOINT
import id.valdaza.peranggambar.R
import id.valdaza.peranggambar.data.Image

class GridViewAdapter(context: Context, val layoutResourceId: Int, val data: ArrayList<Image>) : ArrayAdapter<Image>(context, layoutResourceId, data) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The layout must have an ImageView as its root, or this cast throws.
        val imageView = (convertView ?: LayoutInflater.from(context).inflate(layoutResourceId, parent, false)) as ImageView
        Picasso.with(context)
                .load(MEDIA_ENDPOINT + data[position].thumbnail)
                .placeholder(R.drawable.ic_action_image)
                .into(imageView)
        return imageView
    }
}
