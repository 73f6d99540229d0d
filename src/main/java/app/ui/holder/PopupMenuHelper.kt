/*
 * Makes a PopupMenu show item icons by reading its private mPopup field through reflection and
 * calling setForceShowIcon(true) on that object.
 */
package app.ui.holder

import androidx.appcompat.widget.PopupMenu

// para mostrar iconos del popupmenu
class PopupMenuHelper {
    companion object {
        fun forceShowIcons(popupMenu: PopupMenu) {
            // Any reflection failure is caught and printed, and the menu then shows without forced
            // icons.
            try {
                val field = PopupMenu::class.java.getDeclaredField("mPopup")
                field.isAccessible = true
                val menuPopupHelper = field.get(popupMenu)
                val menuPopupHelperClass = menuPopupHelper.javaClass
                val setForceShowIcon = menuPopupHelperClass.getDeclaredMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                setForceShowIcon.invoke(menuPopupHelper, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
