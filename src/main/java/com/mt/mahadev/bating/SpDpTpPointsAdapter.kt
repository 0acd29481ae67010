/*
 * Backs the bids ListView with an in-memory list that grows in batches, skipping duplicates, and
 * empties all at once; each row is shown as a plain TextView.
 */
package com.mt.mahadev.bating

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.mt.mahadev.bating.data.AddedPoints

/** Lists the added bids, one row each: digits, points and session. */
class SpDpTpPointsAdapter : BaseAdapter() {

    val mList = ArrayList<AddedPoints>()

    /** Adds the rows whose digits and session are not listed yet. */
    fun updateDataAndIgnoreDuplicate(list: List<AddedPoints>) {
        // Matching ignores points, so re-adding a combination in the same session with new points
        // is dropped. Rows added earlier in the same batch count as matches too.
        list.forEach { row ->
            if (mList.none { it.digits == row.digits && it.type == row.type }) mList.add(row)
        }
        notifyDataSetChanged()
    }

    fun clearAll() {
        mList.clear()
        notifyDataSetChanged()
    }

    override fun getCount() = mList.size

    override fun getItem(position: Int) = mList[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses convertView when it is a TextView; otherwise it builds a padded one.
        val view = convertView as? TextView ?: TextView(parent.context).apply { setPadding(8, 16, 8, 16) }
        val row = mList[position]
        view.text = "${row.digits}    ${row.points}    ${row.type}"
        return view
    }
}
