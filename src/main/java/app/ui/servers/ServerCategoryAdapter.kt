/*
 * Adapts a list of categories with their servers to the expandable RecyclerView library. Parents
 * are inflated from category_item into CategoryViewHolder, and children from server_item into
 * ServerViewHolder. Binding casts each item to its Data type, so parents must be ParsedCategory
 * and children StrConfig, or a ClassCastException is thrown.
 */
package app.ui.servers

import android.view.LayoutInflater
import android.view.ViewGroup
import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.ServersActivity.ServerClickListener
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data

class ServerCategoryAdapter(parentItemList: List<ParentListItem>) :
    ExpandableRecyclerAdapter<CategoryViewHolder, ServerViewHolder>(parentItemList) {
    /**
     * Read each time a child is bound, so setClickListener must be called before children are
     * bound. Rows bound earlier keep the listener they got, which may be null.
     */
    private var clickListener: ServerClickListener? =
        null

    override fun onBindChildViewHolder(childViewHolder: ServerViewHolder, i: Int, childListItem: Any) {
        val serverItem = childListItem as Data.StrConfig
        childViewHolder.bind(serverItem, clickListener)
    }

    override fun onBindParentViewHolder(parentViewHolder: CategoryViewHolder, i: Int, parentListItem: ParentListItem) {
        val category = parentListItem as Data.ParsedCategory
        val context = parentViewHolder.itemView.context
        parentViewHolder.bindCategory(category, context)
    }

    override fun onCreateParentViewHolder(parentViewGroup: ViewGroup): CategoryViewHolder =
        CategoryViewHolder(
            LayoutInflater.from(parentViewGroup.context)
                .inflate(R.layout.category_item, parentViewGroup, false)
        )


    override fun onCreateChildViewHolder(parentViewGroup: ViewGroup): ServerViewHolder =
        ServerViewHolder(
            LayoutInflater.from(parentViewGroup.context)
                .inflate(R.layout.server_item, parentViewGroup, false)
        )


    fun setClickListener(listener: ServerClickListener) {
        clickListener = listener
    }
}
