/*
 * Lets the user browse folders, choose the download folder, create subfolders and optionally move
 * everything from the old folder into the new one. Every navigation action sets currentPath and
 * calls refresh(), which rebuilds currentDirectory, currentParent and folderList and hands the
 * list to the shared adapter. Choosing a folder other than previousRepo saves it under
 * "download_to" and then asks whether to move; yes starts MoveDirectoryTask, whose onPostExecute
 * starts a library sync, and the sync handler hides the overlay and re-enables back. The
 * external-storage option appears only when checking /proc/mounts against the vold fstab leaves
 * exactly one candidate.
 */
package com.valrelor.beat.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.provider.db.BeatDatabase;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.SyncResolver;
import com.valrelor.beat.widgets.BackButtonImage;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * Holds the download-folder picker state. A move runs as MoveDirectoryTask, then
 * SyncResolver.syncAll; only the sync result
 * handler restores the UI.
 */
@SuppressWarnings({"unchecked", "rawtypes", "unused"})
public class FolderSettingActivity extends BeatActivity {
    final private BeatApp context = BeatApp.getInstance();

    // Decides which radio button starts checked; it stays true unless an external directory was
    // found and the stored path contains it.
    private Boolean STORED_DIRECTORY_IS_INTERNAL = true;
    // Cleared by MoveDirectoryTask.onPreExecute and set again only by the sync handler callbacks,
    // so back presses are ignored for the whole move plus sync.
    private Boolean CAN_PRESS_BACK_BUTTON = true;
    private String externalDefaultDirectory;
    private String internalDefaultDirectory;
    // The folder being browsed; each navigation listener assigns it before calling refresh().
    private String currentPath;
    private String currentParent;
    // Compared with currentPath when select is pressed; reset to currentPath after "No" or after a
    // move, so pressing select again on the same folder does nothing.
    private String previousRepo; //Download path before a change

    private File currentDirectory;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    // Sorted subdirectories of currentDirectory; refresh() hands the same list object to the
    // adapter, so list positions match these indexes.
    private List<File> folderList;

    private BackButtonImage btnBack;
    private Button selectBtn;
    private Button createBtn;
    private TextView current_folder;
    private FrameLayout progressFrame;
    private LinearLayout parentLinkLayout;
    private ListView listView;
    private RadioButton internal_storage;
    private RadioButton external_storage;
    private FolderListAdapter adapter;
    private MoveDirectoryTask moveTask;

    @Override
    public void onBackPressed() {
        // While a move runs this flag is false and the press is dropped rather than closing the
        // screen mid-copy.
        if (CAN_PRESS_BACK_BUTTON) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        if (broadReceiver != null) {
            unregisterReceiver(broadReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_folder_setting);
        // Intents that carry a data URI only match filters declaring its scheme, so the "file"
        // scheme is needed for these scanner broadcasts to arrive.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addDataScheme("file");
        registerReceiver(broadReceiver, intentFilter);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        btnBack = (BackButtonImage) findViewById(R.id.btn_back);
        btnBack.setAnimationEnabled(true);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        progressFrame = (FrameLayout) findViewById(R.id.progress_frame);
        // Returning true consumes every touch, so while the overlay is visible the list, buttons
        // and radio buttons underneath cannot change currentPath.
        progressFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        current_folder = (TextView) findViewById(R.id.current_path_text);
        parentLinkLayout = (LinearLayout) findViewById(R.id.parent_link_layout);
        listView = (ListView) findViewById(R.id.directory_list);
        selectBtn = (Button) findViewById(R.id.select_folder_btn);
        createBtn = (Button) findViewById(R.id.create_folder_btn);
        internal_storage = (RadioButton) findViewById(R.id.intern_memory);
        external_storage = (RadioButton) findViewById(R.id.extern_memory);

        try {
            // Defaults to the public Music directory in canonical form; if canonicalisation
            // throws, the field stays null.
            internalDefaultDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getCanonicalPath();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Null unless exactly one external volume is detected, in which case the external radio
        // button stays hidden.
        externalDefaultDirectory = getExternalMemory();

        currentPath = BeatPreference.getDownloadPath(context);
        currentDirectory = new File(currentPath);
        currentParent = currentDirectory.getParent();
        previousRepo = currentPath;

        try {
            current_folder.setText(currentDirectory.getCanonicalPath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // listFiles returns null for a missing or unreadable path; the empty array keeps
        // getFolders from throwing on the first screen.
        File[] startFiles = currentDirectory.listFiles();
        folderList = getFolders(startFiles != null ? startFiles : new File[0]);
        Collections.sort(folderList);
        adapter = new FolderListAdapter(this, folderList);

        if (externalDefaultDirectory != null) {
            external_storage.setVisibility(View.VISIBLE);
            // Case-insensitive substring test: a stored "/mnt/ext/Music" with external "/mnt/ext"
            // makes this false, so the external button is checked.
            STORED_DIRECTORY_IS_INTERNAL = (!currentPath.toLowerCase().contains(externalDefaultDirectory.toLowerCase()));
        }

        // The radio listeners are attached only further down, so these setChecked calls do not
        // reset currentPath or trigger refresh().
        if (STORED_DIRECTORY_IS_INTERNAL == true) {
            internal_storage.setChecked(true);
        } else {
            external_storage.setChecked(true);
        }
        listView.setAdapter(adapter);

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) FolderSettingActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout alertView = (LinearLayout) inflater.inflate(R.layout.dialog_input_folder_name, null);
                final EditText inputName = (EditText) alertView.findViewById(R.id.input_name);
                BeatAlertDialog.Builder alertbox = new BeatAlertDialog.Builder(FolderSettingActivity.this);
                alertbox.setView(alertView);
                alertbox.setTitle(R.string.settings_new_folder);
                alertbox.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertbox.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is compared exactly, case included, against the folders
                        // currently listed; a match shows the already-exists toast instead of
                        // creating anything.
                        if (inputName.getText() != null) {
                            Boolean isNameAvailable = true;
                            for (File f : folderList) {
                                if (inputName.getText().toString().equals(f.getName())) {
                                    isNameAvailable = false;
                                    break;
                                }
                            }

                            if (isNameAvailable == true) {
                                try {
                                    File newFolder;
                                    // A null parent means the current directory is a root whose
                                    // canonical path already ends in a separator, e.g. "/" plus
                                    // "Songs" gives "/Songs", so no "/" is inserted.
                                    if (currentParent != null) {
                                        newFolder = new File(currentDirectory.getCanonicalPath() + "/" + inputName.getText());
                                    } else {
                                        newFolder = new File(currentDirectory.getCanonicalPath() + inputName.getText());
                                    }
                                    // When mkdir fails the list is not refreshed and no message is
                                    // shown, but the dialog is still dismissed.
                                    Boolean result = newFolder.mkdir();
                                    if (result == true) {
                                        refresh();
                                    }
                                    dialog.dismiss();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                BeatToastDialog.showToast(R.string.settings_already_exists);
                            }
                        } else {
                            BeatToastDialog.showToastShort(getString(R.string.settings_already_exists));
                        }
                    }
                });
                alertbox.show();
            }
        });

        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The move prompt appears only when the browsed folder differs from the last saved
                // or moved-from folder.
                if (!currentPath.equals(previousRepo)) {
                    try {
                        // The new canonical path is stored before the move question, so it stays
                        // saved even if the user answers no.
                        editor.putString("download_to", currentDirectory.getCanonicalPath());
                        editor.commit();
                        BeatToastDialog.showToast(R.string.settings_path_saved);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    BeatAlertDialog.Builder builderSingle = new BeatAlertDialog.Builder(FolderSettingActivity.this);
                    builderSingle.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Moving into the old folder or a folder under it would copy the
                            // destination into itself.
                            if ((currentDirectory.getAbsolutePath() + File.separator).startsWith(previousRepo + File.separator)) {
                                BeatToastDialog.showToast(R.string.cannot_create_folder);
                            } else {
                                // The execute arguments are not read; doInBackground uses the
                                // previousRepo and currentPath fields, which stay fixed because
                                // the overlay blocks navigation during the move.
                                moveTask = new MoveDirectoryTask();
                                moveTask.execute(previousRepo, currentPath);
                            }
                        }
                    });

                    builderSingle.setNeutralButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining makes the new folder the baseline, so a second press on
                            // select does not ask again.
                            previousRepo = currentPath;
                            dialog.dismiss();
                        }
                    });

                    builderSingle.setMessage(getString(R.string.move_songs_to_new_folder));
                    builderSingle.setCancelable(false);
                    builderSingle.show();
                }
            }
        });

        internal_storage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Jumps to the internal default folder; the equivalent external listener below
                    // does the same for the detected volume.
                    currentPath = new File(internalDefaultDirectory).getPath();
                    refresh();
                }
            }
        });

        external_storage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    currentPath = externalDefaultDirectory;
                    refresh();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Valid because refresh() gives the adapter this same list, so the clicked row's
                // position indexes the displayed folder.
                currentPath = folderList.get(position).getPath();
                refresh();
            }
        });

        parentLinkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one level up; at a filesystem root currentParent is null and refresh()
                // returns false without changing the list.
                currentPath = currentParent;
                refresh();
            }
        });
    }

    // Moves the old folder's contents off the UI thread: onPreExecute locks the screen,
    // doInBackground moves each top-level entry of previousRepo into currentPath and returns a
    // Boolean, and onPostExecute hands over to the library sync whatever that result is.
    public final class MoveDirectoryTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressFrame.setVisibility(View.VISIBLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            CAN_PRESS_BACK_BUTTON = false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // A failed entry clears this but does not stop the remaining entries from being moved.
            boolean allCopied = true;
            File oldDirectory = new File(previousRepo);

            File[] children = oldDirectory.listFiles();
            if (children == null) {
                // An unreadable or missing old folder returns false before anything is copied.
                return false;
            }
            for (File f : children) {
                // Each entry keeps its name under the new folder, e.g. old/Album becomes
                // new/Album; the old folder itself is left in place.
                File destination = new File(currentPath + File.separator + f.getName());
                if (!copyDirectory(f, destination)) {
                    allCopied = false;
                }
            }

            return allCopied;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean is not used to pick a message; the sync handler's onSuccess or onError
            // decides which toast appears.
            super.onPostExecute((Boolean) result);
            // Starts the library sync that finally unlocks the UI.
            SyncResolver.getInstance(BeatApp.getInstance()).syncAll(0, progressHandler, handler);
            // Makes the new folder the baseline so pressing select again does not repeat the move.
            previousRepo = currentPath;
        }
    }

    // Moves, not copies: each source is deleted after its contents are copied. Returns false
    // when a directory listing is null or a file cannot be copied.
    private boolean copyDirectory(File sourceLocation, File targetLocation) {
        // Directories are handled recursively: create the target if absent, move each child, then
        // delete the now-emptied source; a delete that fails because something was left behind is
        // silent.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            // list() returns null for an unreadable directory, which makes the loop throw
            // NullPointerException; the catch below turns that into false. Results of the nested
            // calls are not checked.
            String[] children = sourceLocation.list();
            try {
                for (String aChildren : children) {
                    copyDirectory(new File(sourceLocation, aChildren),
                                  new File(targetLocation, aChildren));
                }
                //deletion of previous folder
                sourceLocation.delete();
            } catch (NullPointerException e) {
                Log.e("FolderSettingActivity", "Error on FolderSettingActivity#copyDiretctory", e);
                return false;
            }

        } else {
            // Declared outside the try so the finally block can close whichever stream was opened
            // when opening or the transfer throws.
            FileInputStream from = null;
            FileOutputStream to = null;
            try {
                from = new FileInputStream(sourceLocation);
                to = new FileOutputStream(targetLocation);
                FileChannel src = from.getChannel();
                FileChannel dest = to.getChannel();
                src.transferTo(0, src.size(), dest);
                
                // The streams are closed here and again by closeQuietly in finally; closing an
                // already closed file stream has no effect.
                dest.close ();
                src.close ();
                to.close ();
                from.close ();
                
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                closeQuietly(to);
                closeQuietly(from);
            }

            //deletion of older song
            sourceLocation.delete();
            //adding new song
            MediaScannerConnection.scanFile(context, new String[] {targetLocation.getPath()}, null, null);
            // removing original song
            MediaScannerConnection.scanFile(context, new String[] {sourceLocation.getPath()}, null, null);
        }

        // Reached by every path that did not return false above, including a directory whose
        // children failed.
        return true;
    }

    // Null-safe close used from finally blocks; an IOException is only printed, so cleanup never
    // throws.
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Returns false when currentPath is null, since new File(null) throws, or when the listing
    // fails; in that case it climbs to the parent and retries, e.g. an unreadable "/a/b" is
    // replaced by "/a", until a listable folder or a root with no parent is reached.
    public final Boolean refresh() {
        //fill folderList with the folders of the directory specified by currentPath
        try {
            currentDirectory = new File(currentPath);
        } catch (NullPointerException e) {
            return false;
        }
        currentParent = currentDirectory.getParent();

        try {
            // An unreadable directory makes listFiles return null, and getFolders then throws the
            // NullPointerException caught below.
            folderList = getFolders(currentDirectory.listFiles());
            Collections.sort(folderList);
        } catch (NullPointerException e) {
            currentPath = currentParent;
            refresh();
            return false;
        }

        //edit current_folder to display the current path
        try {
            current_folder.setText(currentDirectory.getCanonicalPath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Refresh list view
        adapter.folderList = folderList;
        // Redraws the list using the folder list just assigned to the adapter above.
        adapter.notifyDataSetChanged();

        // At a root there is nothing to go up to, so the parent link is hidden.
        if (currentParent == null) {
            parentLinkLayout.setVisibility(View.GONE);
        } else {
            parentLinkLayout.setVisibility(View.VISIBLE);
        }

        return true;
    }

    // Keeps only entries that exist and are directories; the array must not be null, which
    // refresh() relies on to detect unreadable folders.
    private static List<File> getFolders(File[] list) {
        List<File> folderList = new ArrayList<File>();
        for (File f : list) {
            if (f.exists() && f.isDirectory()) {
                folderList.add(f);
            }
        }

        return folderList;
    }

    //Used to get the current external memory directory.
    final private static String VOLD_FILE_PATH = "/system/etc/vold.fstab";
    // Holds the mounts path read by readMountsFile; the fstab path above is read by readVoldFile.
    final private static String VOLD_PATH_PREFIX = "/proc/mounts";

    // Keeps a mount point only if the fstab also lists it, it is an existing directory and
    // isAvailableFileSystem accepts it; the i-- after each remove keeps the next element from
    // being skipped. With mounts "/mnt/sdcard" and "/mnt/ext" both in the fstab, the primary
    // storage path is dropped and "/mnt/ext" is returned; zero or several survivors give null.
    private String getExternalMemory() {
        List<String> mountPathList = readMountsFile();
        List<String> voldPathList = readVoldFile();

        for (int i = 0; i < mountPathList.size(); i++) {
            String mountPath = mountPathList.get(i);
            if (!voldPathList.contains(mountPath)) {
                mountPathList.remove(i--);
                continue;
            }

            File mountPathFile = new File(mountPath);
            if (!(mountPathFile.exists() && mountPathFile.isDirectory())) {
                mountPathList.remove(i--);
                continue;
            }

            if (!isAvailableFileSystem(mountPath)) {
                mountPathList.remove(i--);
            }
        }
        return (mountPathList.size() == 1) ? mountPathList.get(0) : null;
    }

    private static List<String> readMountsFile() {
        List<String> mountPathList = new ArrayList<String>();
        Scanner s = null;
        try {
            // Only lines starting with /dev/block/vold/ are used, and their second
            // whitespace-separated field is the mount point. Any exception, such as a missing
            // file, ends reading and returns whatever was collected, possibly an empty list.
            s = new Scanner(new File(VOLD_PATH_PREFIX));
            while (s.hasNext()) {
                String line = s.nextLine();
                if (line.startsWith("/dev/block/vold/")) {
                    String[] lineElements = line.split("[ \t]+");
                    String element = lineElements[1];
                    mountPathList.add(element);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return mountPathList;
    }

    private static List<String> readVoldFile() {
        List<String> volds = new ArrayList<String>();
        Scanner scan = null;
        try {
            scan = new Scanner(new File(VOLD_FILE_PATH));
            while (scan.hasNext()) {
                String line = scan.nextLine();
                // For dev_mount lines the third field is taken and anything from the first ':' on
                // is dropped, so "x:y" becomes "x".
                if (line.startsWith("dev_mount")) {
                    String[] lineElements = line.split("[ \t]+");
                    String element = lineElements[2];

                    if (element.contains(":")) {
                        element = element.substring(0, element.indexOf(":"));
                    }
                    volds.add(element);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (scan != null) {
                scan.close();
            }
        }
        return volds;
    }

    private static boolean isAvailableFileSystem(String fileSystemName) {
        // The match is by substring anywhere in the path, so "/mnt/data_card" is rejected because
        // it contains "/data".
        String[] unAvailableFileSystemList = new String[] {"/dev", "/mnt/asec",
                                                               "/mnt/obb", "/system", "/data", "/cache", "/efs", "/firmware", "/bin", "/proc"
                                                          };

        for (String path : unAvailableFileSystemList) {
            if (fileSystemName.contains(path)) {
                return false;
            }
        }

        // The primary external storage directory is also rejected, leaving only secondary volumes
        // as candidates.
        return (!Environment.getExternalStorageDirectory().getAbsolutePath().equals(fileSystemName));
    }

    // Backs the folder ListView; refresh() replaces folderList directly and then calls
    // notifyDataSetChanged, and item ids are simply positions.
    public static final class FolderListAdapter extends BaseAdapter {
        private Context context;
        List<File> folderList;

        public FolderListAdapter(Context context, List<File> lists) {
            this.context = context;
            this.folderList = lists;
        }

        @Override
        public int getCount() {
            return folderList.size();
        }

        @Override
        public Object getItem(int position) {
            return folderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates a row only when no recycled view is supplied; a reused row just gets its
            // title replaced.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.folder_list_item, null);
            }
            TextView dirTitle = (TextView) view.findViewById(R.id.dir_title);
            File tempDir = folderList.get(pos);
            dirTitle.setText(tempDir.getName());
            return view;
        }
    }

    private BroadcastReceiver broadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scanner-started broadcasts are ignored; only a finished scan starts a library sync
            // with the same handlers as a move.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                SyncResolver.getInstance(BeatApp.getInstance()).syncAll(0, progressHandler, handler);
            }
        }
    };

    // Sync progress is ignored; the overlay shows no percentage.
    SyncResolver.SyncProgressHandler progressHandler = new SyncResolver.SyncProgressHandler() {
        @Override
        public void progress(int percent, int total) {

        }
    };

    // Both outcomes undo what MoveDirectoryTask.onPreExecute set: the keep-screen-on flag, the
    // touch-blocking overlay and the back lock, and then refresh the listing; only the toast
    // differs.
    BaseResolver.VoidResultHandler handler = new BaseResolver.VoidResultHandler() {
        @Override
        public void onSuccess() {
            BeatToastDialog.showToastShort(getString(R.string.move_songs_to_new_folder_success));
            BeatDatabase.getInstance();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressFrame.setVisibility(View.INVISIBLE);
            refresh();
            CAN_PRESS_BACK_BUTTON = true;
        }

        @Override
        public void onError(Throwable throwable) {
            BeatToastDialog.showToastShort(getString(R.string.move_songs_to_new_folder_fail));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressFrame.setVisibility(View.INVISIBLE);
            refresh();
            CAN_PRESS_BACK_BUTTON = true;
            Log.e("FolderSettingActivity", "Error on SyncResolver#syncAll()", throwable);
        }
    };
}
