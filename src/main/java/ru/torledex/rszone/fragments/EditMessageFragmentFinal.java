/*
 * Lets the user edit a message's text and attached photos, then save it as a draft, send it, or
 * discard it. The arguments bundle supplies the initial text and photos, the client, contract,
 * stage and type, the isDraft flag and the UUID. The view is built once and cached in _view, so
 * when onCreateView runs again it only reattaches the text watcher. Adding, replacing and deleting
 * photos all change _photos, then set a fresh GridImageAdapter and refresh the count label. Saving
 * and sending both build the message through collectMessage, and most exit paths set isSave before
 * calling the activity's onBackPressed.
 */
package ru.torledex.rszone.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.torledex.rszone.App;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.MessageModification;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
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

public class EditMessageFragmentFinal extends Fragment {
    private final static String TAG = "AK_EDIT_FMT_MESSAGE";
    /**
     * Passed to startActivityForResult in openPhotoForEdit and checked in onActivityResult, so
     * only results from the photo editor change the photo list.
     */
    private static final int REQUEST_CODE_PHOTO_EDIT = 1000;
    /**
     * Null until the first onCreateView builds it; afterwards it is kept across view destruction,
     * so the widget fields below keep pointing at the same views.
     */
    private View _view;
    private EditText editText;
    /**
     * Starts as an empty list and is replaced by the "photos" argument list when one is given.
     * Index positions in this list match the grid cells, which the popup menu and onActivityResult
     * rely on.
     */
    private List<MessagePhoto> _photos = new ArrayList<>();
    /**
     * Null until collectMessage first runs; from then on it holds the UUID used for every later
     * save or send from this screen.
     */
    private String mUuid;
    private GridView gridView;
    /**
     * Set to true just before most exit paths call the activity's onBackPressed; nothing here
     * resets it to false.
     */
    public boolean isSave = false;
    private RelativeLayout mInfoRelativeLayout;
    private TextView mPhotoCountTextView;
    private List<String> mAppPermissionsToRequest;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the save, delete and send menu
        // items do not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Create (view " + _view + ")");

        // Only the first call reads the arguments; a reused view keeps whatever text and photos
        // the user has already edited.
        if (_view == null) {
            _view = inflater.inflate(R.layout.fragment_edit_message_final, container, false);
            getActivity().setTitle(R.string.send);
            editText = (EditText) _view.findViewById(R.id.edit_message_text);
            // Removed in onDestroyView and added again when the cached view is reused.
            editText.addTextChangedListener(editTextWatcher);
            mInfoRelativeLayout = (RelativeLayout) _view.findViewById(R.id.edit_message_final_info_layout);
            TextView contract = (TextView) _view.findViewById(R.id.edit_message_final_cotract);
            TextView stage = (TextView) _view.findViewById(R.id.edit_message_final_stage);
            TextView type = (TextView) _view.findViewById(R.id.edit_message_final_type);
            mPhotoCountTextView = (TextView) _view.findViewById(R.id.fragment_edit_message_final_count_textview);

            setupSendButton();
            setupAddPhotoButton();

            gridView = (GridView) _view.findViewById(R.id.edit_message_photo_grid);
            gridView.setOnItemClickListener(onGridItemClickListener);

            Bundle bundle = getArguments();

            // The watcher is attached before this setText, so prefilled non-blank text runs
            // afterTextChanged and enables the send button. With no "text" argument the button
            // keeps its state from the layout.
            String text = bundle.getString("text");
            if (text != null) {
                editText.setText(text);
            }
            // If any of contract, stage or type is missing, getName throws and the whole info
            // block is hidden, even when earlier labels were already filled.
            try {


                Contract contractName = bundle.getParcelable("contract");
                Stage stageName = bundle.getParcelable("stage");
                Type typeName = bundle.getParcelable("type");

                contract.setText(contractName.getName());
                stage.setText(stageName.getName());
                type.setText(typeName.getName());

            } catch (NullPointerException e) {
                mInfoRelativeLayout.setVisibility(View.GONE);
            }

            List<MessagePhoto> photos = bundle.getParcelableArrayList("photos");

            // Without a "photos" argument no adapter is set, and the grid stays empty until the
            // first photo is added.
            if (photos != null) {
                _photos = photos;
                gridView.setAdapter(new GridImageAdapter(getContext(), _photos));
            }
            showPhotoCount();

        } else {
            // Reused view: only the listener removed in onDestroyView is put back.
            editText.addTextChangedListener(editTextWatcher);
        }


        return _view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        editText.removeTextChangedListener(editTextWatcher);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items that the activity or other fragments added, so only this screen's menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.menu_save_delete_send, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // If menu_search or menu_send is missing, findItem returns null and the catch inflates the
        // menu again before repeating the same lookups.
        try {

            menu.findItem(R.id.menu_search).setVisible(false);
            menu.findItem(R.id.menu_send).setVisible(true);

        } catch (NullPointerException e) {
            inflater.inflate(R.menu.menu_save_delete_send, menu);
            super.onCreateOptionsMenu(menu, inflater);
            menu.findItem(R.id.menu_search).setVisible(false);

            menu.findItem(R.id.menu_send).setVisible(true);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home button goes through the same save-or-ask logic as the hardware back
        // button.
        switch (item.getItemId()) {
            case android.R.id.home:
                BackButtonTouch();
                break;
            case R.id.menu_save:
                saveDraft();
                break;
            case R.id.menu_delete:
                onDeleteClick();

                break;
            case R.id.menu_send:
                // callOnClick invokes the listener even when the button is disabled, so the menu
                // path still reaches the GPS check and the blank-text toast inside the listener.
                Button sendButton = (Button) _view.findViewById(R.id.edit_message_send_button);
                sendButton.callOnClick();

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Three outcomes. A draft (isDraft argument) is saved silently. Text that is blank after
     * trimming, with no photos, leaves without asking; for example "  " with 0 photos. Anything
     * else, such as "  " with 1 photo, shows the save prompt.
     */
    public void BackButtonTouch() {
        Bundle bundle = getArguments();
        boolean isDraft = bundle.getBoolean("isDraft");
        if (isDraft) {
            saveDraft();
            isSave = true;
            getActivity().onBackPressed();
        } else if (editText.getText().toString().trim().length() <= 0 && _photos.size() <= 0) {
            isSave = true;
            getActivity().onBackPressed();
        } else {
            confirmSaveDraftHardware();
        }
    }

    /**
     * Both buttons leave the screen, and only the positive one saves. The keyboard is hidden
     * before onBackPressed, and isSave is set on both paths.
     */
    public void confirmSaveDraftHardware() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme);
        builder.setTitle("Сохранение изменений");
        builder.setMessage("Сохранить изменения в черновик");
        builder.setPositiveButton(R.string.save_draft_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveDraft();
                dialog.dismiss();
                hideKeyboard();
                isSave = true;
                getActivity().onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.save_draft_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                hideKeyboard();
                isSave = true;
                getActivity().onBackPressed();
            }
        });
        builder.show();
    }

    private void setupAddPhotoButton() {
        ImageButton buttonAdd = (ImageButton) _view.findViewById(R.id.edit_message_add_photo_button);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectImageDialogFragment selectImageDialogFragment = new SelectImageDialogFragment();

                // These are static flags, so they are set just before the dialog is added, and
                // they also affect any other SelectImageDialogFragment shown later.
                SelectImageDialogFragment.FeedFragmentAttach = false;
                SelectImageDialogFragment.isAnketa = false;
                SelectImageDialogFragment.singlePhoto = false;
                selectImageDialogFragment.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                    @Override
                    public void onImage(Uri uri) {
                        // Each picked URI becomes a new photo appended at the end. The grid gets a
                        // new adapter instead of a change notification, so it redraws with the
                        // full updated list.
                        MessagePhoto photo = new MessagePhoto();
                        String photoName = Helper.getFileNameType(uri);
                        photo.setName(photoName);
                        photo.setLocalUrl(uri.toString());
                        _photos.add(photo);
                        gridView.setAdapter(new GridImageAdapter(getContext(), _photos));
                        showPhotoCount();
                    }
                });
                // Added with no container view, so the fragment manager shows it as a dialog
                // rather than placing it in the layout.
                getFragmentManager()
                        .beginTransaction()
                        .add(selectImageDialogFragment, SelectImageDialogFragment.class.getName())
                        .commit();
            }
        });
    }

    /**
     * After the view is destroyed getView() returns null, and once detached getActivity() returns
     * null; the resulting NullPointerException is only logged.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (NullPointerException ex) {
            Log.w(TAG, ex);
        }
    }

    /**
     * Same choices as confirmSaveDraftHardware, but neither button sets isSave before leaving.
     */
    public void confirmSaveDraft() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme);
        builder.setTitle("Сохранение изменений");
        builder.setMessage("Сохранить изменения в черновик");
        builder.setPositiveButton(R.string.save_draft_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveDraft();
                dialog.dismiss();
                hideKeyboard();
                getActivity().onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.save_draft_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                hideKeyboard();
                getActivity().onBackPressed();
            }
        });
        builder.show();
    }


    private void setupSendButton() {
        Button sendButton = (Button) _view.findViewById(R.id.edit_message_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String sendText = String.valueOf(editText.getText());

                // GPS is checked first, and nothing is stored while it is off. The dialog only
                // opens the location settings, so the user must press send again afterwards.
                if (!App.isGPSEnable()) {
                    new AlertDialog.Builder(getActivity(), R.style.GWDDialogTheme)
                            .setMessage(R.string.gps_disabled)
                            .setCancelable(false)
                            .setPositiveButton(R.string.enable_gps, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    // Text that is blank after trimming is refused even when photos are attached;
                    // for example "   " with 3 photos gives the toast.
                    if (!sendText.trim().equals("")) {
                        AlertDialog.Builder sendDialog = new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme);
                        // Any missing client, contract, stage or type parcelable throws here. The
                        // catch falls back to a plain warning message, setting the title again
                        // because the failure may come before it was set.
                        try {
                            Bundle bundle = getArguments();
                            Client clientName = bundle.getParcelable("client");
                            Contract contractName = bundle.getParcelable("contract");
                            Stage stageName = bundle.getParcelable("stage");
                            Type typeName = bundle.getParcelable("type");
                            sendDialog.setTitle(R.string.confirm_sending);
                            LayoutInflater inflater = getLayoutInflater(null);
                            View layout = inflater.inflate(R.layout.alert_send_checklist_not_accepted, null);
                            TextView not_acceptedTextView = (TextView) layout.findViewById(R.id.alert_send_checklist_not_accepted);
                            // The shared confirmation layout includes a not-accepted notice, which
                            // does not apply to messages and is hidden.
                            not_acceptedTextView.setVisibility(View.GONE);


                            TextView mTextContractNameTextView = (TextView) layout.findViewById(R.id.alert_send_checklist_client_text);
                            mTextContractNameTextView.setText(clientName.getName());


                            TextView mTextCotractNameTextView = (TextView) layout.findViewById(R.id.alert_send_checklist_contract_text);
                            mTextCotractNameTextView.setText(contractName.getName());

                            TextView mTextStageNameTextView = (TextView) layout.findViewById(R.id.alert_send_checklist_stage_text);
                            mTextStageNameTextView.setText(stageName.getName());

                            TextView mTextTypeNameTextView = (TextView) layout.findViewById(R.id.alert_send_checklist_type_text);
                            mTextTypeNameTextView.setText(typeName.getName());

                            sendDialog.setView(layout);

                        } catch (Exception ex) {
                            Helper.logException(ex);
                            sendDialog.setTitle(R.string.confirm_sending);
                            sendDialog.setMessage(R.string.this_activity_irretrievably);
                        }
                        sendDialog.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The message gets GPS info and is stored locally whether or not
                                // the device is online. Connectivity only decides whether
                                // AsyncTaskSendMessages starts now; offline, the stored message
                                // waits and the toast says so.
                                Message sendMessage = collectMessage();

                                MessageModification.addGpsInfo(sendMessage);
                                LocalStorage.updateOrAddMessage(sendMessage);
                                if (HttpHelper.isOnline()) {
                                    AsyncTaskSendMessages.startTask(getContext());
                                    Toast.makeText(getContext(), R.string.message_sending, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getContext(), R.string.network_offline_message_added_to_waiting_list, Toast.LENGTH_LONG).show();
                                }
                                // Inside MainActivity only this screen is popped; any other host
                                // activity is closed entirely.
                                if (getActivity() instanceof MainActivity) {
                                    isSave = true;
                                    getActivity().onBackPressed();
                                } else {
                                    getActivity().finish();
                                }

                            }
                        });
                        sendDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        sendDialog.show();
                    } else {
                        Toast.makeText(getContext(), "Нельзя отправить пустое сообщение", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Keeps the send button's enabled state and colour in step with the text. For example, "   "
     * gives a disabled grey button and "a" gives an enabled green one.
     */
    private final TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();

            // Looked up from the cached root on each change; it is the same button that
            // setupSendButton configured.
            Button sendButton = (Button) _view.findViewById(R.id.edit_message_send_button);


            if (text.trim().isEmpty()) {

                sendButton.setEnabled(false);
                sendButton.setBackgroundResource(R.drawable.btn_grey);
            } else {
                sendButton.setEnabled(true);
                sendButton.setBackgroundResource(R.drawable.btn_green);
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled edits are ignored, and the photo list stays unchanged.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_CODE_PHOTO_EDIT) {

                // A missing "position" extra defaults to -1, and the result is appended as a new
                // photo. Otherwise the photo at that index is updated in place with a new random
                // name and the returned URI. For example, position 2 changes _photos.get(2) and
                // the size stays the same.
                int position = data.getIntExtra("position", -1);

                if (position != -1) {
                    MessagePhoto photo = _photos.get(position);
                    photo.setName(Helper.randomImageName());
                    photo.setLocalUrl(data.getData().toString());
                } else {
                    MessagePhoto photo = new MessagePhoto();
                    photo.setName(Helper.randomImageName());
                    photo.setLocalUrl(data.getData().toString());
                    _photos.add(photo);
                }

                gridView.setAdapter(new GridImageAdapter(getContext(), _photos));
                showPhotoCount();
            }
        }
        // The photo count text is refreshed above, so it includes a photo appended by this result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onDeleteClick() {
        String text = editText.getText().toString();

        // Only untrimmed text counts here, so whitespace alone still triggers the confirmation.
        // Discarding finishes the activity; inside MainActivity (opened from the drafts) it removes
        // the draft and closes only this screen.
        if (!text.isEmpty() || !_photos.isEmpty()) {
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme);
            deleteDialog.setTitle(R.string.delete);
            deleteDialog.setMessage(R.string.sure_to_delete);
            deleteDialog.setNegativeButton(R.string.no, null);
            deleteDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    discard();
                }
            });
            deleteDialog.show();
        } else {
            discard();
        }
    }

    /**
     * The stored record removed is the one keyed by the "UUID" argument, not mUuid.
     */
    private void discard() {
        if (getActivity() instanceof MainActivity) {
            LocalStorage.removeMessage(getArguments().getString("UUID"));
            isSave = true;
            getActivity().onBackPressed();
        } else getActivity().finish();
    }

    private final AdapterView.OnItemClickListener onGridItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            // The first cell anchors the popup to the whole grid; every other cell anchors it to
            // the tapped view.
            PopupMenu popupMenu = new PopupMenu(getContext(), (position == 0) ? gridView : view, Gravity.TOP | Gravity.START);
            popupMenu.inflate(R.menu.grid_item_context_menu);

            MessagePhoto photo = _photos.get(position);
            // The result is lower-cased before comparing, so "JPG" or "PNG" also show the change
            // item. Other types, such as "pdf", can only be deleted.
            String mimeType = Helper.getMimeType(RunningParams.getMainContext(), Uri.parse(photo.getLocalUrl()));
            mimeType = mimeType.toLowerCase();
            if (mimeType.equals("jpg") || mimeType.equals("jpeg") || mimeType.equals("png")) {
                popupMenu.getMenu().findItem(R.id.change_grid_item).setVisible(true);
            } else {
                popupMenu.getMenu().findItem(R.id.change_grid_item).setVisible(false);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // position is captured as final, so the action applies to the cell tapped when
                    // the popup opened.
                    switch (item.getItemId()) {
                        case R.id.change_grid_item:
                            onChangePhotoClick(position);
                            return true;

                        case R.id.delete_grid_item:
                            onDeletePhotoClick(position);
                            return true;

                        default:
                            return false;
                    }

                }
            });
            popupMenu.show();
        }
    };

    /**
     * Removing by index shifts later photos down one place. For example, deleting index 1 of 3
     * moves the old index 2 to 1. A new adapter is set so the grid cells match the list again.
     */
    private void onDeletePhotoClick(int position) {
        _photos.remove(position);
        GridView gridView = (GridView) _view.findViewById(R.id.edit_message_photo_grid);
        gridView.setAdapter(new GridImageAdapter(getContext(), _photos));
        showPhotoCount();
    }

    /**
     * A null or empty list shows a count of 0; for example, 3 photos show "файлов: 3". If building
     * the text throws, the label is cleared.
     */
    private void showPhotoCount() {
        try {
            if (_photos != null && _photos.size() > 0) {
                mPhotoCountTextView.setText("файлов: " + _photos.size());
            } else {
                mPhotoCountTextView.setText("файлов: " + 0);
            }
        } catch (Exception ex) {
            mPhotoCountTextView.setText("");
        }
    }

    private void onChangePhotoClick(int position) {
        MessagePhoto photo = _photos.get(position);
        openPhotoForEdit(photo.getLocalUrl(), position);
    }

    /**
     * The editor receives the current URI and the list index and returns that index in "position",
     * so onActivityResult can replace the photo in place. A failure to start the editor is logged,
     * and the screen stays as it is.
     */
    private void openPhotoForEdit(String uri, int listPosition) {
        try {
            Intent intent = new Intent(getContext(), PhotoEditActivity.class);
            intent.putExtra("uri", uri);
            intent.putExtra("position", listPosition);
            startActivityForResult(intent, REQUEST_CODE_PHOTO_EDIT);
        } catch (Exception ex) {
            Helper.logException(ex);
        }
    }

    /**
     * Builds a Message from the arguments and the current screen state. A draft reuses its stored
     * UUID, so saving or sending updates the same stored record; a new message, or a draft with no
     * "UUID" argument, gets a random UUID once, which later saves and sends reuse.
     */
    private Message collectMessage() {
        Bundle bundle = getArguments();

        Client client = bundle.getParcelable("client");
        Contract contract = bundle.getParcelable("contract");
        Stage stage = bundle.getParcelable("stage");
        Type type = bundle.getParcelable("type");

        // For example, on the first save of a new message mUuid is null and isDraft is false, so a
        // random UUID is made and kept. A following send reuses that UUID.
        String oldUUID = mUuid;
        if (oldUUID == null && bundle.getBoolean("isDraft")) {
            oldUUID = bundle.getString("UUID");
        }
        if (oldUUID == null) {
            oldUUID = UUID.randomUUID().toString();
        }
        mUuid = oldUUID;

        Message message = new Message();
        message.setUuid(oldUUID);
        message.setClient(client);
        message.setContract(contract);
        message.setStage(stage);
        message.setType(type);

        message.setText(editText.getText().toString());
        // The date is taken anew on every call, so each save and each send restamps the message
        // with the current time.
        message.setDate(new Date(System.currentTimeMillis()));

        message.setPhotos(_photos);

        return message;
    }

    /**
     * Marks the collected message as a draft before storing it. Because the UUID stays fixed,
     * saving repeatedly updates one stored record instead of adding new ones.
     */
    private void saveDraft() {
        Message message = collectMessage();
        message.setDraft(true);

        LocalStorage.updateOrAddMessage(message);
        Toast.makeText(getContext(), R.string.saved_to_drafts, Toast.LENGTH_SHORT).show();


    }

}
