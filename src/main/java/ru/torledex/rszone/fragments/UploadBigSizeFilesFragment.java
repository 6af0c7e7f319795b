/*
 * Lets the user gather photos and files into a list and queue them as one message with the
 * big-files flag set. _photos is the shared state: the picker dialog, the photo editor result and
 * the grid's popup menu all add, replace or remove entries in it, and each change rebuilds the
 * grid adapter. Adding or deleting also makes the send button green and enabled only while the
 * list is non-empty. On a confirmed send, collectMessage builds the message from the list plus
 * static values in RunningParams, CheckListFragment and CheckListActivity, which must be set
 * before this screen is used; the message is stored, a send task starts when online, and the
 * screen closes.
 */
package ru.torledex.rszone.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.CheckListActivity;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.activities.PhotoEditActivity;
import ru.torledex.rszone.adapters.GridImageAdapter;
import ru.torledex.rszone.components.SelectImageDialogFragment;
import ru.torledex.rszone.data.Client;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.Message;
import ru.torledex.rszone.data.MessagePhoto;
import ru.torledex.rszone.data.Stage;
import ru.torledex.rszone.data.Type;
import ru.torledex.rszone.tasks.AsyncTaskSendMessages;

//Фрагмент для отправки сообщения с большими файлами.

public class UploadBigSizeFilesFragment extends Fragment {

    /**
     * Tag for the warning logged by hideKeyboard.
     */
    private static final String TAG = "AK_EDIT_FMT_MESSAGE";
    /**
     * Cached root view: onCreateView inflates it and wires the listeners only on the first call,
     * so later calls return the same view without attaching listeners twice.
     */
    private View mView;
    private Button mSendButton;
    /**
     * Matched in onActivityResult to recognise results coming back from PhotoEditActivity.
     */
    private static final int REQUEST_CODE_PHOTO_EDIT = 1000;
    private GridView gridView;
    /**
     * Positions in this list are the grid positions, so indexes from grid clicks and editor
     * results address entries directly.
     */
    private List<MessagePhoto> _photos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_upload_big_size_files, container, false);
            getActivity().setTitle(R.string.send);
            setupSendButton();
            setupAddPhotoButton();
            gridView = (GridView) mView.findViewById(R.id.fragment_upload_big_size_files_photo_grid);
            gridView.setOnItemClickListener(onGridItemClickListener);
        }
        return mView;
    }

    private void setupAddPhotoButton() {
        ImageButton buttonAdd = (ImageButton)mView.findViewById(R.id.fragment_upload_big_size_files_add_photo_button);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is configured with all three flags off; each chosen URI comes back
                // through onImage.
                SelectImageDialogFragment selectImageDialogFragment = new SelectImageDialogFragment();
                selectImageDialogFragment.FeedFragmentAttach = false;
                selectImageDialogFragment.isAnketa = false;
                selectImageDialogFragment.singlePhoto = false;
                selectImageDialogFragment.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                    @Override
                    public void onImage(Uri uri) {
                        MessagePhoto messagePhoto = new MessagePhoto();
                        // The name comes from Helper.getFileNameType and the URI is kept as a
                        // string.
                        messagePhoto.setName(Helper.getFileNameType(uri));
                        messagePhoto.setLocalUrl(uri.toString());
                        _photos.add(messagePhoto);
                        // Right after an add the list is non-empty, so the button becomes green
                        // and enabled.
                        if (_photos.size() > 0) {
                            mSendButton.setEnabled(true);
                            mSendButton.setBackgroundResource(R.drawable.btn_green);
                        } else {
                            mSendButton.setEnabled(false);
                            mSendButton.setBackgroundResource(R.drawable.btn_grey);
                        }
                        // A new adapter is created over the same list each time instead of
                        // notifying the old one.
                        gridView.setAdapter(new GridImageAdapter(getContext(), _photos));
                    }
                });
                // Added without a container, so it shows as a dialog fragment.
                getFragmentManager().beginTransaction().add(selectImageDialogFragment, SelectImageDialogFragment.class.getName()).commit();
            }
        });
    }

    public void hideKeyboard(){
        // getActivity() or getView() is null when the fragment is detached or has no view; the
        // resulting NullPointerException is logged as a warning instead of crashing.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }catch (NullPointerException ex){
            Log.w(TAG, ex);
        }
    }

    private void setupSendButton(){
        mSendButton = (Button)mView.findViewById(R.id.fragment_upload_big_size_files_send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //После подтверждения сохраняем сообщение для отправки и закрываем данный фрагмент
                AlertDialog.Builder sendDialog = new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme);
                sendDialog.setTitle(R.string.confirm_sending);
                sendDialog.setMessage(R.string.this_activity_irretrievably);
                sendDialog.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The message is stored before the network check, so it reaches
                        // LocalStorage in both branches; only the online branch starts
                        // AsyncTaskSendMessages.
                        Message sendMessage = collectMessage();
                        LocalStorage.updateOrAddMessage(sendMessage);
                        if (HttpHelper.isOnline()) {
                            AsyncTaskSendMessages.startTask(getContext());
                            Toast.makeText(getContext(), R.string.message_sending, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(getContext(), R.string.network_offline_message_added_to_waiting_list, Toast.LENGTH_LONG).show();
                        // The list is emptied only after the message has been handed to
                        // LocalStorage.
                        _photos.clear();
                        // Inside MainActivity the fragment is popped with Back; in any other host
                        // the whole activity is closed.
                        if (getActivity() instanceof MainActivity)
                            getActivity().onBackPressed();
                        else
                            getActivity().finish();
                    }
                });
                sendDialog
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                sendDialog.show();
            }
        });
    }

    private Message collectMessage() {
        // A fresh random UUID is made on each call, so each confirmed send gives a message with a
        // new identity.
        String uuid = UUID.randomUUID().toString();
        Message message = new Message();
        message.setUuid(uuid);
        message.setClient(new Client(RunningParams.clientID, RunningParams.clientName));
        // Contract and stage are built from the static CheckListFragment.message, which must be
        // non-null here; the client comes from RunningParams and the document ID from
        // CheckListActivity.
        message.setContract(new Contract(CheckListFragment.message.getContract()));
        message.setStage(new Stage(CheckListFragment.message.getStage()));
        Type messageType = new Type();
        messageType.setID("ID_Headers");
        messageType.setName("Загрузка файлов");
        message.setType(messageType);
        message.setText("Загрузка файлов");
        message.setDate(new Date(System.currentTimeMillis()));
        message.setBigFilesUploading(true);
        message.setDocumentID(CheckListActivity.documentID);
        // The attachments are the entries in _photos at the moment of confirmation.
        message.setPhotos(_photos);
        return message;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, and other request codes, change nothing here; super is
        // still called in every case.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PHOTO_EDIT:
                    // -1 is the default when the editor returns no position and means a new photo.
                    // For example, position 2 means the third grid item was redrawn, so its entry
                    // gets a random name and the returned URI.
                    int position = data.getIntExtra("position", -1);
                    //если пришли назад и позицию получили - значит фотографию перерисовали и нужно обновить пути
                    if(position != -1) {
                        MessagePhoto photo = _photos.get(position);
                        photo.setName(Helper.randomImageName());
                        photo.setLocalUrl(data.getData().toString());
                    } else {
                        //иначе добавляем новую фотографию в список
                        MessagePhoto messagePhoto = new MessagePhoto();
                        messagePhoto.setName(Helper.randomImageName());
                        messagePhoto.setLocalUrl(data.getData().toString());
                        _photos.add(messagePhoto);
                        // The list has just grown, so the button is enabled.
                        if (_photos.size() > 0) {
                            mSendButton.setEnabled(true);
                            mSendButton.setBackgroundResource(R.drawable.btn_green);
                        } else {
                            mSendButton.setEnabled(false);
                            mSendButton.setBackgroundResource(R.drawable.btn_grey);
                        }
                    }
                    //обновляем адаптер
                    gridView.setAdapter(new GridImageAdapter(getContext(), _photos));
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a popup menu for the tapped grid item; the final position captured here is what the
     * change and delete actions act on.
     */
    private final AdapterView.OnItemClickListener onGridItemClickListener = new AdapterView.OnItemClickListener() {
        PopupMenu popupMenu;

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            //берем нужный вид для привязки контекстного меню
            popupMenu = new PopupMenu(getContext(), position == 0 ? gridView : view, Gravity.TOP | Gravity.START);
            popupMenu.inflate(R.menu.grid_item_context_menu);
            MessagePhoto photo = _photos.get(position);
            // The type is lower-cased before comparing, so "JPG" matches; the change action is
            // shown only for jpg, jpeg and png.
            String fileType = Helper.getMimeType(RunningParams.getMainContext(), Uri.parse(photo.getLocalUrl()));
            fileType = fileType.toLowerCase();
            if (fileType.equals("jpg") || fileType.equals("jpeg") || fileType.equals("png")) {
                popupMenu.getMenu().findItem(R.id.change_grid_item).setVisible(true);
            } else {
                popupMenu.getMenu().findItem(R.id.change_grid_item).setVisible(false);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.change_grid_item:
                            onChangePhotoClick(position);
                            return true;
                        case R.id.delete_grid_item:
                            onDeletePhotoClick(position);
                            return true;
                    }
                    return false;
                }
            });
            popupMenu.show();
        }
    };

    /**
     * Removing shifts later entries down one place, matching the rebuilt grid; an empty list turns
     * the button grey and disables sending.
     */
    private void onDeletePhotoClick(int position) {
        _photos.remove(position);
        if (_photos.size() > 0) {
            mSendButton.setEnabled(true);
            mSendButton.setBackgroundResource(R.drawable.btn_green);
        } else {
            mSendButton.setEnabled(false);
            mSendButton.setBackgroundResource(R.drawable.btn_grey);
        }
        // Looked up again from mView by the same id, so it is the same grid the field refers to.
        GridView gridView = (GridView) mView.findViewById(R.id.fragment_upload_big_size_files_photo_grid);
        gridView.setAdapter(new GridImageAdapter(getContext(), _photos));
    }

    /**
     * Opens the editor on the chosen entry's stored URI.
     */
    private void onChangePhotoClick(int position) {
        MessagePhoto photo = _photos.get(position);
        //открываем нужную фотографию
        openPhotoForEdit(photo.getLocalUrl(), position);
    }

    private void openPhotoForEdit(String uri, int listPosition) {
        try {
            // The position extra is sent so that a result carrying it back replaces that entry;
            // the request code routes the result to onActivityResult.
            Intent editIntent = new Intent(getContext(), PhotoEditActivity.class);
            editIntent.putExtra("uri", uri);
            editIntent.putExtra("position", listPosition);
            startActivityForResult(editIntent, REQUEST_CODE_PHOTO_EDIT);
        } catch (Exception ex) {
            Helper.logException(ex);
        }
    }
}
