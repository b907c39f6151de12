/*
 * Displays every saved crash log and ANR log in one scrollable text view. It gathers the handler's
 * temp files and the anr_ files, sorts them by modification time with the newest first, and shows
 * each file's name above its contents.
 */
package com.alterel.base.crash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Shows the saved crash and ANR logs, newest first. */
public class LogActivity extends Activity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, LogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler handler = CrashHandler.getInstance();
        // The temp files are copied into an ArrayList, so the ANR files can be appended and the
        // list sorted.
        List<File> files = new ArrayList<File>(Arrays.asList(handler.listTempFiles()));
        // A null result means the ANR directory could not be listed; the temp files are then shown
        // alone.
        File[] anrFiles = handler.listFilesMatching(CrashHandler.getAnrDir(), "anr_");
        if (anrFiles != null) {
            files.addAll(Arrays.asList(anrFiles));
        }
        Collections.sort(files, Collections.reverseOrder(new FileTimeComparator()));
        StringBuilder sb = new StringBuilder();
        for (File file : files) {
            sb.append(file.getName()).append('\n').append(CrashUtils.readFile(file)).append("\n\n");
        }
        TextView text = new TextView(this);
        text.setId(android.R.id.text1);
        // A placeholder message is shown only when neither source held any file.
        text.setText(files.isEmpty() ? "No crash logs" : sb);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
