/*
 * onCreate lists files whose names start with "WWJS_" in the image folder, sorts them newest first
 * and shows them in a two-column grid, or an empty message when none exist. A tap decodes that
 * picture on the main thread, then runs FolderBitmapApplier on the io scheduler; when its result
 * reaches the main thread, WwjUploadActivity opens with uploadFile's path. The observer of each
 * tap is kept in disposables, which onDestroy disposes before hiding the loading indicator.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter.FolderAdapter;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.RecyclerTouchListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The pictures the user saved (getImageFolder(), newest first) in a grid. A tapped picture is
 * written to the upload file and posted through WwjUploadActivity ("from" = "folder").
 */
public class WwjFolderActivity extends AppCompatActivity {

    private AppUtils appUtils;
    /**
     * Absolute paths in the order shown by the grid; a grid position indexes straight into this
     * list.
     */
    private final ArrayList<String> imagePaths = new ArrayList<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private File uploadFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wwjactivity_folder);
        appUtils = new AppUtils(this);
        appUtils.logScreen("Folder Activity");
        // The path is built by string concatenation, not new File(dir, name), so any separator
        // must come from the directory string.
        uploadFile = new File(appUtils.getImageDirectory() + "folder_upload.png");

        RecyclerView folderList = findViewById(R.id.rv_folder);
        TextView emptyText = findViewById(R.id.tv_empty);

        // listFiles gives null when the folder is missing or unreadable; the list then stays empty
        // and only the empty message shows.
        File[] files = new File(appUtils.getImageFolder()).listFiles((dir, name) -> name.startsWith("WWJS_"));
        if (files != null) {
            // Newer files come first; on equal modification times the names decide in reverse
            // order, so "WWJS_2" comes before "WWJS_1".
            Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                    ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName()));
            for (File file : files) imagePaths.add(file.getAbsolutePath());
        }
        emptyText.setVisibility(imagePaths.isEmpty() ? View.VISIBLE : View.GONE);
        folderList.setVisibility(imagePaths.isEmpty() ? View.GONE : View.VISIBLE);

        folderList.setLayoutManager(new GridLayoutManager(this, 2));
        folderList.setAdapter(new FolderAdapter(this, imagePaths));
        folderList.addOnItemTouchListener(new RecyclerTouchListener(this, folderList, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A negative position is ignored and opens nothing.
                if (position >= 0) postImage(imagePaths.get(position));
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }

    private void postImage(String path) {
        // A file that no longer decodes (deleted or corrupt since listing) shows a toast and
        // starts no work.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            appUtils.showToast(getString(R.string.invalid_image));
            return;
        }
        appUtils.showLoading(getString(R.string.please_wait));
        // onNext sends the upload screen the path of uploadFile, not the tapped file, with "from"
        // set to "folder".
        DisposableObserver<Object> observer = new DisposableObserver<Object>() {
            @Override
            public void onNext(Object flag) {
                appUtils.hideLoading();
                Intent intent = new Intent(WwjFolderActivity.this, WwjUploadActivity.class);
                intent.putExtra("filePath", uploadFile.getAbsolutePath());
                intent.putExtra("from", "folder");
                startActivity(intent);
            }

            @Override
            public void onError(Throwable e) {
                appUtils.hideLoading();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {
            }
        };
        // The map step runs on an io thread and its outcome is delivered on the main thread, where
        // the observer hides the loading indicator and either opens the upload screen or shows an
        // error toast.
        Observable.just(true).map(new FolderBitmapApplier(this, bitmap))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        disposables.add(observer);
    }

    /** Writes the picture to the upload file (PNG), on the thread of the stream step. */
    public void writeBitmap(Bitmap bitmap, Boolean dummy) throws IOException {
        try (FileOutputStream out = new FileOutputStream(uploadFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops a running tap's observer from opening the upload screen after this
        // one is gone.
        disposables.dispose();
        appUtils.hideLoading();
        super.onDestroy();
    }
}
