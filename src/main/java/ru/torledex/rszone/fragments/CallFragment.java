/*
 * Shows one contact's card and lets the user ask the server to ring them on that contact's mobile
 * or work phone, or open that contact's records. The static clientInfo must be set before the
 * fragment is created, because onCreateView reads it at once. It fills a list header with the
 * avatar and the contact's name, plus up to four comma-separated fields read from the local
 * employees table. Each call row first asks for confirmation, then runs call(), which sends the
 * request in a background task. The isCalling flag blocks new requests until that task finishes.
 */
package ru.torledex.rszone.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.ImageStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.adapters.MenuArrayAdapter;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.GenerateImageAvatar;
import ru.torledex.rszone.data.UniversalLoader;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class CallFragment extends Fragment
{
    public String TAG = "CallFragment";

    /**
     * Static and shared by every instance; it must be set before this fragment's view is built, or
     * onCreateView fails when it dereferences it.
     */
    public static ClientInfo clientInfo;

    /**
     * Passed unchanged as the contact type of every call request sent from this screen.
     */
    public static int type = 3;
    /**
     * Set on the UI thread when a call request starts and cleared on the UI thread after it;
     * while true, taps on the call rows are ignored, so a second request cannot start.
     */
    public boolean isCalling = false;

    CircleImageView imageAvatar;
    ImageView imgAuthorPhotoGenerated;

    /**
     * One icon per entry of R.array.menu_call, by index: two phone icons for the two call rows,
     * then the record icon for the third row.
     */
    int[] arrayMenuIcons = {R.mipmap.ic_phone_new, R.mipmap.ic_phone_new, R.mipmap.ic_phone_record_new};
    /**
     * Holds the last responsibleManager value found for the contact, or stays empty when no row
     * matches.
     */
    private String _employeeFunc = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.call));
    }

    /**
     * Picks one of three avatar sources, in order. First it uses a cached image stored under the
     * key "<clientID>HD". Next, if the photo string contains "https", it loads it from the network
     * and caches it under that same key. Otherwise it shows an avatar generated from the client
     * name. In every branch one of the two image views is visible and the other is hidden.
     */
    public void setAvatar(){
        if (ImageStorage.imageExist(clientInfo.getClientID() + "HD")){
            imgAuthorPhotoGenerated.setVisibility(View.GONE);
            imageAvatar.setVisibility(View.VISIBLE);

            UniversalLoader universalLoader = UniversalLoader.getInstance();
            universalLoader.GetImage(clientInfo.getClientID() + "HD", imageAvatar);
        }
        else {
            if (clientInfo.getClientPhoto().contains("https")) {
                imgAuthorPhotoGenerated.setVisibility(View.GONE);
                imageAvatar.setVisibility(View.VISIBLE);

                UniversalLoader universalLoader = UniversalLoader.getInstance();
                universalLoader.LoadImageAvatarHD(clientInfo.getClientPhoto(), imageAvatar, clientInfo.getClientID() + "HD");
            }
            else {
                imageAvatar.setVisibility(View.GONE);
                imgAuthorPhotoGenerated.setImageDrawable(
                        GenerateImageAvatar.GenerateAvatar(clientInfo.getClientName())
                );
                imgAuthorPhotoGenerated.setVisibility(View.VISIBLE);
            }
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.call_fragment, container, false);
        Log.e(TAG, "onCreateView " + (getActivity() == null));
        ListView listView = (ListView) view.findViewById(R.id.call_listView);

        View lvHeader = inflater.inflate(R.layout.client_list_header, null);

        // Adding the header shifts the adapter rows by one: position 0 is this header, so
        // positions 1, 2 and 3 in onItemClick are the first, second and third menu entries.
        listView.addHeaderView(lvHeader);

        imgAuthorPhotoGenerated = (ImageView) view.findViewById(R.id.client_list_header_photo_photo_generated);
        imageAvatar = (CircleImageView) lvHeader.findViewById(R.id.client_list_header_photo);
        setAvatar();

        Cursor c = MainActivity.DataBase.rawQuery(
                "SELECT responsibleManager FROM employees WHERE contactID = ?",
                new String[]{String.valueOf(clientInfo.getClientID())});
        // If several rows match, the loop keeps only the last one's value.
        if(c.getCount() > 0){
            while (c.moveToNext()){
                _employeeFunc = c.getString(0);
            }
        }
        c.close();

        TextView infoName = (TextView) lvHeader.findViewById(R.id.client_list_header_info_name);
        TextView infoCompany = (TextView) lvHeader.findViewById(R.id.client_list_header_info_company);
        TextView infoDepartment = (TextView) lvHeader.findViewById(R.id.client_list_header_info_department);
        TextView infoGroup = (TextView) lvHeader.findViewById(R.id.client_list_header_info_group);
        TextView infoPosition = (TextView) lvHeader.findViewById(R.id.client_list_header_info_position);

        infoName.setText(clientInfo.getClientName());

        // String.split never returns an empty array, so the first field is always set; an empty
        // source string gives [""] and a label with nothing after it. Example: "A,B" sets only the
        // company and department lines, while "A,B,C,D" fills all four.
        final String[] splitEmployeeFunctions = _employeeFunc.split(",");
        if(splitEmployeeFunctions.length > 0){
            infoCompany.setText("БЮ: " +splitEmployeeFunctions[0]);
            if (splitEmployeeFunctions.length > 1){
                infoDepartment.setText("ЦФО: " +splitEmployeeFunctions[1]);
                if (splitEmployeeFunctions.length > 2){
                    infoGroup.setText("Отдел: " +splitEmployeeFunctions[2]);
                    if (splitEmployeeFunctions.length > 3){
                        infoPosition.setText("Должность: " +splitEmployeeFunctions[3]);
                    }
                }
            }
        }

        MenuArrayAdapter adapter = new MenuArrayAdapter(RunningParams.getMainContext(),
                getActivity().getResources().getStringArray(R.array.menu_call), arrayMenuIcons);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Every row needs a connection, including the records row, so the check
                        // comes before the switch.
                        if (HttpHelper.isOnline()){
                            Log.e(TAG, "onItemClick "+position);
                            // The transaction is begun for every click but committed only in case
                            // 3; the call cases leave it unused.
                            FragmentTransaction transaction =
                                    getActivity().getSupportFragmentManager().beginTransaction();

                            switch (position){
                                case 1:
                                    // Checked before the dialog is built, so no confirmation
                                    // appears while an earlier request is still running.
                                    if (!isCalling) {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GWDDialogTheme);
                                        builder.setTitle("Подтверждение вызова");
                                        builder.setMessage("Вы действительно хотите позвонить на мобильный телефон?");
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Requests for the user's own ID are refused here
                                                // rather than sent to the server.
                                                if (!clientInfo.getClientID().equals(RunningParams.IDSotr)) {
                                                    call(clientInfo.getClientID(), type, "mob");
                                                    // This toast appears right after call() starts the
                                                    // background task, before the server has answered; a
                                                    // later failure shows a second toast from call().
                                                    Toast.makeText(getActivity(), "Запрос отправлен. Ожидайте входящий звонок на ваш мобильный телефон", Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(getActivity(), "Вы не можете позвонить самому себе", Toast.LENGTH_LONG).show();

                                                }
                                            }
                                        });


                                        builder.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });

                                        builder.show();
                                    }
                                    break;

                                case 2:
                                    if (!isCalling) {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GWDDialogTheme);
                                        builder.setTitle("Подтверждение вызова");
                                        builder.setMessage("Вы действительно хотите позвонить на рабочий телефон?");
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (!clientInfo.getClientID().equals(RunningParams.IDSotr)) {
                                                    call(clientInfo.getClientID(), type, "work");
                                                    Toast.makeText(getActivity(), "Запрос отправлен. Ожидайте входящий звонок на ваш мобильный телефон", Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(getActivity(), "Вы не можете позвонить самому себе", Toast.LENGTH_LONG).show();

                                                }
                                            }
                                        });
                                        builder.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });

                                        builder.show();
                                    }
                                    break;

                                // Opens the records screen for this contact and adds it to the
                                // back stack, so Back returns to this card.
                                case 3:
                                    Fragment fragment = new ClientRecordsFragment();
                                    ((ClientRecordsFragment)fragment).abonentID = clientInfo.getClientID();
                                    ((ClientRecordsFragment)fragment).contactType = 3;
                                    transaction.replace(R.id.containerView, fragment, "ClientRecordsFragment").addToBackStack("ClientRecordsFragment").commit();
                                    break;
                            }
                        }
                        else {
                            Toast.makeText(RunningParams.getMainContext(), "Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        return view;
    }

    /**
     * Sends the call request off the UI thread; the server then rings the user's own mobile. A
     * failure is logged and reported with a toast.
     */
    public void call(String clientID, int contactType, String contactPhoneType) {
        // Set before the task starts, so taps that arrive while the request runs are ignored. It
        // is cleared only in doOnPostExecute, on both success and failure.
        isCalling = true;
        // The anonymous task captures clientID, contactType and contactPhoneType, so these
        // parameters must stay effectively final.
        new SimpleAsyncTask(getContext(), false) {
            String resultMessage;
            boolean failed = false;

            @Override
            protected void asyncWork() {
                try {
                    // On an exception, resultMessage stays null and only the failed flag reports
                    // the problem.
                    resultMessage = ContentProvider.requestCall(clientID, contactPhoneType, contactType);
                } catch (Exception e) {
                    failed = true;
                    Helper.logException(e);
                }
            }

            @Override
            protected void doOnPostExecute() {
                isCalling = false;
                if (failed) Toast.makeText(RunningParams.getMainContext(), "Не удалось отправить запрос на звонок. Повторите попытку позже.", Toast.LENGTH_LONG).show();
                // The server's reply is searched for a fixed phrase. When the phrase is found, a
                // specific toast points the user to support; any other reply is ignored.
                if (resultMessage != null && resultMessage.contains("Не задан сервер сервиса звонков")) {
                    Toast.makeText(RunningParams.getMainContext(), "Не задан сервер сервиса звонков. Сообщите данную информацию в службу технической поддержки", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater)
    {

        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null for an item the menu lacks, and the resulting exception is
        // swallowed. If an earlier item is missing, the items after it stay visible.
        try {
            menu.findItem(R.id.main_menu_tool).setVisible(false);
            menu.findItem(R.id.main_menu_filter).setVisible(false);
            menu.findItem(R.id.main_menu_search).setVisible(false);
        } catch (Exception ignored) {}

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean return_value;
        switch (item.getItemId())
        {
            // The toolbar's Up arrow acts like the Back button; every other item goes to the
            // default handling.
            case android.R.id.home:
                getActivity().onBackPressed();
                return_value = true;
                break;
            default:
                return_value = super.onOptionsItemSelected(item);
        }
        return return_value;
    }

}
