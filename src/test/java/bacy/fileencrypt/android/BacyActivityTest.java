/*
 * Robolectric tests that drive BacyActivity as a user would, checking both the files on disk and
 * what the screen shows. Each test gets an empty root directory, fills it with files that hold
 * PLAIN, launches the activity through the launcher intent and answers its permission request. It
 * then taps or long-presses RecyclerView rows, fills in dialogs and reads toasts. Work posted to
 * the main looper only runs when a test idles it, so every helper idles after acting. Results
 * posted by background threads are awaited with idleUntil.
 */
package bacy.fileencrypt.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Each task of the app, driven through BacyActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class BacyActivityTest {

    /**
     * Every file the tests write holds these 12 UTF-8 bytes, so the expected ciphertext and the
     * expected MD5 are both derived from this one array.
     */
    private static final byte[] PLAIN = "hello, bacy!".getBytes(StandardCharsets.UTF_8);

    /**
     * The activity lists this directory first, and the tests create and delete real files under
     * it.
     */
    private final File root = new File(FileHelper.rootPath);
    /**
     * Set by launch(), and replaced whenever a test launches again.
     */
    private BacyActivity activity;

    /**
     * Removing the whole tree and recreating it stops files left by an earlier test from showing
     * up in names().
     */
    @Before
    public void emptyRoot() {
        deleteTree(root);
        root.mkdirs();
    }

    @Test
    public void grantedPermissionListsRootSortedWithTypeIcons() throws Exception {
        mkdir("docs");
        write("song.mp3");
        write("notes.txt");
        write("clip.mp4");
        write("data.bin");
        launch();
        // On the default SDK, launching asks for both storage permissions with request code 1
        // before anything is listed.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        answerPermission(PackageManager.PERMISSION_GRANTED);

        // Rows are sorted by name alone, so the folder "docs" falls between "data.bin" and
        // "notes.txt" instead of being grouped first.
        assertEquals(Arrays.asList("clip.mp4", "data.bin", "docs", "notes.txt", "song.mp3"), names());
        // The icons line up with the sorted names: the extension chooses video, generic file or
        // text or music, and a directory gets the folder icon.
        int[] icons = {R.drawable.video, R.drawable.file, R.drawable.folder, R.drawable.text, R.drawable.music};
        for (int i = 0; i < icons.length; i++) {
            ImageView image = rows().getChildAt(i).findViewById(R.id.image);
            assertEquals(icons[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        assertTrue(activity.getSupportActionBar().isShowing());

        // Below API 23 the permissions come with the install: nothing is asked, the root is listed.
        int sdk = Build.VERSION.SDK_INT;
        // This overwrites the static SDK level for the second launch, and the finally block
        // restores it so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            launch();
            // The shadow belongs to the newly launched activity, so null here means no permission
            // request was made.
            assertNull(shadowOf(activity).getLastRequestedPermission());
            assertEquals(Arrays.asList("clip.mp4", "data.bin", "docs", "notes.txt", "song.mp3"), names());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void deniedPermissionToastsAndFinishes() {
        launch();
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("未获得必要的授权！APP即将退出！！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void foldersOpenOnTapAndBackListsEachParentThenLeaves() throws Exception {
        mkdir("docs/sub");
        write("docs/inner.txt");
        write("docs/sub/deep.txt");
        write("top.txt");
        start();
        // Tapping a folder row replaces the list with that folder's contents.
        row("docs").performClick();
        assertEquals(Arrays.asList("inner.txt", "sub"), names());
        row("sub").performClick();
        assertEquals(Arrays.asList("deep.txt"), names());

        // Each back press lists the parent of the current folder, and only a back press at the
        // root finishes the activity.
        pressBack();
        assertEquals(Arrays.asList("inner.txt", "sub"), names());
        pressBack();
        assertEquals(Arrays.asList("docs", "top.txt"), names());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappedFileIsEncryptedThenDecryptedWithTheSamePassword() throws Exception {
        write("secret.txt");
        start();
        row("secret.txt").performClick();
        // Zero toasts during the click's own task means the result toast was posted later from
        // another thread.
        assertEquals("the crypt must run off the UI thread", 0, enterPassword("k1"));
        assertEquals("加密/解密完成！", ShadowToast.getTextOfLatestToast());
        byte[] encrypted = Files.readAllBytes(new File(root, "secret.txt.bacy").toPath());
        byte[] key = "k1".getBytes(StandardCharsets.UTF_8);
        // Encryption keeps the length and XORs byte i with key[i % key.length]. With the 2-byte
        // key "k1", bytes 0, 2, 4 and so on use 'k', and bytes 1, 3, 5 and so on use '1'.
        assertEquals(PLAIN.length, encrypted.length);
        for (int i = 0; i < PLAIN.length; i++) {
            assertEquals(PLAIN[i] ^ key[i % key.length], encrypted[i]);
        }
        // The output goes next to the input with ".bacy" appended, and the list refreshes to show
        // it.
        assertEquals(Arrays.asList("secret.txt", "secret.txt.bacy"), names());

        // The plain file is removed so the assertion below can only pass if decryption recreated
        // it. XOR with the same key restores PLAIN, and the name drops the ".bacy" suffix.
        new File(root, "secret.txt").delete();
        row("secret.txt.bacy").performClick();
        enterPassword("k1");
        assertArrayEquals(PLAIN, Files.readAllBytes(new File(root, "secret.txt").toPath()));
    }

    @Test
    public void cryptFailuresShowTheirToastsAndWriteNothing() throws Exception {
        write("a.txt");
        write("gone.txt");
        write("b.txt");
        // A directory already sitting at the output path makes the output file impossible to open
        // for b.txt.
        mkdir("b.txt.bacy");
        start();

        row("a.txt").performClick();
        // An empty password is rejected, and no output file appears.
        enterPassword("");
        assertEquals("发生错误！数据无效，请重试！", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "a.txt.bacy").exists());

        // The row is tapped while the file exists and the file is deleted before the password is
        // entered, so the input cannot be opened when the crypt runs.
        row("gone.txt").performClick();
        new File(root, "gone.txt").delete();
        enterPassword("k1");
        assertEquals("发生错误！输入文件无法打开", ShadowToast.getTextOfLatestToast());

        row("b.txt").performClick();
        enterPassword("k1");
        assertEquals("发生错误！输出文件无法打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileMenuEncryptsOrCancels() throws Exception {
        write("a.txt");
        start();
        AlertDialog menu = longPress("a.txt");
        ShadowAlertDialog shadowMenu = shadowOf(menu);
        assertEquals("请选择：", shadowMenu.getTitle().toString());
        assertEquals(Arrays.asList("加密/解密该文件", "查看文件信息", "删除此文件", "取消"), titles(menu));

        // Item 3 is the cancel entry: it closes the menu and opens no new dialog, so the latest
        // dialog is still the menu.
        shadowMenu.clickOnItem(3);
        shadowOf(getMainLooper()).idle();
        assertFalse(menu.isShowing());
        assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());

        // Item 0 opens the password dialog that enterPassword expects.
        shadowOf(longPress("a.txt")).clickOnItem(0);
        shadowOf(getMainLooper()).idle();
        enterPassword("k1");
        assertTrue(new File(root, "a.txt.bacy").exists());
    }

    @Test
    public void fileInfoShowsSizeAndMd5() throws Exception {
        write("a.txt");
        start();
        AlertDialog menu = longPress("a.txt");
        shadowOf(menu).clickOnItem(1);
        // Straight after the click no info dialog exists yet, which shows the digest is computed
        // in the background.
        assertSame("the MD5 must be computed off the UI thread", menu, ShadowAlertDialog.getLatestAlertDialog());
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        ShadowAlertDialog info = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("文件信息：", info.getTitle().toString());
        // Signum 1 reads the digest as a positive number, and %032x pads it back to 32 hex digits
        // when it starts with zero bytes.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(PLAIN)));
        assertEquals("文件大小：" + PLAIN.length + "字节\n文件MD5值：" + md5 + "\n", info.getMessage().toString());
    }

    @Test
    public void deleteRemovesFileFromDiskAndListOrReportsFailure() throws Exception {
        write("a.txt");
        write("b.txt");
        mkdir("dir");
        start();
        // Item 2 deletes the file right away, and the list is refreshed without it.
        shadowOf(longPress("a.txt")).clickOnItem(2);
        shadowOf(getMainLooper()).idle();
        assertEquals("文件已删除！", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "a.txt").exists());
        assertEquals(Arrays.asList("b.txt", "dir"), names());

        // The menu is opened while b.txt still exists, then the file is removed underneath it, so
        // the delete itself fails.
        AlertDialog menu = longPress("b.txt");
        new File(root, "b.txt").delete();
        shadowOf(menu).clickOnItem(2);
        assertEquals("发生错误！文件删除失败！", ShadowToast.getTextOfLatestToast());

        View dir = row("dir");
        // A directory row does not handle a long press. Building its context menu directly shows a
        // header with no items.
        assertFalse(dir.performLongClick());
        ContextMenuBuilder dirMenu = new ContextMenuBuilder(activity);
        dir.createContextMenu(dirMenu);
        assertEquals("请选择：", dirMenu.getHeaderTitle().toString());
        assertEquals(0, dirMenu.size());
    }

    @Test
    public void aboutShowsVersion() {
        start();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem about = menu.findItem(R.id.action_about);
        assertEquals("关于", about.getTitle().toString());
        // Passing FEATURE_OPTIONS_PANEL with the item acts like choosing it from the options menu.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, about);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("关于:", dialog.getTitle().toString());
        assertTrue(dialog.getMessage().toString().contains("版本：v1.0.0"));
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    private void launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the launch intent from the manifest proves that BacyActivity is the launcher
        // entry point.
        assertEquals(BacyActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume before the tests touch it.
        activity = Robolectric.buildActivity(BacyActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    private void start() {
        launch();
        answerPermission(PackageManager.PERMISSION_GRANTED);
    }

    private void answerPermission(int result) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both requested permissions get the same answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {result, result});
        shadowOf(getMainLooper()).idle();
    }

    private RecyclerView rows() {
        // Idling first lets the RecyclerView lay out any pending adapter change before its
        // children are read.
        shadowOf(getMainLooper()).idle();
        return activity.findViewById(R.id.recycler_view);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView rows = rows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        // names() and rows() walk the same children in the same order, so the list index is also
        // the child index.
        int index = names().indexOf(name);
        assertTrue(name + " not listed", index >= 0);
        return rows().getChildAt(index);
    }

    private void pressBack() {
        // Both a down and an up event are sent, so the back press completes whichever event the
        // activity acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
    }

    private AlertDialog longPress(String name) {
        row(name).performLongClick();
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks 确定, returns how many toasts the click itself showed, then waits for the crypt's toast. */
    private int enterPassword(String password) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请输入密码:", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.inputpasswd)).setText(password);
        shadowOf(getMainLooper()).idle();
        int before = ShadowToast.shownToastCount();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click is delivered as a posted message, and running exactly one task executes
        // the click handler without draining later posts.
        shadowOf(getMainLooper()).runOneTask();
        int onClick = ShadowToast.shownToastCount() - before;
        // This waits up to five seconds for the crypt's own toast, so the test does not finish
        // before the background work does.
        idleUntil(() -> ShadowToast.shownToastCount() > before);
        return onClick;
    }

    /** Runs what a background thread posts to the UI thread, until done or five seconds pass. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give the five-second limit. The loop never fails on its own, so
        // callers assert on the state afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Each entry in the menu's list is a MenuItem, and its title is what the user sees.
            titles.add(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().toString());
        }
        return titles;
    }

    private void mkdir(String path) {
        // mkdirs returns false if the path already exists, so a duplicate directory fails the test
        // at setup.
        assertTrue(new File(root, path).mkdirs());
    }

    private void write(String path) throws Exception {
        Files.write(new File(root, path).toPath(), PLAIN);
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there. Children go first because a directory that is not empty cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
