/*
 * Shows the chat with one client and lets the user attach files and send a text message. Stored
 * messages are read through ContentProvider for RunningParams.clientID and shown in a RecyclerView
 * stacked from the bottom. The clientId argument names the Firebase path that a sent message is
 * written to, and it is the id a "chatUpdate" local broadcast must carry for the list to reload.
 * Sending writes the message fields to Firebase, then a background task uploads the attachments
 * and posts the message. The _photos list is shared by the picker, the popup menu, the
 * edit-activity result and the send handler, and each change to it is followed by a matching
 * notify call on photosAdapter.
 */
package ru.torledex.rszone.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torledex.rszone.App;
import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.activities.PhotoEditActivity;
import ru.torledex.rszone.adapters.ChatMessagesAdapter;
import ru.torledex.rszone.adapters.PhotosAdapter;
import ru.torledex.rszone.components.ItemClickSupport;
import ru.torledex.rszone.components.SelectImageDialogFragment;
import ru.torledex.rszone.data.ChatMessage;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.data.MessagePhoto;
import ru.torledex.rszone.tasks.AsyncTaskSendChatMessages;
import ru.torledex.rszone.tasks.PhotosSending;

public class ClientChatFragment extends Fragment {

    /**
     * Ties the PhotoEditActivity launch in openPhotoForEdit to its result in onActivityResult; the
     * two must stay equal.
     */
    private static final int REQUEST_CODE_PHOTO_EDIT = 1000;

    String TAG="ClientChatFragment";


    private RecyclerView _messagesListView;
    private PhotosAdapter photosAdapter;
    private SwipyRefreshLayout _refreshLayout;
    private DatabaseReference mDatabase;

    /**
     * Read from the "clientId" argument in onCreate. It builds the Firebase path and is matched
     * against the "Chat" extra of incoming broadcasts.
     */
    String _clientId;

    ChatMessagesAdapter chatMessagesAdapter;


    /**
     * Cached after the first inflate, so a later onCreateView returns the same view without wiring
     * its listeners a second time.
     */
    View _view = null;
    /**
     * Pending attachments. The same list instance is handed to PhotosAdapter, so every add or
     * remove here must be followed by the matching notify call.
     */
    List<MessagePhoto> _photos = new ArrayList<>();
    FireBaseLoader fb = FireBaseLoader.getInstance();

    /**
     * Messages loaded in onCreate. updateMessages clears and refills this list in place; the
     * receiver replaces it with a new list.
     */
    List<ChatMessage> _chatMessages = new ArrayList<>();

    /**
     * Set inside postData from the PhotosSending result, after a send.
     */
    public List<String> paths;
    /**
     * Both tasks are cancelled with interruption in onStop when non-null.
     */
    AsyncTask  task;
    AsyncTask  taskk;
    BroadcastReceiver receiver;
    ImageButton btnDown;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Requires arguments holding "clientId"; without arguments getArguments() returns null and
        // this call throws.
        _clientId = getArguments().getString("clientId");

        _chatMessages = ContentProvider.getChatfromDB(RunningParams.clientID);
        for (ChatMessage message : _chatMessages) {

            message.getFiles();
        }

        // Ignores intents that lack a "Chat" extra. On a matching client id it rebuilds the
        // adapter from a fresh read, scrolls to the last item and, when a "Ring" extra is present,
        // plays the sound through MainActivity.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.hasExtra("Chat"))
                {
                    return;
                }

                    String clientID = intent.getStringExtra("Chat");
                    if (clientID.equals(_clientId)) {

                        _chatMessages = ContentProvider.getChatfromDB(RunningParams.clientID);
                        // A new adapter replaces the old one instead of notifying it, so the whole
                        // list is redrawn.
                        chatMessagesAdapter = new ChatMessagesAdapter(getContext(), _chatMessages);
                        _messagesListView.setAdapter(chatMessagesAdapter);
                        _messagesListView.scrollToPosition(_chatMessages.size() - 1);

                        if(intent.hasExtra("Ring")) {
                            MainActivity.PlaySound();
                        }

                        Log.e(TAG,"onReceive");
                    }
            }
        };


    }

    @Override
    public void onStart() {
        // Registered on the LocalBroadcastManager of the main context, which is the same instance
        // onStop unregisters from. The receiver therefore only runs between onStart and onStop.
        LocalBroadcastManager.getInstance(RunningParams.getMainContext()).
                registerReceiver(receiver,
                        new IntentFilter("chatUpdate"));
        super.onStart();
    }

    @Override
    public void onStop() {
        if (task != null)
            task.cancel(true);
        if (taskk != null)
            taskk.cancel(true);
        LocalBroadcastManager.getInstance(RunningParams.getMainContext()).
                unregisterReceiver(receiver);
        super.onStop();
    }






    /**
     * Drops a single trailing semicolon. For example "u1;u2;" becomes "u1;u2" and "a;;" becomes
     * "a;". Null, "" and strings without a trailing ';' are returned unchanged.
     */
    public String removeLastElementInString(final String str){
        if(str!=null && str.length()>0 && str.charAt(str.length()-1)==';'){
            return str.substring(0, str.length()-1);
        }
        return str;
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // Runs on every call, including when the cached view is reused, so the title is reset each
        // time the fragment returns.
        Helper.getSupportActionBar(getActivity()).setTitle(getResources().getString(R.string.chat_with_client));

        if (_view == null) {
            _view = inflater.inflate(R.layout.fragment_client_chat, container, false);

            btnDown = (ImageButton) _view.findViewById(R.id.chat_btn_down);

            _messagesListView = (RecyclerView) _view.findViewById(R.id.chat_list_view);
            final LinearLayoutManager layoutManagerMesages = new LinearLayoutManager(getContext());
            layoutManagerMesages.setOrientation(LinearLayoutManager.VERTICAL);
            // Stacking from the end makes a short list sit at the bottom, next to the input field.
            layoutManagerMesages.setStackFromEnd(true);

            _messagesListView.setLayoutManager(layoutManagerMesages);

            // The adapter gets its own read from ContentProvider rather than _chatMessages.
            chatMessagesAdapter = new ChatMessagesAdapter(getContext(), ContentProvider.getChatfromDB(RunningParams.clientID));
            _messagesListView.setAdapter(chatMessagesAdapter);


            // Shows btnDown when at least 10 items lie between the first visible item and the end.
            // With 50 items and the first visible at 38, 50-38=12, so the button is shown; at 42
            // it is 8, so the button is hidden.
            _messagesListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                                      int visibleItemCount, totalItemCount, pastVisiblesItems;
                                                      private boolean loading = true;
                                                      @Override
                                                      public void onScrolled(RecyclerView recyclerView,
                                                                             int dx, int dy) {

                                                          visibleItemCount = layoutManagerMesages.getChildCount();
                                                          pastVisiblesItems = layoutManagerMesages.findFirstVisibleItemPosition();
                                                          totalItemCount = _messagesListView.getAdapter().getItemCount();
                                                          if ((totalItemCount - pastVisiblesItems) < 10) {
                                                              btnDown.setVisibility(View.INVISIBLE);
                                                          } else {
                                                              btnDown.setVisibility(View.VISIBLE);
                                                          }
                                                          if (loading) {
                                                              if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                                                  loading = false;

                                                              }
                                                          }
                                                      }
                                                  });
            btnDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollMyListViewToBottom();
                }

            });


            // Relies on the size loaded in onCreate; the unconditional scroll before the return
            // also moves to the adapter's last item.
            if (_chatMessages.size() > 0) {
                _messagesListView.scrollToPosition(_chatMessages.size() - 1);
            }

            RecyclerView photosGridView = (RecyclerView) _view.findViewById(R.id.chat_photo_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            photosGridView.setLayoutManager(layoutManager);

            // The adapter receives _photos itself, so changes made through this fragment show up
            // once notified.
            photosAdapter = new PhotosAdapter(getContext(), photosGridView, _photos);

            photosGridView.setAdapter(photosAdapter);

            ItemClickSupport.addTo(photosGridView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                    // position is captured at click time and reused in the menu callback, so the
                    // index must still be valid when an item is chosen.
                    PopupMenu popupMenu = new PopupMenu(getContext(), v, Gravity.TOP | Gravity.START);
                    popupMenu.inflate(R.menu.grid_item_context_menu);
                    MessagePhoto photo = _photos.get(position);
                    String fileType = Helper.getMimeType(RunningParams.getMainContext(), Uri.parse(photo.getLocalUrl()));
                    // The type is lowercased before the comparison: "PNG" becomes "png" and shows
                    // the edit entry, while any type other than jpg, jpeg or png hides it.
                    fileType = fileType.toLowerCase();
                    if(fileType.equals("jpg") || fileType.equals("jpeg") || fileType.equals("png")) {
                        popupMenu.getMenu().findItem(R.id.change_grid_item).setVisible(true);
                    } else {
                        popupMenu.getMenu().findItem(R.id.change_grid_item).setVisible(false);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean ret = true;
                            // Returns false for unknown items so other handlers can take them.
                            switch (item.getItemId()) {
                                case R.id.delete_grid_item:
                                    onDeletePhotoClick(position);
                                    break;
                                case R.id.change_grid_item: {
                                    onChangePhotoClick(position);
                                }break;
                                default: ret = false;
                            }
                            return ret;
                        }
                    });
                    popupMenu.show();
                }
            });

            _refreshLayout = (SwipyRefreshLayout) _view.findViewById(R.id.chat_list_swipe_update_layout);
            _refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh(SwipyRefreshLayoutDirection direction) {

                    // A pull from the bottom reloads the whole list from the store; a pull from
                    // the top merges the store into the current list.
                    if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                        updateMessages(true);
                    } else if (direction == SwipyRefreshLayoutDirection.TOP) {
                        updateMessages(false);
                    }
                }
            });

            //добавление фото
            final AppCompatImageButton buttonPhotos = (AppCompatImageButton)_view.findViewById(R.id.chat_photo_button);
            buttonPhotos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SelectImageDialogFragment selectImageDialogFragment=new SelectImageDialogFragment();

                    // These flags are static, so they are set before every show to keep values
                    // from another screen from carrying over.
                    SelectImageDialogFragment.FeedFragmentAttach = false;
                    SelectImageDialogFragment.isAnketa = false;
                    SelectImageDialogFragment.singlePhoto = false;

                    selectImageDialogFragment.setOnImageSelectListener(new SelectImageDialogFragment.OnImageSelectListener() {
                        @Override
                        public void onImage(Uri fileuri){
                            // Each picked file is appended at the end, so its index is size-1 for
                            // notifyItemInserted.
                            MessagePhoto photo=new MessagePhoto();
                            photo.setName(Helper.getFileNameType(fileuri));
                            photo.setLocalUrl(fileuri.toString());
                            _photos.add(photo);
                            photosAdapter.notifyItemInserted(_photos.size() - 1);
                        }
                    });

                    // Added as a fragment without a container, so it appears as a dialog rather
                    // than being placed in the layout.
                    getFragmentManager().beginTransaction().add(selectImageDialogFragment, SelectImageDialogFragment.class.getName()).commit();
                }
            });






            // Does a full reload when onCreate found no messages and a merge otherwise.
            updateMessages(_chatMessages.size() < 1);


            final EditText editText = (EditText)_view.findViewById(R.id.chat_edit_text);
            final AppCompatImageButton buttonSend = (AppCompatImageButton)_view.findViewById(R.id.chat_send_button);
            buttonSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {



                    // Joins the local URLs of the attachments with ';' separators. Two photos give
                    // "u1;u2;", which the next call trims to "u1;u2"; with no photos the result
                    // stays "".
                    String allFileNameCache="";
                    for (MessagePhoto  photoElement:_photos)
                    {
                        allFileNameCache=allFileNameCache+photoElement.getLocalUrl()+";";
                    }
                    allFileNameCache=removeLastElementInString(allFileNameCache);


                    final ChatMessage message = new ChatMessage();

                    // Only non-empty text is sent. Attachments without text stay in the strip and
                    // nothing is written.
                    if(!editText.getText().toString().isEmpty()) {

                        // The timestamp, precise to the second, becomes the message key. A second
                        // send in the same second reuses the key, and its fields overwrite the
                        // earlier ones.
                        String idMessage=Helper.formatDateInsertFeedSend(new Date(), "yyyy-MM-dd HH:mm:ss");

                        mDatabase = FirebaseDatabase.getInstance().getReference("ClientInfo")
                                .child(_clientId).child("Chat");


                        // Multi-path update relative to ClientInfo/<clientId>/Chat. Each key is
                        // "/<id>/<field>", so one updateChildren call writes all fields of the
                        // message. Flags and the file count are stored as strings.
                        Map<String, Object> childUpdates = new HashMap<>();
                        childUpdates.put("/" + idMessage + "/ClientID", _clientId);

                        childUpdates.put("/" + idMessage + "/Files", allFileNameCache);
                        childUpdates.put("/" + idMessage + "/FilesCount", Integer.toString(_photos.size()));
                        childUpdates.put("/" + idMessage + "/Incoming", "false");
                        childUpdates.put("/" + idMessage + "/ReadClient", "false");
                        childUpdates.put("/" + idMessage + "/ReadManager", "false");
                        childUpdates.put("/" + idMessage + "/SenderFIO", RunningParams.FIO);
                        childUpdates.put("/" + idMessage + "/Text", editText.getText().toString());
                        childUpdates.put("/" + idMessage + "/isSend", "true");
                        childUpdates.put("/" + idMessage + "/ContactID", RunningParams.IDSotr);
                        childUpdates.put("/" + idMessage + "/UIDapp", FirebaseInstanceId.getInstance().getToken());

                        // updateChildren runs asynchronously and its result is not awaited. The
                        // reference is dropped afterwards and rebuilt on the next send.
                        mDatabase.updateChildren(childUpdates);
                        mDatabase = null;




                        // Local copy for the background send. ReadedByManager is true here, while
                        // the Firebase record gets ReadManager "false".
                        message.setClientId(_clientId);
                        message.setContactId(RunningParams.IDSotr);
                        message.setIncoming(false);
                        message.setText(editText.getText().toString());
                        message.setReadedByClient(false);
                        message.setReadedByManager(true);
                        // A copy of _photos is attached, so clearAllPhoto emptying _photos later
                        // does not empty the message's file list.
                        message.setFiles(new ArrayList<>(_photos));
                        message.setSenderFIO(RunningParams.FIO);
                        message.setSenderFoto("");
                        message.setDateString(idMessage);
                        // The text is cleared only after both the Firebase map and the message
                        // have read it.
                        editText.setText("");
                        hideKeyboard();
                        // asyncWork is overridden to run postData with this message. The task runs
                        // on the thread pool executor, so it does not queue behind other
                        // AsyncTasks.
                        new AsyncTaskSendChatMessages(App.getAppContext(), message) {
                            @Override
                            protected void asyncWork() {
                                postData(message);
                            }

                            @Override
                            protected ChatMessage doInBackground(Void... params) {
                                return super.doInBackground(params);
                            }


                            @Override
                            protected void onPostExecute(ChatMessage message) {
                                super.onPostExecute(message);

                                // Attachments are cleared only once the background send has
                                // succeeded, so the strip still shows them while the upload runs
                                // and keeps them when it fails.
                                if (message != null) clearAllPhoto();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }

        // Runs on every call, including when the view is cached, so the list opens at its last
        // item.
        _messagesListView.scrollToPosition(_messagesListView.getAdapter().getItemCount()-1);
        return _view;
    }




    /**
     * Uses the fragment view's window token, so the view must be attached when this is called.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }







    /**
     * The offline and permission checks only log; the upload and post still run either way. Any
     * exception from sending the photos or posting the message is logged and swallowed, so the
     * caller never sees it.
     */
    private void postData(ChatMessage message) {
        if (!HttpHelper.isOnline()) {
            Log.d(TAG, "Offline, not send anything");

        }
        if (ContextCompat.checkSelfPermission(RunningParams.getMainContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(RunningParams.getMainContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Have not rights READ_EXTERNAL_STORAGE or WRITE_EXTERNAL_STORAGE");
        }

        try {

            // Uploads the message's attachments; the returned paths are kept in the field.
            paths = PhotosSending.sendPhotos(message.getFiles());

           ContentProvider.requestPostMessage(message);



        } catch (Exception ex) {
            Helper.logException(ex);
        }
    }

    /**
     * Removes index 0 once per element, then sends a single range notification. With 3 photos this
     * makes three remove(0) calls and then notifyItemRangeRemoved(0, 3); an empty list sends
     * nothing.
     */
    private void clearAllPhoto(){
        int size = _photos.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                _photos.remove(0);
            }
            photosAdapter.notifyItemRangeRemoved(0, size);
        }
    }
    /**
     * Scrolls smoothly toward the end, passing the item count as the target position.
     */
    private void scrollMyListViewToBottom() {
        _messagesListView.smoothScrollToPosition(_messagesListView.getAdapter().getItemCount());
    }


    /**
     * With true, _chatMessages is replaced by the stored messages. With false, both lists are
     * merged by message id, stored entries overriding current ones; for example current {a,b} plus
     * stored {b,c} gives {a,b,c}, with b taken from the store. The merged order follows HashMap
     * iteration, not time. Messages sharing an id, including a null id, collapse into one entry.
     */
    private void updateMessages(boolean request_new) {


        if (request_new) {
            Log.e(TAG,"request_new");
            _chatMessages.clear();
            _chatMessages.addAll(ContentProvider.getChatfromDB(RunningParams.clientID));

        } else {



                   Log.e(TAG,"request not new start " + Integer.toString(_chatMessages.size()+2));




         List<ChatMessage> newMessages = ContentProvider.getChatfromDB(RunningParams.clientID);

                    int i=0;
                    i=newMessages.size();
                    Log.e(TAG,"new messages size " + Integer.toString(newMessages.size()));

                    HashMap<String, ChatMessage> mergeHash = new HashMap<>();

                    for (ChatMessage message : _chatMessages){
                        i++;
                        mergeHash.put(message.getMessageId(),message);
                    }

                    for (ChatMessage message : newMessages){
                        i++;

                        mergeHash.put(message.getMessageId(),message);
                    }

                    i=0;
                    i-=_chatMessages.size();
                    _chatMessages.clear();
                    _chatMessages.addAll(mergeHash.values());

                    i+=_chatMessages.size();




        }
        // The adapter is rebuilt from a new store read, not from _chatMessages. _chatMessages only
        // supplies the scroll position.
        chatMessagesAdapter = new ChatMessagesAdapter(getContext(), ContentProvider.getChatfromDB(RunningParams.clientID));
        _messagesListView.setAdapter(chatMessagesAdapter);
        _messagesListView.scrollToPosition(_chatMessages.size() - 1);

        // Stops the refresh indicator of whichever pull started this call.
        _refreshLayout.setRefreshing(false);
    }

    /**
     * position comes from the popup click, so it indexes the current _photos list.
     */
    private void onDeletePhotoClick(int position) {
        _photos.remove(position);
        photosAdapter.notifyItemRemoved(position);
    }

    private void onChangePhotoClick(int position) {
        MessagePhoto photo = _photos.get(position);
        openPhotoForEdit(photo.getLocalUrl(), position);
    }

    /**
     * Passes the URI and the list index to the editor. Because the fragment starts the activity,
     * the result comes back to onActivityResult here. A failure to start is logged only.
     */
    private void openPhotoForEdit(final String uri, final int listPosition) {
        try {
            Intent editIntent = new Intent(getContext(), PhotoEditActivity.class);
            editIntent.putExtra("uri", uri);
            editIntent.putExtra("position", listPosition);
            startActivityForResult(editIntent, REQUEST_CODE_PHOTO_EDIT);
        } catch (Exception ex) {
            Helper.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; cancelled edits leave the attachments unchanged.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode)
            {

                case REQUEST_CODE_PHOTO_EDIT: {
                    // A position of -1, or no position extra at all, adds the edited image as a
                    // new attachment. Any other value replaces the photo at that index and gives
                    // it a random name. In both cases data.getData() must be non-null.
                    int position = data.getIntExtra("position", -1);
                    if (position != -1) {
                        MessagePhoto photo = _photos.get(position);
                        photo.setName(Helper.randomImageName());
                        photo.setLocalUrl(data.getData().toString());
                        photosAdapter.notifyItemChanged(position);
                    } else {
                        MessagePhoto photo = new MessagePhoto();
                        photo.setName(Helper.randomImageName());
                        photo.setLocalUrl(data.getData().toString());
                        _photos.add(photo);
                        photosAdapter.notifyItemInserted(_photos.size() - 1);
                    }
                }break;




            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // These menu items must exist in the hosting activity's menu, otherwise findItem returns
        // null here.
        menu.findItem(R.id.main_menu_tool).setVisible(true);
        menu.findItem(R.id.main_menu_tool).setIcon(R.drawable.documents_stack2);
        menu.findItem(R.id.main_menu_filter).setVisible(false);
        menu.findItem(R.id.main_menu_search).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;
        switch (item.getItemId()) {

            // The home button acts like Back.
            case android.R.id.home: {getActivity().onBackPressed();
            }break;
            case R.id.main_menu_tool: {

                Fragment fragment = new ImagesFragment();

                String files = "";

                // Collects the external URL of every attachment in _chatMessages, each followed by
                // "!;!"; two files give "x!;!y!;!". Messages with null or empty file lists are
                // skipped.
                for (ChatMessage message: _chatMessages) {
                    if (message.getFiles() == null || message.getFiles().isEmpty()) {
                    } else {

                        for (MessagePhoto file: message.getFiles()) {
                            files = files + file.getExternalUrl() + "!;!";
                        }
                    }
                }

                // The URL string and fragment manager are handed over through static fields before
                // the transaction.
                ImagesFragment.message =files;
                ImagesFragment.fragmentManager = getActivity().getSupportFragmentManager();
                FragmentManager fragmentManager = getActivity()
                        .getSupportFragmentManager();
                // Replacing the container and adding a back stack entry lets Back return to this
                // chat.
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.containerView, fragment,"FilesChatFragment")
                        .addToBackStack("FilesChatFragment")
                        .commit();

            }break;
            default: {ret = super.onOptionsItemSelected(item);
            }break;
        }
        return ret;
    }

    /**
     * Toggles full screen by XOR-ing the flags into the current visibility, so the first call sets
     * them and a second call clears them. For example, starting from 0 the result holds
     * HIDE_NAVIGATION, FULLSCREEN and IMMERSIVE_STICKY. Each flag is only applied on API levels
     * that have it.
     */
    public void fullScreen (){




        int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // True when the sticky bit is already set. It only picks the log message; the flags are
        // flipped the same way in both cases.
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.i(TAG, "Turning immersive mode mode off. ");
        } else {
            Log.i(TAG, "Turning immersive mode mode on.");
        }

        // Navigation bar hiding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Sticky immersive mode; all three flags are toggled together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

    }

}
