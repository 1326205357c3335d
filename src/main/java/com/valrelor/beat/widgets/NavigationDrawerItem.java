/*
 * A custom LinearLayout that builds one navigation drawer row by inflating a layout of an icon and
 * a label into itself. XML attributes can set the row's icon drawable and text. It registers a
 * click handler on itself and stores a selection listener given through a setter.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;

public class NavigationDrawerItem extends LinearLayout {
    private ImageView icon;
    private TextView title;

    /**
     * Holds the drawable read from the XML attributes; stays null when the item is built in code
     * or the attribute is absent.
     */
    private Drawable menuIcon;
    private OnMenuSelectedListener menuSelectedListener = null;

    public NavigationDrawerItem(Context context) {
        this(context, null);
    }

    public NavigationDrawerItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here with null attrs and style 0, so items created in
     * code skip the attribute block.
     */
    public NavigationDrawerItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // With attachToRoot true the children are added straight to this layout, which lets the
        // findViewById calls below locate them; it must run before those lookups.
        LayoutInflater.from(context).inflate(R.layout.widget_navigation_drawer_item, this, true);

        icon = (ImageView) findViewById(R.id.menu_item_icon);
        title = (TextView) findViewById(R.id.menu_item_text);

        // Apply custom attributes
        if (attrs != null) {
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NavigationDrawerItem, 0, 0);
            try {
                menuIcon = array.getDrawable(R.styleable.NavigationDrawerItem_ndi_menuIcon);
                // If the attribute is missing, the layout's own image is kept and an error is
                // logged.
                if (menuIcon != null) {
                    icon.setImageDrawable(menuIcon);
                } else {
                    Log.e("NavigationDrawerItem", "ImageView(menu_icon) is not found in NavigationDrawerItem");
                }

                array.getDrawable(R.styleable.NavigationDrawerItem_ndi_menuIconSelected);

                String text = array.getString(R.styleable.NavigationDrawerItem_ndi_menuText);
                if (text != null) {
                    title.setText(text);
                } else {
                    Log.e("NavigationDrawerItem", "TextView(menu_text) is not found in NavigationDrawerItem");
                }
            } finally {
                // Recycling in finally returns the TypedArray even if reading an attribute throws.
                array.recycle();
            }
        }

        // Capture our button presses; the listener is only checked, not called
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuSelectedListener != null) {
                    v.getId();
                }
            }
        });
    }

    /**
     * Passing null clears the listener, which the click handler checks for null.
     */
    public void setOnMenuSelectedListener(OnMenuSelectedListener selectedListener) {
        menuSelectedListener = selectedListener;
    }

    public interface OnMenuSelectedListener {
    }
}
