/*
 * Lets the user choose which categories of one section (live TV, movies or series) are hidden, one
 * by one, by search results or by region. onCreate reads the section from the intent, loads the
 * full category list with item counts and the stored hidden set, then wires the buttons, the
 * search field and the list. Every change edits the in-memory hidden set and goes through save,
 * which stores the set and calls refresh. refresh filters by the search query, rewrites the
 * summary, rebuilds the region buttons and rebinds the rows. On TV, the first refresh also starts
 * a one-time move of focus to the first row.
 */
package com.welvivel.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * Plek om categorieën te beheren: aan- en uitzetten per sectie, en alles
 * tegelijk zichtbaar/verborgen maken.
 */
class CategoryManagerActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other method reads it.
     */
    private lateinit var section: HiddenCategories.Section

    /** Eerste weergave: focus automatisch naar de eerste rij zetten. */
    private var tvFocusDone = false
    /**
     * Full list of (title, item count) pairs, never filtered; the summary and the region buttons
     * are built from it, while the rows show only the search matches.
     */
    private var all: List<Pair<String, Int>> = emptyList()   // (titel, #items)
    /**
     * Hidden category titles, shared by every handler and written back as a whole by save.
     */
    private var hidden: MutableSet<String> = mutableSetOf()
    private var query = ""   // zoekfilter (titel)
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_manager)

        // A missing or unknown extra makes valueOf throw, and runCatching turns that into LIVE.
        section = runCatching {
            HiddenCategories.Section.valueOf(intent.getStringExtra(EXTRA_SECTION) ?: "")
        }.getOrDefault(HiddenCategories.Section.LIVE)

        all = HiddenCategories.knownGroups(this, section)
        hidden = HiddenCategories.get(this, section).toMutableSet()
        AppLog.i("UI", "Categorieën beheren geopend (${section.key}, ${all.size} categorieën, ${hidden.size} verborgen)")

        findViewById<ImageButton>(R.id.catManBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.catManTitle).text = getString(
            R.string.catman_title,
            getString(when (section) {
                HiddenCategories.Section.LIVE -> R.string.list_title_live_tv
                HiddenCategories.Section.VOD -> R.string.list_title_movies
                HiddenCategories.Section.SERIES -> R.string.list_title_series
            }),
        )

        // Werk op de GEFILTERDE zoekresultaten als er gezocht wordt, anders alle.
        findViewById<Button>(R.id.catManShowAll).setOnClickListener {
            // adapter.items holds the filtered rows after refresh, so with 3 of 10 categories
            // matching and 2 of those hidden, only those 2 become visible and other hidden
            // categories stay hidden.
            val shown = adapter.items.map { it.first }
            val verbergbaar = shown.filter { it in hidden }
            // Nothing to change means no save, no log line and no refresh.
            if (verbergbaar.isEmpty()) return@setOnClickListener
            hidden.removeAll(verbergbaar.toSet())   // alleen de getoonde weer zichtbaar
            save(if (query.isBlank()) "alles weer zichtbaar" else "${verbergbaar.size} zoekresultaten zichtbaar")
        }
        findViewById<Button>(R.id.catManHideAll).setOnClickListener {
            val shown = adapter.items.map { it.first }
            val teVerbergen = shown.filter { it !in hidden }
            if (teVerbergen.isEmpty()) return@setOnClickListener
            hidden.addAll(teVerbergen)
            save(if (query.isBlank()) "alles verborgen" else "${teVerbergen.size} zoekresultaten verborgen")
        }

        findViewById<TextView>(R.id.catManSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every keystroke refreshes the list at once.
                query = s?.toString().orEmpty()
                refresh()
            }
        })

        val list = findViewById<RecyclerView>(R.id.catManList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        refresh()
    }

    /**
     * The single write path: store first, then refresh, so the screen always matches what was
     * saved.
     */
    private fun save(why: String) {
        HiddenCategories.set(this, section, hidden)
        AppLog.i("UI", "Categorieën (${section.key}): $why; ${hidden.size} verborgen")
        refresh()
    }

    /**
     * Op TV eenmalig de focus op de eerste zichtbare rij zetten, zolang de
     * focus nog nergens, op de terug-knop, het zoekveld of de lijst zelf staat.
     * Probeert elke 250 ms opnieuw, tot 40 keer.
     */
    private fun focusFirstRowOnTv() {
        // The flag is set before the first attempt, so later refreshes never schedule another
        // round, even if every attempt fails.
        if (tvFocusDone || !TvMode.isTv(this)) return
        tvFocusDone = true
        val list = findViewById<RecyclerView>(R.id.catManList)
        val back = findViewById<View>(R.id.catManBack)
        var attempts = 0
        list.postDelayed(object : Runnable {
            override fun run() {
                if (isFinishing) return
                val cf = window?.currentFocus
                // Focus counts as settled when it already sits on something other than the back
                // button, a text field or the list itself.
                val settled = cf != null && cf !== back && cf !is EditText && cf !is RecyclerView
                val mgr = list.layoutManager as? LinearLayoutManager
                // With no rows laid out the position is -1, which is raised to 0 so the first row
                // is still tried; a missing layout manager gives -1 and no row.
                val firstVisible = mgr?.findFirstVisibleItemPosition()?.coerceAtLeast(0) ?: -1
                val first = if (firstVisible >= 0) list.findViewHolderForAdapterPosition(firstVisible)?.itemView else null
                val grabbed = !settled && hasWindowFocus() && first != null && first.requestFocus()
                // Retries only while focus is neither settled nor grabbed; 40 attempts 250 ms
                // apart give up after about 10 seconds.
                if (!settled && !grabbed) {
                    attempts++
                    if (attempts < 40) list.postDelayed(this, 250)
                }
            }
        }, 250)
    }

    private fun refresh() {
        // Filter de zichtbare lijst op de zoekterm.
        val terms = ListSearch.terms(query)
        // A category matches if either its raw title or its display name matches all search terms.
        val filtered = if (terms.isEmpty()) all else all.filter { (title, _) ->
            ListSearch.matches(ListSearch.normalize(title), terms) ||
                ListSearch.matches(ListSearch.normalize(DisplayName.category(title) ?: title), terms)
        }
        // Samenvatting van zichtbare en verborgen categorieën.
        val visible = all.count { it.first !in hidden }
        // The counts here use the full list, so searching does not change the summary.
        findViewById<TextView>(R.id.catManSummary).text = when {
            all.isEmpty() -> getString(R.string.catman_empty)
            hidden.isEmpty() -> getString(R.string.catman_summary_all, all.size)
            else -> getString(R.string.catman_summary, visible, all.size)
        }

        // Regio-knoppen bouwen op de VOLLEDIGE lijst. Zinvol pas bij 2+ regio's.
        buildRegions()

        // Every row is rebound, so switches and labels pick up the latest hidden set.
        adapter.items = filtered
        adapter.notifyDataSetChanged()
        focusFirstRowOnTv()
        val searching = terms.isNotEmpty()
        // Button states come from the filtered rows, the same rows the show-all and hide-all
        // handlers act on.
        val hasVisible = adapter.items.any { it.first !in hidden }
        val hasHidden = adapter.items.any { it.first in hidden }
        val showBtn = findViewById<Button>(R.id.catManShowAll)
        val hideBtn = findViewById<Button>(R.id.catManHideAll)
        showBtn.text = if (searching) getString(R.string.catman_show_results, adapter.items.size) else getString(R.string.catman_show_all)
        hideBtn.text = if (searching) getString(R.string.catman_hide_results, adapter.items.size) else getString(R.string.catman_hide_all)
        showBtn.isEnabled = hasHidden
        hideBtn.isEnabled = hasVisible
        showBtn.alpha = if (hasHidden) 1f else 0.4f
        hideBtn.alpha = if (hasVisible) 1f else 0.4f
    }

    /**
     * Regio-knoppen: per regio alle categorieën tegelijk verbergen of weer
     * zichtbaar maken.
     */
    private fun buildRegions() {
        val container = findViewById<LinearLayout>(R.id.catManRegions)
        container.removeAllViews()
        val regions = HiddenCategories.regions(all.map { it.first })
        // With only one region, hiding it would equal hide-all, so the label and the scroll area
        // are hidden.
        val useful = regions.size >= 2   // 1 regio = niets te doen
        findViewById<View>(R.id.catManRegionLabel).visibility = if (useful) View.VISIBLE else View.GONE
        findViewById<View>(R.id.catManRegionScroll).visibility = if (useful) View.VISIBLE else View.GONE
        if (!useful) return

        for ((regio, aantal) in regions) {
            // Members come from the full list, so a region button acts on categories outside the
            // current search as well.
            val leden = all.map { it.first }.filter { HiddenCategories.regionOf(it) == regio }
            // An empty member list also counts as all hidden, so such a button offers to show.
            val allesVerborgen = leden.all { it in hidden }

            val btn = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                isAllCaps = false
                letterSpacing = 0f
                text = getString(
                    if (allesVerborgen) R.string.catman_region_show else R.string.catman_region_hide,
                    regio, aantal,
                )
                strokeColor = androidx.core.content.ContextCompat.getColorStateList(context, R.color.chip_stroke)
                backgroundTintList = androidx.core.content.ContextCompat.getColorStateList(context, R.color.chip_fill)
                // Converts 18 dp to pixels; at density 2.0 this is 36 px.
                cornerRadius = (18 * resources.displayMetrics.density).toInt()
                // The outline and the text switch to the accent color when the whole region is
                // hidden.
                strokeColor = ColorStateList.valueOf(
                    ContextCompat.getColor(context, if (allesVerborgen) R.color.accent else R.color.textSecondary),
                )
                setTextColor(ContextCompat.getColor(context, if (allesVerborgen) R.color.accent else R.color.textPrimary))
                minHeight = 0
                minimumHeight = 0
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = (6 * resources.displayMetrics.density).toInt() }
                setOnClickListener {
                    // leden and allesVerborgen are captured when the button is built; save calls
                    // refresh, which rebuilds every button, so they never go stale.
                    if (allesVerborgen) hidden.removeAll(leden.toSet()) else hidden.addAll(leden)
                    save(if (allesVerborgen) "$regio weer zichtbaar" else "$regio verborgen (${leden.size})")
                }
            }
            container.addView(btn)
        }
    }

    /**
     * Inner class, so binding reads the activity's hidden set and section directly.
     */
    private inner class Adapter : RecyclerView.Adapter<Adapter.Holder>() {
        var items: List<Pair<String, Int>> = emptyList()

        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.catRowName)
            val count: TextView = v.findViewById(R.id.catRowCount)
            val toggle: MaterialSwitch = v.findViewById(R.id.catRowSwitch)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_category_manage, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(h: Holder, position: Int) {
            // The count is the item total from the full list and picks the plural form below.
            val (title, count) = items[position]
            val isVisible = title !in hidden
            h.name.text = DisplayName.category(title) ?: title
            h.name.setTextColor(ContextCompat.getColor(this@CategoryManagerActivity, if (isVisible) R.color.textPrimary else R.color.textSecondary))
            // Aantal + (verborgen als uit). Item-label per sectie via plurals.
            val base = resources.getQuantityString(
                when (section) {
                    HiddenCategories.Section.LIVE -> R.plurals.list_count_channels
                    HiddenCategories.Section.VOD -> R.plurals.list_count_movies
                    HiddenCategories.Section.SERIES -> R.plurals.list_count_series
                },
                count, count,
            )
            // Hidden rows get the hidden label appended after a middle dot.
            h.count.text = if (isVisible) base else "$base · ${getString(R.string.catman_hidden)}"
            h.toggle.isChecked = isVisible
            // Leesbare regel voor schermlezer.
            h.itemView.contentDescription = "${h.name.text}, ${h.count.text}"
            // De hele rij is de knop.
            h.itemView.setOnClickListener {
                // add returns false when the title is already present, so one line either hides it
                // or shows it again.
                if (!hidden.add(title)) hidden.remove(title)   // toggle zichtbaarheid
                // Checked after the toggle, so the log line names the new state.
                save((if (title in hidden) "verborgen: " else "zichtbaar: ") + title)
            }
        }
    }

    companion object {
        private const val EXTRA_SECTION = "section"
        /**
         * The enum name goes in as a string; onCreate turns it back with valueOf.
         */
        fun open(context: Context, section: HiddenCategories.Section) {
            context.startActivity(Intent(context, CategoryManagerActivity::class.java).putExtra(EXTRA_SECTION, section.name))
        }
    }
}
