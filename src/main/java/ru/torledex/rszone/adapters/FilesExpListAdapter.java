/*
 * Feeds an expandable list with one heading group whose children are the file links passed in.
 * Tapping a child either opens its URL in a web view fragment or shows a short notice. The adapter
 * stores the list reference it is given. Every group reports that whole list as its children, so
 * groupPosition is ignored when a child is read. Clicks are wired in getChildView, which passes
 * the URL to WebViewFragment through a static field before the fragment transaction replaces the
 * container.
 */
package ru.torledex.rszone.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.torledex.rszone.ListUtils;
import ru.torledex.rszone.R;
import ru.torledex.rszone.data.FileLink;
import ru.torledex.rszone.fragments.WebViewFragment;

public class FilesExpListAdapter extends BaseExpandableListAdapter {

    String TAG = "FilesExpListAdapter";
    // контекст
    private Context context;

    List<FileLink> listFilesLinks; //общий лист родительских папок и дочерних элементов

    String[] groupNameArray; //список названий группы файлов


    FragmentManager _fragmentManager;

    public FilesExpListAdapter(Context context, FragmentManager fragmentManager, List<FileLink> listFilesLinks) { //передаем аргументом контекст
        this.context = context;
        this._fragmentManager = fragmentManager;
        this.listFilesLinks = listFilesLinks;

        // Exactly one group, titled by the files string resource, so getGroupCount returns 1.
        groupNameArray = new String[]{context.getResources().getString(R.string.files)};
    }

    // возвращает количество групп
    @Override
    public int getGroupCount() {
        return groupNameArray.length;
    }

    // возвращает количество элементов в определенной группе
    @Override
    public int getChildrenCount(int groupPosition) {
        // Ignores groupPosition: with a single group the child count is the whole list size, so an
        // empty list gives an expandable heading with no rows.
        return listFilesLinks.size();
    }

    // возвращает данные определенной группы
    @Override
    public Object getGroup(int groupPosition) {
        return groupNameArray[groupPosition];
    }

    // возвращает данные дочернего объекта
    @Override
    public FileLink getChild(int groupPosition, int childPosition) {
        // The child index maps straight into the list; an index past its size throws
        // IndexOutOfBoundsException.
        return listFilesLinks.get(childPosition);}


    // возвращает id группы
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    // возвращает id дочернего элемента
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    // указывает, фиксированные ли id
    @Override
    public boolean hasStableIds() {
        // Ids are the positions themselves, so they stay tied to the same item only while the list
        // order is unchanged.
        return true;
    }

    // возвращает группу
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        // A recycled row is reused as is; only a missing row is inflated, and its texts are
        // overwritten below.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.contact_group_item,
                    null);
        }

        //подключаем TextView
        TextView textGroup = (TextView) convertView
                .findViewById(R.id.contact_group_text);
        textGroup.setText(groupNameArray[groupPosition]);

        return convertView;
    }


    // возвращает дочерний элемент
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.contact_child_item, null);
        }

        TextView textName = (TextView) convertView.findViewById(R.id.info_item_name);
        TextView textFunction = (TextView) convertView.findViewById(R.id.info_item_function);
        ImageView icon = (ImageView) convertView.findViewById(R.id.info_item_icon);
        // The icon is hidden on every bind, so a recycled row never shows one.
        icon.setVisibility(View.GONE);

        textName.setText(listFilesLinks.get(childPosition).getFileName());
        // The second line shows the link's getKat1 value under its file name.
        textFunction.setText(listFilesLinks.get(childPosition).getKat1());

        // A new listener replaces the old one on each bind, and the childPosition it captures is
        // the row this view shows now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only URLs accepted by ListUtils.URLFormat are opened; any other URL produces a
                // toast and an error log line that holds the URL.
                if (ListUtils.URLFormat(listFilesLinks.get(childPosition).getFileURL())) {
                    Fragment fragment = new WebViewFragment();
                    // The URL is handed over through a static field, set before the transaction is
                    // committed.
                    WebViewFragment.url = listFilesLinks.get(childPosition).getFileURL();
                    // Replacing the container and adding the step to the back stack lets Back
                    // return to this list.
                    _fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "WebViewFragment")
                            .addToBackStack("WebViewFragment")
                            .commit();
                } else{
                    Toast.makeText(context, context.getString(R.string.not_format), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "url " + listFilesLinks.get(childPosition).getFileURL());
                }
            }
        });




        return convertView;
    }

    // можно ли выбрать дочерний элемент
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
