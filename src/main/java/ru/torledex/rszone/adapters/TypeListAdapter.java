package ru.torledex.rszone.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.R;
import ru.torledex.rszone.data.Type;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisit;
import ru.torledex.rszone.fragments.EditMessageFragmentFinal;

/**
 * Адаптер списка объектов класса Type с поддержкой фильтрации
 */
public class TypeListAdapter extends BaseAdapter implements Filterable{
    /**
     * Context is kept for inflating rows and resolving colors.
     */
    private final Context mContext;// - контекст, в котором создали адаптер. Сохраняем его в локальную переменную.
    private List<Type> mDataList; // - Массив для хранения всех типов работ. Сюда же сохраняем массив объектов класса Type, который получаем при создании адаптера.
    private List<Type> mFilteredDataList = null; // - отфильтрованный массив данных. То есть это тот набор типов, который сейчас отображен на экране
    private Fragment mFragment; //фрагмент, на котором отображается этот адаптер

    /**
     * Правила паттерна ViewHolder
     */
    private static class ViewHolder { //просто набор текстовых полей
        private TextView mTxtName;
    }

    /**
     * Конструктор, принимает типы
     */
    public TypeListAdapter(Context context, final List<Type> items, Fragment fragment) {
        mContext = context;
        mDataList = new ArrayList<>();
        mDataList.addAll(items);
        // The displayed list is the caller's list itself, not a copy; clearFilter clears and
        // refills that same list.
        mFilteredDataList = items;
        mFragment = fragment;
    }

    @Override
    public int getCount() {

        return mFilteredDataList.size();
    }

    @Override
    public Object getItem(int i) {

        return mFilteredDataList.get(i);
    }

    @Override
    public long getItemId(int i) {

        return i;
    }

    /**
     * Если сработал коллбэк, то тут мы создаем и заполняем данные в текстовые поля элемента списка.
     */
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {


        // Only a newly inflated view gets a ViewHolder; recycled views already carry one in their
        // tag.
        if (view == null) {
            //LayoutInflater создает вьюшку элемента списка из xml разметки
            view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.alert_dialog_item, null);

            //ViewHolder это локальный класс, который позваляет просто собрать ссылки на поля элементов списка.
            // То есть текстовые поля и прочее, в одном месте.
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.mTxtName = (TextView) view.findViewById(R.id.alert_text);
            view.setTag(viewHolder);
        }

        // The tag is always set when the view is inflated here, so the cast holds for views this
        // adapter made.
        final ViewHolder holder = (ViewHolder) view.getTag();
        final Type currentItem = mFilteredDataList.get(position);

        //в textField помещаем имя сущности из массива, в соответствии с позицией элемента
        holder.mTxtName.setText(currentItem.getName());

        // Validity is a string; only the exact text "false" greys the row, and any other value,
        // including different case, counts as valid.
        if(currentItem.getIsValid().equals("false")){ //если элемент не валид, он серый
            holder.mTxtName.setTextColor(ContextCompat.getColor(mContext, R.color.grey));
        }
        else{ //если элемент валид, он обычного цвета текста
            holder.mTxtName.setTextColor(ContextCompat.getColor(mContext, R.color.text));
        }

        //все элементы, у которых поле ID равно ID_Headers, это метки. У них отдельный стиль отображения.
        if(currentItem.getID().equals("ID_Headers")){
            // Header rows and normal rows set both text style and background on every bind,
            // because a recycled view may have shown the other kind.
            TextViewCompat.setTextAppearance(holder.mTxtName, R.style.GWDListItemSpecial);
            // The text appearance is applied first so this white color is not overridden by the
            // style.
            holder.mTxtName.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        }
        else{//во всех остальных случаях просто отображаем не особый стиль
            TextViewCompat.setTextAppearance(holder.mTxtName, R.style.GWDListItemNormal);
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        /*
        Лисенер для обработки события клика
        */
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                // The item is looked up again at click time by the captured position, so it
                // reflects the displayed list when clicked.
                Type currentItem = mFilteredDataList.get(position); //хранит нажатую сущность

                //Если тип создание визита СЭБ, то подготовим данные и откроем фрагмент проверки списка СЭБ
                if(currentItem.getID().equals("SPECIAL_TYPE_CREATE_VISIT_SEB")){
                    if(!currentItem.getIsValid().equals("false")){
                        // The host fragment's arguments Bundle is reused; every visit field is
                        // reset to empty so values left from an earlier draft do not carry into a
                        // new visit.
                        Bundle args = mFragment.getArguments();
                        args.putParcelable("type", currentItem);
                        args.putParcelableArrayList("photos", null);
                        args.putBoolean("isDraft", false);
                        args.putString("UUID", null);
                        args.putString("dateStart", null);
                        args.putString("dateEnd", null);
                        args.putString("conditions", null);
                        args.putParcelable("prorab", null);
                        args.putParcelable("brigadir", null);
                        args.putBoolean("isNoBrigade", false);
                        args.putString("dateInfoList", null);
                        args.putString("dateCorpLetter", null);
                        args.putParcelableArrayList("positions", null);
                        args.putBoolean("isAccepted", false);
                        args.putString("comments", null);
                        args.putString("clientQuestions", null);
                        args.putString("clientWishes", null);
                        args.putString("workerComments", null);
                        args.putString("otherComments", null);
                        args.putString("coordinatesLatitude", null);
                        args.putString("coordinatesLongitude", null);
                        // Only the title differs between the two visit types that share this
                        // screen.
                        args.putString("titleName", "Выезд СЭБ");

                        // The host fragment must still be attached to an activity here, or
                        // getActivity returns null.
                        FragmentManager fm = mFragment.getActivity().getSupportFragmentManager();
                        EditMessageFragmentCreateVisit draftFragment = new EditMessageFragmentCreateVisit();
                        draftFragment.setArguments(args);
                        fm
                                .beginTransaction()
                                .replace(R.id.containerView, draftFragment, "CreateVisit")
                                .addToBackStack("CreateVisit").commit();
                    }
                }
                else //Если тип создание визита ПТ, то подготовим данные и откроем фрагмент проверки технологии
                if(currentItem.getID().equals("SPECIAL_TYPE_CREATE_VISIT_PT")){
                    if(!currentItem.getIsValid().equals("false")){
                        Bundle args = mFragment.getArguments();
                        args.putParcelable("type", currentItem);
                        args.putParcelableArrayList("photos", null);
                        args.putBoolean("isDraft", false);
                        args.putString("UUID", null);
                        args.putString("dateStart", null);
                        args.putString("dateEnd", null);
                        args.putString("conditions", null);
                        args.putParcelable("prorab", null);
                        args.putParcelable("brigadir", null);
                        args.putBoolean("isNoBrigade", false);
                        args.putString("dateInfoList", null);
                        args.putString("dateCorpLetter", null);
                        args.putParcelableArrayList("positions", null);
                        args.putBoolean("isAccepted", false);
                        args.putString("comments", null);
                        args.putString("clientQuestions", null);
                        args.putString("clientWishes", null);
                        args.putString("workerComments", null);
                        args.putString("otherComments", null);
                        args.putString("coordinatesLatitude", null);
                        args.putString("coordinatesLongitude", null);
                        args.putString("titleName", "Проверка технологии");

                        FragmentManager fm = mFragment.getActivity().getSupportFragmentManager();
                        EditMessageFragmentCreateVisit draftFragment = new EditMessageFragmentCreateVisit();
                        draftFragment.setArguments(args);
                        fm
                                .beginTransaction()
                                .replace(R.id.containerView, draftFragment, "CreateVisit")
                                .addToBackStack("CreateVisit").commit();
                    }
                }
                else //Если тип создание визита ИТН, то подготовим данные и откроем фрагмент проверки списка ИТН
                    if(currentItem.getID().equals("SPECIAL_TYPE_CREATE_VISIT_UTN")){
                    if(!currentItem.getIsValid().equals("false")){
                        // This visit type resets extra fields for its own checklist besides the
                        // common visit ones.
                        Bundle args = mFragment.getArguments();
                        args.putParcelable("type", currentItem);
                        args.putBoolean("isDraft", false);
                        args.putString("UUID", null);
                        args.putParcelableArrayList("routePhotos", null);
                        args.putParcelableArrayList("photos", null);
                        args.putString("dateStart", null);
                        args.putString("dateEnd", null);
                        args.putString("conditions", null);
                        args.putParcelable("prorab", null);
                        args.putParcelable("brigadir", null);
                        args.putBoolean("isNoBrigade", false);
                        args.putString("dateInfoList", null);
                        args.putString("dateCorpLetter", null);
                        args.putParcelableArrayList("positions", null);
                        args.putBoolean("isAccepted", false);
                        args.putString("comments", null);
                        args.putString("clientQuestions", null);
                        args.putString("clientWishes", null);
                        args.putString("workerComments", null);
                        args.putString("otherComments", null);
                        args.putString("coordinatesLatitude", null);
                        args.putString("coordinatesLongitude", null);
                        args.putParcelableArrayList("positionsITN", null);
                        args.putString("checkListTypeID", null);
                        args.putBoolean("isFinal", false);
                        args.putString("CodeProject", null);
                        args.putString("Speed", null);
                        args.putString("Quality", null);
                        args.putString("Culture", null);
                        args.putString("CheckOnTheObject", null);
                        // This key ends with a space, so it is a different key from one written
                        // without the space.
                        args.putBoolean("isProvidedProrab ", false);
                        args.putBoolean("isProvidedBrigadir", false);
                        args.putParcelable("BusinesUnit", null);
                        args.putParcelableArrayList("spotPhotos", null);
                        args.putString("materials",null);
                        args.putString("titleName", "Выезд ИТН");

                        FragmentManager fm = mFragment.getActivity().getSupportFragmentManager();
                        EditMessageFragmentCreateVisit draftFragment = new EditMessageFragmentCreateVisit();
                        draftFragment.setArguments(args);
                        fm
                                .beginTransaction()
                                .replace(R.id.containerView, draftFragment, "CreateVisit")
                                .addToBackStack("CreateVisit").commit();
                    }
                }
                else{ //В противном случае считаем, что это произвольное обращение, и откроем для него фрагмент итогового сообщения.
                    // Header rows are marked "false", so they do not open the final message
                    // screen.
                    if(!currentItem.getIsValid().equals("false")){
                        Bundle args = mFragment.getArguments();
                        args.putParcelable("type", currentItem);
                        args.putBoolean("isDraft", false);
                        // A new free-form message starts with empty text and is not a draft.
                        args.putString("text", "");
                        args.putString("UUID", null);
                        args.putParcelableArrayList("photos", null);

                        FragmentManager fm = mFragment.getActivity().getSupportFragmentManager();
                        EditMessageFragmentFinal draftFragment = new EditMessageFragmentFinal();
                        draftFragment.setArguments(args);
                        fm
                                .beginTransaction()
                                .replace(R.id.containerView, draftFragment, "Final")
                                .addToBackStack("Final").commit();
                    }
                }
            }
        });

        return view;
    }


    /*
        Методы фильтрации начинаются тут
     */
    @Override
    public Filter getFilter() {
        Filter filter;

        filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

                //Now we have to inform the adapter about the new list filtered
                mFilteredDataList = (List<Type>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {

                List<Type> FilteredArrList;

                if (constraint.length() == 0) {
                    // An empty query keeps the current displayed list; only clearFilter brings
                    // back all types.
                    FilteredArrList = mFilteredDataList;
                }
                else {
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
     * Метод фильтрации, возвращает массив объектов типа Type, отфильтрованный по строке поиска
     * @param searchString - строка поиска
     * @return отфильтрованный массив типов, в чьем названии содержится строка поиска
     */
    private List<Type> getFilteredResults(final String searchString) {
        List<Type> results = new ArrayList<>();
        //цикл проходит по массиву всех типов, и выбирает из него те, в чьем названии содержится строка поиска
        for (final Type item : mDataList) {
            //item.getID().equals("ID_Headers") - это метки в списке видов работ, они в результаты поиска не попадают
            if(item.getName().toLowerCase().contains(searchString)
                    && !item.getID().equals("ID_Headers")) {
                results.add(item);
            }
        }

        return results;
    }
    /*
        Методы фильтрации заканчиваются
     */


    /**
     * Заново добавляет в список отфильтрованных все имеющиеся типы,
     * а потом позволяет снова фильтровать данные
     */
    public void clearFilter() {
        // Clearing and refilling changes the displayed list object in place, so the caller's list
        // is changed too until the first filter replaces the reference.
        mFilteredDataList.clear();
        mFilteredDataList.addAll(mDataList);
        notifyDataSetChanged(); //вызвав эту функцию, мы заставляем адаптер заново отобразить текущий набор данных.
                                // в данном случае, все возможные типы работ
    }
}
