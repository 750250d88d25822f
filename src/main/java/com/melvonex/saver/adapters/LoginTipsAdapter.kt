/*
 * Pages through login tips taken from a string array, with each page inflated to show one tip. A
 * null context yields no tips and a page count of 0.
 */
package com.melvonex.saver.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.melvonex.saver.R

class LoginTipsAdapter(private val context: Context?) : PagerAdapter() {
    private val tips: List<String>?

    init {
        // The array is read once at construction, so later resource changes are not picked up.
        tips = context?.resources?.getStringArray(R.array.login_tips)?.asList()
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself as its key, so an identity check is enough
        // to match a view to its page.
        return view === obj
    }

    override fun getCount(): Int {
        return if (tips == null) 0 else tips.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): ViewGroup {
        val view = LayoutInflater.from(context).inflate(R.layout.item_login_tips, container, false) as ViewGroup

        view.findViewById<TextView>(R.id.txt_title).text = tips?.get(position)

        container.addView(view)
        return view
    }
}
