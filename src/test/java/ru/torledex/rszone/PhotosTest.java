/*
 * Exercises the chat's photo picker, the photo editor and the check list's files grid through
 * Robolectric with native graphics. Results are checked against what FirmServer received and
 * against pixels decoded from saved files. The static helpers open the picker and return the
 * Intent it started, lay out the chat's photo strip so its view holders exist, post a chat message
 * and wait for the server to get it, and replay touch drags on a view. Each test starts from a
 * screen opened by ChatTest or StandIns.
 */
package ru.torledex.rszone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torledex.rszone.StandIns.settle;
import static ru.torledex.rszone.StandIns.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import firmserver.FirmServer;
import ru.torledex.rszone.activities.CheckListActivity;
import ru.torledex.rszone.activities.CustomCameraActivity;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.activities.PhotoEditActivity;
import ru.torledex.rszone.data.UniversalLoader;
import ru.torledex.rszone.fragments.ClientChatFragment;
import ru.torledex.rszone.fragments.WebViewFragment;

/** Photos: the picker, the photo editor and the files grid, each from a screen that uses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

    /**
     * Runs after every test, passed or failed, so AsyncTasks and loader runs started by that test
     * end on its own looper.
     */
    @After
    public void letTheTasksEnd() throws Exception {
        StandIns.drain();
    }

    /** Taps the photo button of the chat and the picker's option; returns what the picker started. */
    static Intent pick(ClientChatFragment chat, int option) throws Exception {
        // The button opens an AlertDialog list; settle lets it show before it is read back as the
        // latest dialog.
        chat.getView().findViewById(R.id.chat_photo_button).performClick();
        settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        // The same Intent is later handed to receiveResult, so the delivered result matches the
        // request the picker made.
        return shadowOf(chat.getActivity()).getNextStartedActivityForResult().intent;
    }

    static RecyclerView strip(ClientChatFragment chat) {
        RecyclerView strip = (RecyclerView) chat.getView().findViewById(R.id.chat_photo_list);
        // A RecyclerView that was never laid out has no children; laying it out at 2000 by 400
        // creates holders for the strip's items, so findViewHolderForAdapterPosition can find
        // them.
        strip.measure(0, 0);
        strip.layout(0, 0, 2000, 400);
        return strip;
    }

    /** Taps a photo of the chat's strip; its popup menu opens. */
    static void tapStrip(ClientChatFragment chat, int position) {
        // The position must fall inside the 2000 px strip laid out above, or the holder is null.
        strip(chat).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static void send(ClientChatFragment chat, String text) throws Exception {
        // Counting the server's posts first makes the wait end only on a new post, not on one sent
        // earlier.
        int before = FirmServer.data().chat.size();
        ((EditText) chat.getView().findViewById(R.id.chat_edit_text)).setText(text);
        chat.getView().findViewById(R.id.chat_send_button).performClick();
        waitFor("the post", () -> FirmServer.data().chat.size() > before);
    }

    static byte[] uploaded(String url) {
        // The server keeps uploads by file name, the part after the last slash, so a URL ending in
        // files/a.jpg gives a.jpg.
        return FirmServer.file(url.substring(url.lastIndexOf('/') + 1));
    }

    static void drag(View view, float x1, float y1, float x2, float y2) {
        // All three events share one down time; the move at the midpoint and the up 10 ms apart
        // form a drag, so 10,10 to 100,50 passes through 55,30.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    static Bitmap decode(Uri uri) throws Exception {
        // The editor's result is a file Uri, so its path is read straight from disk.
        byte[] bytes = Files.readAllBytes(new File(uri.getPath()).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Whether the pixel is within JPEG noise of the colour. */
    static boolean near(Bitmap bitmap, int x, int y, int color) {
        // Each channel may differ by less than 40 of 255: pure red matches a pixel of (230,20,10)
        // but not one of (180,20,10).
        int p = bitmap.getPixel(x, y);
        return Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40
                && Math.abs(Color.blue(p) - Color.blue(color)) < 40;
    }

    @Test
    public void thePickerPutsACameraShotAPhotoAndAFileIntoTheChatStrip() throws Exception {
        ClientChatFragment chat = ChatTest.openChat();
        MainActivity main = (MainActivity) chat.getActivity();
        // The camera pick needs CAMERA granted to the app before the picker is used.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent camera = pick(chat, 0);
        // The camera screen is built from the Intent the picker started, so it gets that Intent's
        // extras; its shutter sets a result whose data points at a written file.
        CustomCameraActivity shot = Robolectric.buildActivity(CustomCameraActivity.class, camera).setup().get();
        shot.findViewById(R.id.custom_camera_shutter).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(shot).getResultCode());
        assertTrue(new File(shadowOf(shot).getResultIntent().getData().getPath()).exists());
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, shadowOf(shot).getResultIntent());

        // A small one-colour JPEG here and a minimal PDF below play the gallery photo and the
        // picked file.
        File photo = StandIns.jpeg("wall.jpg", 40, 30, 0x808000);
        Intent gallery = pick(chat, 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        File pdf = new File(main.getFilesDir(), "estimate.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        // The strip now holds the camera shot, the photo and the PDF, in that order, which
        // positions 0 and 2 below rely on.
        shadowOf(main).receiveResult(pick(chat, 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        assertEquals(3, strip(chat).getAdapter().getItemCount());

        // a file is not offered to the photo editor; the camera shot is taken out again
        tapStrip(chat, 2);
        // Position 2 is the PDF; none of its popup items may be the change item that opens the
        // editor.
        ListView items = StandIns.popupItems(main);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            assertNotEquals(R.id.change_grid_item, ((MenuItem) items.getAdapter().getItem(i)).getItemId());
        tapStrip(chat, 0);
        // Deleting position 0 removes the camera shot, leaving the photo and the PDF.
        StandIns.popup(main, R.id.delete_grid_item);
        assertEquals(2, strip(chat).getAdapter().getItemCount());

        send(chat, "Стена и смета");
        // The last server post's Files field lists uploaded names joined by ';' in strip order, so
        // index 0 is the photo and 1 the PDF.
        String[] files = FirmServer.data().chat.get(FirmServer.data().chat.size() - 1).get("Files").split(";");
        assertEquals(2, files.length);
        // Equal bytes show the photo was uploaded without being re-encoded.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), uploaded(files[0]));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), uploaded(files[1]));

        // the screen turned after the picks: the picker does not come back
        StandIns.recreate();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theEditorDrawsUndoesZoomsRotatesAndTheChatSendsTheEditedPhoto() throws Exception {
        ClientChatFragment chat = ChatTest.openChat();
        MainActivity main = (MainActivity) chat.getActivity();
        // A white 200 by 100 photo makes the drawn red easy to tell apart from the background.
        File photo = StandIns.jpeg("facade.jpg", 200, 100, 0xFFFFFF);
        shadowOf(main).receiveResult(pick(chat, 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        tapStrip(chat, 0);
        StandIns.popup(main, R.id.change_grid_item);
        // The change item starts the editor for result; its Intent carries the photo and its strip
        // position.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<PhotoEditActivity> controller = Robolectric.buildActivity(PhotoEditActivity.class, edit).setup();
        PhotoEditActivity editor = controller.get();
        // settle gives the editor time to load the photo and fit it before the zoom label is read.
        settle(100);
        ImageView image = (ImageView) editor.findViewById(R.id.image_view);
        TextView zoom = (TextView) editor.findViewById(R.id.edit_zoom_view);
        String fitted = zoom.getText().toString();
        editor.findViewById(R.id.edit_zoom_in).performClick();
        assertNotEquals(fitted, zoom.getText().toString());
        editor.findViewById(R.id.edit_zoom_out).performClick();
        assertEquals(fitted, zoom.getText().toString());
        // The label is a percentage that may use a decimal comma: "45,5%" gives k = 0.455, which
        // scales photo coordinates to view coordinates in the drags below.
        float k = Float.parseFloat(fitted.replace("%", "").replace(',', '.')) / 100;

        // the colour picked on the hue bar's top (red)
        editor.findViewById(R.id.edit_color).performClick();
        android.app.AlertDialog colours = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        settle(100);
        // A zero-length drag at y = 0 picks the top of the hue bar; x = 5 keeps the touch inside
        // the bar.
        drag(colours.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue), 5, 0, 5, 0);
        colours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        // The chosen colour shows as the button's background; the check allows a range because the
        // hue bar's top need not be exactly pure red.
        int red = ((ColorDrawable) editor.findViewById(R.id.edit_color).getBackground()).getColor();
        assertTrue(Color.red(red) > 150 && Color.blue(red) < 60);

        // a big rectangle from (10,10) to (100,50) of the photo, a brush stroke and an arrow, then a line
        // that is undone
        editor.findViewById(R.id.edit_rectangle).performLongClick();
        StandIns.popup(editor, R.id.size_big);
        editor.findViewById(R.id.edit_rectangle).performClick();
        drag(image, 10 * k, 10 * k, 100 * k, 50 * k);
        editor.findViewById(R.id.edit_brush).performClick();
        drag(image, 120 * k, 20 * k, 180 * k, 20 * k);
        editor.findViewById(R.id.edit_arrow).performClick();
        drag(image, 110 * k, 90 * k, 190 * k, 90 * k);
        editor.findViewById(R.id.edit_line).performClick();
        drag(image, 10 * k, 75 * k, 190 * k, 75 * k);
        // Undo removes only the last shape, the line at photo y = 75.
        editor.findViewById(R.id.edit_undo).performClick();
        editor.findViewById(R.id.edit_rotate).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        Intent saved = shadowOf(editor).getResultIntent();
        // Position 0 tells the chat which strip photo the edited file replaces.
        assertEquals(0, saved.getIntExtra("position", -1));
        // The editor is ended before a second one is built from the same Intent below.
        controller.pause().stop().destroy();

        // turned a quarter clockwise: the photo's point (x, y) is now at (99 - y, x)
        Bitmap out = decode(saved.getData());
        // A 200 by 100 photo turned a quarter becomes 100 wide and 200 high.
        assertEquals(100, out.getWidth());
        assertEquals(200, out.getHeight());
        // The rectangle's top edge at photo (55,10) lands at (89,55).
        assertTrue(near(out, 99 - 10, 55, red));
        // The brush stroke at photo (150,20) lands at (79,150).
        assertTrue(near(out, 99 - 20, 150, red));
        // The arrow's shaft at photo (125,90) lands at (9,125).
        assertTrue(near(out, 99 - 90, 125, red));
        // The undone line at photo (150,75) would land at (24,150), which must stay white.
        assertTrue(near(out, 99 - 75, 150, Color.WHITE));

        // Delivering the saved result replaces the strip's photo, so the post uploads the edited
        // file, byte for byte.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, saved);
        send(chat, "Фасад с отметкой");
        String file = FirmServer.data().chat.get(FirmServer.data().chat.size() - 1).get("Files");
        assertArrayEquals(Files.readAllBytes(new File(saved.getData().getPath()).toPath()), uploaded(file));

        // the colour and the sizes are kept for the next time
        PhotoEditActivity again = Robolectric.buildActivity(PhotoEditActivity.class, edit).setup().get();
        assertEquals(red, ((ColorDrawable) again.findViewById(R.id.edit_color).getBackground()).getColor());
        // The default of 1 would be returned if nothing had been stored, so 2 proves the big size
        // was saved.
        assertEquals(2, Settings.getInt(Settings.PHOTO_EDITOR_RECTANGLE_SIZE, 1));
    }

    @Test
    public void backOnTheTextDialogTurnsTheTextToolOffAndOkPlacesTheText() throws Exception {
        // No sign-in is needed: the editor is opened straight from an Intent carrying the uri and
        // position extras the chat would give it.
        StandIns.start();
        File photo = StandIns.jpeg("note.jpg", 200, 100, 0xFFFFFF);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), PhotoEditActivity.class);
        edit.putExtra("uri", Uri.fromFile(photo).toString());
        edit.putExtra("position", 0);
        PhotoEditActivity editor = Robolectric.buildActivity(PhotoEditActivity.class, edit).setup().get();
        settle(100);
        View image = editor.findViewById(R.id.image_view);
        editor.findViewById(R.id.edit_text).performClick();
        // Back closes the text dialog without text, so the drag after it is made with the text
        // tool off.
        ShadowDialog.getLatestDialog().onBackPressed();
        settle(100);
        drag(image, 20, 20, 60, 40);

        editor.findViewById(R.id.edit_text).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("ОК");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        // A zero-length drag is a tap that places the text; these are view coordinates, not scaled
        // by the zoom.
        drag(image, 40, 140, 40, 140);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Bitmap out = decode(shadowOf(editor).getResultIntent().getData());
        int inked = 0;
        // Counts pixels of the 200 by 100 output that differ from white; more than 200 shows that
        // the text was drawn.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 100; y++) if (!near(out, x, y, Color.WHITE)) inked++;
        assertTrue("no text on the photo", inked > 200);
    }

    @Test
    public void theGridShowsThumbnailsOpensDownloadsAndShowsTheComment() throws Exception {
        StandIns.signIn("petrov", "123456");
        // The grid below needs the check lists loaded into the local table first.
        waitFor("the check lists", () -> StandIns.count("checkMessages") >= 2);
        // a check list opened as its openers set it up; not for approval, so the comments show
        CheckListActivity.documentID = "chk-0002";
        CheckListActivity.ClientID = "cli-001";
        CheckListActivity.FlagSoglCheckList = false;
        CheckListActivity screen = Robolectric.buildActivity(CheckListActivity.class).setup().get();
        TabLayout tabs = StandIns.find(screen.getWindow().getDecorView(), TabLayout.class);
        // The photo tab is found by its title, whatever its position among the tabs.
        for (int i = 0; i < tabs.getTabCount(); i++) if ("ФОТО".equals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        settle(200);
        GridView grid = (GridView) screen.findViewById(R.id.grid_files);
        assertEquals(2, grid.getCount());
        // The link carries the file's comment after '#': the comment dialog shows only that part,
        // the download request keeps the whole link, and the saved file name drops it.
        String photo = "https://foto.photohost.example/files/doc-scan.jpg#Узлы крепления";
        waitFor("the thumbnails", () -> thumbnail(grid, 0) && thumbnail(grid, 1));
        // Only the first file has a comment, so only its cell shows the comment mark.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.item_image_description_image_comments).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.item_image_description_image_comments).getVisibility());

        // The long click goes straight to the grid's listener, which opens the file's popup menu.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        StandIns.popup(screen, R.id.grid_item_download_menu_comments_grid_item);
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Узлы крепления", ((TextView) comment.findViewById(android.R.id.message)).getText().toString());
        comment.dismiss();

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        StandIns.popup(screen, R.id.download_grid_item);
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric's DownloadManager records requests instead of downloading, so exactly one
        // request means one tap made one download.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(photo, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/doc-scan.jpg"));

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle(200);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("WebViewFragment") != null);
        // A plain tap opens a WebViewFragment on the local copy, whose path is built from the name
        // UniversalLoader generates for the link.
        assertEquals(ImageStorage.getImageFullInternalPath(UniversalLoader.GenerateImageName(photo)), WebViewFragment.url);
    }

    static boolean thumbnail(GridView grid, int position) {
        // The thumbnail has loaded once the cell's image view holds a drawable.
        ImageView image = (ImageView) grid.getChildAt(position).findViewById(R.id.item_imageView_description);
        return image.getDrawable() != null;
    }
}
