// Stand-in for android.support.v7.widget.PopupMenu (appcompat-v7): hands on to android.widget.PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class PopupMenu {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final android.widget.PopupMenu popupMenu;

    public PopupMenu(Context context, View anchor) {
        popupMenu = new android.widget.PopupMenu(context, anchor);
    }

    public PopupMenu(Context context, View anchor, int gravity, int popupStyleAttr, int popupStyleRes) {
        if (Build.VERSION.SDK_INT >= 22) {
            popupMenu = new android.widget.PopupMenu(context, anchor, gravity, popupStyleAttr, popupStyleRes);
        } else {
            // Below API 22 the gravity and style arguments are dropped, unlike appcompat, which
            // applies them on every supported level.
            popupMenu = new android.widget.PopupMenu(context, anchor);
        }
    }

    public Menu getMenu() {
        return popupMenu.getMenu();
    }

    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        popupMenu.setOnMenuItemClickListener(listener == null ? null : new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onMenuItemClick(item);
            }
        });
    }

    public void show() {
        popupMenu.show();
    }
}
