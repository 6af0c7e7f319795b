/*
 * A fragment with no view of its own shows a two-item action dialog when it is first created.
 * Picking the second item opens EditMessageActivity for the client whose id and name are read from
 * FeedFragment's static fields; the first item has no handler here. The dialog object is made in
 * the constructor, and onCreate shows it only when there is no saved state, so a recreated host
 * does not add another copy.
 */
package ru.torledex.rszone.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import ru.torledex.rszone.R;
import ru.torledex.rszone.activities.EditMessageActivity;
import ru.torledex.rszone.data.Client;
import ru.torledex.rszone.fragments.FeedFragment;

public class SelectFeedDialogFragment extends Fragment {

    /**
     * Made in the constructor so it exists before onCreate calls show on it.
     */
    private SelectFeedDialog _selectFeedDialog = null;

    public SelectFeedDialogFragment() { //---инициализаия основной диалоговой формы
        _selectFeedDialog = new SelectFeedDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // Shown through the host's fragment manager, so the dialog is a sibling of this
            // fragment in the same manager, not its child.
            _selectFeedDialog.show(getFragmentManager(), SelectImageDialogFragment.class.getName());	//--самое главное, без показа представления ничего работать не будет
        }
    }

    public static class SelectFeedDialog extends DialogFragment {	//-----вспомогательный класс

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder selectFeedDialog = new AlertDialog.Builder(getContext(), R.style.GWDDialogTheme);		//-------описание нашего диалога

            selectFeedDialog.setTitle(R.string.select_action);	//----------заголовок
            // The switch below relies on this order: position 0 is attach photo, position 1 is
            // send message.
            final CharSequence[] selectOptions = {getResources().getString(R.string.attach_photo), getResources().getString(R.string.send_message)};	//-----варианты выбора

            selectFeedDialog.setItems(selectOptions, new DialogInterface.OnClickListener() {		//-----если нажата кнопка в диалоговом окне
                @Override
                public void onClick(DialogInterface dialog, int selectedOption) {
                    switch (selectedOption) {	//----обработка нажатой позиции
                        case 0:
                            break;
                        case 1:
                            Intent intent = new Intent(getContext(), EditMessageActivity.class);
                            // The Client is built at click time from FeedFragment's static id and
                            // name, so it carries whatever the feed stored last.
                            Client client = new Client();
                            client.setID(FeedFragment.clientID);
                            client.setName(FeedFragment.clientName);

                            Bundle bundle = new Bundle();
                            // The client travels as a Parcelable under the key "client"; the
                            // activity that reads it must use the same key.
                            bundle.putParcelable("client", client);

                            intent.putExtras(bundle);
                            startActivity(intent);
                            break;
                    }
                }
            });

            return selectFeedDialog.create();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Any result delivered to this dialog closes it after the base handling.
            dismiss();
        }
    }

}
