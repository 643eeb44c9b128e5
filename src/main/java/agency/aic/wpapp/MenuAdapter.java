/*
 * Supplies the rows of the drawer menu to an expandable list. Groups are a list of keys, and
 * children maps each key to that group's row labels. Group headers are inflated from a fixed
 * layout with nothing bound. Each child row gets its label, an icon taken by child position from
 * the "MENU_ICON" preference array, and colours worked out from the stored theme and night-mode
 * flag. The highlighted row follows the "currentitem" preference, which is read again on every
 * bind.
 */
package agency.aic.wpapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import appcfeenergiescom.wpapp.R;

import java.util.HashMap;
import java.util.List;

/**
 * Menu du Drawer
 */
class MenuAdapter extends BaseExpandableListAdapter {

    private final List<String> groups;
    private final HashMap<String, List<String>> children;
    private final Context context;
    private final PreferenceStore prefs;

    /**
     * Every string in groups must be a key in children, or getChild and getChildrenCount throw
     * NullPointerException when they call get on the missing list.
     */
    public MenuAdapter(Context context, List<String> groups, HashMap<String, List<String>> children, PreferenceStore preferenceStore) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.prefs = preferenceStore;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves the group's key first, then the label; with groups ["Menu"], groupPosition 0
        // and childPosition 2, it returns children.get("Menu").get(2).
        return children.get(groups.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the index inside the group, so ids repeat across groups, which is why
        // hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // icon_defaultcolor colours unselected rows and icon_color colours the selected row; the
        // theme switch below overwrites only the latter.
        String icon_defaultcolor = "#555555";
        String icon_color = "#333333";

        // An unknown theme keeps #333333. "premium" builds the colour from "theme_status", which
        // must hold bare hex digits with no '#', or Color.parseColor throws
        // IllegalArgumentException when a selected row is drawn.
        switch (prefs.loadString("theme")) {
            case "rouge":
                icon_color = "#c21104";
                break;
            case "black":
                icon_color = "#4f5054";
                break;
            case "grisrouge":
                icon_color = "#2e4b59";
                break;
            case "redblack":
                icon_color = "#c21104";
                break;
            case "vert":
                icon_color = "#1a7d1e";
                break;
            case "blue":
                icon_color = "#0077c2";
                break;
            case "orangeblue":
                icon_color = "#cd6600";
                break;
            case "blueyellow":
                icon_color = "#0064c1";
                break;
            case "lime":
                icon_color = "#9baa07";
                break;
            case "premium":
                icon_color = "#" + prefs.loadString("theme_status");
                break;
        }

        String feat_back_selectcolor = "#EEEEEE";
        String feat_back_color = "#FFFFFF";

        // Night mode (value 1) darkens both backgrounds and turns unselected icons and text white;
        // the themed colour of the selected row is unchanged.
        if (prefs.loadInt("NIGHTMODE") == 1) {
            icon_defaultcolor = "#FFFFFF";
            feat_back_selectcolor = "#191919";
            feat_back_color = "#000000";
        }

        final String child = (String) getChild(groupPosition, childPosition);
        // A recycled row view is reused as is; only a fresh row is inflated, with no parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_row, null);
        }

        final TextView txtListChild = (TextView) convertView
                .findViewById(R.id.rowText);
        final ImageView icon = (ImageView) convertView
                .findViewById(R.id.rowIcon);


        // The icon index is the child position alone, so every group shows the same icons in the
        // same order, and the array needs at least as many entries as the largest group or it
        // throws ArrayIndexOutOfBoundsException.
        int[] menuicon = prefs.loadIntArray("MENU_ICON");
        icon.setImageResource(menuicon[childPosition]);
        txtListChild.setText(child);

        final int currentitem = prefs.loadInt("currentitem");
        // The selected row is matched by child position only, ignoring the group, so rows at the
        // same index in different groups all show as selected. It gets the theme colour; other
        // rows use icon_defaultcolor.
        if (currentitem == childPosition) {
            convertView.setBackgroundColor(Color.parseColor(feat_back_selectcolor));
            final int pickedColor = Color.parseColor(icon_color);
            icon.setColorFilter(pickedColor);
            txtListChild.setTextColor(pickedColor);
        } else {
            convertView.setBackgroundColor(Color.parseColor(feat_back_color));
            final int pickedColor = Color.parseColor(icon_defaultcolor);
            icon.setColorFilter(pickedColor);
            txtListChild.setTextColor(pickedColor);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.children.get(this.groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Nothing is bound here, so every header looks the same whatever its position or expanded
        // state.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group, null);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
