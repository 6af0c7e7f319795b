/*
 * Shows settings entries as rows in a RecyclerView and acts on a tapped row by its item id: "1"
 * opens a logout confirmation, "2" and "4" swap the activity's container for the
 * undelivered-message or draft screen, and any other id does nothing. The item list, fragment
 * manager and hosting fragment come from the constructor. The fragment supplies the activity used
 * for the dialog, the action bar and the restart after logout.
 */
package ru.torledex.rszone.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.GlobalParams;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.AuthorizationActivity;
import ru.torledex.rszone.data.SettingsItem;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {


    /**
     * Held by reference, so add() changes the same list object the caller passed in.
     */
    private List<SettingsItem> mItemslist;//лист элементов
    String TAG = "SettingsAdapter";
    private Context mContext;
    private FragmentManager mFragmentManager;
    private Fragment mFragment;

    public SettingsAdapter(Context context, List<SettingsItem> personsList,FragmentManager fragmentManager,Fragment settingsFragment){
        this.mContext=context;
        this.mItemslist=personsList;
        mFragmentManager=fragmentManager;
        mFragment = settingsFragment;
    }

    /**
     * Appends at the end and redraws every row; no per-item change is reported.
     */
    public void add(SettingsItem item){
        mItemslist.add(item);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {//возвращаем биндер с inflate фрагмента item
        View itemView =((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.fragment_settings_item,null);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,final int position) {
        holder.mName.setText(mItemslist.get(position).getName());//заполняем холдер
        holder.mDescription.setText(mItemslist.get(position).getdescription());
        holder.mPhoto.setImageResource(mItemslist.get(position).getPhoto());

        // Matches the displayed name, so only the "About" row ("О программе", id "3", which the
        // click switch does not handle) hides its arrow. Rows are recycled, so the else branch
        // must restore the arrow for every other item. INVISIBLE keeps the arrow's space in the
        // layout.
        if(holder.mName.getText().equals("О программе")){
            holder.mArrow.setVisibility(View.INVISIBLE);
        }
        else holder.mArrow.setVisibility(View.VISIBLE);


        

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the item at the position captured when the row was bound; ids are the
                // strings SettingsFragment assigns.
                switch (mItemslist.get(position).getId()) {
                    case "1":

                        confirmDialog(mContext);

                        break;
                    case "2":
                        createUndeliveredFragment();

                        break;
                    case "4":

                        showDrafts();
                        break;
                }
            }
        });
    }
    @Override
    public int getItemCount() {
        return mItemslist.size();

    }
    /**
     * Looks up the four child views once per inflated row, so binding only sets their content.
     */
    class ViewHolder extends RecyclerView.ViewHolder{//класс ViewHolder внутри адаптера, в кот. получаем из разметки все что нам нужно

        private TextView mName,mDescription;
        private ImageView mPhoto,mArrow;
        public ViewHolder(View itemView) {
            super(itemView);
            mName=(TextView) itemView.findViewById(R.id.fragment_settings_item_name);
            mDescription=(TextView) itemView.findViewById(R.id.fragment_settings_item_description);
            mPhoto=(ImageView)itemView.findViewById(R.id.fragment_settings_item_photo);
            mArrow=(ImageView)itemView.findViewById(R.id.fragment_settings_item_arrow);

        }
    }

    /**
     * Replaces whatever is in containerView and records the step on the back stack under the
     * fragment's name, so Back returns to the settings list. Then it shows the Up arrow in the
     * hosting activity's action bar.
     */
    private void showDrafts(){

        Fragment fragment = new DraftMessageFragment();
        // создаем транзакцию замены
        mFragmentManager.beginTransaction()
                .replace(R.id.containerView,  fragment, "DraftMessageFragment")
                .addToBackStack("DraftMessageFragment")
                .commit();

        Helper.getSupportActionBar(mFragment.getActivity()).setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Same sequence as showDrafts, but for the undelivered-message screen and its own tag.
     */
    private void createUndeliveredFragment(){
        Fragment fragment = new UndeliveredMessageFragment();
        // создаем транзакцию замены
        mFragmentManager.beginTransaction()
                .replace(R.id.containerView,  fragment, "UndeliveredMessageFragment")
                .addToBackStack("UndeliveredMessageFragment")
                .commit();

        Helper.getSupportActionBar(mFragment.getActivity()).setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The dialog is built on the fragment's activity with the GWDDialogTheme style, because an
     * AlertDialog needs an activity window.
     */
    public void confirmDialog(Context context) {


        AlertDialog.Builder adb = new AlertDialog.Builder(mFragment.getActivity(),R.style.GWDDialogTheme);


        adb.setTitle("Подтверждение выхода");
        adb.setMessage("Выйти из программы?");

        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int arg1) {
                // On OK, this logs out and clears stored settings. It then marks
                // RunningParams.exit, opens AuthorizationActivity with CLEAR_TOP and finishes the
                // current activity. If any step throws, the exception is logged and the remaining
                // steps are skipped.
                new SimpleAsyncTask(mContext,false) {
                    protected void asyncWork() {
                        try {
                            ContentProvider.requestLogout();

                            GlobalParams.clearSettings();
                            RunningParams.exit="exit";
                            Intent intent = new Intent(mFragment.getActivity(), AuthorizationActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mFragment.startActivity(intent);
                            mFragment.getActivity().finish();
                        }
                        catch (Exception e) {
                            Helper.logException(e);
                        }
                    }

                    @Override
                    protected void doOnPostExecute() {

                    }
                }.execute();

            }
        });


        // Cancel only lets the dialog close; nothing else changes.
        adb.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int arg1) {
                return;
            }
        });

        adb.show();

    }

}
