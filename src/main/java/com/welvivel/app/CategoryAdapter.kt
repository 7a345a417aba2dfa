/*
 * Shows a list of groups, each with optional count text, highlights the selected row, marks one
 * pinned row and can end with a footer row for managing groups. submit replaces titles, counts and
 * selection together, while updateCounts, setSelected, pinned and hiddenCount redraw only the rows
 * they touch. Positions at or past titles.size belong to the footer, which bindFooter fills.
 * Clicks go to onSelect, long presses to onLongPress, and the footer to onManage. compactCount
 * formats large numbers by locale, so 12345 becomes "12.3k" in English and "12,3k" in Dutch.
 */
package com.welvivel.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

/** Vanaf 10000 compact als "12,3k", daaronder met scheidingstekens. */
fun compactCount(n: Int): String =
  if (n >= 10000) String.format(Locale.getDefault(), "%.1fk", n / 1000.0)
  else String.format(Locale.getDefault(), "%,d", n)

/**
 * onSelect gets the position captured at bind time; onLongPress gets bindingAdapterPosition at the
 * moment of the press.
 */
class CategoryAdapter(
  private val onLongPress: ((Int) -> Unit)? = null,
  private val onManage: (() -> Unit)? = null,
  private val onSelect: (Int) -> Unit,
) : RecyclerView.Adapter<CategoryAdapter.Holder>() {

  private val titles = ArrayList<String>()
  private val counts = ArrayList<String>()
  // An index outside the list, such as -1, highlights no row.
  private var selected = 0
  /** De gekozen begingroep krijgt een speldje, zodat je al voor het indrukken
   *  ziet waar je landt. */
  var pinned = -1
    set(value) {
      // Both the old and the new row are redrawn; -1 removes the pin.
      val oude = field
      field = value
      if (oude in titles.indices) notifyItemChanged(oude)
      if (value in titles.indices) notifyItemChanged(value)
    }

  // Aantal verborgen groepen, getoond in de beheerregel onderaan.
  var hiddenCount: Int = 0
    set(value) { field = value; if (hasFooter()) notifyItemChanged(titles.size) }

  // Beheerregel onderaan alleen als er een beheeractie is en er groepen zijn.
  private fun hasFooter(): Boolean = onManage != null && titles.isNotEmpty()

  // Titles can change in number, so the whole list is refreshed.
  @SuppressLint("NotifyDataSetChanged")
  fun submit(newTitles: List<String>, newCounts: List<String>, selectedIndex: Int) {
    titles.clear(); titles.addAll(newTitles)
    counts.clear(); counts.addAll(newCounts)
    selected = selectedIndex
    notifyDataSetChanged()
  }

  /** Alleen de getallen vervangen; titels en selectie blijven staan. */
  fun updateCounts(newCounts: List<String>) {
    counts.clear(); counts.addAll(newCounts)
    // Only title rows are refreshed; a shorter count list leaves the remaining rows with an empty
    // count.
    notifyItemRangeChanged(0, titles.size)
  }

  fun setSelected(index: Int) {
    val old = selected; selected = index
    if (old in titles.indices) notifyItemChanged(old)
    if (index in titles.indices) notifyItemChanged(index)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
    Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))

  override fun onBindViewHolder(holder: Holder, position: Int) {
    val ctx = holder.itemView.context
    if (position >= titles.size) { bindFooter(holder); return }   // beheerregel onderaan
    val isSel = position == selected
    val isPinned = position == pinned
    // If DisplayName gives null, the raw title is shown.
    holder.title.text = DisplayName.category(titles[position]) ?: titles[position]
    holder.title.setTextColor(ContextCompat.getColor(ctx, if (isSel) R.color.accent else R.color.textPrimary))
    holder.title.setTypeface(null, if (isSel) Typeface.BOLD else Typeface.NORMAL)
    val count = counts.getOrNull(position).orEmpty()
    // Bij de begingroep komt het label naast het getal.
    holder.count.text = if (isPinned)
      // Count "1,234" becomes "1,234 · label"; with an empty count only the label is shown.
      ctx.getString(R.string.list_start_category_badge).let { if (count.isEmpty()) it else "$count · $it" }
    else count
    holder.title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (isPinned) R.drawable.ic_pin else 0, 0)
    // 4 dp in pixels: at density 2.0 this is 8 px.
    holder.title.compoundDrawablePadding = (4 * ctx.resources.displayMetrics.density).toInt()
    // An empty count is hidden so it takes no space.
    holder.count.visibility = if (holder.count.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    holder.count.setTextColor(ContextCompat.getColor(ctx, if (isSel) R.color.accent else R.color.textSecondary))
    // Reset on every bind because a recycled footer holder has a different background.
    holder.itemView.setBackgroundResource(R.drawable.bg_category_state)
    // De gekozen groep krijgt de geselecteerde achtergrond en de staaf.
    holder.itemView.isSelected = isSel
    holder.bar?.visibility = if (isSel) View.VISIBLE else View.INVISIBLE
    holder.itemView.setOnClickListener { onSelect(position) }
    if (onLongPress != null) {
      holder.itemView.setOnLongClickListener { onLongPress(holder.bindingAdapterPosition); true }
    } else {                                // hergebruikte holder geen oude listener laten houden
      holder.itemView.setOnLongClickListener(null)
      holder.itemView.isLongClickable = false
    }
  }

  // The footer adds one row beyond the titles.
  override fun getItemCount() = titles.size + if (hasFooter()) 1 else 0

  // Beheerregel onderaan de lijst, met het aantal verborgen groepen.
  private fun bindFooter(holder: Holder) {
    val ctx = holder.itemView.context
    holder.title.text = ctx.getString(R.string.catman_open)
    holder.title.setTextColor(ContextCompat.getColor(ctx, R.color.accent))
    holder.title.setTypeface(null, Typeface.NORMAL)
    holder.title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
    // With 3 hidden groups this shows "3 " followed by the hidden label; at 0 the count is hidden.
    holder.count.text = if (hiddenCount > 0) "$hiddenCount ${ctx.getString(R.string.catman_hidden)}" else ""
    holder.count.visibility = if (hiddenCount > 0) View.VISIBLE else View.GONE
    holder.count.setTextColor(ContextCompat.getColor(ctx, R.color.textSecondary))
    holder.itemView.setBackgroundResource(R.drawable.bg_row_focus)
    // The footer never looks selected, even in a holder that was selected before.
    holder.itemView.isSelected = false
    holder.bar?.visibility = View.INVISIBLE
    holder.itemView.setOnClickListener { onManage?.invoke() }
    holder.itemView.setOnLongClickListener(null)
    holder.itemView.isLongClickable = false
  }

  class Holder(v: View) : RecyclerView.ViewHolder(v) {
    val title: TextView = v.findViewById(R.id.categoryTitle)
    val count: TextView = v.findViewById(R.id.categoryCount)
    val bar: View? = v.findViewById(R.id.categoryBar)   // niet in elke layout aanwezig
  }
}
