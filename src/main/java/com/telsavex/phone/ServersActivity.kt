/*
 * Shows the server list under a toolbar whose callback finishes the activity, moving the list's
 * own header items into that toolbar. The list is refreshed on every resume, which also follows
 * right after creation.
 */
package com.telsavex.phone

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import app.devicekey.BaseActivity
import app.servers.ServersList
import com.telsavex.bucketcode.R

class ServersActivity : BaseActivity() {

    private lateinit var servers: ServersList

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        servers = ServersList(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(ui.createToolbar(getString(R.string.servers), { finish() }))
        }

        val header = (servers.view as LinearLayout).getChildAt(0)
        if (header != null) {
            // Take the list's own header out so its items can join this screen's toolbar.
            (servers.view as LinearLayout).removeView(header)
            val rootBar = root.getChildAt(0) as LinearLayout
            val serversBar = header as LinearLayout
            // The header's first two children stay behind; the rest move into the toolbar.
            while (serversBar.childCount > 2) {
                // Index 2 is read on each pass because removing it shifts the next item into that
                // slot; the loop stops once only two children remain.
                val item = serversBar.getChildAt(2)
                serversBar.removeView(item)
                rootBar.addView(item)
            }
        }

        // Zero height with weight 1 lets the list fill all the space below the toolbar.
        root.addView(
            servers.view as LinearLayout,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            )
        )

        show(root)
    }

    override fun onResume() {
        super.onResume()
        servers.refresh()
    }

    companion object {
        const val DEFAULT_PAGE = 0
    }
}
