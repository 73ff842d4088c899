package com.valvorio.mobileoptimizerlite;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the files under the path given in the "mPath" extra, each with its size. A plain file is
 * listed on its own.
 */
public class FolderFileList extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_file_list);

        String path = getIntent().getStringExtra("mPath");
        ((TextView) findViewById(R.id.titletext)).setText(path);
        ArrayList<String> rows = new ArrayList<String>();
        try {
            File root = new File(path);
            ArrayList<String> files = new ArrayList<String>();
            if (root.isDirectory()) {
                // An empty suffix matches every file in the walk.
                AppUtils.findFilesWithSuffix(root, "", files);
            } else if (root.exists()) {
                files.add(root.getPath());
            }
            for (String file : files) {
                rows.add(file + "\n" + AppUtils.formatBytes(new File(file).length()));
            }
        } catch (Exception e) {
        }
        ((ListView) findViewById(R.id.file_list)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
