/*
 * Shows the list of messages that have not been delivered yet, one row per message. The
 * constructor keeps the list it is given, and getCount, getItem and getView all read that list by
 * position. Each getView call fills six text fields in the row. The client, type, text and date
 * fields come straight from the message. The element-type label is chosen from the type ID, and
 * the send status and its colour are taken from the message's error string.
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
import ru.torledex.rszone.data.CheckListMessageITN;
import ru.torledex.rszone.data.Message;

/**
 * Класс для отображения списка недоставленных сообщений
 */
public class UndeliveredMessageAdapter extends ArrayAdapter<Message> {
    String TAG = "UndeliveredMessageAdapter";
    private Context mContext;
    private FragmentManager mFragmentManager;
    private Fragment mFragment;
    /**
     * getCount, getItem and getView index this field directly rather than going through the
     * superclass storage.
     */
    public List<Message> mMessageList = null;
    public static Message sUndeliverMessage = null;
    public static CheckListMessageITN sUndeliverCheckList = null;

    /**
     * Конструктор
     */
    public UndeliveredMessageAdapter(Context context, List<Message> messageList, FragmentManager fragmentManager, Fragment fragment) {
        // The superclass gets the main context from RunningParams, not the constructor's context
        // argument, so getContext() in getView inflates rows with that main context; mContext is
        // kept separately.
        super(RunningParams.getMainContext(), R.layout.undelivered_message_item, messageList);
        mContext = context;
        mFragmentManager = fragmentManager;
        mMessageList = messageList;
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        return mMessageList.size();
    }

    @Override
    public Message getItem(int position) {
        return mMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so an item's id changes whenever items before it are added
        // or removed.
        return position;
    }

    /**
     * Если сработал коллбэк, то тут мы создаем и заполняем данные в текстовые поля элемента списка.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // A recycled row is reused as is. This is only correct because every branch below sets
        // both the element-type label and the status, so no text from the previous message is left
        // behind.
        if (view == null) {
            //LayoutInflater создает вьюшку элемента списка из xml разметки
            view = LayoutInflater.from(getContext()).inflate(R.layout.undelivered_message_item, null);
        }

        /*
           Текстовые поля
         */
        TextView fieldMessageText = (TextView) view.findViewById(R.id.undelivered_message_item_message_text);
        TextView fieldMessageDate = (TextView) view.findViewById(R.id.undelivered_message_item_message_date);
        TextView fieldMessageClient = (TextView) view.findViewById(R.id.undelivered_message_item_message_client);
        TextView fieldMessageType = (TextView) view.findViewById(R.id.undelivered_message_item_message_type);
        TextView fieldMessageStatus = (TextView) view.findViewById(R.id.undelivered_message_item_message_status);
        TextView fieldMessageElementType = (TextView) view.findViewById(R.id.undelivered_message_item_message_element_type);

        fieldMessageClient.setText(mMessageList.get(position).getClient().getName());
        fieldMessageType.setText(mMessageList.get(position).getType().getName());
        fieldMessageText.setText(mMessageList.get(position).getText());
        // For example, a date on 5 March at 14:07:09 is shown as "05-03-… 14:07:09", day first,
        // with 24-hour time.
        fieldMessageDate.setText(Helper.formatDate(mMessageList.get(position).getDate(), "dd-MM-yyyy HH:mm:ss"));
        // The null check comes before any equals call, so a message whose type ID is null gets the
        // file-upload label instead of throwing a NullPointerException.
        if(mMessageList.get(position).getType().getID() != null)
        {
            // Only the three special visit IDs get checklist labels; any other non-null ID is
            // shown as a message from the site.
            if(mMessageList.get(position).getType().getID().equals("SPECIAL_TYPE_CREATE_VISIT_UTN"))//если это ИТН выезд
            {
                fieldMessageElementType.setText("Чек-лист ИТН");
            }
            else
            {
                if(mMessageList.get(position).getType().getID().equals("SPECIAL_TYPE_CREATE_VISIT_SEB"))//если это СЭБ выезд
                {
                    fieldMessageElementType.setText("Чек-лист СЭБ");
                }
                else
                {
                    if(mMessageList.get(position).getType().getID().equals("SPECIAL_TYPE_CREATE_VISIT_PT"))//если это сообщение ПТ выезд
                    {
                        fieldMessageElementType.setText("Чек-лист ПТ");
                    }
                    else //все остальное
                    {
                        fieldMessageElementType.setText("Сообщ. с объекта");
                    }
                }
            }
        }
        else //Если поле с идентификатором типа null, значит это загрузка файлов
        {
            fieldMessageElementType.setText("Загрузка файлов");
        }

        // A message with no error string is shown as still being sent, in green.
        if(mMessageList.get(position).getErrorMessage() != null)
        {
            // The error text is split on ';' and is only read when it has at least three parts,
            // for example "ERROR3;a;b"; with fewer parts the message counts as still being sent.
            String[] splitMessageError = mMessageList.get(position).getErrorMessage().split(";");
            if(splitMessageError.length > 2)
            {
                // Only the first part decides the status. "ERROR2;x;y" shows as stopped in opaque
                // red (the literal ARGB value 0xFFFF0000), "ERROR3;x;y" shows as a send error in
                // the statusRed colour, and any other first part shows as being sent, in green.
                if(splitMessageError[0].equals("ERROR2"))
                {
                    fieldMessageStatus.setText("отправка остановлена");
                    fieldMessageStatus.setTextColor(0xFFFF0000);
                }
                else{
                    if(splitMessageError[0].equals("ERROR3"))
                    {
                        fieldMessageStatus.setText("ошибка отправки");
                        fieldMessageStatus.setTextColor(mFragment.getResources().getColor(R.color.statusRed));
                    }
                    else
                    {
                        fieldMessageStatus.setText("в процессе отправки");
                        fieldMessageStatus.setTextColor(mFragment.getResources().getColor(R.color.statusGreen));
                    }
                }
            }
            else
            {
                fieldMessageStatus.setText("в процессе отправки");
                fieldMessageStatus.setTextColor(mFragment.getResources().getColor(R.color.statusGreen));
            }
        }
        else {
            fieldMessageStatus.setText("в процессе отправки");
            fieldMessageStatus.setTextColor(mFragment.getResources().getColor(R.color.statusGreen));
        }

        // Asks for a new layout pass so the row is measured again after its texts have changed
        // length.
        view.requestLayout();
        return view;
    }
}
