/*
 * Lets the user pick pictures in a four-column grid, with a folder list that opens from the title.
 * Once onCreate has the read permission, LoadMediaThread queries MediaStore off the UI thread,
 * builds the folder list and hands it to AlbumHandler. The handler installs the list on the UI
 * thread and shows the first folder. MediaAdapter and DirectoryAdapter read the shared fields
 * directories, currentDirectory and selections; toggle changes selections and renumbers them, and
 * updateConfirm keeps the confirm label in step. Thumbnails decode on a three-thread pool, with
 * the image view's tag guarding against recycled rows.
 */
package com.lz.qscanner.ui;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.LoadingDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.model.Directory;
import com.lz.qscanner.model.MediaInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-app picture picker. Extra selectCount caps the selection (0 = no limit, 1 = single pick).
 * The phone's pictures come from the MediaStore images table, grouped by folder; the first folder
 * holds them all. Confirming returns RESULT_OK with "selections", an ArrayList&lt;MediaInfo&gt; in
 * the order they were picked.
 */
public class AlbumActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The only message AlbumHandler acts on; LoadMediaThread sends it with the folder list as obj.
     */
    private static final int MSG_LOADED = 0;

    /**
     * Negative values behave like 0, because every test below checks selectCount > 0 or
     * selectCount == 1.
     */
    private int selectCount;
    /**
     * Empty until loading ends, so the folder list has no rows before that. Once it is set, index
     * 0 is always the all-pictures folder.
     */
    private List<Directory> directories = new ArrayList<>();
    /**
     * Null until the first load, which keeps MediaAdapter at zero items.
     */
    private Directory currentDirectory;
    /**
     * Picked pictures in pick order. Each picture's selectOrder is kept equal to its position plus
     * 1.
     */
    private ArrayList<MediaInfo> selections = new ArrayList<>();

    private TextView titleText;
    private TextView confirmText;
    private RecyclerView mediaList;
    private RecyclerView directoryList;
    private MediaAdapter mediaAdapter;
    private DirectoryAdapter directoryAdapter;
    private LoadingDialog loadingDialog;
    private AlbumHandler handler;
    /**
     * Side of each square cell in pixels, also passed as the thumbnail decode size. For example, a
     * 1080 px wide screen over 4 columns gives 270.
     */
    private int itemSize;
    /**
     * Three threads decode thumbnails in parallel; shutdownNow in onDestroy drops the ones still
     * queued.
     */
    private ExecutorService thumbExecutor = Executors.newFixedThreadPool(3);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        selectCount = getIntent().getIntExtra("selectCount", 0);
        // Created on the UI thread, so its messages are handled there.
        handler = new AlbumHandler(this);
        loadingDialog = new LoadingDialog(this, true, true);

        RelativeLayout titleBar = findViewById(R.id.rl_title);
        if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
            titleBar.getLayoutParams().height = DeviceUtils.dpToPx(35);
        } else {
            titleBar.getLayoutParams().height = DeviceUtils.dpToPx(50);
        }
        titleText = findViewById(R.id.tv_title);
        titleText.setOnClickListener(this);
        LinearLayout back = findViewById(R.id.ll_back);
        back.setOnClickListener(this);
        ScanUtils.styleTitleBar(titleBar, titleText, (ImageView) findViewById(R.id.iv_back));
        confirmText = findViewById(R.id.tv_confirm);
        confirmText.setOnClickListener(this);

        int columns = 4;
        itemSize = DeviceUtils.getScreenWidth() / columns;
        mediaList = findViewById(R.id.rcv);
        mediaList.setLayoutManager(new GridLayoutManager(this, columns));
        mediaAdapter = new MediaAdapter();
        mediaList.setAdapter(mediaAdapter);

        directoryList = findViewById(R.id.rcv_dir);
        directoryList.setLayoutManager(new LinearLayoutManager(this));
        directoryAdapter = new DirectoryAdapter();
        directoryList.setAdapter(directoryAdapter);
        // The folder list starts hidden; tapping the title toggles it.
        directoryList.setVisibility(View.GONE);
        // Shows the bare confirm text, since nothing is selected yet.
        updateConfirm();

        // From API 33, pictures need READ_MEDIA_IMAGES, because READ_EXTERNAL_STORAGE no longer
        // grants access to them there.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Request code 0 is the code both result callbacks below check for. One Runnable starts
        // loading and the other closes the screen.
        PermissionHelper.requestPermissions(this, 0, null, new Runnable() {
            @Override
            public void run() {
                new LoadMediaThread().start();
            }
        }, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, new String[]{permission});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        thumbExecutor.shutdownNow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0, the one used in onCreate, is passed back to PermissionHelper; the
        // same holds for the permission result below.
        if (requestCode == 0) {
            PermissionHelper.onSettingsResult(this, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
        }
    }

    @Override
    public void onBackPressed() {
        // An open folder list closes first.
        if (directoryList.getVisibility() == View.VISIBLE) {
            directoryList.setVisibility(View.GONE);
            return;
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                // Goes through onBackPressed, so an open folder list closes before the screen
                // does.
                onBackPressed();
                break;
            case R.id.tv_title:
                directoryList.setVisibility(directoryList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.tv_confirm:
                // An empty selection keeps the screen open with a toast instead of returning an
                // empty result.
                if (selections.size() <= 0) {
                    CustomToast.showToast(getString(R.string.customtoast_no_pic));
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("selections", selections);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * Example: with selectCount 9 and three picks, the label is the warning_ok text plus (3/9).
     * With no cap it ends in (3), and with no picks it is the bare text.
     */
    private void updateConfirm() {
        String text = getString(R.string.warning_ok);
        if (selections.size() > 0) {
            text += selectCount > 0 ? " (" + selections.size() + "/" + selectCount + ")" : " (" + selections.size() + ")";
        }
        confirmText.setText(text);
    }

    private void showDirectory(Directory directory) {
        currentDirectory = directory;
        // For the all-pictures folder, directoryPath holds the album_all label, not a path;
        // File.getName returns the label unchanged as long as it has no separator.
        titleText.setText(new File(directory.directoryPath).getName());
        mediaAdapter.notifyDataSetChanged();
        // Without this the grid would keep the previous folder's scroll position.
        mediaList.scrollToPosition(0);
    }

    // Taps select or drop a picture. With a single pick a new tap replaces the old one; with a cap
    // the tap past it is refused.
    private void toggle(MediaInfo info) {
        // Example: picks A, B and C are numbered 1, 2 and 3. Tapping B removes it and clears its
        // number, and the loop below renumbers A to 1 and C to 2.
        if (selections.contains(info)) {
            selections.remove(info);
            info.selectOrder = 0;
        } else {
            // In single-pick mode the old numbers are cleared before the list is emptied, so no
            // stale number stays on a dropped picture.
            if (selectCount == 1) {
                for (MediaInfo old : selections) {
                    old.selectOrder = 0;
                }
                selections.clear();
            } else if (selectCount > 0 && selections.size() >= selectCount) {
                CustomToast.showToast(getString(R.string.album_select_max, selectCount));
                return;
            }
            selections.add(info);
        }
        for (int i = 0; i < selections.size(); i++) {
            selections.get(i).selectOrder = i + 1;
        }
        // The whole grid is refreshed because renumbering can change any visible row's badge.
        mediaAdapter.notifyDataSetChanged();
        updateConfirm();
    }

    final class LoadMediaThread extends Thread {

        public LoadMediaThread() {
            // Runs on the thread that creates the object, before start(), so the dialog is up
            // before the query begins.
            loadingDialog.show();
        }

        @Override
        public void run() {
            ArrayList<MediaInfo> all = new ArrayList<>();
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.DATE_MODIFIED};
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        MediaStore.Images.Media.SIZE + ">?", new String[]{"0"}, null);
                while (cursor != null && cursor.moveToNext()) {
                    // Column indices follow the projection: 0 id, 1 path, 2 size, 3 MIME type, 4
                    // width, 5 height, 6 date modified.
                    String path = cursor.getString(1);
                    // Rows whose file is not on disk are skipped, so every listed path existed
                    // when it was queried.
                    if (path == null || !new File(path).exists()) {
                        continue;
                    }
                    all.add(new MediaInfo(cursor.getString(0), path, path, cursor.getString(2), cursor.getString(3),
                            cursor.getInt(4), cursor.getInt(5), cursor.getLong(6)));
                }
            } catch (Exception e) {
                // A query failure is only printed. The rows read so far, possibly none, are still
                // grouped and shown.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Ordered by MediaInfo's compareTo; every folder built below keeps this order.
            Collections.sort(all);

            // The first folder holds every picture; the others follow in the order their newest
            // picture comes.
            List<Directory> dirs = new ArrayList<>();
            Directory allDirectory = new Directory();
            allDirectory.directoryPath = getString(R.string.album_all);
            allDirectory.medias = all;
            dirs.add(allDirectory);
            // LinkedHashMap keeps folders in the order their first picture appears. Example:
            // sorted paths /a/1.jpg, /b/2.jpg, /a/3.jpg give All (3), then /a with 1 and 3, then
            // /b with 2.
            LinkedHashMap<String, Directory> byPath = new LinkedHashMap<>();
            for (MediaInfo info : all) {
                String parent = new File(info.path).getParent();
                Directory directory = byPath.get(parent);
                if (directory == null) {
                    directory = new Directory();
                    directory.directoryPath = parent;
                    directory.medias = new ArrayList<>();
                    byPath.put(parent, directory);
                }
                directory.medias.add(info);
            }
            dirs.addAll(byPath.values());

            // The list goes through AlbumHandler so that the fields and adapters change only on
            // the UI thread.
            Message msg = handler.obtainMessage(MSG_LOADED, dirs);
            handler.sendMessage(msg);
        }
    }

    public static final class AlbumHandler extends Handler {
        /**
         * Weak, so a load that is still pending does not keep a closed activity in memory.
         */
        private WeakReference<AlbumActivity> activityRef;

        private AlbumHandler(AlbumActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AlbumActivity activity = activityRef.get();
            // Drops the result when the activity is gone or destroyed, because its views are no
            // longer in use.
            if (ViewUtil.isActivityDestroyed(activity)) {
                return;
            }
            if (msg.what == MSG_LOADED) {
                activity.loadingDialog.dismiss();
                activity.directories = (List<Directory>) msg.obj;
                activity.directoryAdapter.notifyDataSetChanged();
                // Index 0 always exists, because the all-pictures folder is added even when no
                // pictures were found.
                activity.showDirectory(activity.directories.get(0));
            }
        }
    }

    final class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaHolder> {

        @Override
        public int getItemCount() {
            return currentDirectory == null ? 0 : currentDirectory.medias.size();
        }

        @NonNull
        @Override
        public MediaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_album, parent, false);
            view.getLayoutParams().width = itemSize;
            view.getLayoutParams().height = itemSize;
            return new MediaHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MediaHolder holder, int position) {
            final MediaInfo info = currentDirectory.medias.get(position);
            // The badge number comes from the picture's position in selections, not from
            // selectOrder; a position of -1 hides the badge, and position 0 shows as 1.
            int order = selections.indexOf(info);
            holder.orderText.setVisibility(order >= 0 ? View.VISIBLE : View.GONE);
            holder.orderText.setText(String.valueOf(order + 1));
            holder.itemView.setSelected(order >= 0);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(info);
                }
            });
            final ImageView imageView = holder.imageView;
            // The tag marks which picture this view shows now. The decode checks it before and
            // after decoding, so a recycled view does not get another row's bitmap.
            imageView.setTag(info.path);
            // Cleared so a recycled view does not keep showing its previous picture while the new
            // one decodes.
            imageView.setImageBitmap(null);
            final int size = itemSize;
            thumbExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The view may be rebound to another picture before the decode ends.
                    if (!info.path.equals(imageView.getTag())) {
                        return;
                    }
                    final Bitmap bitmap = ImageUtils.decodeSampledBitmap(info.path, size, size);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (info.path.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }

        final class MediaHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView orderText;

            MediaHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv_pic);
                orderText = itemView.findViewById(R.id.tv_order);
            }
        }
    }

    final class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.DirectoryHolder> {

        @Override
        public int getItemCount() {
            // Zero until loading ends, since directories starts empty.
            return directories.size();
        }

        @NonNull
        @Override
        public DirectoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_album_dir, parent, false);
            return new DirectoryHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DirectoryHolder holder, int position) {
            final Directory directory = directories.get(position);
            // The name is the last path segment and the count is the size of the folder's list;
            // for the all-pictures folder the name is its label.
            holder.nameText.setText(new File(directory.directoryPath).getName());
            holder.countText.setText(String.valueOf(directory.medias.size()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a folder closes the list before its pictures are shown.
                    directoryList.setVisibility(View.GONE);
                    showDirectory(directory);
                }
            });
        }

        final class DirectoryHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView countText;

            DirectoryHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_name);
                countText = itemView.findViewById(R.id.tv_count);
            }
        }
    }
}
