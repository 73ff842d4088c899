/*
 * Checks the folder file list screen. rows() starts FolderFileList with a path in the "mPath"
 * extra, reads every adapter item as a string and sorts them. The test builds a temporary folder
 * with one nested file and compares those rows with the expected path-and-size text.
 */
package com.valvorio.mobileoptimizerlite;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FolderFileListTest {

    private ArrayList<String> rows(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderFileList.class);
        intent.putExtra("mPath", path);
        FolderFileList activity = Robolectric.buildActivity(FolderFileList.class, intent).setup().get();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.file_list)).getAdapter();
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        // Sorting removes any dependence on walk order; here ".../a.dat" comes before
        // ".../images/b.dat" because "a" sorts before "i".
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void listsFilesUnderThePathWithTheirSizes() throws Exception {
        File folder = Files.createTempDirectory("cache").toFile();
        File sub = new File(folder, "images");
        sub.mkdirs();
        Files.write(new File(folder, "a.dat").toPath(), new byte[2048]);
        Files.write(new File(sub, "b.dat").toPath(), new byte[1536]);

        ArrayList<String> rows = rows(folder.getPath());
        assertEquals(2, rows.size());
        // Each row is the file path, a newline and its size; 2048 bytes shows as "2 KB" and 1536
        // bytes as "1.5 KB", and the nested file shows that subfolders are walked too.
        assertEquals(folder + "/a.dat\n2 KB", rows.get(0));
        assertEquals(sub + "/b.dat\n1.5 KB", rows.get(1));

        // A plain file is listed on its own.
        assertEquals(Collections.singletonList(sub + "/b.dat\n1.5 KB"), rows(sub + "/b.dat"));
    }
}
