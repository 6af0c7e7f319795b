/*
 * Lets the user assign a brigadir to the task held in the static taskiD, and add new brigadirs.
 * Tapping the brigadir button fetches the list from a web service in a SimpleAsyncTask and opens a
 * picker. A choice fills mBrigadir, the button label and the phone field. checkSend enables
 * sending only when the label is no longer the placeholder and the phone mask is full. Sending
 * asks for confirmation and posts the assignment. On an "OK" answer it removes the Firebase node
 * ClientInfo/clientID/Lenta/LentaDateBrig, then returns to the previous screen, so the static
 * fields must be set before the fragment is shown.
 */
package ru.torledex.rszone.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.redmadrobot.inputmask.MaskedTextChangedListener;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.XMLCreationAK;
import ru.torledex.rszone.XMLParser;
import ru.torledex.rszone.components.ListSelectDialog;
import ru.torledex.rszone.data.Brigadir;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.Stage;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class SetBrigadirFragment extends Fragment {
    private Button buttonSetBrigadir;
    private Button buttonSend;
    public String TAG = "SetBrigadirFragment";
    TextView txtClient;
    TextView txtStage;
    TextView txtContract;
    Stage stage;
    /**
     * Stays null until a brigadir is picked from the list. While it is null, sendClick does
     * nothing; once set, its ID goes into the assignment request.
     */
    private Brigadir mBrigadir = null;
    private EditText phoneEditText;
    private RelativeLayout mCallLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Reads the static taskiD, which holds whatever the caller last assigned.
        Log.e(TAG,"taskID " + taskiD);
        Helper.getSupportActionBar(getActivity()).setTitle("Назначить бригадира");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This callback runs only because onCreate called setHasOptionsMenu(true).
        menu.findItem(R.id.main_menu_tool).setVisible(false);
        menu.findItem(R.id.main_menu_filter).setVisible(false);
    }

    @Override
    public void onResume() {
        Log.e(TAG,"onResume ");
        super.onResume();
        Helper.getSupportActionBar(getActivity()).setTitle("Назначить бригадира");

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = layoutInflater.inflate(R.layout.activity_set_brigadir, container, false);
        txtClient = (TextView) layout.findViewById(R.id.set_brigadir_client);
        // The client name comes from the shared RunningParams state, not from fragment arguments.
        txtClient.setText(RunningParams.clientName);

        txtStage = (TextView) layout.findViewById(R.id.set_brigadir_stage);
        txtContract = (TextView) layout.findViewById(R.id.set_brigadir_contract);
        mCallLayout =  (RelativeLayout)layout.findViewById(R.id.activity_set_brigadir_call_layout);

        // The stage and contract rows are hidden on every creation of the view.
        txtStage.setVisibility(RelativeLayout.GONE);
        txtContract.setVisibility(RelativeLayout.GONE);
        buttonSetBrigadir = (Button) layout.findViewById(R.id.set_brigadir_name);
        buttonSetBrigadir.setOnClickListener(setBrigadirClick);
        buttonSetBrigadir.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable str) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });


        // Opens CallFragment with a fixed ClientInfo. The static CallFragment.clientInfo is
        // assigned before the transaction is committed. The back stack entry lets Back return to
        // this screen.
        mCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Fragment nextFragment = new CallFragment();
                final ClientInfo anClientInfo = new ClientInfo();

                anClientInfo.setClientID("ce964647-badf-11e6-80f0-005056bc9ca9");
                anClientInfo.setClientName("Иванова Анна Петровна");
                CallFragment.clientInfo = anClientInfo;
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.containerView, nextFragment, "CallFragment")
                        .addToBackStack("CallFragment").commit();
            }
        });

        phoneEditText = (EditText) layout.findViewById(R.id.set_brigadir_phone);
        // With this mask, a fully entered number reads "+7 (000) 000 00 00", which is 18
        // characters, the length checkSend tests for. Every change re-runs checkSend, including
        // the change caused by filling the phone after a pick.
        MaskedTextChangedListener mPhoneListener = new MaskedTextChangedListener("+7 ([000]) [000] [00] [00]",
                true,
                phoneEditText,
                null,
                new MaskedTextChangedListener.ValueListener() {
                    @Override
                    public void onTextChanged(boolean maskFilled, @NonNull String extractedValue) {

                        checkSend();
                    }
                });

        // The same listener is registered as both text watcher and focus listener, and its
        // placeholder becomes the hint.
        phoneEditText.addTextChangedListener(mPhoneListener);
        phoneEditText.setOnFocusChangeListener(mPhoneListener);
        phoneEditText.setHint(mPhoneListener.placeholder());


        buttonSend  = (Button) layout.findViewById(R.id.set_brigadir_btn_send);
        buttonSend.setOnClickListener(sendClick);

        Button buttonNew  = (Button) layout.findViewById(R.id.set_brigadir_btn_new);
        buttonNew.setOnClickListener(newClick);

        return layout;
    }

    /**
     * Send is enabled only when the phone text has at least 18 characters (a filled mask) and the
     * brigadir button's text is not equal to "Бригадир". For example, after a pick whose phone
     * fills the mask, the button turns green; deleting one digit drops the length to 17 and it
     * turns grey and disabled.
     */
    private void checkSend(){
        // setBackground exists from API 16 (Jelly Bean); older versions use setBackgroundDrawable.
        // Both branches apply the same rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Jelly Bean and above
            if (phoneEditText.getText().length() >= 18 && !buttonSetBrigadir.getText().equals("Бригадир")){
                buttonSend.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_green));
                buttonSend.setEnabled(true);
            } else {
                buttonSend.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_grey));
                buttonSend.setEnabled(false);
            }
        } else{
            // before Jelly Bean
            if (phoneEditText.getText().length() >= 18 && !buttonSetBrigadir.getText().equals("Бригадир")){
                buttonSend.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_green));
                buttonSend.setEnabled(true);
            } else {
                buttonSend.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_grey));
                buttonSend.setEnabled(false);
            }
        }

    }

    /**
     * Applies checkSend's rule to the add-brigadir dialog, with a non-empty name in place of a
     * chosen brigadir. It works on the views passed in, not on this fragment's fields.
     */
    private void checkCreate(EditText nameEdit, EditText phoneEdit, Button createButton){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Jelly Bean and above
            if (phoneEdit.getText().length() >= 18 && nameEdit.getText().length() != 0) {
                createButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_green));
                createButton.setEnabled(true);
            } else {
                createButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_grey));
                createButton.setEnabled(false);
            }
        } else{
            // before Jelly Bean
            if (phoneEdit.getText().length() >= 18 && nameEdit.getText().length() != 0){
                createButton.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_green));
                createButton.setEnabled(true);
            } else {
                createButton.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_grey));
                createButton.setEnabled(false);
            }
        }

    }

    /**
     * The list is fetched again on every tap.
     */
    private final View.OnClickListener setBrigadirClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new SimpleAsyncTask(SetBrigadirFragment.this.getContext(), true){
                final List<Brigadir> brigadirs = new ArrayList<>();
                @Override protected void doOnPreExecute(){}
                // Any failure in building, sending or parsing is logged before addAll runs, which
                // leaves brigadirs empty, so the picker then opens with no entries.
                @Override protected void asyncWork(){
                    try{
                        final XMLCreationAK xml = new XMLCreationAK();
                        final String requestString = xml.createGetBrigadirListRequest();
                        Log.e(TAG, "request \n " + requestString);
                        final String responseString = HttpHelper.sendRequest("https://services.example/rst_upp_services/ws/archiveclientnew", requestString);
                        Log.e(TAG, "response \n " + responseString);

                        brigadirs.addAll(xml.parseGetBrigadirListResponse(responseString));
                    }catch (Exception e){
                        Helper.logException(e);
                    }
                }
                @Override protected void doOnPostExecute(){
                    try {
                        // Each entry is labelled by getName, and the picked position indexes back
                        // into the same brigadirs list.
                        new ListSelectDialog<>(
                                getContext(),
                                brigadirs,
                                new ListSelectDialog.ItemToString<Brigadir>() {
                                    @Override
                                    public String toString(final Brigadir value) {
                                        return value.getName();
                                    }},
                                new ListSelectDialog.OnItemSelect() {
                                    @Override
                                    public void itemSelect(final int position) {
                                        mBrigadir = brigadirs.get(position);
                                        buttonSetBrigadir.setText(mBrigadir.getName());
                                        // Setting the phone also fires the mask listener and
                                        // therefore checkSend. The label is set first, so that
                                        // check already sees the chosen name.
                                        phoneEditText.setText(mBrigadir.getPhone());
                                        buttonSetBrigadir.setTextColor(ContextCompat.getColor(getActivity(), R.color.text));
                                        checkSend();
                                    }}).show();
                    }catch (Exception e){
                        Log.e(TAG,"e " + e);
                    }
                }
            }.execute();
        }
    };

    private final View.OnClickListener sendClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // When offline, only a toast is shown; when online with no brigadir chosen, nothing
            // happens.
            if (HttpHelper.isOnline()) {
                if (mBrigadir != null) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(SetBrigadirFragment.this.getActivity(),R.style.GWDDialogTheme);
                    alert.setTitle(R.string.confirm_sending);
                    alert.setMessage(R.string.this_activity_irretrievably);
                    alert.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            new SimpleAsyncTask(SetBrigadirFragment.this.getContext(), true){
                                String answer;
                                @Override protected void doOnPreExecute(){}
                                @Override protected void asyncWork(){
                                    try{
                                        // The phone is sent exactly as displayed, mask characters
                                        // included, not as the extracted digits.
                                        answer = ContentProvider.requestSendSetBrigadir(taskiD, mBrigadir.getID(), phoneEditText.getText().toString());
                                    }catch (Exception e){
                                        Helper.logException(e);
                                    }
                                }
                                @Override protected void doOnPostExecute(){
                                    try{
                                        // Only an answer containing "OK" is success; a null answer throws
                                        // and is logged, and the screen stays open.
                                        if (answer.contains("OK")){
                                            Toast.makeText(RunningParams.getMainContext(),"Операция успешно выполнена. Бригадир назначен",Toast.LENGTH_LONG).show();
                                            DatabaseReference mDatabase;
                                            mDatabase = FirebaseDatabase.getInstance().getReference("ClientInfo").child(clientID).child("Lenta").child(LentaDateBrig);
                                            mDatabase.removeValue();
                                        } else {
                                            Toast.makeText(RunningParams.getMainContext(),answer,Toast.LENGTH_LONG).show();
                                        }
                                        // Runs for both outcomes, so a rejected answer is shown as
                                        // a toast and the screen still closes.
                                        getActivity().onBackPressed();
                                    }catch (Exception e){
                                        Log.e(TAG,"Exception " + e);
                                    }
                                }
                            }.execute();

                        }
                    });
                    alert.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.network_offline,Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * The caller sets these before showing the fragment. taskiD goes into the assignment request;
     * clientID and LentaDateBrig locate the Firebase node removed after success. Being static, the
     * last values set are shared by every instance.
     */
    public static String clientID;
    public static String taskiD;
    public static String LentaDateBrig;

    private final View.OnClickListener newClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final AlertDialog.Builder newBrigadirDialog = new AlertDialog.Builder(getActivity(),R.style.GWDDialogTheme);

            // These are the dialog's own fields. This local phoneEditText shadows the fragment
            // field of the same name, so checkCreate and the add request use the dialog's field.
            final View addBrigadirView = getActivity().getLayoutInflater().inflate(R.layout.add_brigadir, null);
            final EditText brigadirEditText = (EditText)addBrigadirView.findViewById(R.id.add_brigadir_name);
            final EditText phoneEditText = (EditText)addBrigadirView.findViewById(R.id.add_brigadir_phone);
            final Button addButton = (Button)addBrigadirView.findViewById(R.id.add_brigadir_button);

            // Uses the same 18-character mask as the main phone field, and each change re-checks
            // the add button.
            final MaskedTextChangedListener mPhoneListener = new MaskedTextChangedListener("+7 ([000]) [000] [00] [00]",
                    true,
                    phoneEditText,
                    null,
                    new MaskedTextChangedListener.ValueListener() {
                        @Override
                        public void onTextChanged(boolean maskFilled, @NonNull String extractedValue) {
                            checkCreate(brigadirEditText,phoneEditText, addButton);
                        }
                    });

            phoneEditText.addTextChangedListener(mPhoneListener);
            phoneEditText.setOnFocusChangeListener(mPhoneListener);
            phoneEditText.setHint(mPhoneListener.placeholder());

            // Name changes re-check as well, so the add button follows both fields.
            brigadirEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable str) {
                    checkCreate(brigadirEditText,phoneEditText, addButton);

                }
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When offline, a toast is shown and nothing is sent.
                    if(HttpHelper.isOnline()) {
                        new SimpleAsyncTask(getContext(), true){
                            String request;
                            String name;
                            String id;
                            boolean success = false;
                            @Override protected void doOnPreExecute(){}
                            @Override protected void asyncWork(){
                                try{
                                    name = brigadirEditText.getText().toString();
                                    // The phone is sent in its masked form here too.
                                    request = ContentProvider.requestAddNewBrigadir(brigadirEditText.getText().toString(),
                                            phoneEditText.getText().toString());
                                    Log.e(TAG,"requestAddNewBrigadir " + request);
                                    id = XMLParser.parseReturn(request);
                                    Log.e(TAG,"id " + id);
                                    // Success means the raw response carries no Error element; an
                                    // exception before this leaves it false. The parsed id and
                                    // name are logged and not used.
                                    success = !request.contains("Error");

                                }catch(Exception e){
                                    Helper.logException(e);
                                }
                            }
                            @Override protected void doOnPostExecute(){
                                try{
                                    if(!success){
                                        Toast.makeText(getActivity(), R.string.database_inaccessible,Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(getActivity(), R.string.brigadir_added,Toast.LENGTH_SHORT).show();
                                    }
                                }catch (Exception e){
                                    Log.e(TAG,"Exception " + e);
                                }
                            }
                        }.execute();
                    } else {
                        Toast.makeText(getActivity(), R.string.network_offline,Toast.LENGTH_SHORT).show();
                    }
                }
            });
            newBrigadirDialog.setView(addBrigadirView);
            newBrigadirDialog.setCancelable(true);
            newBrigadirDialog.show();

        }
    };

    /**
     * Home acts as Back and returns to the previous back stack entry.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
