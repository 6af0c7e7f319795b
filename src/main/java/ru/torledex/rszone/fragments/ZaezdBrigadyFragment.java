/*
 * Collects a text note and an optional set of photos for a task and queues them as a
 * brigade-arrival message. The task id and the date in the static fields must be set before the
 * fragment is shown. onCreateView starts a background load of the task's records into listKDE,
 * which fills the contract and stage labels. The confirmation dialog and the message also read
 * from listKDE. Photos are added through an image-picker dialog or replaced through the photo
 * editor, and each change rebuilds the grid adapter. On confirmation the message is stored locally
 * and sent at once if the device is online.
 */
package ru.torledex.rszone.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.MessageModification;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.PhotoEditActivity;
import ru.torledex.rszone.adapters.GridImageAdapter;
import ru.torledex.rszone.components.SelectImageDialogFragment;
import ru.torledex.rszone.data.Client;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.KDE;
import ru.torledex.rszone.data.Message;
import ru.torledex.rszone.data.MessagePhoto;
import ru.torledex.rszone.data.Stage;
import ru.torledex.rszone.data.Type;
import ru.torledex.rszone.tasks.AsyncTaskSendMessages;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class ZaezdBrigadyFragment extends Fragment {

    /**
     * Set from outside and used in the task-type string; taskiD is also the stage id, the task id
     * and the key for loading the records.
     */
    public static String LentaDateZaezd;
    public static String taskiD;
    public String TAG = "ZaezdBrigadyFragment";
    /**
     * Used to tell results from the photo editor apart in onActivityResult.
     */
    private static final int REQUEST_CODE_PHOTO_EDIT = 1000;
    /**
     * The single photo list that the grid, the add, change and delete actions, and the outgoing
     * message all use.
     */
    private final List<MessagePhoto> _photos = new ArrayList<>();
    private TextView mPhotoCountTextView;
    private Button _buttonSend;
    private EditText _editText;
    private GridView _gridView;

    /**
     * Stays null until the background load ends; index 1 holds the contract and index 2 the stage.
     */
    List<KDE> listKDE;
    TextView txtContract;
    TextView txtStage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.zaezd));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.main_menu_tool).setVisible(false);
        menu.findItem(R.id.main_menu_filter).setVisible(false);
    }

    // Loads contract and stage for the task in the background and shows them
    Stage getStage(){
        // The Stage returned here is always a new empty object; the real data arrives later
        // through listKDE and the two labels.
        final Stage stage = new Stage();
        SimpleAsyncTask readKDE = new SimpleAsyncTask(getContext(), false) {
            @Override
            protected void asyncWork() {
                try {
                    // If this throws, listKDE keeps its old value, usually null, and the labels
                    // stay unset.
                    listKDE = ContentProvider.getKDE(taskiD);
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
                    // Any failure here, such as a null list or one with fewer than three records,
                    // is only logged and the labels are left as they were.
                    txtContract.setText(listKDE.get(1).getName());
                    txtStage.setText(listKDE.get(2).getName());

                } catch (Exception e) {
                    Log.e(TAG, "Exception " + e);
                }
            }

        };
        readKDE.execute();
        return stage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_zaezd_brigady, container, false);
        txtContract=(TextView) view.findViewById(R.id.zaezd_contract);
        txtStage=(TextView) view.findViewById(R.id.zaezd_stage);
        TextView _zaezdStatus = (TextView) view.findViewById(R.id.zaezd_status);
        mPhotoCountTextView = (TextView) view.findViewById(R.id.zaezd_brigady_count_textview);

        // Called after the two labels are found, so the post-execute step can write into them.
        getStage();
        _buttonSend = (Button) view.findViewById(R.id.zaezd_btn_send);
        // The send button's enabled state after this point is driven only by the text watcher.
        _buttonSend.setOnClickListener(sendClick);
        ImageButton btnAdd = (ImageButton) view.findViewById(R.id.zaezd_btn_add);
        btnAdd.setOnClickListener(addPhotos);
        _gridView = (GridView) view.findViewById(R.id.zaezd_grid);
        _gridView.setOnItemClickListener(onGridItemClickListener);
        _editText = (EditText) view.findViewById(R.id.zaezd_text);
        _editText.addTextChangedListener(textWatcher);
        _zaezdStatus.setText(R.string.zaezd_status);
        try {
            // On the first view the list is empty and this shows 0; when the view is recreated,
            // the count of photos already kept is shown.
            if (_photos.size() > 0) {
                mPhotoCountTextView.setText("файлов: " + _photos.size());
            } else {
                mPhotoCountTextView.setText("файлов: 0");
            }
        } catch (Exception e) {
            mPhotoCountTextView.setText("");
        }
        return view;
    }

    private final AdapterView.OnItemClickListener onGridItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // The first cell uses the whole grid as the popup anchor, and other cells use the
            // tapped cell.
            android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(getActivity(), position == 0
                    ? _gridView : view, Gravity.TOP | Gravity.START);
            popup.inflate(R.menu.grid_item_context_menu);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean res;

                    switch (item.getItemId()) {

                        case R.id.change_grid_item:
                            // The captured position is the index of the photo in _photos, because
                            // the grid adapter is built straight from that list.
                            onChangePhotoClick(position);
                            res = true;
                            break;

                        case R.id.delete_grid_item:
                            onDeletePhotoClick(position);
                            res = true;
                            break;

                        default:
                            res = false;
                            break;

                    }

                    return res;
                }
            });

            popup.show();
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results from the photo editor are handled; everything is still passed on
        // to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_PHOTO_EDIT) {
            // The editor returns the position it was given: a real index replaces that photo's
            // name and URI in place, and -1 appends a new photo.
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                MessagePhoto imgChanged = _photos.get(position);
                imgChanged.setName(Helper.randomImageName());
                imgChanged.setLocalUrl(data.getData().toString());
            } else {
                MessagePhoto img = new MessagePhoto();
                img.setName(Helper.randomImageName());
                img.setLocalUrl(data.getData().toString());
                _photos.add(img);
            }

            // A new adapter is created rather than notifying the old one, so every change to
            // _photos must be followed by a call like this.
            _gridView.setAdapter(new GridImageAdapter(getActivity(), _photos));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onChangePhotoClick(int position) {
        MessagePhoto img = _photos.get(position);
        openPhotoForEdit(img.getLocalUrl(), position);
    }

    private void onDeletePhotoClick(int position) {
        // Removing shifts later photos down by one, and the rebuilt adapter picks up the new
        // indexes.
        _photos.remove(position);
        _gridView.setAdapter(new GridImageAdapter(getActivity(), _photos));
        try {
            if (_photos != null && _photos.size() > 0) {
                mPhotoCountTextView.setText("файлов: " + _photos.size());
            } else {
                mPhotoCountTextView.setText("файлов: 0");
            }
        } catch (Exception e) {
            mPhotoCountTextView.setText("");
        }

    }

    private void openPhotoForEdit(String imageUrl, int listPosition) {
        Intent intent = new Intent(getActivity(), PhotoEditActivity.class);
        intent.putExtra("uri", imageUrl);

        // Sent so the result can say which photo to replace; -1 is the value that makes
        // onActivityResult add a new photo instead.
        intent.putExtra("position", listPosition);

        startActivityForResult(intent, REQUEST_CODE_PHOTO_EDIT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }


        @Override
        public void afterTextChanged(Editable s) {
            // Sending is allowed only while the note has text; clearing it greys out and disables
            // the button again.
            if (!_editText.getText().toString().isEmpty()) {
                _buttonSend.setBackgroundResource(R.drawable.btn_green);
                _buttonSend.setEnabled(true);
            } else {
                _buttonSend.setBackgroundResource(R.drawable.btn_grey);
                _buttonSend.setEnabled(false);
            }
        }
    };
    private final View.OnClickListener sendClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checked again at click time, so an empty note never opens the dialog.
            if (!_editText.getText().toString().isEmpty()) {
                AlertDialog.Builder sendDialog = new AlertDialog.Builder(getActivity(), R.style.GWDDialogTheme);
                try {
                    sendDialog.setTitle(R.string.confirm_sending);

                    LayoutInflater li = getLayoutInflater(null);
                    View alert_send = li.inflate(R.layout.alert_send_checklist_not_accepted, null);
                    TextView txtNA = (TextView) alert_send.findViewById(R.id.alert_send_checklist_not_accepted);
                    txtNA.setVisibility(View.GONE);
                    TextView txtClient = (TextView) alert_send.findViewById(R.id.alert_send_checklist_client_text);
                    txtClient.setText(RunningParams.clientName);
                    TextView txtContract = (TextView) alert_send.findViewById(R.id.alert_send_checklist_contract_text);
                    // If listKDE has not loaded, this throws and the catch switches the dialog to
                    // a plain title and message.
                    txtContract.setText(listKDE.get(1).getName());
                    TextView txtStage = (TextView) alert_send.findViewById(R.id.alert_send_checklist_stage_text);
                    txtStage.setText(listKDE.get(2).getName());
                    TextView txtMessage = (TextView) alert_send.findViewById(R.id.alert_send_checklist_type_text);
                    txtMessage.setText("Заезд бригады");
                    sendDialog.setView(alert_send);
                } catch (Exception e) {
                    Helper.logException(e);
                    sendDialog.setTitle(R.string.confirm_sending);
                    sendDialog.setMessage(R.string.this_activity_irretrievably);
                }
                sendDialog.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each confirmation builds a new message with a random UUID.
                        Message message = new Message();
                        message.setUuid(UUID.randomUUID().toString());
                            Log.e(TAG, "taskiD "+taskiD);
                            message.setClient(new Client(RunningParams.clientID, RunningParams.clientName));
                            // The contract comes from listKDE index 1, but the stage uses taskiD
                            // as its id and only takes its name from index 2. While listKDE has not
                            // loaded, both names and the contract id are empty.
                            boolean loaded = listKDE != null && listKDE.size() > 2;
                            message.setContract(loaded ? new Contract(listKDE.get(1).getId(), listKDE.get(1).getName()) : new Contract("", ""));
                            message.setStage(new Stage(taskiD, loaded ? listKDE.get(2).getName() : ""));
                            message.setType(new Type("c50be10f-33ac-4c78-a31e-0db029232c4c", "Заезд бригады", "true"));
                        message.setText(_editText.getText().toString());
                        message.setDate(new Date(System.currentTimeMillis()));
                        // The message gets the fragment's own photo list.
                        message.setPhotos(_photos);
                        message.setZaezd(true);
                        message.setTaskID(taskiD);
                        // Built as a fixed prefix, the arrival date and the client id, separated
                        // by commas.
                        message.setTaskType("Task_StageStart_ZaezdBrigady,"+LentaDateZaezd+","+RunningParams.clientID);
                        // The message is first marked unsent and saved locally with GPS data, so
                        // it stays queued even when there is no network.
                        message.setSent(false);
                        MessageModification.addGpsInfo(message);
                        LocalStorage.updateOrAddMessage(message);
                        // When online, the send task is started at once; otherwise only a notice
                        // is shown and the stored message waits for a later send.
                        if (HttpHelper.isOnline()) {
                            AsyncTaskSendMessages.startTask(getActivity());
                            final Toast mToast = Toast.makeText(getActivity(), R.string.message_sending, Toast.LENGTH_LONG);
                            mToast.show();
                        } else {
                            Toast.makeText(getActivity(), R.string.network_offline_message_added_to_waiting_list, Toast.LENGTH_LONG).show();
                        }
                        // The screen closes after either path, so the note cannot be sent twice
                        // from the same view.
                        getActivity().onBackPressed();
                    }

                });
                sendDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                sendDialog.show();

            }
        }
    };
    private final View.OnClickListener addPhotos = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectImageDialogFragment dlg = new SelectImageDialogFragment();
            // These static flags on the picker are cleared before it is shown, so it runs in the
            // mode meant for this screen and not the feed or questionnaire mode.
            SelectImageDialogFragment.FeedFragmentAttach = false;
            SelectImageDialogFragment.isAnketa = false;
            dlg.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {

                @Override
                public void onImage(Uri uri) {
                    MessagePhoto img = new MessagePhoto();
                    img.setName(Helper.randomImageName());
                    img.setLocalUrl(uri.toString());
                    // Picked images are always appended with a fresh random name; the editor is
                    // used only for replacing existing photos.
                    _photos.add(img);
                    _gridView.setAdapter(new GridImageAdapter(getActivity(), _photos));
                    try {
                        if (_photos != null && _photos.size() > 0) {
                            mPhotoCountTextView.setText("файлов: " + _photos.size());
                        } else {
                            mPhotoCountTextView.setText("файлов: 0");
                        }
                    } catch (Exception e) {
                        mPhotoCountTextView.setText("");
                    }
                }

            });

            // The picker is added as a tagged fragment without a container, so it shows as a
            // dialog over this screen.
            getActivity().getSupportFragmentManager().beginTransaction().add(dlg, SelectImageDialogFragment.class.getName()).commit();
        }
    };


}
