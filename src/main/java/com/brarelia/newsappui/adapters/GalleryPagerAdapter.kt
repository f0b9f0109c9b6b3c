/*
 * Lays out one page per photo of a slideshow in a ViewPager. Each page is an inflated gallery
 * layout whose image is loaded through Glide with the AIMS loader. Tapping a page opens the full
 * slideshow at that photo's index. Each page's view doubles as its pager key, which ties
 * instantiateItem, isViewFromObject and destroyItem together.
 */
package com.brarelia.newsappui.adapters

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.brarelia.newsappcommon.image.AIMSDataModel
import com.brarelia.newsappcommon.image.AIMSUrlLoader
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappui.R
import com.brarelia.newsappui.utils.ActivityStarter

/**
 * View pager adapter that displays the photos of a slideshow
 */
class GalleryPagerAdapter(
        private val slideshowItem: NewsItem,
        private val photoItems: List<NewsItem>
) : PagerAdapter() {

    override fun getCount(): Int = photoItems.size

    /**
     * instantiateItem returns the page view itself as its key, so the pager can match a view to
     * its key by simple equality.
     */
    override fun isViewFromObject(view: View?, obj: Any?): Boolean = view == obj

    /**
     * The key is the page view returned by instantiateItem, so it is removed from the container
     * directly.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any?) = container.removeView(obj as View)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photoItem = photoItems[position]

        // The view is inflated with attachToRoot false and then added explicitly below, which the
        // pager expects from instantiateItem.
        val item = LayoutInflater.from(container.context).inflate(R.layout.item_gallery, container, false)
        item.setOnClickListener {
            // Passes this page's index, so the slideshow opens on the photo that was tapped.
            ActivityStarter.startSlideShow(container.context, slideshowItem.id, position)
        }

        val imageView = item.findViewById(R.id.gallery_imageview) as ImageView

        Glide.with(container.context).using(AIMSUrlLoader(imageView)).load(AIMSDataModel(photoItem.url)).into(imageView)
        container.addView(item)
        return item
    }
}
