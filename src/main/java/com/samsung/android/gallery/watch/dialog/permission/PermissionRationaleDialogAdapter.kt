package com.samsung.android.gallery.watch.dialog.permission

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.samsung.android.gallery.watch.R

/**
 * One row, icon and label, for each permission group the requested permissions belong to. A
 * permission with no known group shows under its own label.
 */
class PermissionRationaleDialogAdapter(private val context: Context, permissions: Array<String>) : BaseAdapter() {
    private val mRows: List<Pair<CharSequence, Drawable?>> =
        permissions.map { loadRow(context.packageManager, it) }.distinctBy { it.first.toString() }

    private fun loadRow(pm: PackageManager, permission: String): Pair<CharSequence, Drawable?> {
        return try {
            val info = pm.getPermissionInfo(permission, 0)
            val group = info.group?.let { pm.getPermissionGroupInfo(it, 0) }
            if (group != null) Pair(group.loadLabel(pm), group.loadIcon(pm)) else Pair(info.loadLabel(pm), info.loadIcon(pm))
        } catch (e: PackageManager.NameNotFoundException) {
            Pair(permission.substringAfterLast('.'), null)
        }
    }

    override fun getCount() = mRows.size

    override fun getItem(position: Int): Any = mRows[position].first

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.permission_rationale_list_item, parent, false)
        view.findViewById<TextView>(R.id.permission_label)!!.text = mRows[position].first
        view.findViewById<ImageView>(R.id.permission_icon)!!.setImageDrawable(mRows[position].second)
        return view
    }
}
