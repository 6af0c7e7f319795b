/*
 * Shows the locally stored drafts, ordinary and ITN, as one sorted list that can be swiped.
 * onCreateView reads both lists from LocalStorage, merges and sorts them, and gives the result to
 * DraftMessageAdapter. From then on the listeners look up drafts by row position in the adapter's
 * mMessageList. Swiping left shows a single delete action, which asks for confirmation before
 * removing the draft from storage and from the adapter. Tapping a row copies the draft's fields
 * into a Bundle and replaces the content container with an editor chosen by the message's type ID;
 * the editor goes on the back stack so Back returns here and the list is rebuilt.
 */
package ru.torledex.rszone.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

import ru.torledex.rszone.App;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.adapters.DraftMessageAdapter;
import ru.torledex.rszone.data.CheckListMessage;
import ru.torledex.rszone.data.CheckListMessageITN;
import ru.torledex.rszone.data.Message;
import ru.torledex.rszone.data.Type;

public class DraftMessageFragment extends Fragment {

    private static final String TAG = "DraftMessageFragment";
    /**
     * Inflated only on the first onCreateView and then reused, so returning from the back stack
     * keeps the same view tree while the adapter and listeners below are set up again.
     */
    private View mView;
    /**
     * The listeners read its public mMessageList directly, so every row position they receive
     * indexes into that list.
     */
    private DraftMessageAdapter mDraftMessageAdapter;
    private SwipeMenuListView mRecyclerView;


    /**
     * Needed so the framework calls onCreateOptionsMenu, which hides the activity's filter, tool
     * and search items on this screen.
     */
    public DraftMessageFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null)
            mView = inflater.inflate(R.layout.fragment_draft_message, container, false);

        
        mRecyclerView = (SwipeMenuListView) mView.findViewById(R.id.draft_message_list_view);

        // Both lists are read again each time the view is created, so drafts saved or deleted on
        // the editor screens show up after Back.
        List<Message> draftList = LocalStorage.getDraftList();
        List<Message> draftListITN = LocalStorage.getDraftListITN();

        // Обычные черновики и черновики ИТН выводятся одним отсортированным списком
        List<Message> allMessageList = new ArrayList<>();
        allMessageList.addAll(draftList);
        allMessageList.addAll(draftListITN);
        // The result is not assigned, so the merged list is sorted in place before the adapter
        // receives it.
        LocalStorage.sortMessagesList(allMessageList);


         mDraftMessageAdapter = new DraftMessageAdapter(RunningParams.getMainContext(),
                allMessageList, getActivity().getSupportFragmentManager(), this);
        mRecyclerView.setAdapter(mDraftMessageAdapter);
        mRecyclerView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

        // create a swipe menu creator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // The only swipe item, so it always arrives as index 0 in the menu click listener.
                SwipeMenuItem closeItem = new SwipeMenuItem(
                        getActivity()
                );
                closeItem.setBackground(new ColorDrawable(Color.rgb(0xEF, 0x56, 0x72)));
                // The width is given as 100 dp and converted to pixels, so the button keeps the
                // same physical size on any screen density.
                closeItem.setWidth(Helper.dpToPx(100));
                closeItem.setTitle("Удалить черновик");
                closeItem.setTitleSize(14);
                closeItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(closeItem);
            }
        };
        // set creator
        mRecyclerView.setMenuCreator(creator);
        mRecyclerView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        // Both callbacks are intentionally empty; swiping itself triggers nothing.
        mRecyclerView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });
        mRecyclerView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // index is the item's position inside the swipe menu, not the row; only index 0
                // exists, so other values fall through.
                switch (index) {
                    case 0:
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GWDDialogTheme);
                        builder.setTitle("Подтверждение удаление");
                        builder.setMessage("Вы действительно хотите удалить черновик?");

                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position was captured when the menu was tapped, but this runs
                                // later. Storage is updated before the adapter because both calls
                                // look up the same position: if the adapter removed the row first,
                                // the second get would return the next draft or throw at the end
                                // of the list.
                                LocalStorage.removeMessage(mDraftMessageAdapter.mMessageList.get(position));
                                mDraftMessageAdapter.remove(mDraftMessageAdapter.mMessageList.get(position));
                            }
                        });

                        // Cancelling does nothing beyond closing the dialog, so the draft stays in
                        // storage and in the list.
                        builder.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                        break;
                }
                // Returning false also makes SwipeMenuListView slide the row's menu closed at
                // once, while the dialog is still showing.
                return false; //Удаление произойдет только после нажатия кнопки подтверждения
            }
        });



        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
               // The tapped draft is looked up by position in the same list the delete action
               // uses.
               Message message = mDraftMessageAdapter.mMessageList.get(position);

                // The type ID picks the editor. The three special visit IDs open
                // EditMessageFragmentCreateVisit, and any other ID opens EditMessageFragmentFinal.
                // getType must not return null here.
                Type selectedType = message.getType();
                if (selectedType.getID().equals("SPECIAL_TYPE_CREATE_VISIT_SEB")) {

                  // Only a CheckListMessage is opened. A draft with this type ID but another class
                  // is ignored, and the tap does nothing.
                  if (message instanceof CheckListMessage) {
                    CheckListMessage checkListMessage = (CheckListMessage) message;

                    Bundle bundle = new Bundle();
                    // The first eight keys are common to every branch. The casts require
                    // getPhotos() (and getPositions() below) to return an ArrayList at runtime,
                    // otherwise a ClassCastException is thrown.
                    bundle.putParcelable("type", selectedType);
                        bundle.putString("text", message.getText());
                        bundle.putParcelableArrayList("photos", (ArrayList<? extends Parcelable>) message.getPhotos());
                        bundle.putParcelable("contract", message.getContract());
                        bundle.putParcelable("stage", message.getStage());
                        bundle.putParcelable("client", message.getClient());
                        bundle.putBoolean("isDraft", message.isDraft());
                        bundle.putString("UUID", message.getUuid());

                    // The SEB and PT branches put exactly the same keys and differ only in
                    // titleName, so one editor class serves both.
                    bundle.putString("dateStart", checkListMessage.getDateStart());
                    bundle.putString("dateEnd", checkListMessage.getDateEnd());
                    bundle.putString("conditions", checkListMessage.getConditions());
                    bundle.putParcelable("prorab", checkListMessage.getProrab());
                    bundle.putParcelable("brigadir", checkListMessage.getBrigadir());
                    bundle.putBoolean("isNoBrigade", checkListMessage.isNoBrigade());
                    bundle.putString("dateInfoList", checkListMessage.getDateInfoList());
                    bundle.putString("dateCorpLetter", checkListMessage.getDateCorpLetter());
                    bundle.putParcelableArrayList("positions", (ArrayList<? extends Parcelable>) checkListMessage.getPositions());
                    bundle.putBoolean("isAccepted", checkListMessage.isAccepted());
                    bundle.putString("comments", checkListMessage.getComments());
                    bundle.putString("clientQuestions", checkListMessage.getClientQuestions());
                    bundle.putString("clientWishes", checkListMessage.getClientWishes());
                    bundle.putString("workerComments", checkListMessage.getWorkerComments());
                    bundle.putString("otherComments", checkListMessage.getOtherComments());
                    bundle.putString("coordinatesLatitude", checkListMessage.getCoordinatesLatitude());
                    bundle.putString("coordinatesLongitude", checkListMessage.getCoordinatesLongitude());
                    bundle.putString("titleName", "Выезд СЭБ");

                    // The editor replaces containerView under the tag and back-stack name
                    // "CreateVisit", so Back pops to this list and onCreateView reloads the
                    // drafts.
                    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    EditMessageFragmentCreateVisit fragment = new EditMessageFragmentCreateVisit();
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "CreateVisit").
                            addToBackStack("CreateVisit").
                            commit();
                }

                    }else if (selectedType.getID().equals("SPECIAL_TYPE_CREATE_VISIT_PT")) {

                        // Same check as the SEB branch: a draft of another class is ignored.
                        if (message instanceof CheckListMessage) {
                            CheckListMessage checkListMessage = (CheckListMessage) message;

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("type", selectedType);
                        bundle.putString("text", message.getText());
                        bundle.putParcelableArrayList("photos", (ArrayList<? extends Parcelable>) message.getPhotos());
                        bundle.putParcelable("contract", message.getContract());
                        bundle.putParcelable("stage", message.getStage());
                        bundle.putParcelable("client", message.getClient());
                        bundle.putBoolean("isDraft", message.isDraft());
                        bundle.putString("UUID", message.getUuid());

                        bundle.putString("dateStart", checkListMessage.getDateStart());
                        bundle.putString("dateEnd", checkListMessage.getDateEnd());
                        bundle.putString("conditions", checkListMessage.getConditions());
                        bundle.putParcelable("prorab", checkListMessage.getProrab());
                        bundle.putParcelable("brigadir", checkListMessage.getBrigadir());
                        bundle.putBoolean("isNoBrigade", checkListMessage.isNoBrigade());
                        bundle.putString("dateInfoList", checkListMessage.getDateInfoList());
                        bundle.putString("dateCorpLetter", checkListMessage.getDateCorpLetter());
                        bundle.putParcelableArrayList("positions", (ArrayList<? extends Parcelable>) checkListMessage.getPositions());
                        bundle.putBoolean("isAccepted", checkListMessage.isAccepted());
                        bundle.putString("comments", checkListMessage.getComments());
                        bundle.putString("clientQuestions", checkListMessage.getClientQuestions());
                        bundle.putString("clientWishes", checkListMessage.getClientWishes());
                        bundle.putString("workerComments", checkListMessage.getWorkerComments());
                        bundle.putString("otherComments", checkListMessage.getOtherComments());
                        bundle.putString("coordinatesLatitude", checkListMessage.getCoordinatesLatitude());
                        bundle.putString("coordinatesLongitude", checkListMessage.getCoordinatesLongitude());
                        // Only this title distinguishes the PT editor from the SEB one.
                        bundle.putString("titleName", "Проверка технологии");

                    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    EditMessageFragmentCreateVisit fragment = new EditMessageFragmentCreateVisit();
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "CreateVisit").
                            addToBackStack("CreateVisit").
                            commit();
                }

                    } else if (selectedType.getID().equals("SPECIAL_TYPE_CREATE_VISIT_UTN")) {

                        // ITN visit drafts must be CheckListMessageITN. The cast gives access to
                        // the route, spot and ITN-specific getters used below, as well as the
                        // common ones.
                        if (message instanceof CheckListMessageITN) {
                            CheckListMessageITN checkListMessage = (CheckListMessageITN) message;

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("type", selectedType);
                        bundle.putString("text", checkListMessage.getText());
                        bundle.putParcelableArrayList("photos", (ArrayList<? extends Parcelable>) checkListMessage.getPhotos());
                        bundle.putParcelable("contract", checkListMessage.getContract());
                        bundle.putParcelable("stage", checkListMessage.getStage());
                        bundle.putParcelable("client", checkListMessage.getClient());
                        bundle.putBoolean("isDraft", checkListMessage.isDraft());
                        bundle.putString("UUID", checkListMessage.getUuid());
                        // Only the ITN branch adds route photos, and it uses the same ArrayList
                        // cast rule as the other photo lists.
                        bundle.putParcelableArrayList("routePhotos", (ArrayList<? extends Parcelable>) checkListMessage.getRoutePhotos());

                        bundle.putString("dateStart", checkListMessage.getDateStart());
                        bundle.putString("dateEnd", checkListMessage.getDateEnd());
                        bundle.putString("conditions", checkListMessage.getConditions());
                        bundle.putParcelable("prorab", checkListMessage.getProrab());
                        bundle.putParcelable("brigadir", checkListMessage.getBrigadir());
                        bundle.putBoolean("isNoBrigade", checkListMessage.isNoBrigade());
                        bundle.putString("dateInfoList", checkListMessage.getDateInfoList());
                        bundle.putString("dateCorpLetter", checkListMessage.getDateCorpLetter());
                        bundle.putParcelableArrayList("positions", (ArrayList<? extends Parcelable>) checkListMessage.getPositions());
                        bundle.putBoolean("isAccepted", checkListMessage.isAccepted());
                        bundle.putString("comments", checkListMessage.getComments());
                        bundle.putString("clientQuestions", checkListMessage.getClientQuestions());
                        bundle.putString("clientWishes", checkListMessage.getClientWishes());
                        bundle.putString("workerComments", checkListMessage.getWorkerComments());
                        bundle.putString("otherComments", checkListMessage.getOtherComments());
                        bundle.putString("coordinatesLatitude", checkListMessage.getCoordinatesLatitude());
                        bundle.putString("coordinatesLongitude", checkListMessage.getCoordinatesLongitude());


                        // --------------ITN-------------------
                        bundle.putParcelableArrayList("positionsITN", (ArrayList<? extends Parcelable>) checkListMessage.getPositionsITN());
                        // The ITN block adds these keys on top of the full checklist set, so the
                        // editor receives everything a SEB or PT draft carries plus these.
                        bundle.putString("checkListTypeID", checkListMessage.getCheckListTypeID());
                        bundle.putBoolean("isFinal", checkListMessage.getFinal());
                        bundle.putString("CodeProject", checkListMessage.getCodeProject());
                        bundle.putString("Speed", checkListMessage.getSpeed());
                        bundle.putString("Quality", checkListMessage.getQuality());
                        bundle.putString("Culture", checkListMessage.getCulture());
                        bundle.putString("CheckOnTheObject", checkListMessage.getCheckOnTheObject());
                        bundle.putBoolean("isProvidedProrab ", checkListMessage.getProvidedProrab());
                        bundle.putBoolean("isProvidedBrigadir", checkListMessage.getProvidedBrigadir());
                        bundle.putParcelable("BusinesUnit", checkListMessage.getBusinesUnit());
                        bundle.putParcelableArrayList("spotPhotos", (ArrayList<? extends Parcelable>) checkListMessage.getSpotPhotos());
                        bundle.putString("materials", checkListMessage.getMaterials());


                    // The title is set last, after all ITN keys.
                    bundle.putString("titleName", "Выезд ИТН");

                    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    EditMessageFragmentCreateVisit fragment = new EditMessageFragmentCreateVisit();
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "CreateVisit").
                            addToBackStack("CreateVisit").
                            commit();
                }

                    } else {
                    // getIsValid returns a string, and only the exact value "false" blocks
                    // opening; any other value, such as "true", lets the editor open. Tapping a
                    // blocked draft does nothing.
                    if (!selectedType.getIsValid().equals("false")) {//Проверка, чтобы убедиться, что шаблон все еще актуален

                        // Ordinary drafts pass only the eight common keys and no checklist data.
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("type", selectedType);
                            bundle.putString("text", message.getText());
                            bundle.putParcelableArrayList("photos", (ArrayList<? extends Parcelable>) message.getPhotos());
                            bundle.putParcelable("contract", message.getContract());
                            bundle.putParcelable("stage", message.getStage());
                            bundle.putParcelable("client", message.getClient());
                            bundle.putBoolean("isDraft", message.isDraft());
                            bundle.putString("UUID", message.getUuid());

                        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        // The Final editor is pushed under its own tag and back-stack name,
                        // "Final", so Back also returns here.
                        EditMessageFragmentFinal fragment = new EditMessageFragmentFinal();
                        fragment.setArguments(bundle);
                        fragmentManager.beginTransaction().replace(R.id.containerView, fragment, "Final").
                                addToBackStack("Final").
                                commit();

                    }
                }
            }
        });

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // All three items must be present in the menu the activity inflated; findItem would return
        // null otherwise, and setVisible would throw.
        menu.findItem(R.id.main_menu_filter).setVisible(false);
        menu.findItem(R.id.main_menu_tool).setVisible(false);
        menu.findItem(R.id.main_menu_search).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home behaves like the Back button and pops the back stack.
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume, so it is shown again after returning from an editor.
        Helper.getSupportActionBar(getActivity()).setTitle("Черновики сообщений");
        App.enableLocationManager(getActivity());//Обновление координат
    }
}
