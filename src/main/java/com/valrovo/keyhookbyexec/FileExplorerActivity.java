/*
 * Lets the user browse from a fixed USB mount path and pick a file, returning its path as the
 * file_path extra with RESULT_OK. refreshListItems rebuilds the list behind a SimpleAdapter: an up
 * row first, then folders, then files. onItemClick and onBackPressed both navigate by calling it.
 * After each refresh, currentPath holds the up row's target, and backtohome marks that the root is
 * shown, so the next up step closes the picker.
 */
package com.valrovo.keyhookbyexec;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileExplorerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    ListView listView;
    String rootPath = "/mnt/udisk1";
    /**
     * Not the shown directory: after a refresh it holds the parent, or the root itself when the
     * root is shown.
     */
    String currentPath = "/mnt/udisk1";
    SimpleAdapter adapter;
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * True while the root is listed; refreshing the root again while it is set injects a Back key,
     * and onBackPressed then finishes the activity.
     */
    boolean backtohome=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new SimpleAdapter(
                this, list, R.layout.list_item,
                new String[]{"name", "img"},
                new int []{R.id.name, R.id.img});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        refreshListItems(currentPath);
    }

    private void refreshListItems(String path) {
        setTitle(path);

        File dir = new File(path);
        // listFiles returns null when the path is not a readable directory, leaving only the up
        // row.
        File[] files = dir.listFiles();

        list.clear();

        // Example: showing /mnt/udisk1/music sets currentPath to /mnt/udisk1. Picking the up row
        // refreshes the root and sets backtohome, and picking it again calls back().
        if (rootPath.equals(path)) {
            currentPath = path;
            if(backtohome){
                back();
            }
            backtohome=true;
        } else {
            currentPath = new File(path).getParentFile().getPath();
            backtohome=false;
        }

        // 添加回退按钮
        Map<String, Object> upItem = new HashMap<>();
        upItem.put("img", R.raw.directory);
        if(backtohome)
            upItem.put("name", "退出选择器");
        else
            upItem.put("name", "返回上一级");
        upItem.put("currentPath", currentPath);
        list.add(upItem);


        if (files != null) {
            for (File f : files) {
                Map<String, Object> item = new HashMap<>();
                if (f.isDirectory()) {
                    item.put("img", R.raw.directory);
                    item.put("name", f.getName());
                    item.put("currentPath", f.getPath());
                    list.add(item);
                }

            }
            // A second pass keeps all folders above all files; within each group the order is
            // whatever listFiles returns.
            for (File f : files) {
                Map<String, Object> item = new HashMap<>();
                if (!f.isDirectory()) {
                    item.put("img", R.raw.file_doc);
                    item.put("name", f.getName());
                    item.put("currentPath", f.getPath());
                    list.add(item);
                }

            }
        }

        adapter.notifyDataSetChanged();
    }

    private void back(){
        // Instrumentation's synchronous key methods refuse to run on the main thread, so the Back
        // key is sent from a new thread.
        new Thread() {
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        currentPath = (String) list.get(position).get("currentPath");
        File file = new File(currentPath);
        if (file.isDirectory())
            refreshListItems(currentPath);
        else {
            Log.i("File","选择文件 " + file.getPath());

            // Only reached when the root is not a directory, such as when the path does not exist,
            // so the up row ends the picker without a result.
            if(file.getPath().equals(rootPath)){
                finish();
            }else{
                Toast.makeText(this, "已选择文件 正在处理!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("file_path", file.getPath());
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity at the root; elsewhere currentPath already holds the parent,
        // the top row's target.
        if (backtohome)
            super.onBackPressed();
        else
            refreshListItems(currentPath);
    }
}
