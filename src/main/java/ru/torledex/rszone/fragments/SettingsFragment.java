/*
 * Shows the signed-in employee's profile card above a list of data-screen actions. onCreate reads
 * the employee's responsibleManager text from the local database into the static EmployeeFunctions
 * and builds a first item list. onCreateView inflates the layout, attaches a SettingsAdapter to
 * that list, splits EmployeeFunctions into profile lines and picks an avatar source. onResume
 * rebuilds the list with other icons and installs a new adapter, so the entries reflect the
 * current unsent messages and drafts each time the screen resumes. The unsent and draft entries
 * appear only when local storage holds at least one such message, while "About" and "Exit" always
 * appear.
 */
package ru.torledex.rszone.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.ImageStorage;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.components.DividerItemDecoration;
import ru.torledex.rszone.data.GenerateImageAvatar;
import ru.torledex.rszone.data.Message;
import ru.torledex.rszone.data.SettingsItem;
import ru.torledex.rszone.data.UniversalLoader;

public class SettingsFragment extends Fragment {

    RecyclerView _settingsFragment_list_view;
    SettingsAdapter _settingsFragment_Adapter;
    List<SettingsItem> _settingsList;
    /**
     * Static, so it keeps the last value read by any instance. It stays "" until a query returns a
     * row.
     */
    public static String EmployeeFunctions="";

    public CircleImageView avatarView;
    View _view;
    public ImageView imgAuthorPhotoGenerated;
    /**
     * Kept so onResume can hide the item again after the menu has been created.
     */
    MenuItem mMenuSearch;


    /**
     * Returns a new fragment whose arguments bundle is empty.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);


        // Hides the filter and tool items while this fragment is shown. This callback runs because
        // onCreate calls setHasOptionsMenu(true).
        MenuItem item = menu.findItem(R.id.main_menu_filter);

        item.setVisible(false);

       mMenuSearch = menu.findItem(R.id.main_menu_tool);

        mMenuSearch.setVisible(false);


    }

    @Override
    public void onResume() {
        super.onResume();

        try {


            // Sets the title "Данные" ("Data"). A NullPointerException from this chain is logged
            // and the resume continues.
            Helper.getSupportActionBar(getActivity()).setTitle("Данные");


        } catch (NullPointerException ex) {

            Helper.logException(ex);

        }

        // Still null if onCreateOptionsMenu has not run yet.
        if(mMenuSearch != null){
            mMenuSearch.setVisible(false);

        }


        // Rebuilds the list from scratch in the order unsent (2), drafts (4), about (3), exit (1),
        // using mipmap icons instead of the drawables from onCreate.
        _settingsList = new ArrayList<>();

        SettingsItem item2 = new SettingsItem();
        item2.setName("Неотправленные сообщения");

        item2.setPhoto(R.mipmap.ic_sended_new);

        item2.setId("2");
        item2.setdescription("Сообщения готовые к отправке");
        // The plain and ITN not-sent lists are merged only to count them. For example, 0 plain and
        // 2 ITN messages give a size of 2, so the entry is shown.
        List<Message> waitList = LocalStorage.getNotSentList();
        List<Message> waitListITN = LocalStorage.getNotSentListITN();
        List<Message> allMessageList = new ArrayList<>();
        allMessageList.addAll(waitList);
        allMessageList.addAll(waitListITN);
        if(allMessageList.size()>0)  _settingsList.add(item2);

        SettingsItem item4 = new SettingsItem();
        item4.setName("Черновики");
        item4.setPhoto(R.mipmap.ic_drafts_new);
        item4.setId("4");
        item4.setdescription("Черновики сообщений");

        // The same rule applies to drafts: the entry appears when the two draft lists hold at
        // least one message between them.
        List<Message> draftList = LocalStorage.getDraftList();
        List<Message> draftListITN = LocalStorage.getDraftListITN();
        List<Message> allDraftMessageList = new ArrayList<>();
        allDraftMessageList.addAll(draftList);
        allDraftMessageList.addAll(draftListITN);
        if(allDraftMessageList.size()>0) _settingsList.add(item4);


        SettingsItem item3 = new SettingsItem();
        item3.setName("О программе");
        item3.setPhoto(R.mipmap.ic_info_new);
        item3.setId("3");

        // The version text is fixed here as "4.1", so it shows "Версия программы: 4.1".
        String versionName = "4" + "." + "1";

        item3.setdescription("Версия программы: " + versionName );

        _settingsList.add(item3);

        SettingsItem item = new SettingsItem();
        item.setName("Выход");
        item.setPhoto(R.mipmap.ic_exit_new);

        item.setId("1");
        item.setdescription("Выход из программы");
        _settingsList.add(item);
        // The new adapter replaces the one set in onCreateView. If anything here throws, the
        // exception is logged and the list keeps its previous adapter.
        try {
            _settingsFragment_Adapter = new SettingsAdapter(RunningParams.getMainContext(), _settingsList,getActivity().getSupportFragmentManager(),this);
            _settingsFragment_list_view.setAdapter(_settingsFragment_Adapter);
        }
        catch (Exception ex){
            Helper.logException(ex);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {


            Helper.getSupportActionBar(getActivity()).setTitle("Данные");


        } catch (NullPointerException ex) {

            Helper.logException(ex);

        }

        Cursor c = null;
        try {

            // Needed for onCreateOptionsMenu to be called, which hides the filter and tool items.
            setHasOptionsMenu(true);



            // A parameterised query by the current employee id. If several rows match, the loop
            // leaves the last row's value. With no rows, EmployeeFunctions keeps whatever it held
            // before. The cursor is closed in finally even when the query throws.
            c = MainActivity.DataBase.rawQuery("SELECT responsibleManager FROM employees WHERE contactID = ?", new String[]{String.valueOf(RunningParams.IDSotr)});
            if (c.getCount() > 0) {
                while (c.moveToNext()) {

                    EmployeeFunctions = c.getString(0);

                }
            }


        } catch (Exception ex) {
            Helper.logException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The initial list uses drawable icons and follows the same visibility rules as onResume.
        // onCreateView's adapter shows it until onResume swaps in the rebuilt list.
        _settingsList = new ArrayList<>();

        SettingsItem item2 = new SettingsItem();
        item2.setName("Неотправленные сообщения");

        item2.setPhoto(R.drawable.sended);

        item2.setId("2");
        item2.setdescription("Сообщения готовые к отправке");

        List<Message> waitList = LocalStorage.getNotSentList();
        List<Message> waitListITN = LocalStorage.getNotSentListITN();
        List<Message> allMessageList = new ArrayList<>();
        allMessageList.addAll(waitList);
        allMessageList.addAll(waitListITN);
        if(allMessageList.size()>0)  _settingsList.add(item2);

        SettingsItem item4 = new SettingsItem();
        item4.setName("Черновики");
        item4.setPhoto(R.drawable.drafts);
        item4.setId("4");
        item4.setdescription("Черновики сообщений");

        List<Message> draftList = LocalStorage.getDraftList();
        List<Message> draftListITN = LocalStorage.getDraftListITN();
        List<Message> allDraftMessageList = new ArrayList<>();
        allDraftMessageList.addAll(draftList);
        allDraftMessageList.addAll(draftListITN);
        if(allDraftMessageList.size()>0) _settingsList.add(item4);


        SettingsItem item3 = new SettingsItem();
        item3.setName("О программе");
        item3.setPhoto(R.drawable.info);
        item3.setId("3");

        String versionName = "4" + "." + "1";

        item3.setdescription("Версия программы: " + versionName );

        _settingsList.add(item3);

        SettingsItem item = new SettingsItem();
        item.setName("Выход");
        item.setPhoto(R.drawable.exit);

        item.setId("1");
        item.setdescription("Выход из программы");
        _settingsList.add(item);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        _view = inflater.inflate(R.layout.fragment_settings, container, false);



        // получаем соответствующий виджет из разметки
        _settingsFragment_list_view = (RecyclerView) _view.findViewById(R.id.fragment_settings_list_view);

        // Создаем layout-менеджер
        LinearLayoutManager layoutManagerMesages;
        // A vertical linear layout with a divider drawn between rows.
        layoutManagerMesages = new LinearLayoutManager(getContext());
        _settingsFragment_list_view.setLayoutManager(layoutManagerMesages);
        _settingsFragment_list_view.addItemDecoration(new DividerItemDecoration(RunningParams.getMainContext(),LinearLayoutManager.VERTICAL));
        // Создаем Адаптер
        _settingsFragment_Adapter = new SettingsAdapter(RunningParams.getMainContext(), _settingsList,getActivity().getSupportFragmentManager(),this);

        // Устанавливаем для списка созданный адаптер
        _settingsFragment_list_view.setAdapter(_settingsFragment_Adapter);

        TextView textName = (TextView) _view.findViewById(R.id.fragment_settings_info_name);
        TextView textCompany = (TextView) _view.findViewById(R.id.fragment_settings_info_company);
        TextView textDepartment = (TextView) _view.findViewById(R.id.fragment_settings_info_department);
        TextView textGroup = (TextView) _view.findViewById(R.id.fragment_settings_info_group);
        TextView textPosition = (TextView) _view.findViewById(R.id.fragment_settings_info_position);
        avatarView = (CircleImageView) _view.findViewById(R.id.fragment_settings_photo);
        imgAuthorPhotoGenerated = (ImageView) _view.findViewById(R.id.fragment_settings_photo_photo_generated);
        textName.setText(RunningParams.FIO);
        // The text is split on commas into up to four labelled lines. For example, "A,B" gives
        // length 2, so the company line becomes "БЮ: A" and the department line "ЦФО: B", while
        // group and position keep their layout text. Splitting "" yields one empty part, so the
        // company line still shows "БЮ: ". Parts after the fourth are ignored.
        String[] splitEmployeeFunctions = EmployeeFunctions.split(",");
        if (splitEmployeeFunctions.length > 0) {
            textCompany.setText("БЮ: " + splitEmployeeFunctions[0]);
            if (splitEmployeeFunctions.length > 1) {
                textDepartment.setText("ЦФО: " + splitEmployeeFunctions[1]);
                if (splitEmployeeFunctions.length > 2) {
                    textGroup.setText("Отдел: " + splitEmployeeFunctions[2]);
                    if (splitEmployeeFunctions.length > 3) {
                        textPosition.setText("Должность: " + splitEmployeeFunctions[3]);
                    }
                }
            }
        }


        // Avatar priority: first a stored image named IDSotr plus "HD"; otherwise a download when
        // Foto contains "https", passing that same name. If neither applies, an avatar is
        // generated from FIO. Each branch sets both views, so exactly one of the circle view and
        // the generated image is visible.
        UniversalLoader universalLoader = UniversalLoader.getInstance();
        if (ImageStorage.imageExist(RunningParams.IDSotr + "HD")) {
            imgAuthorPhotoGenerated.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
            universalLoader.GetImage( RunningParams.IDSotr + "HD", avatarView);
        } else if (RunningParams.Foto.contains("https")) {
            imgAuthorPhotoGenerated.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);

            String urlFile = RunningParams.Foto;
            String imageName = RunningParams.IDSotr + "HD";

            universalLoader.LoadImageAvatarHD( urlFile, avatarView, imageName);

        } else {

            avatarView.setVisibility(View.GONE);

            imgAuthorPhotoGenerated.setImageDrawable(GenerateImageAvatar.GenerateAvatar(RunningParams.FIO));
            imgAuthorPhotoGenerated.setVisibility(View.VISIBLE);
        }



        return _view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
