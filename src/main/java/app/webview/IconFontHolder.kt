/*
 * Draws single font glyphs as 24dp tinted drawables, loading the icon typeface from app assets
 * once, on first use.
 */
package app.webview

import android.content.Context
import android.graphics.Typeface
import com.mikepenz.iconics.IconicsColor
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.IconicsSize

/** 菜单图标：Font Awesome 4.7 */
object IconFontHolder {
    object IconTypefaces {
        private val typeface by lazy { Typeface.createFromAsset(AppConfigHolder.appContext.assets, "fonts/fontawesome.ttf") }

        fun typeface(): Typeface = typeface
    }

    fun icon(context: Context, code: Int, color: String) = IconicsDrawable(context).apply {
        // The int code becomes one character, e.g. 0xf015 is drawn as glyph U+F015.
        icon(code.toChar(), IconTypefaces.typeface())
        color(IconicsColor.parse(color))
        size(IconicsSize.dp(24))
    }
}
