/*
 * Lists contracts with a colored status label, filters them by name and opens an edit screen for
 * the tapped contract. The adapter keeps two lists of its own. mAllDataList is a copy of the
 * constructor list and every filter pass reads it. mFilteredDataList is what getView, getCount and
 * getItem use. The Filter replaces mFilteredDataList with its results, and clearFilter refills it
 * from mAllDataList. A tap on the contract with id "000" builds a create-visit bundle; any other
 * contract is added to the host fragment's arguments and opens a stage editor.
 */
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
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.Stage;
import ru.torledex.rszone.data.Type;
import ru.torledex.rszone.fragments.EditMessageFragmentCreateVisit;
import ru.torledex.rszone.fragments.EditMessageFragmentStage;

public class ContractsArrayAdapter extends ArrayAdapter<Contract> implements Filterable {

    private Context mContext;
    private FragmentManager mFragmentManager;
    private Fragment mFragment;
    /**
     * Unfiltered source for every filter pass; it is a separate copy, so changes to the displayed
     * list leave it intact.
     */
    private List<Contract> mAllDataList = new ArrayList< Contract >();
    /**
     * Starts as the very list given to the constructor, which is also the list handed to
     * ArrayAdapter; after the first filter it refers to the result list instead.
     */
    private List<Contract> mFilteredDataList = null;

    public ContractsArrayAdapter(Context context, List<Contract> parcelTypes,
                                 FragmentManager fragmentManager, Fragment fragment) {
        // Просто вызываем конструктор вышестоящего класса

        super( context, R.layout.alert_dialog_item,  parcelTypes );
        mAllDataList.addAll(parcelTypes);
        mFilteredDataList = parcelTypes;
        mFragmentManager = fragmentManager;
        mFragment = fragment;
        mContext = context;
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        // Reuses convertView when one is given; the view is inflated without a parent, so layout
        // params from the parent are not applied to it.
        final View view = convertView == null ?  LayoutInflater.from( getContext() ).inflate( R.layout.alert_dialog_item, null)
                : convertView;
        final TextView textView = (TextView) view.findViewById( R.id.alert_text );
        textView.setText(mFilteredDataList.get(position).getName());

        final TextView statusView = (TextView) view.findViewById( R.id.alert_kde_stage_status );
        // The name set here is overwritten by the status on the next line.
        statusView.setText(mFilteredDataList.get(position).getName());
        statusView.setText(mFilteredDataList.get(position).getStatus());
        // Visibility and both backgrounds are reset first because a recycled row may still carry
        // the marketing style, which hides the label and colors the whole row.
        statusView.setVisibility(View.VISIBLE);
        view.setBackgroundResource(0);

        // Status strings are matched exactly; any other status keeps the visible label with
        // no background.
        statusView.setBackgroundResource(0);
        switch (mFilteredDataList.get(position).getStatus()) {
            case "Открытый":
                statusView.setBackgroundResource(R.drawable.back_status_green);
                break;
            case "Закрытый":
                statusView.setBackgroundResource(R.drawable.back_status_red);
                break;
            // This status is shown by coloring the whole row instead of the label.
            case "Маркетинговый":
                statusView.setBackgroundResource(R.drawable.back_status_blue);
                statusView.setVisibility(View.GONE);
                view.setBackgroundResource(R.drawable.back_status_blue);
                break;
            case "Заморожен":
                statusView.setBackgroundResource(R.drawable.back_status_blue);
                break;
        }

        // A new listener on each bind captures the current position and reads the contract from
        // the filtered list at click time.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final Contract contract = mFilteredDataList.get(position);
                Log.i( "test", contract.getName() );

                // The id "000" selects the create-visit path instead of the stage editor.
                if(contract.getID().equals("000")) {
                    // Переход на фрагмент EditMessageFragmentCreateVisit
                    Bundle bundle = mFragment.getArguments();
                    // A fixed type and a fixed stage are built here rather than taken from the
                    // contract.
                    Type type = new Type();
                    type.setID("SPECIAL_TYPE_CREATE_VISIT_UTN");
                    type.setName("Выезд ИТН");
                    type.setIsValid("true");
                    bundle.putParcelable( "type", type );
                    bundle.putParcelable( "contract", contract );
                    Stage stage = new Stage();
                    stage.setID("000");
                    stage.setName("Маркетинговый выезд");
                    bundle.putParcelable( "stage", stage );
                    // The host fragment's own arguments bundle is reused, so each of these keys is
                    // written with null or false, replacing any value it already held.
                    bundle.putBoolean("isDraft", false);
                    bundle.putString("UUID", null);
                    bundle.putParcelableArrayList("routePhotos", null);
                    bundle.putParcelableArrayList("photos", null);
                    bundle.putString("dateStart", null);
                    bundle.putString("dateEnd", null);
                    bundle.putString("conditions", null);
                    bundle.putParcelable("prorab", null);
                    bundle.putParcelable("brigadir", null);
                    bundle.putBoolean("isNoBrigade", false);
                    bundle.putString("dateInfoList", null);
                    bundle.putString("dateCorpLetter", null);
                    bundle.putParcelableArrayList("positions", null);
                    bundle.putBoolean("isAccepted", false);
                    bundle.putString("comments", null);
                    bundle.putString("clientQuestions", null);
                    bundle.putString("clientWishes", null);
                    bundle.putString("workerComments", null);
                    bundle.putString("otherComments", null);
                    bundle.putString("coordinatesLatitude", null);
                    bundle.putString("coordinatesLongitude", null);
                    bundle.putParcelableArrayList("positionsITN", null);
                    bundle.putString("checkListTypeID", null);
                    bundle.putBoolean("isFinal", false);
                    bundle.putString("CodeProject", null);
                    bundle.putString("Speed", null);
                    bundle.putString("Quality", null);
                    bundle.putString("Culture", null);
                    bundle.putString("CheckOnTheObject", null);
                    bundle.putBoolean("isProvidedProrab ", false);
                    bundle.putBoolean("isProvidedBrigadir", false);
                    bundle.putParcelable( "BusinesUnit", null );
                    bundle.putParcelableArrayList("spotPhotos", null);
                    bundle.putString("materials", null);
                    bundle.putString("titleName", "Выезд ИТН");           //для заголовка

                    // This branch takes the manager from the host fragment's activity, not the
                    // mFragmentManager given to the constructor.
                    FragmentManager fragmentManagerX = mFragment.getActivity().getSupportFragmentManager();
                    Fragment fragment = new EditMessageFragmentCreateVisit();
                    fragment.setArguments(bundle);
                    fragmentManagerX.beginTransaction().replace(R.id.containerView, fragment,
                            "CreateVisit").addToBackStack( "CreateVisit"
                    ).commit();
                } else {
                    // Переход на фрагмент EditMessageFragmentStage
                    Bundle bundle = mFragment.getArguments();
                    // Only the contract is added; all other keys of the host's arguments pass
                    // unchanged to the stage editor.
                    bundle.putParcelable( "contract", contract );
                    Fragment fragment = new EditMessageFragmentStage();
                    fragment.setArguments(bundle);
                    mFragmentManager.beginTransaction().replace(R.id.containerView,
                            fragment, "AK_EDIT_FMT_STAGE").addToBackStack("AK_EDIT_FMT_STAGE").commit();
                }



            }

        });



        return view;
    }

    @Override
    public int getCount() {
        // Count, item and id come from the filtered list, not from ArrayAdapter's own storage.
        return mFilteredDataList.size();
    }

    @Override
    public Contract getItem(int position) {
        return mFilteredDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @NonNull
    public Filter getFilter() {
        // A new Filter is made on each call, and every instance writes the same mFilteredDataList.
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

                // Runs on the UI thread with the list from performFiltering, which is always a new
                // ArrayList.
                mFilteredDataList = (List<Contract>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {

                // Runs on a worker thread; the constraint is lowercased once here and compared
                // against lowercased names.
                List<Contract> filteredResults = null;
                if (constraint.length() == 0) {
                    // A copy, so that clearFilter never empties the full list
                    filteredResults = new ArrayList<>(mAllDataList);
                } else {
                    filteredResults = getFilteredResults(constraint.toString().toLowerCase());
                }

                Filter.FilterResults results = new Filter.FilterResults();
                results.values = filteredResults;

                return results;
            }
        };

        return filter;
    }

    private List<Contract> getFilteredResults(String constraint) {
        List<Contract> results = new ArrayList<>();

        for (Contract item : mAllDataList) {
            // Case-insensitive substring match in source order: "cab" matches "Cab 12" and "Scabs"
            // but not "Ca b".
            if (item.getName().toLowerCase().contains(constraint)) {
                results.add(item);
            }
        }
        return results;
    }

    public void clearFilter(){
        // Refills in place whatever list mFilteredDataList refers to. Before any filtering that is
        // the constructor's list, so that list is changed too. This does not lose data because
        // mAllDataList is a separate copy.
        mFilteredDataList.clear();
        mFilteredDataList.addAll(mAllDataList);
        this.notifyDataSetChanged();
    }
}
