package com.obvalin.plugin;

import android.os.AsyncTask;
import android.os.Environment;

import com.obvalin.model.FileData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends each FileData's content, off the main thread, to "name.txt" in the app's folder on
 * external storage (log files under its "logs").
 */
public class FileWriterTask extends AsyncTask<FileData, Void, Void> {

    @Override
    protected Void doInBackground(FileData... files) {
        for (FileData file : files) {
            File folder = new File(Environment.getExternalStorageDirectory(), "obvalin/" + file.type.name().toLowerCase() + "s");
            folder.mkdirs();
            try (FileWriter writer = new FileWriter(new File(folder, file.name + ".txt"), true)) {
                writer.write(file.content);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
