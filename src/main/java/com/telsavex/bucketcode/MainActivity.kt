/*
 * Hosts the main screen: a title bar above a content frame, with a five-item tab bar at the
 * bottom. Each tab index selects the section at the same position in sections, which is why the
 * sections list and the tab items are built in matching order. On each resume the title is rebuilt
 * from stored server entries, the selected section reloads for the preferred server, and
 * background work starts.
 */
package com.telsavex.bucketcode

import app.actions.BucketScreen
import app.actions.ServerClickListener
import app.actions.ServerListClickListener
import app.actions.CodePageAdapter
import app.actions.TerminalScreen
import app.async.StateTask
import app.callbacks.ConsumerHandler
import app.devicekey.BaseActivity
import app.messaging.TokenStore
import app.net.http.TabBar
import app.pairing.PairingUtils
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

class MainActivity : BaseActivity() {

    /**
     * Indexed by tab position; onResume casts the selected entry to BucketScreen, so every entry
     * that can be selected must implement it or the cast throws.
     */
    @JvmField val sections = ArrayList<Any>()
    lateinit var tabs: TabBar
    lateinit var content: FrameLayout
    private lateinit var title: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sections in tab order.
        sections.add(CodePageAdapter(this, 3))
        val aiTerminal = TerminalScreen(this)
            .apply { dir = "/projects" }
        sections.add(aiTerminal)

        sections.add(CodePageAdapter(this, 0))
        sections.add(CodePageAdapter(this, 2))
        sections.add(CodePageAdapter(this, 1))

        content = FrameLayout(this)

        val tabItems = listOf(
            Pair(R.drawable.ic_terminal, getString(R.string.tab_terminal)),
            Pair(R.drawable.ic_sparkles, getString(R.string.tab_ai)),
            Pair(R.drawable.ic_database, getString(R.string.tab_buckets)),
            Pair(R.drawable.ic_code, getString(R.string.tab_code)),
            Pair(R.drawable.ic_package, getString(R.string.tab_build))
        )

        // Selecting a tab puts its section into the content frame and loads it (StateTask 3).
        tabs = TabBar(ui, tabItems, StateTask(3, this))

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            title = LinearLayout(this@MainActivity)
            addView(title)
            // Zero height with weight 1 gives the content frame all the vertical space left after
            // the title and the tab bar.
            addView(content, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(tabs.view as LinearLayout)
        }

        show(root)
        tabs.selectTab(INITIAL_TAB)
    }

    override fun onResume() {
        super.onResume()

        rebuildTitle()

        val selected = tabs.selectedIndex
        // A negative index means no tab is selected, so nothing loads; otherwise the section
        // reloads with the preferred server ID, which is read fresh on each resume.
        if (selected >= 0) (sections[selected] as BucketScreen).load(PairingUtils.getPreferredServerId(this))

        runInBackground(
            ServerClickListener(this, 0),
            ConsumerHandler(1)
        )
    }

    // Rebuilt on every resume, since the title shows the preferred server's name.
    fun rebuildTitle() {
        title.removeAllViews()
        val entries = TokenStore(this, 1).getAllEntries()
        // If no stored entry has an id matching the preferred ID, preferred is null and the
        // toolbar falls back to the app name.
        val preferred = entries.firstOrNull { it.id == PairingUtils.getPreferredServerId(this) }
        title.addView(
            ui.createToolbar(
                preferred?.getLabel() ?: getString(R.string.app_name),
                null,
                ui.createIconButton(
                    R.drawable.ic_server,
                    getString(R.string.servers),
                    ServerClickListener(this, 1)
                )
            ).also { bar ->
                if (entries.size > 1) {
                    // Only with two or more stored servers does child 1 of the toolbar become a
                    // tap target, and its listener is handed the full list of entries.
                    bar.getChildAt(1).apply {
                        isClickable = true
                        contentDescription = getString(R.string.servers)
                        setOnClickListener(ServerListClickListener(this@MainActivity, entries))
                    }
                }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    companion object {
        const val INITIAL_TAB = 0
    }
}
