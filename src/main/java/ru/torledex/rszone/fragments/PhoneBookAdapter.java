/*
 * Feeds a RecyclerView of contacts that can be filtered by name. A full copy of the persons is
 * kept for searching, while mFilteredData is what the rows show and count. The Filter builds a
 * case-insensitive name match off the full list and swaps the result in on publish. Tapping a row
 * opens CallFragment for that person. Each avatar comes from the image cache, a remote https URL,
 * or a generated picture.
 */
package ru.torledex.rszone.fragments;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.ImageStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.GenerateImageAvatar;
import ru.torledex.rszone.data.Person;
import ru.torledex.rszone.data.UniversalLoader;

public class PhoneBookAdapter extends RecyclerView.Adapter<PhoneBookAdapter.ViewHolder> implements Filterable {

    /**
     * The context is used only to get the layout inflater.
     */
    private Context mContext;
    /**
     * Full, unfiltered copy; it is the only source getFilteredResults searches.
     */
    private List<Person> mAllPersonsList = new ArrayList<>();
    /**
     * Rows displayed and counted; it may point at the caller's list, a filter result or a list
     * refilled by clearFilter.
     */
    private List<Person>  mFilteredData = null;
    private FragmentManager mFragmentManager;
    private Fragment mFragment;
    String TAG = "PhoneBookAdapter";

    /**
     * personsList is copied into mAllPersonsList, but mFilteredData keeps a reference to the
     * caller's list itself.
     */
    public PhoneBookAdapter(Context context, List<Person> personsList, FragmentManager fragmentManager, Fragment fragment) {
        this.mContext = context;
        mAllPersonsList.addAll(personsList);
        mFragmentManager = fragmentManager;
        mFilteredData = personsList;
        mFragment = fragment;
    }

    /**
     * Appends only to the full list, so the new person appears in the rows after the next filter
     * pass or clearFilter().
     */
    public void add(Person person) {
        mAllPersonsList.add(person);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater =
                (LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        View view;
        // Devices below API 21 get a separate lite row layout; both layouts must define the same
        // view ids used by ViewHolder.
        if (Build.VERSION.SDK_INT < 21) {
            view = mInflater.inflate(R.layout.phonebook_list_item_lite, null);
        } else {
            view = mInflater.inflate(R.layout.phonebook_list_item, null);
        }


        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.fioView.setText(mFilteredData.get(position).getName());
        holder.employeeWork.setText(mFilteredData.get(position).getFunction());
        // The click hands the chosen person to CallFragment through its static type and clientInfo
        // fields, set before the transaction is committed, then swaps the container and adds it to
        // the back stack.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new CallFragment();
                ClientInfo childClientInfo = new ClientInfo();
                childClientInfo.setClientName(mFilteredData.get(position).getName());
                childClientInfo.setClientPhoto(mFilteredData.get(position).getPhoto());
                childClientInfo.setClientID(mFilteredData.get(position).getId());
                CallFragment.type = 3;
                CallFragment.clientInfo = childClientInfo;
                mFragmentManager.beginTransaction().replace(R.id.containerView, fragment, "CallFragment").addToBackStack("CallFragment").commit();
                Helper.getSupportActionBar(mFragment.getActivity()).setDisplayHomeAsUpEnabled(true);

            }
        });
    // Holders are recycled, so every branch sets the visibility of both avatar views rather than
    // relying on earlier state.
    UniversalLoader universalLoader = UniversalLoader.getInstance();
    // A cached image under the person's id wins over everything else.
    if (ImageStorage.imageExist(mFilteredData.get(position).getId())) {
        holder.imgAuthorPhotoGenerated.setVisibility(View.GONE);
        holder.avatarView.setVisibility(View.VISIBLE);
        universalLoader.GetImage(mFilteredData.get(position).getId(), holder.avatarView);
    } else if(mFilteredData.get(position).getPhoto().contains("https")) {
        holder.imgAuthorPhotoGenerated.setVisibility(View.GONE);
        holder.avatarView.setVisibility(View.VISIBLE);
        holder.avatarView.setImageResource(R.drawable.avatar);
        String urlFile = mFilteredData.get(position).getPhoto();
        String imageName = mFilteredData.get(position).getId();
        universalLoader.LoadImage(urlFile, holder.avatarView, imageName);

    } else {
        // With neither a cached image nor an https URL, an avatar is generated from the person's
        // name.
        holder.avatarView.setVisibility(View.GONE);
        holder.imgAuthorPhotoGenerated.setImageDrawable(GenerateImageAvatar.GenerateAvatar(mFilteredData.get(position).getName()));
        holder.imgAuthorPhotoGenerated.setVisibility(View.VISIBLE);

    }
    }

    @Override
    public int getItemCount() {
        // The count follows the filtered list, so it shrinks while a filter is active.
        return mFilteredData.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering; replacing the reference and
                // notifying redraws every row.
                mFilteredData = (List<Person>) results.values;
                PhoneBookAdapter.this.notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                List<Person> filteredResults = null;
                // An empty constraint keeps the currently shown list; otherwise the lowercased
                // text is matched against the full list.
                if (constraint.length() == 0) {
                    filteredResults = mFilteredData;
                } else {
                    filteredResults = getFilteredResults(constraint.toString().toLowerCase());
                }

                FilterResults results = new FilterResults();
                results.values = filteredResults;

                return results;
            }
        };
    }

    /**
     * Substring match on lowercased names, so "pet" matches a name containing "Pet" or "PET"
     * anywhere.
     */
    private List<Person> getFilteredResults(String constraint) {
        List<Person> results = new ArrayList<>();

        for (Person item : mAllPersonsList) {
            if (item.getName().toLowerCase().contains(constraint)) {
                results.add(item);
            }
        }
        return results;
    }

    /**
     * Refills, in place, whichever list mFilteredData currently references, with every person from
     * the full list, including ones added through add().
     */
    public void clearFilter() {
        this.mFilteredData.clear();
        this.mFilteredData.addAll(mAllPersonsList);
        this.notifyDataSetChanged();
    }

    /**
     * Same in-place refill, but from the given list instead of the full list; mAllPersonsList is
     * left unchanged.
     */
    public void clearFilter(List<Person> list) {
        this.mFilteredData.clear();
        this.mFilteredData.addAll(list);
        this.notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once so binding does not search the hierarchy again; ids must exist
     * in both row layouts.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        private TextView fioView;
        private TextView employeeWork;
        private CircleImageView avatarView;
        private ImageView imgAuthorPhotoGenerated;

        public ViewHolder(View itemView) {
            super(itemView);

            fioView = (TextView)itemView.findViewById(R.id.adressbook_first_last_name);
            employeeWork = (TextView)itemView.findViewById(R.id.employee_work);
            avatarView = (CircleImageView) itemView.findViewById(R.id.adressbook_photo);
            imgAuthorPhotoGenerated = (ImageView) itemView.findViewById(R.id.adressbook_photo_photo_generated);
        }
    }
}
