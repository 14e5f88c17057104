/*
 * Lists server categories from ServerManager's parsed config in an expandable list. Expanding a
 * category asks ServerManager to ping its servers, and each progress callback redraws that
 * category's children. Tapping a server selects it, returns RESULT_OK and finishes. The listener
 * set on the shared ServerManager is cleared in onDestroy, so progress no longer reaches this
 * screen's adapter once it is gone.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import app.servers.ServerManager
import app.ui.servers.ServerCategoryAdapter
import base.BaseActivity
import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data

/**
 * The server categories; expanding one pings its servers, and a tapped server is selected and
 * handed back to HomeActivity with RESULT_OK.
 */
class ServersActivity : BaseActivity() {

    interface ServerClickListener {
        fun onServerClick(config: Data.StrConfig)
    }

    interface ServerListener {
        fun onProgress(position: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_servers)
        val serverManager = ServerManager.getInstance(this)
        // With no parsed config, the list is empty rather than null.
        val categories = serverManager.getParsedServers()?.categories.orEmpty()
        val adapter = ServerCategoryAdapter(categories)
        adapter.setClickListener(object : ServerClickListener {
            override fun onServerClick(config: Data.StrConfig) {
                serverManager.selectConfig(config, true)
                setResult(RESULT_OK)
                finish()
            }
        })
        adapter.setExpandCollapseListener(object : ExpandableRecyclerAdapter.ExpandCollapseListener {
            override fun onListItemExpanded(position: Int) {
                // The position doubles as the category index, so progress reports can be mapped
                // back to the same category. The category's name must be non-null here.
                serverManager.pingCategories(categories[position].name!!, position)
            }

            override fun onListItemCollapsed(position: Int) {}
        })
        serverManager.setServerListener(object : ServerListener {
            override fun onProgress(position: Int) {
                // Refreshes every child of that category, from 0 up to its config count, so the
                // new ping values show.
                adapter.notifyChildItemRangeChanged(position, 0, categories[position].configs?.size ?: 0)
            }
        })
        findViewById<RecyclerView>(R.id.serversList).apply {
            layoutManager = LinearLayoutManager(this@ServersActivity)
            this.adapter = adapter
        }
    }

    override fun onDestroy() {
        ServerManager.getInstance(this).setServerListener(null)
        super.onDestroy()
    }
}
