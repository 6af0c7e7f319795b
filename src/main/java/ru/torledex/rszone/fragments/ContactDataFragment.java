/*
 * Shows one client's contact card (name, region, two masked phones, an SMS action, address and two
 * masked e-mails) in a list, plus switches for the VIP, super-VIP and fictive flags. The client
 * data lives in the static clientInfo, which background SimpleAsyncTask jobs fill through
 * ContentProvider and after which updateView rebuilds the list adapter. Tapping a phone row asks
 * for confirmation and then requests a call; tapping the SMS row, the resume text or the records
 * text replaces the current fragment, handing data over through static fields of the target
 * fragment. Every list action first checks HttpHelper.isOnline.
 */
package ru.torledex.rszone.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class ContactDataFragment extends Fragment {
    /**
     * Static, so a value loaded earlier is kept when a new instance is created; onCreateView only
     * starts the initial load when it is still null.
     */
    public static ClientInfo clientInfo;
    ListView listView;

    AsyncTask task;
    SwitchCompat switchVIP;
    SwitchCompat switchSuperVIP;
    SwitchCompat switchFictive;
    public String TAG = "ContactDataFragment";
    /**
     * True from the moment call starts a request until that request's post-execute step runs.
     */
    public boolean isCalling = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume ");
        // Set on each resume, so the title is restored when the user comes back to this fragment
        // from the back stack.
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.contact_data));
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides three items of the activity's menu that do not apply to this screen.
        menu.findItem(R.id.main_menu_tool).setVisible(false);
        menu.findItem(R.id.main_menu_filter).setVisible(false);
        menu.findItem(R.id.main_menu_search).setVisible(false);
    }



    String emailChange(String email){
        String res="";
        if (email.length()>1) {
            String address=email.substring( email.indexOf("@")+1, email.length());
            Log.e(TAG, "address "+ address);
            String xxx="";
            for(int i=0; i<address.length(); i++) xxx=xxx+"*";
            res=email.replace(address, xxx);
        }
        return res;
    }

    /**
     * Rebuilds the list in the fixed order the adapter and the click handler rely on: 0 name, 1
     * region, 2 main phone, 3 reserve phone, 4 SMS action, 5 address, 6 e-mail, 7 reserve e-mail.
     * With no clientInfo, only the name row is shown and the switches keep their state.
     */
    void updateView(){
        List<String> listNames = new ArrayList<>();
        listNames.add(RunningParams.clientName);
        if (clientInfo != null){
            listNames.add(clientInfo.getRegion());

            listNames.add(clientInfo.getMainPhone());
            listNames.add(clientInfo.getReservePhone());
            // Position 4 is a fixed action label, not client data; the click handler opens the SMS
            // screen for it.
            listNames.add("Написать sms сообщение клиенту");
            listNames.add(clientInfo.getAddress());
            listNames.add(emailChange(clientInfo.getEmail()));
            listNames.add(emailChange(clientInfo.getReserveEmail()));
            switchVIP.setChecked(clientInfo.isVip());
            switchSuperVIP.setChecked(clientInfo.isSuperVip());
            switchFictive.setChecked(clientInfo.isFictive());
        }


        // A new adapter on each call, so the list always reflects the current clientInfo.
        MessageArrayAdapter arrayAdapter = new MessageArrayAdapter(listNames);
        listView.setAdapter(arrayAdapter);
    }


    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contact_data_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.contact_data_list);
        TextView textRecords =  (TextView) rootView.findViewById(R.id.contact_data_records);
        TextView textResume =  (TextView) rootView.findViewById(R.id.contact_data_resume);
        switchVIP =  (SwitchCompat) rootView.findViewById(R.id.contact_data_vip_switch);
        switchSuperVIP =  (SwitchCompat) rootView.findViewById(R.id.contact_data_super_vip_switch);
        switchFictive =  (SwitchCompat) rootView.findViewById(R.id.contact_data_fictive_switch);
        // First load: fetch through requestGetClientInfo, then refresh from the server only when
        // that gave no client or a client with an empty main phone.
        if (clientInfo == null) {
            task = new SimpleAsyncTask(getContext(), true) {
                @Override
                protected void asyncWork() {
                    try {
                        // An exception is only logged, leaving clientInfo null; doOnPostExecute
                        // then takes the server branch.
                        clientInfo = ContentProvider.requestGetClientInfo(RunningParams.clientID);
                    } catch (Exception e) {
                        Helper.logException(e);
                    }
                }

                @Override
                protected void doOnPreExecute() {
                }

                @Override
                protected void doOnPostExecute() {
                    try {
                        // Runs before the checks, so whatever was loaded (or just the name row) is
                        // shown while any server refresh is pending.
                        updateView();
                        if (clientInfo!=null) {
                            // A non-null client with a main phone already set gets no server
                            // request here.
                            if (clientInfo.getMainPhone().equals("")) new SimpleAsyncTask(getContext(), true) {
                                @Override
                                protected void asyncWork() {
                                    try {
                                        clientInfo = ContentProvider.requestGetClientInfoFromServer(RunningParams.clientID);
                                    } catch (Exception e) {
                                        Helper.logException(e);
                                    }
                                }

                                @Override
                                protected void doOnPostExecute() {
                                    super.doOnPostExecute();
                                    updateView();
                                }
                            }.execute();
                        } else {
                            // clientInfo is still null, so the server is asked directly.
                            new SimpleAsyncTask(getContext(), true) {
                                @Override
                                protected void asyncWork() {
                                    try {
                                        clientInfo = ContentProvider.requestGetClientInfoFromServer(RunningParams.clientID);
                                    } catch (Exception e) {
                                        Helper.logException(e);
                                    }
                                }

                                @Override
                                protected void doOnPostExecute() {
                                    super.doOnPostExecute();
                                    updateView();
                                }
                            }.execute();
                        }
                    } catch (Exception e){
                        Log.e(TAG,  "e "+e);
                    }
                }
            };
            task.execute();
        } else {
            // Data already present is shown at once; only an empty main phone triggers a server
            // refresh.
            updateView();
            if (clientInfo.getMainPhone().equals("")) new SimpleAsyncTask(getContext(), true) {
                @Override
                protected void asyncWork() {
                    try {
                        clientInfo = ContentProvider.requestGetClientInfoFromServer(RunningParams.clientID);
                    } catch (Exception e) {
                        Helper.logException(e);
                    }
                }

                @Override
                protected void doOnPostExecute() {
                    super.doOnPostExecute();
                    updateView();
                }
            }.execute();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Offline taps on any row only show the toast in the else branch.
                if (HttpHelper.isOnline())
                    switch (i) {
                    case 3:
                    // Row 3 never uses the main phone because of the i == 2 test: main "12345678"
                    // on row 2 gives "mob"; a 4-digit main with a 10-digit reserve gives "work";
                    // both at most 5 characters gives null.
                    case 2: {
                        // A short main phone falls back to the reserve phone, a short reserve phone to the SMS item
                        final String phoneType = (i == 2 && clientInfo.getMainPhone().length() > 5) ? "mob"
                                : (clientInfo.getReservePhone().length() > 5 ? "work" : null);
                        if (phoneType != null){
                            // isCalling is set when the call request starts and cleared in its
                            // post-execute step, so a second tap while a request runs shows no
                            // dialog.
                            if (!isCalling) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GWDDialogTheme);
                                builder.setTitle("Подтверждение вызова");
                                builder.setMessage("Вы действительно хотите позвонить клиенту?");
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Always sends contact type 2, the same value passed to
                                        // ClientRecordsFragment below.
                                        call(clientInfo.getClientID(), 2, phoneType);
                                        Toast.makeText(getActivity(), "Запрос отправлен. Ожидайте входящий звонок на ваш мобильный телефон", Toast.LENGTH_LONG).show();
                                    }
                                });
                                builder.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                                builder.show();
                            }
                            // Returning here keeps a call tap from falling through into the SMS
                            // case; only a null phoneType reaches case 4.
                            return;
                        }
                    }
                    case 4:
                        // An empty main phone is taken to mean the client data is incomplete, so
                        // instead of opening the SMS screen it reloads from the server and
                        // redraws.
                        if (clientInfo.getMainPhone().equals("")){
                            Toast.makeText(getActivity(), "Не удалось получить данные. Повторите запрос позже.", Toast.LENGTH_LONG).show();
                            new SimpleAsyncTask(getContext(), false) {
                                @Override
                                protected void asyncWork() {
                                    try {
                                        clientInfo = ContentProvider.requestGetClientInfoFromServer(RunningParams.clientID);
                                    } catch (Exception e) {
                                        Helper.logException(e);
                                    }
                                }

                                @Override
                                protected void doOnPostExecute() {
                                    super.doOnPostExecute();
                                    updateView();
                                }
                            }.execute();

                        } else {
                            Fragment someFragment = new SmsSendFragment();
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            // Added to the back stack so Back returns to this card, where onResume
                            // resets the title.
                            fragmentManager.beginTransaction().replace(R.id.containerView, someFragment, "SmsSendFragment").addToBackStack("SmsSendFragment").commit();
                        }
                        break;
                } else Toast.makeText(RunningParams.getMainContext(),"Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку",  Toast.LENGTH_SHORT).show();
            }
        });

        textResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A resume of 5 characters or fewer is treated as absent.
                if (clientInfo != null && clientInfo.getClientResume().length() > 5) {
                    Fragment someFragment = new ClientResumeFragment();
                    // Passed through a static field, set before the transaction runs.
                    ClientResumeFragment.clientResume = clientInfo.getClientResume();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.containerView, someFragment, "ClientResumeFragment").addToBackStack("ClientResumeFragment").commit();
                } else {
                    Toast.makeText(getActivity(), "Нет резюме", Toast.LENGTH_SHORT).show();
                }
            }
        });

        textRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing opens until client data has loaded.
                if (clientInfo == null) return;
                Fragment someFragment = new ClientRecordsFragment();
                // Both static fields must be set before the commit, since the records fragment
                // reads them instead of arguments.
                ClientRecordsFragment.abonentID= clientInfo.getClientID();
                ClientRecordsFragment.contactType=2;
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.containerView, someFragment, "ClientRecordsFragment").addToBackStack("ClientRecordsFragment").commit();
            }
        });

        return rootView;
    }

    /**
     * Requests a call for the client through ContentProvider.requestCall. The result message is
     * stored but never shown; a failure is logged and reported with a toast.
     */
    public void call(final String clientID, final int contactType, final String phoneType){
        // Set before the task starts, so the check in the click handler blocks a second dialog at
        // once.
        isCalling =true;
        new SimpleAsyncTask(getContext(), false) {
            String resultMessage;
            boolean failed = false;
            @Override
            protected void asyncWork() {
                try {
                    // resultMessage is stored in the task only; nothing reads it after the
                    // request.
                    resultMessage = ContentProvider.requestCall(clientID, phoneType, contactType);

                } catch (Exception e) {
                    // Marks the failure for doOnPostExecute, which runs on the UI thread and can
                    // show the toast.
                    failed = true;
                    Helper.logException(e);
                }
            }

            @Override
            protected void doOnPostExecute() {
                // Cleared whether or not the request succeeded, so a failed call can be retried.
                isCalling=false;
                if (failed) Toast.makeText(RunningParams.getMainContext(), "Не удалось отправить запрос на звонок. Повторите попытку позже.", Toast.LENGTH_LONG).show();
            }
        }.execute();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        // Only the home (up) button is handled here; everything else goes to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                // Up behaves exactly like the Back key, popping the back stack.
                getActivity().onBackPressed();
                break;
            default:
                r = super.onOptionsItemSelected(item);
        }
        return r;
    }



    /**
     * Pairs each value with a title from R.array.contact_data_array at the same index, so that
     * array must have at least as many entries as updateView adds rows.
     */
    public class MessageArrayAdapter extends ArrayAdapter<String> {
        private List<String> list;
        private List<String> titles;

        private Context context;

        public MessageArrayAdapter(List<String> _list) {
            super(getActivity(), R.layout.message_list_item, _list);
            this.context = getActivity();
            this.list = _list;
            String[] titles_arr = context.getResources().getStringArray(R.array.contact_data_array);
            // Arrays.asList gives a fixed-size list backed by the resource array.
            titles = Arrays.asList(titles_arr);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when available and inflates a new one only otherwise.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.message_list_item, null);
            }
            TextView text_title = (TextView) view.findViewById(R.id.message_item_title);
            TextView text_main = (TextView) view.findViewById(R.id.message_item_text);
            ImageView img = (ImageView) view.findViewById(R.id.message_img);
            text_title.setText(titles.get(position));
            text_main.setText(list.get(position));
            // Phone rows show a phone icon and a masked number when longer than 7 characters:
            // "0123456789" becomes "+7(456)*******", using characters 4 to 6. Shorter values are
            // shown unmasked with the icon hidden.
            if (position == 2 || position == 3) {
                img.setImageResource(R.mipmap.ic_phone_new);
                img.setVisibility(View.VISIBLE);
                if (list.get(position).length()>7){
                    Log.e(TAG,  "phone number "+list.get(position));
                    img.setVisibility(View.VISIBLE);
                    text_main.setText("+7("+list.get(position).substring(4, 7)+")*******");
                }else img.setVisibility(View.INVISIBLE);
            } else {
                // The SMS row gets its own icon; all other rows hide it, which also clears an icon
                // left on a recycled view.
                if (position == 4){
                    img.setVisibility(View.VISIBLE);
                    img.setImageResource(R.mipmap.ic_sms_new);
                } else {
                    img.setVisibility(View.INVISIBLE);
                }
            }

            return view;
        }
    }


}
