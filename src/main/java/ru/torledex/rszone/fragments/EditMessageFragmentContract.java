/*
 * Shows a searchable list of a client's contracts to pick from while editing a message.
 * onCreateView reads the client's type-1 rows from the local kde table through loadContractsList.
 * If that yields nothing, it reads the client's KDE node from Firebase, writes it locally through
 * FireBaseLoader, rereads the table on a background task and rebuilds the adapter on the UI
 * thread. Both paths put a fixed entry with ID "000" first in mContractsList, the list handed to
 * the adapter. Search text filters the adapter, and the save item stores an empty draft and
 * finishes the activity.
 */
package ru.torledex.rszone.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.adapters.ContractsArrayAdapter;
import ru.torledex.rszone.data.Client;
import ru.torledex.rszone.data.Contract;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.data.Message;
import ru.torledex.rszone.data.Stage;
import ru.torledex.rszone.data.Type;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class EditMessageFragmentContract extends android.support.v4.app.Fragment implements
		SearchView.OnQueryTextListener {

	private static final String TAG = "AK_EDIT_FMT_CONTRACT";
	private ListView draftListView;
	/**
	 * Holds what the adapter shows. Both fill paths clear it and refill it in place with the fixed
	 * "000" entry first.
	 */
	private List<Contract> mContractsList = new ArrayList<Contract>();
	private List<Message> mDraftList = new ArrayList<Message>();
	/**
	 * Inflated only once and reused on later onCreateView calls, so the same view is returned when
	 * the fragment's view is recreated.
	 */
	private View mView;
	private ContractsArrayAdapter mContractsAdapter;
	private SearchView.OnQueryTextListener queryTextListener;
	ProgressBar mProgessBar;
	private SearchView searchView = null;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		Log.d(TAG, "Create (view " + mView + ")");
		if (mView == null)
			mView = inflater.inflate(R.layout.fragment_edit_message_contract,
					container, false);

		mProgessBar = (ProgressBar) mView
				.findViewById(R.id.edit_message_contract_progess);
		mProgessBar.setVisibility(View.VISIBLE);

		getActivity().setTitle(R.string.contract);

		// The local read comes first. Firebase is queried only when it gave no contracts, and then
		// the progress bar stays visible until doOnPostExecute or onCancelled hides it.
		loadContractsList(mContractsList);

		if (mContractsList.size() == 0) {
			getDataFromFireBase(RunningParams.clientID, EditMessageFragmentContract.this);
		}
		else {
			mProgessBar.setVisibility(View.GONE);
		}

		// The prepend gives, for local contracts A and B, the order "000", A, B. The Firebase
		// reply arrives later, so on that path the list here holds only the fixed entry until
		// doOnPostExecute replaces the adapter.
		List<Contract> contractsList = new ArrayList<Contract>();
		Contract contract = new Contract();
		contract.setName("Маркетинговый выезд");
		contract.setStatus("Маркетинговый");
		contract.setID("000");
		contractsList.add(contract);
		contractsList.addAll(mContractsList);
		mContractsList.clear();
		mContractsList.addAll(contractsList);

		mContractsAdapter = new ContractsArrayAdapter(getContext(),
				mContractsList, getActivity().getSupportFragmentManager(), EditMessageFragmentContract.this);
		ListView clientsListView = (ListView) mView
				.findViewById(R.id.edit_message_list_contracts);
		clientsListView.setAdapter(mContractsAdapter);

		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu,
			final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// On this screen the send item is hidden and the search item shown.
		menu.findItem(R.id.menu_send).setVisible(false);
		MenuItem searchItem = menu.findItem(R.id.menu_search).setVisible(true);
		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);

		if (searchItem != null) {
			searchView = (SearchView) searchItem.getActionView();
		}
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getActivity().getComponentName()));

			// Empty text removes the filter and any other text filters the adapter. Returning true
			// marks each change as handled.
			queryTextListener = new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					Log.i("onQueryTextChange", newText);
					if (TextUtils.isEmpty(newText)) {
						mContractsAdapter.clearFilter();
					} else {
						mContractsAdapter.getFilter().filter(newText);
					}
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					return true;
				}
			};
			searchView.setOnQueryTextListener(queryTextListener);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Home goes back. Delete finishes the activity without saving anything. Search returns
		// false so default handling of the item continues.
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			return true;
		case R.id.menu_save:
			saveDraft();
			return true;
		case R.id.menu_delete:
			getActivity().finish();
			return true;
		case R.id.menu_search:
			return false;
		default:
			searchView.setOnQueryTextListener(queryTextListener);
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the query and collapses the search view when leaving, so the filter does not
		// carry over. Skipped if the options menu was never created.
		if (searchView != null) {
			searchView.setQuery("", true);
			searchView.setIconified(true);
		}
	}

	/**
	 * Clears the given list, then adds one contract per matching row, taking the name from column
	 * 3, the status from column 4 and the ID from column 1. Any exception, including missing
	 * arguments, is logged and leaves whatever rows were added before it. The cursor is closed in
	 * every case.
	 */
	private void loadContractsList(List<Contract> contracts) {
		Cursor c = null;
		contracts.clear();
		try {
			// The client comes from the fragment arguments under "client", and its ID is bound to
			// the query as a string.
			final Client ClientID = getArguments().getParcelable("client");
			c = MainActivity.DataBase.rawQuery(
					"SELECT * FROM kde WHERE contactID=? AND type=1",
					new String[] { String.valueOf(ClientID.getID()) });
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					// Rows whose column 3 has five characters or fewer are skipped and never
					// become contracts. Rows with a null in that column are skipped as well.
					if(c.getString(3) != null && c.getString(3).length() > 5) {
					Contract contract = new Contract();
					contract.setName(c.getString(3));
					contract.setStatus(c.getString(4));
					contract.setID(c.getString(1));
					contracts.add(contract);
				}}
			}
		} catch (Exception ex) {
			Helper.logException(ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Reads ClientInfo/<Client>/KDE once. keepSynced keeps that path cached by the Firebase
	 * client, and the single-value listener fires one time, either with the data or with a
	 * cancellation.
	 */
	void getDataFromFireBase(final String Client, final Fragment fragment) {
		DatabaseReference GoogleData = FirebaseDatabase.getInstance()
				.getReference("ClientInfo").child(Client).child("KDE");
		GoogleData.keepSynced(true);
		GoogleData.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(final DataSnapshot dataSnapshot) {

				new SimpleAsyncTask(getContext(), false) {
					private final List<Contract> loaded = new ArrayList<Contract>();

					@Override
					protected void asyncWork() {
						try {
							FireBaseLoader loader = FireBaseLoader
									.getInstance();
							// Writes the snapshot into the local database for this client, so the
							// loadContractsList call after it reads the freshly stored rows.
							loader.UpdateToBDKDE(dataSnapshot,
									Client);
							// Runs on the background thread and fills a separate list, which
							// doOnPostExecute copies into the adapter's list on the UI thread.
							loadContractsList(loaded);
						} catch (Exception eDB) {
							Helper.logException(eDB);
						}
					}

					@Override
					protected void doOnPostExecute() {
						try {
							// Same prepend as in onCreateView: the reload in asyncWork filled a
							// separate list, so the fixed "000" entry is added ahead of it before
							// the new adapter is built.
							List<Contract> contractsList = new ArrayList<Contract>();
							Contract contract = new Contract();
							contract.setName("Маркетинговый выезд");
							contract.setStatus("Маркетинговый");
							contract.setID("000");
							contractsList.add(contract);
							contractsList.addAll(loaded);
							mContractsList.clear();
							mContractsList.addAll(contractsList);

							// A new adapter is built over the refilled list and set on the list
							// view, replacing the one created in onCreateView.
							mContractsAdapter = new ContractsArrayAdapter(
									getContext(), mContractsList,
									getActivity().getSupportFragmentManager(),
									fragment);
							ListView clientsListView = (ListView) mView
									.findViewById(R.id.edit_message_list_contracts);
							clientsListView.setAdapter(mContractsAdapter);

							mProgessBar.setVisibility(View.GONE);
						} catch (NullPointerException npe) {
							Helper.logException(npe);
						}
					}
				}.execute();
			}

			// If the read is cancelled, the progress bar is hidden and the error is shown.
			@Override
			public void onCancelled(final DatabaseError error) {
				mProgessBar.setVisibility(View.GONE);
				if (getContext() != null) {
					Toast.makeText(getContext(), error.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Saves a draft that carries only the client. Contract, stage and type are empty, the text is
	 * blank and the date is now. It then confirms with a toast and finishes the activity.
	 */
	private void saveDraft() {
		Bundle bundle = getArguments();
		Client client = bundle.getParcelable("client");
		// With isDraft true and a stored UUID, the existing draft is updated under the same key.
		// With isDraft false, or no UUID in the arguments, a random UUID makes a new draft.
		String uuid = bundle.getBoolean("isDraft") ? bundle.getString("UUID")
				: null;
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
		}
		Message draftMessage = new Message();
		draftMessage.setUuid(uuid);
		draftMessage.setClient(client);
		draftMessage.setContract(new Contract(""));
		draftMessage.setStage(new Stage(""));
		draftMessage.setType(new Type(""));
		draftMessage.setText("");
		draftMessage.setDate(new Date(System.currentTimeMillis()));
		draftMessage.setDraft(true);
		LocalStorage.updateOrAddMessage(draftMessage);
		Toast.makeText(getContext(), R.string.saved_to_drafts,
				Toast.LENGTH_SHORT).show();
		getActivity().finish();
	}

	/**
	 * Submitting the query does nothing extra here; filtering happens as the text changes.
	 */
	@Override
	public boolean onQueryTextSubmit(String s) {
		return false;
	}

	/**
	 * Same filtering rule as the listener set in onCreateOptionsMenu. It needs mContractsAdapter,
	 * which onCreateView always assigns.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		if (TextUtils.isEmpty(newText)) {
			mContractsAdapter.clearFilter();
		} else {
			mContractsAdapter.getFilter().filter(newText);
		}
		return true;
	}

	/**
	 * Only passes the result on and logs it; no permission outcome is acted on here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i("RequestPermission", "RequestPermission");
	}
}
