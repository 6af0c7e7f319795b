package ru.torledex.rszone;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Helpers for lists inside a ScrollView and for links.
 */
public class ListUtils {

    /**
     * Sizes the expandable list to show all its groups and the children of the expanded ones.
     */
    public static void setListViewHeight(ExpandableListView listView) {
        setListViewHeight(listView, -1, listView.getExpandableListAdapter());
    }

    /**
     * Sizes the expandable list for the state after a click on group: that group is counted as
     * toggled (expanded becomes collapsed and back), the others as they are.
     */
    public static void setListViewHeight(ExpandableListView listView, int group, ExpandableListAdapter listAdapter) {
        if (listAdapter == null) {
            listAdapter = listView.getExpandableListAdapter();
        }
        if (listAdapter == null) {
            return;
        }
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        int rows = 0;
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            View groupView = listAdapter.getGroupView(i, false, null, listView);
            groupView.measure(widthSpec, heightSpec);
            height += groupView.getMeasuredHeight();
            rows++;
            if (listView.isGroupExpanded(i) != (i == group)) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View childView = listAdapter.getChildView(i, j, j == listAdapter.getChildrenCount(i) - 1, null, listView);
                    childView.measure(widthSpec, heightSpec);
                    height += childView.getMeasuredHeight();
                    rows++;
                }
            }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(rows - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * The text encoded for a URL query parameter (UTF-8).
     */
    public static String URLEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Whether the link is a well-formed http(s) URL that can be opened.
     */
    public static boolean URLFormat(String link) {
        if (link == null) {
            return false;
        }
        try {
            URL url = new URL(link.trim());
            return (url.getProtocol().equals("http") || url.getProtocol().equals("https")) && url.getHost().length() > 0;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
