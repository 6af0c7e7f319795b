/*
 * Shows one AK message from the local store, picked by AKMessageActivity.documentID, and lets the
 * user approve or refuse showing it to the client. If the message type is shorter than two
 * characters at creation, it polls the store in one-shot rounds 200 ms apart until the type is
 * filled. Each round runs on the main thread, and onStop/onResume pause and restart the polling.
 * Clicks open CallFragment or ImagesFragment by setting their static fields, then replacing the
 * container. Approve and refuse send a moderation request in a SimpleAsyncTask, then clean up
 * Firebase and local records and go back.
 */
package ru.torledex.rszone.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Timer;
import java.util.TimerTask;

import ru.torledex.rszone.ContentProvider;
import ru.torledex.rszone.Helper;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.activities.AKMessageActivity;
import ru.torledex.rszone.data.AKMessage;
import ru.torledex.rszone.data.ClientInfo;
import ru.torledex.rszone.data.FireBaseLoader;
import ru.torledex.rszone.data.ImagesSendURL;
import ru.torledex.rszone.tasks.SimpleAsyncTask;

public class AKMessageFragment extends Fragment{

	public String TAG = "AKMessageFragment";

	AsyncTask task;

	/**
	 * Shared static: reloaded by onCreate and by every poll round, and read by all click handlers
	 * at click time, so they always see the latest copy.
	 */
	public static AKMessage message = null;

	TextView
			text,
			txtTheme,
			txtCompose,
			txtFormane,
			txtBrigadir,
			txtManager,
			txtAddress,
			txtCore,
			txtContrat,
			txtStage,
			txtDate,
			attachFiles,
			txtClient;

	Button
			btnApprove,
			btnRefuse;

	/**
	 * Gate for polling: RunTimerUpdate schedules nothing unless this is true. The home menu item
	 * clears it, so a pending round cannot reschedule after the activity finishes.
	 */
	public static boolean openAKList = false;

	ImageView
			mComposeImg,
			mFormaneImg,
			mBrigadirImg,
			mManagerImg;

	private RelativeLayout
			mComposeLayout,
			mFormaneLayout,
			mBrigadirLayout,
			mManagerLayout;

	boolean enterOK = true;

	/**
	 * Timer of the round still pending, or null when none is pending; a round compares it with its
	 * own timer to detect that it is stale.
	 */
	Timer pollTimer;

	/**
	 * Set only when onStop cancels a pending round, so onResume restarts polling just in that
	 * case.
	 */
	boolean resumePoll = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting this flag lets the activity know that the fragment wants to hook into the options menu
		setHasOptionsMenu(true);

		Log.e(TAG,"onCreate ");
		// Runs before onCreateView, so the views are not bound yet; they are filled later from
		// this same message.
		message = ContentProvider.getAKMessageDB(AKMessageActivity.documentID);

		// A type shorter than two characters counts as not loaded yet. Polling starts and a
		// Firebase child listener is registered for this document under "Archiv".
		if (message.getMessageType().length() < 2) {
			RunTimerUpdate();
			FireBaseLoader fb = FireBaseLoader.getInstance();
			fb.CreateListnerChild(AKMessageActivity.ClientID, "Archiv", AKMessageActivity.documentID);
		}
	}

	/**
	 * Schedules one round. It reloads the message and, if loaded, fills the views and the
	 * approve/refuse state; otherwise it calls itself again. Each round uses a fresh Timer.
	 */
	void RunTimerUpdate() {
		if (openAKList) {
			final Timer timer = new Timer();
			pollTimer = timer;
			final Handler handler = new Handler();
			TimerTask doAsynchronousTask = new TimerTask() {
				@Override
				public void run() {
					// A one-shot timer is cancelled after firing so its background thread ends;
					// the next round creates its own Timer.
					timer.cancel();
					// View updates must run on the main thread, hence the post through a Handler
					// created on it.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Drops stale rounds. Example: round A is posted, then onStop sets
							// pollTimer to null, or onResume starts round B; A then sees A !=
							// pollTimer and returns without touching views.
							if (timer != pollTimer) {
								return;
							}
							// Cleared before the work, so an onStop during a finished round does
							// not set resumePoll.
							pollTimer = null;
							message = ContentProvider.getAKMessageDB(AKMessageActivity.documentID);

							// A type of 2 or more characters counts as loaded, matching the "< 2"
							// check in onCreate that starts polling.
							if (message.getMessageType().length() >= 2) {
								message = ContentProvider.getAKMessageDB(AKMessageActivity.documentID);
								updateView();

								if (AKMessageActivity.flagSogl) {
									updateSolg();
								} else {
									btnApprove.setVisibility(View.GONE);
									btnRefuse.setVisibility(View.GONE);
								}
							} else {
								// Not loaded yet: schedule another round. Polling stops when the
								// type grows longer, openAKList becomes false or the screen stops.
								RunTimerUpdate();
							}
						}
					});
				}
			};
			// Delay of 200 ms before the round runs; it is a single run, not a repeating schedule.
			timer.schedule(doAsynchronousTask, 200);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only a pending round is cancelled; with no round pending, resumePoll stays false and
		// onResume does nothing.
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
			resumePoll = true;
		}
	}

    /**
     * Maps the read flag to the approval controls. "0" (undecided) shows both buttons and hides
     * the text. "1" and "2" hide the buttons and show the chosen result. Any other value leaves
     * the views as they are. Approve later stores "1" and refuse stores "2".
     */
    void updateSolg() {
		switch (message.getRead()){
			case "0":
				btnApprove.setVisibility(View.VISIBLE);
				btnApprove.setText(getString(R.string.show_client));
				btnRefuse.setVisibility(View.VISIBLE);
				btnRefuse.setText(getString(R.string.not_show));

				text.setVisibility(View.GONE);
				break;
			case "1":
				text.setVisibility(View.VISIBLE);
				btnApprove.setVisibility(View.GONE);
				btnRefuse.setVisibility(View.GONE);
				text.setText(getResources().getString(R.string.show_client_choose));
				break;
			case "2":
				text.setVisibility(View.VISIBLE);
				btnApprove.setVisibility(View.GONE);
				btnRefuse.setVisibility(View.GONE);
				text.setText(getResources().getString(R.string.not_show_choose));
				break;
		}
	}

	void updateView() {
		// An empty type leaves every view as it is; a partly loaded type of one character is still
		// shown here.
		if (message.getMessageType().length() > 0) {
			txtTheme.setText(message.getMessageType());
			txtCompose.setText(message.getAuthorFIO());

			// A name containing "None" means nobody is assigned. The placeholder text set below is
			// compared later in onCreateView to decide whether the row is clickable.
			if (!message.getForemanFIO().contains("None")) {
				txtFormane.setText(message.getForemanFIO());
				mFormaneImg.setVisibility(View.VISIBLE);
			} else {
				txtFormane.setText("не назначен");
				mFormaneImg.setVisibility(View.GONE);
			}

			if (!message.getBrigadierFIO().contains("None")) {
				txtBrigadir.setText(message.getBrigadierFIO());
				mBrigadirImg.setVisibility(View.VISIBLE);
			} else {
				txtBrigadir.setText("не назначен");
				mBrigadirImg.setVisibility(View.GONE);
			}

			txtManager.setText(message.getManagerClientFIO());
			txtAddress.setText(message.getAddressObjec());
			txtCore.setText(message.getMessage());
			txtDate.setText(message.getDateCheckIn());
			txtContrat.setText(message.getContract());
			txtStage.setText(message.getStage());
			// The count comes from splitting on "!;!"; anything of five characters or fewer counts
			// as no files. Example: "u1.jpg!;!u2.jpg" gives (2), while "a!;!b", exactly five
			// characters, gives (0).
			if (message.getLinksFiles().length() > 5) {
				attachFiles.setText(getString(R.string.attaches_photo) + " (" + message.getLinksFiles().split("!;!").length + ")");
			} else {
				attachFiles.setText(getString(R.string.attaches_photo) + " (0)");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes only polling that onStop interrupted.
		if (resumePoll) {
			resumePoll = false;
			RunTimerUpdate();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG,"onCreateView "+AKMessageActivity.documentID);
		View view = inflater.inflate(R.layout.ak_fragment, container, false);
		attachFiles = (TextView) view.findViewById(R.id.ak_files);
		btnApprove = (Button) view.findViewById(R.id.message_btn_approve);
		btnRefuse = (Button) view.findViewById(R.id.message_btn_refuse);
		text = (TextView) view.findViewById(R.id.ak_message_text);

		txtClient = (TextView) view.findViewById(R.id.ak_client);
		txtContrat = (TextView) view.findViewById(R.id.ak_contract);
		txtStage = (TextView) view.findViewById(R.id.ak_stage);
		txtTheme = (TextView) view.findViewById(R.id.ak_theme);
		txtCompose = (TextView) view.findViewById(R.id.ak_compose);
		txtFormane = (TextView) view.findViewById(R.id.ak_foreman);
		txtBrigadir = (TextView) view.findViewById(R.id.ak_taskmaster);
		txtManager = (TextView) view.findViewById(R.id.ak_manager);
		txtAddress = (TextView) view.findViewById(R.id.ak_address);
		txtCore = (TextView) view.findViewById(R.id.ak_core);
		txtDate = (TextView) view.findViewById(R.id.ak_date);

		mManagerImg = (ImageView) view.findViewById(R.id.call_img_manager);
		mBrigadirImg = (ImageView) view.findViewById(R.id.call_img_taskmaster);
		mFormaneImg = (ImageView) view.findViewById(R.id.call_img_foreman);
		mComposeImg = (ImageView) view.findViewById(R.id.call_img_compose);

		mManagerLayout = (RelativeLayout) view.findViewById(R.id.ak_manager_layout);
		mBrigadirLayout = (RelativeLayout) view.findViewById(R.id.ak_taskmaster_layout);
		mFormaneLayout = (RelativeLayout) view.findViewById(R.id.ak_foreman_layout);
		mComposeLayout = (RelativeLayout) view.findViewById(R.id.ak_compose_layout);

		txtClient.setText(RunningParams.clientName);
		// Must come after every findViewById above, because updateView writes into these fields.
		updateView();

		if (AKMessageActivity.flagSogl) {
			updateSolg();
		} else {
			btnApprove.setVisibility(View.GONE);
			btnRefuse.setVisibility(View.GONE);
		}

		// CallFragment reads its target from static fields, so they are set before the transaction
		// commits. The author, foreman and manager rows use type 3; the brigadier row uses type 4.
		mComposeLayout.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {

				Fragment  fragment = new CallFragment();

				ClientInfo childClientInfo = new ClientInfo();
				childClientInfo.setClientID(message.getAuthorID());
				childClientInfo.setClientName(message.getAuthorFIO());

				CallFragment.type = 3;
				CallFragment.clientInfo = childClientInfo;

				FragmentManager fragmentManagerChat = getActivity().getSupportFragmentManager();
				fragmentManagerChat.beginTransaction().replace(R.id.containerView, fragment, "CallFragment").addToBackStack("CallFragment").commit();
			}
		});

		// The listener is attached only if a foreman was assigned when the view was built. The
		// inner check also returns early if a later poll turned the text back into the
		// placeholder.
		if (!txtFormane.getText().equals("не назначен")){
			mFormaneLayout.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {

					Fragment  fragment = new CallFragment();

					if (txtFormane.getText().equals("не назначен")) {
						return;
					}

					ClientInfo childClientInfo = new ClientInfo();
					childClientInfo.setClientID(message.getForemanID());
					childClientInfo.setClientName(message.getForemanFIO());

					CallFragment.type = 3;
					CallFragment.clientInfo = childClientInfo;

					FragmentManager fragmentManagerChat = getActivity().getSupportFragmentManager();
					fragmentManagerChat.beginTransaction().replace(R.id.containerView, fragment, "CallFragment").addToBackStack("CallFragment").commit();
				}
			});
		}

		// Same rule as the foreman row, for the brigadier.
		if (!txtBrigadir.getText().equals("не назначен")){
			mBrigadirLayout.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {

					Fragment  fragment = new CallFragment();

					if (txtBrigadir.getText().equals("не назначен")) {
						return;
					}

					ClientInfo childClientInfo = new ClientInfo();
					childClientInfo.setClientID(message.getBrigadierID());
					childClientInfo.setClientName(message.getBrigadierFIO());

					CallFragment.type = 4;
					CallFragment.clientInfo = childClientInfo;

					FragmentManager fragmentManagerChat = getActivity().getSupportFragmentManager();
					fragmentManagerChat.beginTransaction().replace(R.id.containerView, fragment, "CallFragment").addToBackStack("CallFragment").commit();
				}
			});
		}

		mManagerLayout.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {

				Fragment  fragment = new CallFragment();

				ClientInfo childClientInfo = new ClientInfo();
				childClientInfo.setClientID(message.getManagerClientID());
				childClientInfo.setClientName(message.getManagerClientFIO());

				CallFragment.type = 3;
				CallFragment.clientInfo = childClientInfo;

				FragmentManager fragmentManagerChat = getActivity().getSupportFragmentManager();
				fragmentManagerChat.beginTransaction().replace(R.id.containerView, fragment, "CallFragment").addToBackStack("CallFragment").commit();
			}
		});

		attachFiles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Same threshold as updateView: five characters or fewer means there are no
					// files to show.
					if(message.getLinksFiles().length() >5) {
						// When approving an undecided message, every URL is added to the shared
						// ListURLMessagePhoto marked for sending before the images screen opens.
						// Otherwise the images open in plain view mode.
						if (AKMessageActivity.flagSogl && message.getRead().equals("0")) {
							if (message.getLinksFiles()!= null) {
								String[] messageUrls = (message.getLinksFiles()).split("!;!");

								// A first element of "None" means the links field carries no real
								// files, so nothing is added.
								if (messageUrls != null && !messageUrls[0].equals("None")) {
									for (String url : messageUrls) {
										ImagesSendURL sendUrl = new ImagesSendURL();
										sendUrl.setUrl(url);
										sendUrl.setSend(true);

										// Skips URLs already in the list, so opening the images
										// again does not add duplicates; entries the user has
										// already toggled keep their flag.
										boolean needAdd = true;
										for (ImagesSendURL element : AKMessageActivity.ListURLMessagePhoto) {
											if (element.getUrl().equals(url)) {
												needAdd = false;
											}
										}

										if (needAdd) {
											AKMessageActivity.ListURLMessagePhoto.add(sendUrl);
										}
									}
								}
							}

							Fragment fragment = ImagesFragment.newInstance(true, false);
							ImagesFragment.message = message.getLinksFiles();
							FragmentManager fragmentManagerChat = getActivity().getSupportFragmentManager();
							fragmentManagerChat.beginTransaction().replace(R.id.containerView, fragment, "FilesFragment").addToBackStack("FilesFragment").commit();
						} else {
							Fragment fragment = new ImagesFragment();
							ImagesFragment.message = message.getLinksFiles();
							FragmentManager fragmentManagerChat = getActivity().getSupportFragmentManager();
							fragmentManagerChat.beginTransaction().replace(R.id.containerView, fragment, "FilesFragment").addToBackStack("FilesFragment").commit();
						}
					}else{
						Toast.makeText(getActivity(), "Нет файлов", Toast.LENGTH_SHORT).show();
					}
				}catch(NullPointerException ex){
					Log.e(TAG, ex.toString());

					Toast.makeText(getActivity(), "Ошибка при загрузке", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnApprove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Checked before starting the task; offline, only a toast is shown.
				if (HttpHelper.isOnline()) {
					new SimpleAsyncTask(getActivity(), true) {
						String answer = "";

						@Override
						protected void asyncWork() {
							try {
								String urls = "";
								// Builds "url,flag;" for each entry: ",0;" when isSend is true,
								// ",1;" otherwise. Example: a (send) and b (not send) give
								// "a,0;b,1;". An empty list gives "".
								for (ImagesSendURL element : AKMessageActivity.ListURLMessagePhoto){
									urls += element.getUrl();

									if (element.isSend()) {
										urls += ",0;";
									} else {
										urls += ",1;";
									}
								}

								Log.i("urls = ", urls);

								// "y" marks approval. If the request throws, answer stays "" and
								// the post-execute step takes the error-toast branch.
								answer = ContentProvider.requestModerationFiles(AKMessageActivity.documentID, "y", urls);
							} catch (Exception e) {
								Helper.logException(e);
							}
						}

						@Override
						protected void doOnPostExecute() {
							// A reply starting with this prefix is success, and the suffix picks
							// the toast. Then the feed node
							// ClientInfo/<ClientID>/Lenta/<LentaDate> is removed from Firebase,
							// the local read flag is set to "1" and the local feed entry is
							// deleted.
							if (answer.startsWith("Выбрано")) {
								if (answer.startsWith("Выбрано - ПОКАЗАТЬ")) {
									Toast.makeText(getActivity(), "Запись отображена в Личном кабинете клиента", Toast.LENGTH_LONG).show();
								}
								if (answer.startsWith("Выбрано - ИСКЛЮЧИТЬ")) {
									Toast.makeText(getActivity(), "Запись НЕ будет показана в Личном кабинете клиента", Toast.LENGTH_LONG).show();
								}

								DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("ClientInfo").child(AKMessageActivity.ClientID).child("Lenta").child(AKMessageActivity.LentaDate);
								mDatabase.removeValue();

								ContentProvider.setChangeRead(message.getID(), "1", "akMessages");

								try {
									ContentProvider.removeFeedMessage(AKMessageActivity.LentaDate);
								}catch(Exception ex){
									Helper.logException(ex);
								}

							} else if (answer.equals("Не найдено ни одной записи с переданным идентификатором")) {
								DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("ClientInfo").child(AKMessageActivity.ClientID).child("Lenta").child(AKMessageActivity.LentaDate);
								mDatabase.removeValue();

								ContentProvider.setChangeRead(message.getID(), "1", "akMessages");

								try {
									ContentProvider.removeFeedMessage(AKMessageActivity.LentaDate);
								} catch (Exception ex) {
									Helper.logException(ex);
								}
							} else {
								Toast.makeText(getActivity(), "При выполнении операции произошла ошибка:" + answer, Toast.LENGTH_LONG).show();
							}

							// Runs after every branch, including errors, so the screen always
							// closes once the request finishes.
							getActivity().onBackPressed();
						}
					}.execute();
				} else {
					Toast.makeText(getActivity(), "Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnRefuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (HttpHelper.isOnline()) {
					new SimpleAsyncTask(getActivity(), true) {
						String answer = "";

						@Override
						protected void asyncWork() {
							try {
								// Refusal sends "n" with no URL list and, on success or not-found,
								// stores read flag "2" instead of "1". The rest matches approve.
								answer = ContentProvider.requestModerationFiles(AKMessageActivity.documentID, "n", "");
							} catch (Exception e) {
								Helper.logException(e);
							}
						}

						@Override
						protected void doOnPostExecute() {
							if (answer.startsWith("Выбрано")) {
								if (answer.startsWith("Выбрано - ПОКАЗАТЬ")) {
									Toast.makeText(getActivity(), "Запись отображена в Личном кабинете клиента", Toast.LENGTH_LONG).show();
								}
								if (answer.startsWith("Выбрано - ИСКЛЮЧИТЬ")) {
									Toast.makeText(getActivity(), "Запись НЕ будет показана в Личном кабинете клиента", Toast.LENGTH_LONG).show();
								}

								DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("ClientInfo").child(AKMessageActivity.ClientID).child("Lenta").child(AKMessageActivity.LentaDate);
								mDatabase.removeValue();

								ContentProvider.setChangeRead(message.getID(), "2", "akMessages");

								try {
									ContentProvider.removeFeedMessage(AKMessageActivity.LentaDate);
								} catch (Exception ex) {
									Helper.logException(ex);
								}

							} else if (answer.equals("Не найдено ни одной записи с переданным идентификатором")) {
								DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("ClientInfo").child(AKMessageActivity.ClientID).child("Lenta").child(AKMessageActivity.LentaDate);
								mDatabase.removeValue();

								ContentProvider.setChangeRead(message.getID(), "2", "akMessages");

								try {
									ContentProvider.removeFeedMessage(AKMessageActivity.LentaDate);
								} catch (Exception ex) {
									Helper.logException(ex);
								}
							} else {
								Toast.makeText(getActivity(), "При выполнении операции произошла ошибка: " + answer, Toast.LENGTH_LONG).show();
							}

							getActivity().onBackPressed();
						}
					}.execute();
				} else {
					Toast.makeText(getActivity(), "Отсутствует подключение к интернету. Подключитесь к сети и повторите попытку", Toast.LENGTH_SHORT).show();
				}
			}
		});

		return view;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
        // Home finishes the activity and resets the shared statics openAKList and flagSogl. The
        // next message screen then starts with no polling and no approval mode unless they are set
        // again.
        switch (item.getItemId()) {
            case android.R.id.home:
				getActivity().finish();
				openAKList = false;
				AKMessageActivity.flagSogl = false;
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
