/*
 * Shows saved draft messages, one row per Message, with client, type name, contract, date and a
 * label for the kind of draft. The list given to the constructor is shared with ArrayAdapter and
 * exposed as mMessageList, and every override reads it by position. The label comes from the
 * message type ID: three special IDs name checklists, and any other ID marks an on-site message.
 */
package ru.torledex.rszone.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.RunningParams;
import ru.torledex.rszone.data.Message;

public class DraftMessageAdapter extends ArrayAdapter<Message> {
    String TAG = "DraftMessageAdapter";

    private Context mContext;
    private FragmentManager mFragmentManager;
    public List<Message> mMessageList;
    private Fragment mFragment;


    public DraftMessageAdapter(Context context, List<Message> list, FragmentManager fm, Fragment fragment){
        // ArrayAdapter gets the context from RunningParams rather than the context argument, so
        // getContext() in getView inflates with that one; mContext is kept separately.
        super(RunningParams.getMainContext(), R.layout.draft_message_item,list);
        this.mContext = context;
        this.mFragmentManager = fm;
        this.mMessageList = list;
        this.mFragment = fragment;
    }

    public int getCount() {
        return this.mMessageList.size();
    }

    @Override
    public Message getItem(int position) {
        return this.mMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.draft_message_item, null);
        TextView messageContract = (TextView) convertView.findViewById(R.id.draft_message_item_message_contract);
        TextView messageDate = (TextView) convertView.findViewById(R.id.draft_message_item_message_date);
        TextView messageClient = (TextView) convertView.findViewById(R.id.draft_message_item_message_client);
        TextView messageType = (TextView) convertView.findViewById(R.id.draft_message_item_message_type);
        TextView messageElementType = (TextView) convertView.findViewById(R.id.draft_message_item_message_element_type);

        messageClient.setText(mMessageList.get(position).getClient().getName());
        messageType.setText(mMessageList.get(position).getType().getName());
        messageContract.setText(mMessageList.get(position).getContract().getName());
        // Uses dashes and a seconds field, unlike the dotted, minute-precision format in
        // ContractsDraftAdapter.
        messageDate.setText(Helper.formatDate(mMessageList.get(position).getDate(), "dd-MM-yyyy HH:mm:ss"));

        // Checked in order against exact IDs. The final else catches every other type, so each row
        // always gets a label, even when a recycled view is reused.
        if (mMessageList.get(position).getType().getID().equals("SPECIAL_TYPE_CREATE_VISIT_UTN")){
            messageElementType.setText("Чек-лист ИТН");
        }else if (mMessageList.get(position).getType().getID().equals("SPECIAL_TYPE_CREATE_VISIT_SEB")){
            messageElementType.setText("Чек-лист СЭБ");
        }else if (mMessageList.get(position).getType().getID().equals("SPECIAL_TYPE_CREATE_VISIT_PT")){
            messageElementType.setText("Чек-лист ПТ");
        }else messageElementType.setText("Сообщ. с объекта");


        convertView.requestLayout();
        return convertView;

    }
}
