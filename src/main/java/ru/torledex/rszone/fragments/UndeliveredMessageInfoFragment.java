/*
 * Shows the details of one failed message, taken from UndeliveredMessageAdapter.sUndeliverMessage,
 * and lets the user resend it. onCreateView fills the labels and parses the stored error string.
 * onCreateOptionsMenu turns the toolbar tool item into a refresh button. The two share
 * mErrorMessage and mResendItemMenu, so whichever runs second decides whether resend is visible.
 * Tapping the attachment label opens an image screen, passing the photo paths through a static
 * field, and confirming resend clears the error in the matching stored list, starts the send task
 * for the message's kind and leaves the screen.
 */
package ru.torledex.rszone.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.adapters.UndeliveredMessageAdapter;
import ru.torledex.rszone.data.CheckListMessage;
import ru.torledex.rszone.data.CheckListMessageITN;
import ru.torledex.rszone.data.Message;
import ru.torledex.rszone.data.MessagePhoto;
import ru.torledex.rszone.tasks.AsyncTaskSendMessages;
import ru.torledex.rszone.tasks.AsyncTaskSendMessagesITN;

public class UndeliveredMessageInfoFragment extends Fragment {
    public String TAG = "UndeliveredMessageInfoFragment";
    /**
     * Read once when the fragment is constructed, so the adapter's static field must already hold
     * the chosen message; later changes to that field do not reach this instance.
     */
    private Message mMessage = UndeliveredMessageAdapter.sUndeliverMessage;
    private TextView mAttachFiles, mText, mClient, mContrat, mStage, mType, mErrorMessage;
    private MenuItem mResendItemMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.getSupportActionBar(getActivity()).setTitle("Информация о сообщении");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_undelivered_message_info, container, false);

        mAttachFiles = (TextView)view.findViewById(R.id.undelivered_message_info_files);
        mText = (TextView)view.findViewById(R.id.undelivered_message_info_text);
        mClient = (TextView)view.findViewById(R.id.undelivered_message_info_client);
        mContrat = (TextView)view.findViewById(R.id.undelivered_message_info_contract);
        mStage = (TextView)view.findViewById(R.id.undelivered_message_info_stage);
        mType = (TextView)view.findViewById(R.id.undelivered_message_info_type);
        mErrorMessage = (TextView)view.findViewById(R.id.undelivered_message_text_error_info);

        mClient.setText(mMessage.getClient().getName());
        mType.setText(mMessage.getType().getName());
        mText.setText(mMessage.getText());
        mContrat.setText(mMessage.getContract().getName());
        mStage.setText(mMessage.getStage().getName());
        // Both branches print the label with the photo count; with no photos the count shown is 0.
        if(mMessage.getPhotos().size() > 0)
            mAttachFiles.setText(getString(R.string.attaches_photo) + " ("+ mMessage.getPhotos().size()+")");
        else
            mAttachFiles.setText(getString(R.string.attaches_photo) + " (0)");

        // The error is kept as semicolon-separated parts and only parts 1 and 2 are shown, one per
        // line; for example "x;Timeout;Retry" shows "Timeout" then "Retry". With fewer than three
        // parts or a null error, the view keeps its layout text.
        if (mMessage.getErrorMessage() != null ) {
            String[] splitMessageError = mMessage.getErrorMessage().split(";");
            if (splitMessageError.length > 2 ) {
                mErrorMessage.setText(splitMessageError[1] + "\n" + splitMessageError[2]);
                // The reset value " ; ; " written by confirmResendDialog splits into three
                // single-space parts, so a message already queued again shows an empty error and,
                // below, no resend button.
                if ((splitMessageError[1].equals(" ") && splitMessageError[2].equals(" ") ))
                    mErrorMessage.setText("");
            }
        }

        // The menu item is null if the options menu has not been built yet; in that case
        // onCreateOptionsMenu makes the same check later.
        if (mResendItemMenu != null ) {
            if (!mErrorMessage.getText().equals("")) {
                mResendItemMenu.setVisible(true);
            } else {
                mResendItemMenu.setVisible(false);
            }
        }

        // Paths are joined with "!;!" after every entry, so photos a and b give "a!;!b!;!"; the
        // string is placed in the target fragment's static field before the transaction runs.
        mAttachFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMessage.getPhotos().size() > 0){
                    String paths = "";
                    for (int i = 0; i < mMessage.getPhotos().size(); i++) {
                        paths += mMessage.getPhotos().get(i).getLocalUrl() + "!;!";
                    }
                    Fragment fragment = new UndeliveredMessageImagesFragment();
                    UndeliveredMessageImagesFragment.message = paths;
                    FragmentManager fragmentManagerChat = getActivity().getSupportFragmentManager();
                    // Added to the back stack so Back returns to this info screen.
                    fragmentManagerChat.beginTransaction().replace(R.id.containerView, fragment, "UndeliveredMessageInfoFragment").addToBackStack("UndeliveredMessageInfoFragment").commit();
                }
                else
                    Toast.makeText(getActivity(), "Нет файлов", Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // setVisible returns the item, so the field holds the tool item already hidden; it is
        // reused as the resend button with a refresh icon, and search is hidden for this screen.
        mResendItemMenu = menu.findItem(R.id.main_menu_tool).setVisible(false);
        menu.findItem(R.id.main_menu_tool).setIcon(R.drawable.quantum_ic_refresh_white_24);
        menu.findItem(R.id.main_menu_search).setVisible(false);
        // mErrorMessage is null until onCreateView has run, so visibility is decided here only
        // when the view already exists.
        if (mErrorMessage != null ) {
            if (!mErrorMessage.getText().equals("")) {//открываем кнопку повторной отправки сообщения
                if(mResendItemMenu != null )
                    mResendItemMenu.setVisible(true);
                else
                    mResendItemMenu.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()){
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.main_menu_tool:
                // The dialog is built on the context held by RunningParams rather than on this
                // fragment's activity.
                confirmResendDialog(RunningParams.getMainContext());
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Asks the user before resending. On confirm, the stored copy with the same UUID has its error
     * reset to " ; ; ", a send pass starts, then the screen closes.
     */
    public void confirmResendDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.GWDDialogTheme);
        builder.setTitle("Повторная отправка");
        builder.setMessage("Данное сообщение будет отправлено заново?");

        builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int arg1){
                // The type ID picks the stored list: the UTN visit type uses the ITN check-list
                // store, the SEB and PT visit types share the plain check-list store, and all
                // other types use the general message store.
                if (mMessage.getType().getID().equals("SPECIAL_TYPE_CREATE_VISIT_UTN")) {
                    List<CheckListMessageITN> messagesList = LocalStorage.getCheckListMessagesListITN();
                    // Only the first entry with the same UUID is changed; the whole list is
                    // written back once and the loop stops. With no match nothing is written.
                    for (int i =0; i < messagesList.size(); i++) {
                        if (messagesList.get(i).getUuid().equals(mMessage.getUuid())) {
                            messagesList.get(i).setErrorMessage(" ; ; ");
                            LocalStorage.writeCheckListMessagesListITN(messagesList);
                            break;
                        }
                    }
                } else if (mMessage.getType().getID().equals("SPECIAL_TYPE_CREATE_VISIT_SEB")) {
                    List<CheckListMessage> messagesList = LocalStorage.getCheckListMessagesList();
                    for (int i =0; i < messagesList.size(); i++) {
                        if (messagesList.get(i).getUuid().equals(mMessage.getUuid())) {
                            messagesList.get(i).setErrorMessage(" ; ; ");
                            LocalStorage.writeCheckListMessagesList(messagesList);
                            break;
                        }
                    }
                } else if (mMessage.getType().getID().equals("SPECIAL_TYPE_CREATE_VISIT_PT")) {
                    List<CheckListMessage> messagesList = LocalStorage.getCheckListMessagesList();
                    for (int i =0; i < messagesList.size(); i++) {
                        if (messagesList.get(i).getUuid().equals(mMessage.getUuid())) {
                            messagesList.get(i).setErrorMessage(" ; ; ");
                            LocalStorage.writeCheckListMessagesList(messagesList);
                            break;
                        }
                    }
                } else {
                    List<Message> messagesList = LocalStorage.getMessagesList();
                    for (int i =0; i < messagesList.size(); i++) {
                        if (messagesList.get(i).getUuid().equals(mMessage.getUuid())) {
                            messagesList.get(i).setErrorMessage(" ; ; ");
                            LocalStorage.writeMessagesList(messagesList);
                            break;
                        }
                    }
                }
                // The pass for the message's kind sends it now.
                if (mMessage.getType().getID().equals("SPECIAL_TYPE_CREATE_VISIT_UTN"))
                    AsyncTaskSendMessagesITN.startTask(getContext());
                else
                    AsyncTaskSendMessages.startTask(getContext());
                // Closes this screen right after starting the task, without waiting for the send
                // to finish.
                getActivity().onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.negative,new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int arg1){
            }
        });
        // No dialog is shown on an activity that is finishing; in that case the method does
        // nothing.
        if(!getActivity().isFinishing())
            builder.show();
    }
}
