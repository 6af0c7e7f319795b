/*
 * Drives the client chat screen. It opens the chat through the client card and reads its rows. It
 * sends text with photos and receives a client's message written into Firebase. It opens the
 * chat's documents, a lone file and a full-screen photo. It also covers a failed send, a message
 * with a repeated link, and two quick sends. openChat and texts are the shared helpers; answer
 * writes an incoming message node. Results are checked against the server's chat list, the
 * client's Chat node in Firebase and the laid-out rows.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.waitFor;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import firmserver.FirmServer;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.UniversalLoader;
import ru.torledex.rszone.fragments.ClientChatFragment;
import ru.torledex.rszone.fragments.ImagesFragment;
import ru.torledex.rszone.fragments.ImagesPagerFragment;
import ru.torledex.rszone.fragments.WebViewFragment;

/** The chat with a client: from the client list through the client card, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @After
    public void letTheTasksEnd() throws Exception {
        StandIns.drain();
    }

    /** Signs in as petrov and opens the chat of his client cli-001: the client, its card, the chat row. */
    static ClientChatFragment openChat() throws Exception {
        return openChat("Смирнов Андрей Николаевич");
    }

    static ClientChatFragment openChat(String client) throws Exception {
        // Opens the client's feed and waits for at least two rows in the local chat_messages
        // table. It then opens the card from the tool menu and taps its chat row. The cast gives
        // null if no fragment carries the tag.
        MainActivity main = (MainActivity) StandIns.openFeed(client).getActivity();
        waitFor("the chat in the database", () -> StandIns.count("chat_messages") >= 2);
        shadowOf(main).clickMenuItem(R.id.main_menu_tool);
        settle(200);
        main.findViewById(R.id.client_ll_chat).performClick();
        settle(300);
        return (ClientChatFragment) main.getSupportFragmentManager().findFragmentByTag("ClientChatFragment");
    }

    /** The texts of the chat's rows, top to bottom. */
    static String texts(ClientChatFragment chat) {
        // The list is laid out tall so every adapter position has a bound view holder; for rows
        // off screen, findViewHolderForAdapterPosition could return null.
        RecyclerView list = (RecyclerView) chat.getView().findViewById(R.id.chat_list_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.chat_message_text_view);
            // Each text is followed by "|", so checks on the last rows are endsWith on "text|".
            s.append(text.getText()).append('|');
        }
        return s.toString();
    }

    @Test
    public void theChatShowsTheMessagesAndSendsATextWithPhotos() throws Exception {
        ClientChatFragment chat = openChat();
        MainActivity main = (MainActivity) chat.getActivity();
        // oldest first; the outgoing message's second photo is a row of its own ("none")
        assertTrue(texts(chat).startsWith(
                "Здравствуйте! Пришлите, пожалуйста, фото второго этажа.|Добрый вечер! Вот фото и план участка.|none|"));

        // two photos at once from the gallery
        chat.getView().findViewById(R.id.chat_photo_button).performClick();
        settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        Intent picker = shadowOf(main).peekNextStartedActivityForResult().intent;
        File a = StandIns.jpeg("floor.jpg", 40, 30, 0xCC2200), b = StandIns.jpeg("roof.jpg", 30, 40, 0x0044CC);
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked);
        RecyclerView strip = (RecyclerView) chat.getView().findViewById(R.id.chat_photo_list);
        // Both picks are in the strip before sending.
        assertEquals(2, strip.getAdapter().getItemCount());

        ((EditText) chat.getView().findViewById(R.id.chat_edit_text)).setText("Фото второго этажа");
        chat.getView().findViewById(R.id.chat_send_button).performClick();

        waitFor("the post", () -> FirmServer.data().chat.size() > 0);
        // The last entry in the server's chat list is the post just made.
        Map<String, String> posted = FirmServer.data().chat.get(FirmServer.data().chat.size() - 1);
        assertEquals("cli-001", posted.get("ClientID"));
        assertEquals("emp-001", posted.get("ContactID"));
        assertEquals("Петров Пётр Петрович", posted.get("SenderFIO"));
        assertEquals("Фото второго этажа", posted.get("Text"));
        // Files separates the uploaded links with ";", one per photo; each link's last segment
        // names the stored file, whose bytes must match the picked file in order.
        String[] files = posted.get("Files").split(";");
        assertEquals(2, files.length);
        assertArrayEquals(Files.readAllBytes(a.toPath()), FirmServer.file(files[0].substring(files[0].lastIndexOf('/') + 1)));
        assertArrayEquals(Files.readAllBytes(b.toPath()), FirmServer.file(files[1].substring(files[1].lastIndexOf('/') + 1)));

        // The Firebase node is keyed by the post's Date, and its fields are strings, with Incoming
        // set to "false" for a sent message.
        DataSnapshot node = StandIns.firebase("ClientInfo/cli-001/Chat/" + posted.get("Date"));
        assertEquals("false", node.child("Incoming").getValue());
        assertEquals("Петров Пётр Петрович", node.child("SenderFIO").getValue());
        assertEquals("2", node.child("FilesCount").getValue());
        waitFor("the sent message at the end", () -> texts(chat).endsWith("|Фото второго этажа|none|"));
        // the strip empties once the send task has ended
        waitFor("the emptied strip", () -> strip.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aClientsAnswerArrivesAndTheDocumentsAndFullScreenPhotoOpen() throws Exception {
        ClientChatFragment chat = openChat();
        MainActivity main = (MainActivity) chat.getActivity();

        // An incoming message with no files, which the chat shows at the end.
        answer("Спасибо, получил", "", "0");
        waitFor("the answer at the end", () -> texts(chat).endsWith("|Спасибо, получил|"));

        shadowOf(main).clickMenuItem(R.id.main_menu_tool);
        settle(200);
        ImagesFragment documents = (ImagesFragment) main.getSupportFragmentManager().findFragmentByTag("FilesChatFragment");
        // The tool menu opens the documents as FilesChatFragment; the two files are in
        // ImagesFragment.message, each followed by "!;!".
        assertEquals(2, ((GridView) documents.getView().findViewById(R.id.grid_files)).getAdapter().getCount());
        assertTrue(ImagesFragment.message.contains("https://foto.photohost.example/files/doc-scan.jpg!;!"));
        assertTrue(ImagesFragment.message.contains("https://foto.photohost.example/files/plan.png!;!"));
        main.onBackPressed();
        settle(200);

        RecyclerView list = (RecyclerView) chat.getView().findViewById(R.id.chat_list_view);
        // texts lays the list out so that view holder 2 exists; tapping its attach image opens the
        // pager.
        texts(chat);
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.chat_message_attach_image).performClick();
        settle(200);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("ImagesPagerFragment") != null);
        // Which of the two photos comes first is not fixed, so either cached path is accepted.
        String shown = ImagesPagerFragment.arrayUrls[0];
        assertTrue(shown, shown.equals(cached("https://foto.photohost.example/files/doc-scan.jpg"))
                || shown.equals(cached("https://foto.photohost.example/files/plan.png")));
    }

    /** A message from cli-001 in its chat, sent now; its key. */
    static String answer(String text, String files, String count) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("ClientID", "cli-001");
        answer.put("ContactID", "cli-001");
        answer.put("Incoming", "true");
        answer.put("Text", text);
        answer.put("ReadClient", "true");
        answer.put("ReadManager", "false");
        answer.put("isSend", "true");
        answer.put("SenderFIO", "Смирнов Андрей Николаевич");
        answer.put("Files", files);
        answer.put("FilesCount", count);
        // All values are strings; the key is the current time to the second, so two calls within
        // one second write the same node.
        String key = Helper.formatDateInsertFeedSend(new java.util.Date(), "yyyy-MM-dd HH:mm:ss");
        FirebaseDatabase.getInstance().getReference("ClientInfo/cli-001/Chat/" + key).setValue(answer);
        return key;
    }

    /** A file among the chat's documents opens on its own, not as a page between the photos. */
    @Test
    public void aFileAmongTheDocumentsOpensWithoutPagingThroughThePhotos() throws Exception {
        ClientChatFragment chat = openChat();
        MainActivity main = (MainActivity) chat.getActivity();
        String pdf = "https://foto.photohost.example/files/estimate.pdf";
        String key = answer("План и смета", "https://foto.photohost.example/files/plan.png;" + pdf, "2");
        waitFor("the answer", () -> texts(chat).contains("|План и смета|"));

        shadowOf(main).clickMenuItem(R.id.main_menu_tool);
        settle(200);
        GridView grid = (GridView) StandIns.top(main).getView().findViewById(R.id.grid_files);
        // The grid position is the file's index in message split on "!;!".
        int file = Arrays.asList(ImagesFragment.message.split("!;!")).indexOf(pdf);
        grid.performItemClick(null, file, file);
        settle(200);
        assertEquals(pdf, WebViewFragment.url);
        // A lone file has no pages to move between, so the web view's navigation is hidden.
        assertEquals(View.GONE, StandIns.top(main).getView().findViewById(R.id.web_view_fragment_nav).getVisibility());
        // the other tests count the chat's documents
        FirebaseDatabase.getInstance().getReference("ClientInfo/cli-001/Chat/" + key).removeValue();
        // The message is removed both from Firebase and from the local table, by its date key.
        MainActivity.DataBase.delete("chat_messages", "date=?", new String[]{key});
    }

    /** A send that does not reach the server, offline here, keeps its photo in the strip. */
    @Test
    public void aFailedSendKeepsThePhotosInTheStrip() throws Exception {
        ClientChatFragment chat = openChat();
        MainActivity main = (MainActivity) chat.getActivity();
        // Answers the picker that PhotosTest.pick opens with a single photo.
        shadowOf(main).receiveResult(PhotosTest.pick(chat, 1), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(StandIns.jpeg("gate.jpg", 30, 30, 0x22AA44))));
        assertEquals(1, PhotosTest.strip(chat).getAdapter().getItemCount());
        // With no active network the send does not reach the server; drain lets its task end
        // before the strip is checked.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) chat.getView().findViewById(R.id.chat_edit_text)).setText("Фото ворот");
        chat.getView().findViewById(R.id.chat_send_button).performClick();
        StandIns.drain();
        assertEquals(1, PhotosTest.strip(chat).getAdapter().getItemCount());
    }

    /** A message whose count names more photos than its distinct links does not hide the messages after it. */
    @Test
    public void aMessageWithARepeatedPhotoLinkKeepsTheLaterMessagesInTheChat() throws Exception {
        // StandIns.start comes before the Firebase writes below.
        StandIns.start();
        String link = "https://foto.photohost.example/files/doc-scan.jpg";
        // The first message names 2 files but repeats a single link, which still yields the "none"
        // row; the second message must follow it.
        String[][] messages = {{"2025-05-14T10:00:00", "Фото фасада", link + ";" + link, "2"},
                {"2025-05-14T10:05:00", "Когда приедет бригада?", "", "0"}};
        for (String[] m : messages) {
            Map<String, Object> node = new HashMap<>();
            node.put("ClientID", "cli-002");
            node.put("ContactID", "cli-002");
            node.put("Incoming", "true");
            node.put("Text", m[1]);
            node.put("ReadClient", "true");
            node.put("ReadManager", "false");
            node.put("isSend", "true");
            node.put("SenderFIO", "Козлова Елена Павловна");
            node.put("Files", m[2]);
            node.put("FilesCount", m[3]);
            FirebaseDatabase.getInstance().getReference("ClientInfo/cli-002/Chat/" + m[0]).setValue(node);
        }
        ClientChatFragment chat = openChat("Козлова Елена Павловна");
        waitFor("both messages at the end", () -> texts(chat).endsWith("|Фото фасада|none|Когда приедет бригада?|"));
    }

    /**
     * Two messages sent one right after the other, the second before the first one's send has begun
     * its background work: each reaches the server with its own text.
     */
    @Test
    public void twoMessagesSentInARowBothReachTheServer() throws Exception {
        ClientChatFragment chat = openChat();
        EditText edit = (EditText) chat.getView().findViewById(R.id.chat_edit_text);
        // The posts before the sends are counted so only the new ones are compared.
        int before = FirmServer.data().chat.size();
        List<Runnable> held = new ArrayList<>();
        // Each AsyncTask's background part goes into held instead of running, so both sends begin
        // on the main thread before either one's background work starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);   // background work waits until both are sent
        edit.setText("Когда приедет бригада?");
        chat.getView().findViewById(R.id.chat_send_button).performClick();
        edit.setText("Ворота будут открыты с восьми.");
        chat.getView().findViewById(R.id.chat_send_button).performClick();
        // The default executor is restored, and then the held work runs on the thread pool.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);

        waitFor("both posts", () -> FirmServer.data().chat.size() >= before + 2);
        StandIns.drain();
        // A sorted set, since the order of the two posts is not fixed.
        Set<String> posted = new TreeSet<>();
        for (Map<String, String> m : FirmServer.data().chat.subList(before, FirmServer.data().chat.size()))
            posted.add(m.get("Text"));
        assertEquals(new TreeSet<>(Arrays.asList("Когда приедет бригада?", "Ворота будут открыты с восьми.")), posted);
    }

    /** Where the chat keeps the picture loaded for a file URL. */
    static String cached(String url) {
        // Maps the URL to the image name the loader generates and then to its full internal path,
        // the form the pager holds in arrayUrls.
        return ImageStorage.getImageFullInternalPath(UniversalLoader.GenerateImageName(url));
    }
}
