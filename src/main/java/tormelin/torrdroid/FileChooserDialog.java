/*
 * An Android screen that lists the folders and files of one directory at a time, and either
 * returns a chosen directory to its caller or, in browse mode, lets the user select entries to
 * share, delete, copy or move. The launching intent's int "type" extra picks the mode, which sets
 * the title, the menu items and the floating button. Copy and move start a second instance of this
 * screen as a directory chooser; its "return path" result comes back through onActivityResult and
 * starts a MoveCopyTask that polls a copy running in AppUtils. The files list, currentDir and
 * selectedFiles are shared by the activity, the list adapter and the media mount receiver;
 * browseTo and the receiver lock the activity while they rebuild the list.
 */
package tormelin.torrdroid;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class FileChooserDialog extends AppCompatActivity
{

    /**
     * Values of the "type" extra. FILE_MOVE and DIR_CHOOSER_COPY are also used as request codes
     * when this screen starts itself to pick a target directory.
     */
    public static final int DEFAULT_TYPE = 0;
    public static final int FILE_MOVE = 1;
    public static final int DIR_CHOOSER_COPY = 2;
    public static final int FILE_BROWSE = 3;

    /**
     * Request code that makes onActivityResult reload currentDir.
     */
    public static final int PERMISSION_GRANTED = 3;
    /**
     * Values of selectionState: DEFAULT while nothing is selected, SELECTED while at least one
     * entry is, as set by updateSelectionUi.
     */
    public static final int SELECTION_MODE_DEFAULT = 0;
    public static final int SELECTION_MODE_SELECTED = 1;


    /**
     * Entries shown in the list; index 0 holds the parent directory when there is one, and the
     * adapter shows it as "..".
     */
    public ArrayList<File> files;
    public File currentDir;
    public String title, mimeType, extension;
    public int type, selectionState;
    public FileFilter fileFilter;
    /**
     * Entries chosen by long press in FILE_BROWSE mode; read by share, delete, copy and move, and
     * cleared after a copy or move starts or on back.
     */
    public HashSet<File> selectedFiles = new HashSet<>();

    public Spinner storageSpinner;
    /**
     * Spinner position of the storage root holding currentDir.
     */
    public int storageIndex = 0;
    public StorageSpinnerAdapter storageAdapter;
    public final MediaMountReceiver mediaReceiver = new MediaMountReceiver(this);
    /**
     * The running copy or move, kept so back and onDestroy can cancel it; onPostExecute sets it
     * back to null.
     */
    public AsyncTask<Void, Void, Boolean> currentTask;
    public FileAdapter adapter;

    //synchronized with the media receiver, which also reloads the file list.
    public synchronized void browseTo(File to_dir)
    {
        // A missing or non-directory target leaves the current listing as it is, for example a
        // root removed since the spinner was filled.
        if (to_dir == null || !to_dir.exists() || !to_dir.isDirectory())
        {
            return;//file no longer exists
        }

        currentDir = to_dir;
        files = AppUtils.listFilteredFiles(currentDir, fileFilter);
        File parent = currentDir.getParentFile();
        if (parent != null && parent.exists())
        {
            // The parent goes first so it shows as ".." at the top; the check skips it at a
            // filesystem root, where getParentFile returns null.
            files.add(0, parent);
        }
        String dir_path = currentDir.getAbsolutePath();
        if (!TextUtils.isEmpty(dir_path))
        {
            if (storageAdapter != null)
            {
                // Keeps the spinner's displayed title in step with the directory now shown.
                storageAdapter.setSelectedTitle(dir_path);
                storageAdapter.notifyDataSetChanged();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the spinner entries from AppUtils.listStorageRoots: the first path is named as
     * internal storage, and each later one gets the external name formatted with its index, so a
     * third path becomes external storage 2. An empty path list gives an empty result.
     */
    public ArrayList<StorageSpinnerAdapter.StorageInfo> listStorageRoots()
    {
        ArrayList<StorageSpinnerAdapter.StorageInfo> storages = new ArrayList<>();
        Context context = getApplicationContext();
        ArrayList<String> storagePaths = AppUtils.listStorageRoots(context);
        if (!storagePaths.isEmpty())
        {
            //Treat the first as internal storage
            String internal_path = storagePaths.get(0);
            String name = getString(R.string.internal_storage_name);
            // A null path is listed with 0 free bytes instead of being passed to File.
            long freeInternal = internal_path == null ? 0 : AppUtils.getFreeSpace(new File(internal_path));

            storages.add(new StorageSpinnerAdapter.StorageInfo(name, internal_path, freeInternal));
            for (int i = 1; i < storagePaths.size(); i++)
            {
                name = String.format(getString(R.string.external_storage_name), i);
                long free = storagePaths.get(i) == null ? 0 : AppUtils.getFreeSpace(new File(storagePaths.get(i)));
                storages.add(new StorageSpinnerAdapter.StorageInfo(name, storagePaths.get(i), free));
            }
        }
        return storages;
    }

    /**
     * Uses the same "return path" key that onActivityResult and the OK menu item use.
     */
    public void setResultPath(String path)
    {
        Intent intent = new Intent();
        intent.putExtra("return path", path);
        super.setResult(RESULT_OK, intent);
    }

    public void startFileTask(String target_path, boolean move)
    {
        // The task copies selectedFiles in its constructor, so clearing the set right after
        // execute does not change what is copied or moved.
        MoveCopyTask moveCopyTask = new MoveCopyTask(selectedFiles, new File(target_path), move);
        currentTask = moveCopyTask.execute();
        selectedFiles.clear();
        adapter.updateSelectionUi();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not checked; an empty or absent "return path" is what keeps a cancelled
        // chooser from starting a task.
        switch (requestCode)
        {
            case PERMISSION_GRANTED:
                browseTo(currentDir);
                break;
            case FILE_MOVE:
                if (data != null)
                {
                    String path = data.getStringExtra("return path");
                    if (!TextUtils.isEmpty(path))
                    {
                        startFileTask(path, true);
                    }
                }
                break;
            case DIR_CHOOSER_COPY:
                if (data != null)
                {
                    String path = data.getStringExtra("return path");
                    if (!TextUtils.isEmpty(path))
                    {
                        startFileTask(path, false);
                    }
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Back works in steps: first it cancels a running copy or move and drops the selection,
        // then it only drops the selection, and only with neither in progress does it close the
        // screen.
        if (currentTask != null && !currentTask.isCancelled() && currentTask.getStatus().equals(AsyncTask.Status.RUNNING))
        {
            currentTask.cancel(true);
            selectedFiles.clear();
            adapter.updateSelectionUi();
            adapter.notifyDataSetChanged();
        }
        else if (!selectedFiles.isEmpty())
        {
            selectedFiles.clear();
            adapter.updateSelectionUi();
            adapter.notifyDataSetChanged();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_chooser_activity);
        Bundle params = getIntent().getExtras();
        // The mode is required; without a "type" extra the screen closes at once.
        if (params == null || !params.containsKey("type"))
        {
            finish();
        }
        else
        {
            File start_dir;
            type = params.getInt("type");
            boolean copy_start = type == DIR_CHOOSER_COPY;
            switch (type)
            {
                case FILE_MOVE:
                    title = getString(R.string.default_file_chooser_title);
                    break;
                case DIR_CHOOSER_COPY:
                    title = getString(R.string.default_dir_chooser_title);
                    break;
                case FILE_BROWSE:
                    title = getString(R.string.default_file_browser_title);
                    break;
                default:
                    title = "";
            }
            // A "title" extra replaces the mode's default; when the result is empty, as with an
            // unknown type and no extra, the screen closes.
            title = params.getString("title", title);
            if (TextUtils.isEmpty(title))
            {
                finish();
                return;
            }
            final RelativeLayout top_container = (RelativeLayout) findViewById(R.id.statusBarKitKat);
            // A "mime" extra takes precedence over "extension"; with neither, fileFilter stays
            // null and is passed to AppUtils.listFilteredFiles as is.
            if (params.containsKey("mime"))
            {
                mimeType = params.getString("mime");
                if (mimeType != null)
                {
                    fileFilter = new DirectoryOrMimeFilter(this);
                }
            }
            else if (params.containsKey("extension"))
            {
                extension = params.getString("extension");
                if (extension != null)
                {
                    fileFilter = new ExtensionFilter(this);
                }
            }
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(title);
            getDelegate().setSupportActionBar(toolbar);
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // set default start folder
            String startPath = params.getString("path");
            // A missing path or one that is not a directory falls back to the primary external
            // storage directory.
            if (TextUtils.isEmpty(startPath) || !new File(startPath).isDirectory())
            {
                //If external storage is not available, close the chooser
                start_dir = Environment.getExternalStorageDirectory();
                if (start_dir == null)
                {
                    finish();
                    return;
                }
                else
                {
                    startPath = start_dir.getAbsolutePath();
                }
            }
            // currentDir is assigned inside the call, so the listing and every later use refer to
            // the same start directory.
            files = AppUtils.listFilteredFiles(currentDir = new File(startPath), fileFilter);
            if (currentDir.getParentFile() != null)
            {
                // Unlike browseTo, this adds the parent without checking that it exists.
                files.add(0, currentDir.getParentFile());
            }
            RecyclerView fileList = (RecyclerView) findViewById(R.id.file_list);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            fileList.setLayoutManager(llm);
            fileList.setItemAnimator(new DefaultItemAnimator());
            // The adapter must exist before any browseTo call, since browseTo notifies it
            // unconditionally.
            fileList.setAdapter(adapter = new FileAdapter());
            String dirPath = currentDir.getAbsolutePath();
            storageAdapter = new StorageSpinnerAdapter(this);
            storageAdapter.setSelectedTitle(dirPath);
            storageAdapter.notifyDataSetChanged();
            ArrayList<StorageSpinnerAdapter.StorageInfo> storages = listStorageRoots();
            storageAdapter.addStorages(storages);
            storageSpinner = (Spinner) findViewById(R.id.storage_spinner);
            storageSpinner.setAdapter(storageAdapter);
            // A root matches when either path is a prefix of the other, e.g.
            // "/storage/emulated/0/Download" starts with "/storage/emulated/0"; when several roots
            // match, the last one wins.
            for (int i = 0, len = storages.size(); i < len; i++)
            {
                StorageSpinnerAdapter.StorageInfo storageInfo = storages.get(i);
                if (storageInfo.path.startsWith(dirPath) || dirPath.startsWith(storageInfo.path))
                {
                    storageIndex = i;
                }
            }
            // The tag records the position last acted on, so the listener can tell a real change
            // from a repeat report of the current position.
            storageSpinner.setTag(storageIndex);
            storageSpinner.setSelection(storageIndex);
            storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // A report for the position already in use does nothing, so the directory
                    // passed in as the start path is not replaced by the root of its storage.
                    if ((int) storageSpinner.getTag() == position)
                    {
                        return;
                    }
                    storageIndex = position;
                    storageSpinner.setTag(storageIndex);
                    browseTo(new File(storageAdapter.getItemPath(position)));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media mount broadcasts carry a file: data URI, so the filter must list the "file"
            // scheme or those broadcasts would not match it.
            filter.addDataScheme("file");
            registerReceiver(mediaReceiver, filter);
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            // The floating button is visible only when choosing a copy target or browsing.
            if (copy_start || type == FILE_BROWSE)
            {
                fab.show();
            }
            else
            {
                fab.hide();
            }
            fab.setOnClickListener(new DialogButtonClickListener(this, 0));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_filemanager, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            // onCreate can finish before registering the receiver, and unregistering one that was
            // never registered throws, hence the catch.
            unregisterReceiver(mediaReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (currentTask != null)
        {
            // Stops polling when the screen goes away, so onPostExecute does not show dialogs on a
            // destroyed activity.
            currentTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.filemanager_ok_menu:
                // A copy or move target must be writable as well as readable; other modes only
                // need it readable.
                boolean copy_or_move = type == DIR_CHOOSER_COPY;
                if ((copy_or_move && !currentDir.canWrite()) || !currentDir.canRead())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.invalid_choose_dir);
                    builder.setPositiveButton(R.string.ok, new DetailDismissListener(0));
                    builder.show();
                    break;
                }
                Intent data = new Intent();
                data.putExtra("return path", currentDir.getAbsolutePath());
                super.setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.filemanager_delete_menu:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.confirmDelete);
                builder.setPositiveButton(R.string.ok, new FileChooserOkListener(this));
                builder.show();
                break;
            case R.id.filemanager_move_menu:
                // Opens another instance as a directory chooser; request code FILE_MOVE makes
                // onActivityResult move rather than copy the selection.
                Intent move = new Intent(this, FileChooserDialog.class);
                move.putExtra("type", DIR_CHOOSER_COPY);
                move.putExtra("title", getString(R.string.move_to));
                startActivityForResult(move, FILE_MOVE);
                break;
            case R.id.filemanager_select_all:
                // Every listed entry but the parent gets selected; selectedFiles is replaced by a
                // new set instead of being filled in place.
                if (!files.isEmpty() && !adapter.isAllSelected())
                {
                    selectedFiles = new HashSet<>(files);
                    File parentFile = currentDir.getParentFile();
                    if (parentFile != null)
                    {
                        selectedFiles.remove(parentFile);
                    }
                    adapter.updateSelectionUi();
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.filemanager_share_menu:
                // Several entries go out as one ACTION_SEND_MULTIPLE; a directory is expanded with
                // AppUtils.listFilesDeep and its files added one by one.
                if (selectedFiles.size() > 1)
                {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ArrayList<Uri> uriList = new ArrayList<>();
                    try
                    {
                        for (File f : selectedFiles)
                        {
                            if (f.isFile())
                            {
                                Uri fileUri = AppUtils.getFileAuthorityUri(this, f);
                                if (fileUri != null)
                                {
                                    uriList.add(fileUri);
                                }
                            }
                            else if (f.isDirectory())
                            {
                                ArrayList<File> fileList = AppUtils.listFilesDeep(f.getAbsolutePath());
                                if (!fileList.isEmpty())
                                {
                                    for (File child : fileList)
                                    {
                                        Uri fileUri = AppUtils.getFileAuthorityUri(this, child);
                                        if (fileUri != null)
                                        {
                                            uriList.add(fileUri);
                                        }
                                    }
                                }
                            }
                        }
                        // Nothing shareable, for example only empty folders, gives a failure toast
                        // instead of an empty chooser.
                        if (!uriList.isEmpty())
                        {
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                            shareIntent = Intent.createChooser(shareIntent, getString(R.string.send_via));
                            startActivity(shareIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.toast_file_share_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (ActivityNotFoundException noActivity)
                    {
                        Toast.makeText(this, R.string.no_activity_multiple_send, Toast.LENGTH_LONG).show();
                        noActivity.printStackTrace();
                    }
                }
                else if (selectedFiles.size() == 1)
                {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                    for (File f : selectedFiles)
                    {
                        try
                        {
                            Uri fileUri = AppUtils.getFileAuthorityUri(this, f);
                            if (f != null && fileUri != null)
                            {
                                String MIMEType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(AppUtils.getExtension(f.getName()));
                                if (MIMEType != null)
                                {
                                    shareIntent.setDataAndType(fileUri, MIMEType);
                                }
                                else
                                {
                                    shareIntent.setDataAndType(fileUri, "*/*");
                                }
                                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_with));
                                startActivity(shareIntent);
                                // The set holds one file here; the break ends the loop once the
                                // chooser has been started.
                                break;
                            }
                        }
                        catch (ActivityNotFoundException noActivity)
                        {
                            noActivity.printStackTrace();
                            Toast.makeText(this, R.string.no_activity, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_items_selected, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.filemanager_copy_menu:
                Intent copy = new Intent(this, FileChooserDialog.class);
                copy.putExtra("type", DIR_CHOOSER_COPY);
                copy.putExtra("title", getString(R.string.copy_to));
                startActivityForResult(copy, DIR_CHOOSER_COPY);
                break;
            case R.id.filemanager_home_menu:
                File dir = Environment.getExternalStorageDirectory();
                browseTo(dir);
                break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Called again after each invalidateOptionsMenu from updateSelectionUi, so item visibility
        // follows selectionState and type.
        super.onPrepareOptionsMenu(menu);
        MenuItem item_move_file = menu.findItem(R.id.filemanager_move_menu);
        // Move is hidden by default; only the selected branch can show it, and only in
        // FILE_BROWSE.
        item_move_file.setVisible(false);
        switch (selectionState)
        {
            case SELECTION_MODE_DEFAULT:
            {
                menu.findItem(R.id.filemanager_delete_menu).setVisible(false);
                menu.findItem(R.id.filemanager_home_menu).setVisible(true);
                // OK, which returns currentDir, is shown only to a directory chooser.
                menu.findItem(R.id.filemanager_ok_menu).setVisible(type == DIR_CHOOSER_COPY);
                menu.findItem(R.id.filemanager_copy_menu).setVisible(false);
                menu.findItem(R.id.filemanager_share_menu).setVisible(false);
                MenuItem selectAllMenu = menu.findItem(R.id.filemanager_select_all);
                if (type == FILE_BROWSE)
                {
                    selectAllMenu.setVisible(true);
                }
                break;
            }
            case SELECTION_MODE_SELECTED:
            {
                menu.findItem(R.id.filemanager_delete_menu).setVisible(true);
                menu.findItem(R.id.filemanager_move_menu).setVisible(type == FILE_BROWSE);
                menu.findItem(R.id.filemanager_copy_menu).setVisible(type == FILE_BROWSE);
                menu.findItem(R.id.filemanager_home_menu).setVisible(false);
                menu.findItem(R.id.filemanager_ok_menu).setVisible(false);
                menu.findItem(R.id.filemanager_share_menu).setVisible(type == FILE_BROWSE);
                MenuItem selectAllMenu = menu.findItem(R.id.filemanager_select_all);
                if (type == FILE_BROWSE)
                {
                    // Select all disappears once every entry except the parent is selected.
                    selectAllMenu.setVisible(!adapter.isAllSelected());
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reports this screen to Firebase Analytics under a name derived from the mode, or an
        // empty name for an unknown type.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String analyticsScreen;
        switch (type)
        {
            case DIR_CHOOSER_COPY:
                analyticsScreen = "Choose directory";
                break;
            case FILE_MOVE:
                analyticsScreen = "Choose torrent file";
                break;
            case FILE_BROWSE:
                analyticsScreen = "Browse Files";
                break;
            default:
                analyticsScreen = "";
        }
        mFirebaseAnalytics.setCurrentScreen(this, analyticsScreen, null);
    }

    /**
     * Rebuilds the storage list and reloads the current directory when storage is mounted or
     * unmounted.
     */
    public static final class MediaMountReceiver extends BroadcastReceiver
    {
        /**
         * A weak reference, so the registered receiver does not by itself keep the activity
         * reachable.
         */
        public WeakReference<FileChooserDialog> dialogRef;

        public MediaMountReceiver(FileChooserDialog dialog)
        {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (dialogRef.get() != null)
            {
                FileChooserDialog dialog = dialogRef.get();
                // Locks the same monitor as browseTo, so the two never rebuild files at the same
                // time.
                synchronized (dialog)
                {
                    // Both adapters are created late in onCreate; a broadcast that arrives before
                    // then is ignored.
                    if (dialog.storageAdapter == null || dialog.adapter == null)
                    {
                        return;
                    }
                    dialog.storageAdapter.clear();
                    dialog.storageAdapter.addStorages(dialog.listStorageRoots());
                    dialog.storageAdapter.setSelectedTitle(dialog.currentDir.getAbsolutePath());
                    dialog.storageAdapter.notifyDataSetChanged();
                    dialog.storageAdapter.notifyDataSetChanged();
                    dialog.files = AppUtils.listFilteredFiles(dialog.currentDir, dialog.fileFilter);
                    File parent = dialog.currentDir.getParentFile();
                    if (parent != null && parent.exists())
                    {
                        dialog.files.add(0, parent);
                    }
                    dialog.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs one copy or move of a set of files into a target directory while showing a progress
     * dialog with a cancel button. onPreExecute starts the copy through AppUtils.startCopy,
     * doInBackground polls it, and onPostExecute updates the list and reports the outcome.
     */
    public class MoveCopyTask extends AsyncTask<Void, Void, Boolean>
    {

        public HashSet<File> files;
        public File target;
        public boolean move;
        public AlertDialog progressDialog;
        public AppUtils.FileCopyTask copyTask;
        public View progressView;
        public ProgressBar progressBar;
        public TextView progressText;
        /**
         * Set when a moved file was left out because the app stores it as a torrent; onPostExecute
         * then adds a note to the result message.
         */
        public boolean addedAsTorrent;

        public MoveCopyTask(HashSet<File> files, File target, boolean move)
        {
            // Copies the caller's set so the caller can clear its own selection at once.
            this.files = new HashSet<>(files);
            this.target = target;
            this.move = move;
        }

        @Override
        public Boolean doInBackground(Void... params)
        {
            if (copyTask.errorCode == 0)
            {
                try
                {
                    // The copy runs in AppUtils; this thread only wakes once a second to post
                    // progress until copyTask.running goes false.
                    while (copyTask.running)
                    {
                        publishProgress();
                        Thread.sleep(1000);
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            // The result is copyTask.completed, so an interrupted poll still reports whether the
            // copy itself finished.
            return copyTask.completed;
        }

        @Override
        public void onPostExecute(Boolean result)
        {
            // After a successful move, each source that no longer exists is removed from the
            // visible list; sources that still exist stay listed.
            if (copyTask.completed && move)
            {
                for (File f : files)
                {
                    if (!f.exists())
                    {
                        FileChooserDialog.this.files.remove(f);
                    }
                }
                FileChooserDialog.this.adapter.notifyDataSetChanged();
            }
            // Cleared before the dialogs change, so back no longer tries to cancel a finished
            // task.
            currentTask = null;
            progressDialog.dismiss();
            if (!FileChooserDialog.this.isFinishing())
            {
                //Alert the user with the result message.
                AlertDialog.Builder builder = new AlertDialog.Builder(FileChooserDialog.this);
                builder.setPositiveButton(R.string.ok, new DialogDismissListener2());
                // When some files were kept back as torrents, that note follows the status text
                // after a blank line.
                String messageToShow = addedAsTorrent ? String.format(Locale.getDefault(), "%s \n\n%s", copyTask.getStatusMessage(FileChooserDialog.this), getString(R.string.alert_file_added_as_torrent)) : copyTask.getStatusMessage(FileChooserDialog.this);
                builder.setMessage(messageToShow);
                progressDialog = builder.show();
            }
        }

        @Override
        public void onPreExecute()
        {
            Iterator<File> iterator = files.iterator();
            // The move check is part of the loop condition, so on a copy no file is skipped.
            while (iterator.hasNext() && move)
            {
                File f = iterator.next();
                if (AppUtils.isTorrentStored(getBaseContext(), f.getAbsolutePath()))
                {
                    iterator.remove();
                    addedAsTorrent = true;
                }
            }
            copyTask = AppUtils.startCopy(files, target, null, move);
            // A null copy task means the copy could not start; the task shows the
            // invalid-directory message and cancels itself.
            if (copyTask == null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(FileChooserDialog.this);
                builder.setMessage(R.string.invalid_choose_dir);
                builder.setPositiveButton(R.string.ok, new DialogDismissListenerAlt());
                builder.show();
                cancel(true);
                return;
            }

            progressView = LayoutInflater.from(FileChooserDialog.this).inflate(R.layout.moving_view, null);

            // 16 dp converted to pixels for the current screen density, used as padding on every
            // side of the progress view.
            final int PADDING_DP = AppUtils.dpToPx(getApplicationContext(), 16);
            progressView.setPadding(PADDING_DP, PADDING_DP, PADDING_DP, PADDING_DP);

            TextView subtitle = (TextView) progressView.findViewById(R.id.subtitleView);
            subtitle.setText(move ? R.string.title_moving : R.string.title_copying);
            progressBar = (ProgressBar) progressView.findViewById(R.id.progressMove);
            progressText = (TextView) progressView.findViewById(R.id.progressText);
            progressText.setText(getString(R.string.progress_percent, 0));
            TextView pathView = (TextView) progressView.findViewById(R.id.pathView);
            pathView.setText(target.getAbsolutePath());
            ImageButton cancel = (ImageButton) progressView.findViewById(R.id.cancelMove);
            cancel.setOnClickListener(new ActionClickListener(this, 1));
            AlertDialog.Builder builder = new AlertDialog.Builder(FileChooserDialog.this);
            builder.setView(progressView);
            progressDialog = builder.create();
            // Touching outside does not close the progress dialog; stopping goes through the
            // cancel button or back.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(Void... values)
        {
            // getProgress is a fraction: 0.42 becomes 42 on the bar and in the percent text.
            int progress = (int) (copyTask.getProgress() * 100);
            progressBar.setProgress(progress);
            progressText.setText(getString(R.string.progress_percent, progress));
        }
    }

    /**
     * Binds files to list rows, handles click and long-press selection, and keeps the toolbar
     * title and selectionState in step with selectedFiles.
     */
    public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        // The listeners reach the chooser through this field.
        public final FileChooserDialog chooser = FileChooserDialog.this;

        @Override
        public int getItemCount()
        {
            // Counts the parent entry too when browseTo or onCreate added it.
            return files.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            FileViewHolder fileHolder = (FileViewHolder) holder;
            File file = files.get(position);
            // An entry that is neither a file nor a directory keeps whatever icon the recycled row
            // had.
            if (file.isDirectory())
            {
                fileHolder.icon.setImageDrawable(ContextCompat.getDrawable(FileChooserDialog.this, R.drawable.ic_folder_open_black_24dp));
            }
            else if (file.isFile())
            {
                fileHolder.icon.setImageDrawable(ContextCompat.getDrawable(FileChooserDialog.this, R.drawable.ic_insert_drive_file_white_24dp));
            }
            String name = file.getName();
            // Only the first row and only the actual parent show "..", so a child with the same
            // name elsewhere is not relabelled.
            if (position == 0 && file.equals(currentDir.getParentFile()))
            {
                fileHolder.pathView.setText("..");
            }
            else
            {
                fileHolder.pathView.setText(name);
            }
            FileEntryClickListener entryClickListener = new FileEntryClickListener(this, file, fileHolder);
            // Selection, by long press, exists only in FILE_BROWSE; the row's highlight is
            // refreshed on each bind because views are reused.
            if (type == FILE_BROWSE)
            {
                setItemSelected(fileHolder, selectedFiles.contains(file));
                fileHolder.itemView.setOnLongClickListener(new FileItemLongClickListener(this, file, fileHolder));
            }
            fileHolder.itemView.setOnClickListener(entryClickListener);
            fileHolder.icon.setOnClickListener(entryClickListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.file_dir_item, parent, false);
            return new FileViewHolder(view);
        }

        /**
         * Assumes the parent is listed whenever currentDir has one: with 5 children plus the
         * parent, files holds 6 entries and all are selected at 5.
         */
        public boolean isAllSelected()
        {
            File parentFile = currentDir.getParentFile();
            if (parentFile != null)
            {
                return selectedFiles.size() == files.size() - 1;
            }
            else
            {
                return selectedFiles.size() == files.size();
            }
        }

        public void setItemSelected(FileViewHolder holder, boolean select)
        {

            // Skipping an unchanged state avoids reloading the theme background for each bind.
            if (holder.itemView.isSelected() == select)
            {
                return;
            }
            holder.itemView.setSelected(select);
            if (select)
            {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.listItemSelectedBackground));
            }
            else
            {
                // Deselecting restores the theme's selectableItemBackground, the same background
                // each row gets when it is created.
                TypedArray a = obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
                Drawable drawable = a.getDrawable(0);
                a.recycle();
                holder.itemView.setBackground(drawable);
            }
        }

        public void toggleSelection(FileViewHolder holder)
        {

            // The adapter position maps the row back to its entry in files.
            int position = holder.getAdapterPosition();
            File file = files.get(position);
            if (!selectedFiles.contains(file))
            {
                selectedFiles.add(file);
                setItemSelected(holder, true);
            }
            else
            {
                selectedFiles.remove(file);
                setItemSelected(holder, false);
            }
            updateSelectionUi();
        }

        public void updateSelectionUi()
        {
            int num_selected = selectedFiles.size();
            if (num_selected == 0)
            {
                selectionState = SELECTION_MODE_DEFAULT;
                if (getSupportActionBar() != null)
                {
                    getSupportActionBar().setTitle(title);
                }
            }
            else
            {
                selectionState = SELECTION_MODE_SELECTED;
                if (getSupportActionBar() != null)
                {
                    getSupportActionBar().setTitle(getApplicationContext().getString(R.string.items_selected, num_selected));
                }
            }
            // Forces onPrepareOptionsMenu to run again so the menu matches the new selectionState.
            invalidateOptionsMenu();
        }

        public class FileViewHolder extends RecyclerView.ViewHolder
        {
            public ImageButton icon;
            public TextView pathView;

            public FileViewHolder(View itemView)
            {
                super(itemView);
                icon = (ImageButton) itemView.findViewById(R.id.icon);
                pathView = (TextView) itemView.findViewById(R.id.path);
                // Gives every new row the theme's selectable background, the state setItemSelected
                // returns to on deselect.
                TypedArray a = obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
                Drawable drawable = a.getDrawable(0);
                a.recycle();
                itemView.setBackground(drawable);
            }
        }
    }
}
