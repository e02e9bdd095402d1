// Stand-in for the ActionSheet library (sheet.view), which no registry serves: a bottom dialog of rows plus 取消.
package sheet.view

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

open class ActionSheet(context: Context, titles: List<String>) : Dialog(context) {
    init {
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        (titles + "取消").forEachIndexed { index, title ->
            rows.addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setPadding(0, 36, 0, 36)
                setOnClickListener {
                    dismiss()
                    if (index < titles.size) onItemClick(index)
                }
            })
        }
        setContentView(rows)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    open fun onItemClick(index: Int) {}

    class Builder(private val context: Context) {
        private var sheet: ActionSheet? = null

        fun setSheet(sheet: ActionSheet) = apply { this.sheet = sheet }
    }
}
