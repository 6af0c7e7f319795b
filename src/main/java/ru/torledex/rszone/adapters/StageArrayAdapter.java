package ru.torledex.rszone.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.R;
import ru.torledex.rszone.data.Stage;
import ru.torledex.rszone.fragments.EditMessageFragmentType;

/**
 * Adapter over stages that keeps a full copy for searching and a separate displayed list that
 * filtering replaces.
 */
public class StageArrayAdapter extends ArrayAdapter<Stage> implements Filterable {
    private List<Stage> _listAllData = new ArrayList<>(); //тут всегда будут все данные
    private List<Stage> _filteredData = null; //тут всегда будет тот набор данных, который сейчас отображается
    private Fragment _fragment;
    private FragmentManager _fragmentManager;

    /**
     * Конструктор, принимает этапы
     */
    public StageArrayAdapter(final Context context,
                            final List<Stage> items,
                            final FragmentManager fragmentManager,
                            Fragment fragment)
    {
        super(context, R.layout.alert_dialog_item, items);

        // The full list is a copy, so searching always runs over every stage no matter what is
        // currently shown.
        _listAllData.addAll(items);
        // The displayed list starts as the caller's own list, which is also the list handed to the
        // base adapter, so clearFilter changes that list in place.
        _filteredData = items;
        _fragmentManager = fragmentManager;
        _fragment = fragment;
    }

    /**
     * Если сработал коллбэк, то тут мы создаем и заполняем данные в текстовые поля элемента списка.
     */
    @NonNull
    @Override
    public View getView(final int position, View view, @NonNull final ViewGroup parent){
        if (view == null){
            view = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_item, null);
        }

        //в textField помещаем имя сущности из массива, в соответствии с позицией элемента
        TextView txtName = (TextView) view.findViewById(R.id.alert_text);
        // Rows are read from the displayed list by position, so position must stay within
        // getCount.
        txtName.setText(_filteredData.get(position).getName());

        TextView txtStatus = (TextView) view.findViewById(R.id.alert_kde_stage_status);
        // This text is overwritten by the status on the next line; only the status is shown.
        txtStatus.setText(_filteredData.get(position).getName());
        txtStatus.setText(_filteredData.get(position).getStatus());

        // Matching is by exact status text; any other status shows no background.
        switch(_filteredData.get(position).getStatus()){
            case "Закрыт": txtStatus.setBackgroundResource(R.drawable.back_status_red);
                break;
            case "Не начат": txtStatus.setBackgroundResource(R.drawable.back_status_grey);
                break;
            case "Стартован, отгрузки разрешены.": txtStatus.setBackgroundResource(R.drawable.back_status_grey);
                break;
            case "В работе": txtStatus.setBackgroundResource(R.drawable.back_status_green);
                break;
            default: txtStatus.setBackgroundResource(0);
                break;
        }
        txtStatus.setVisibility(View.VISIBLE);

        // при клике сохраняем выбранный этап в аргументы и открываем фрагмент выбора типа
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                // The stage is looked up again at click time by the captured position, so it
                // follows the displayed list as it is when clicked.
                Stage currentItem = _filteredData.get(position);
                Log.i("test", currentItem.getName());
                // The new fragment reuses the host fragment's arguments Bundle, so the chosen
                // stage is added to that same Bundle; it must not be null.
                Bundle args = _fragment.getArguments();
                args.putParcelable("stage", currentItem);
                EditMessageFragmentType mft = new EditMessageFragmentType();
                mft.setArguments(args);
                _fragmentManager
                        .beginTransaction()
                        .replace(R.id.containerView, mft, "AK_EDIT_FMT_STAGE")
                        .addToBackStack("AK_EDIT_FMT_STAGE").commit();
            }
        });

        return view;
    }

    @Override
    public int getCount() {
        return _filteredData.size();
    }

    @Override
    public Stage getItem(int position) {
        return _filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /*
        Методы фильтрации начинаются тут
     */
    @NonNull
    @Override
    public Filter getFilter() {
        Filter filter;

        filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

                //Now we have to inform the adapter about the new list filtered
                _filteredData = (List<Stage>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {

                List<Stage> FilteredArrList;

                // An empty query keeps the current displayed list rather than the full list, so
                // clearing the search text alone does not undo an earlier filter; clearFilter does
                // that.
                if (constraint.length() == 0) {
                    FilteredArrList = _filteredData;
                }
                else {
                    // Both the query and the names are lowercased, so the search ignores case; for
                    // example "вод" matches "Водопровод".
                    FilteredArrList = getFilteredResults(constraint.toString().toLowerCase());
                }

                Filter.FilterResults results = new Filter.FilterResults();
                results.values = FilteredArrList;

                return results;
            }
        };
        return filter;
    }

    /**
     * Метод фильтрации, возвращает массив объектов типа Stage, отфильтрованный по строке поиска
     * @param searchString - строка поиска
     * @return отфильтрованный массив этапов, в чьем названии содержится строка поиска
     */
    private List<Stage> getFilteredResults(final String searchString) {
        List<Stage> results = new ArrayList<>();
        //цикл проходит по массиву всех этапов, и выбирает из него те, в чьем названии содержится строка поиска
        for (final Stage item : _listAllData) {
            if(item.getName().toLowerCase().contains(searchString)) {
                results.add(item);
            }
        }

        return results;
    }
    /*
        Методы фильтрации заканчиваются
     */


    /**
     * Заново добавляет в список отфильтрованных все имеющиеся этапы,
     * а потом позволяет снова фильтровать данные
     */
    public void clearFilter() {
        // Clearing and refilling works on the displayed list object itself, which may be the
        // caller's list or a list made by the last filter.
        _filteredData.clear();
        _filteredData.addAll(_listAllData);
        notifyDataSetChanged(); //вызвав эту функцию, мы заставляем адаптер заново отобразить текущий набор данных.
                                // в данном случае, все этапы
    }

}
