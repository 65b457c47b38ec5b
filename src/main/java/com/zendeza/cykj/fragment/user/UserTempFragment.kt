package com.zendeza.cykj.fragment.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendeza.cykj.R

/**
 * One tab page of UserFragment (模版, 作品, 帖子, 喜欢) and UserActivity (作品, 喜欢): a 3-column grid
 * of the user's items. Neither gives the page a source of items, so it shows the empty state.
 */
class UserTempFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_recy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.review).layoutManager = GridLayoutManager(context, 3)
        view.findViewById<RelativeLayout>(R.id.display).visibility = View.VISIBLE
    }
}
