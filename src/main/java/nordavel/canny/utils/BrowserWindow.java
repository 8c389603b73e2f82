/*
 * Fills a LinearLayout with one inflated row per entry of a directory listing, so the user can
 * walk folders and pick a file. Each PopulateViewWithBrowser call stores the parent, extensions
 * and icons in fields and rebuilds fList and entriesLL together, so a row's index in entriesLL is
 * its index in fList. Clicking a directory repopulates the same parent with its contents. Clicking
 * a file passes it, with its extension, to the listener given to setOnFileClickListener. When
 * built with a FloatWindow, the PopupWindow variant also adds a title, resizes the parent and
 * re-shows the popup after each move.
 */
package nordavel.canny.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import nordavel.canny.mp.R;
import nordavel.canny.mpfw.FloatWindow;

import java.io.File;
import java.util.List;

public class BrowserWindow {
    /**
     * Set only by the FloatWindow constructor; it sizes the parent and anchors the popup when it
     * is shown again.
     */
    View videoWindow;
    LinearLayout parent;
    Context context;
    PopupWindow window;
    DirectoryViewer directoryViewer = new DirectoryViewer();
    public List<DirectoryViewer.FileList> fList;
    String spath;
    OnFileClickListener fileClick;
    int[] icons;
    String[] exts;
    TextView Title;
    boolean isTitle = false;
    /**
     * Rows in fList order; the listeners scan this array to turn a clicked view into an fList
     * position.
     */
    LinearLayout[] entriesLL;
    /**
     * Popup variant: a directory row dismisses the popup, refills it with that directory and shows
     * it again, vertically centered over videoWindow.
     */
    View.OnClickListener entryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = 0;
            for (LinearLayout entry: entriesLL) {
                if (entry.equals(v)) {
                    if (fList.get(position).file.isDirectory()) {
                        window.dismiss();
                        PopulateViewWithBrowser(parent,window,fList.get(position).file.getAbsolutePath(),exts,icons);
                        window.showAtLocation(videoWindow, Gravity.CENTER_VERTICAL, 0, 0);
                    } else {
                        String name = fList.get(position).file.getName();
                        // The extension is the text after the last dot, so song.mp3 gives mp3.
                        // With no dot, lastIndexOf returns -1 and the whole name is passed.
                        String ext=name.substring(name.lastIndexOf(".")+1,name.length());
                        fileClick.OnFileClick(fList.get(position).file.getAbsolutePath(),ext);
                    }
                    break;
                }
                position++;
            }
        }
    };
    /**
     * Popup-less variant: a directory row just refills the same parent in place.
     */
    View.OnClickListener plainEntryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = 0;
            for (LinearLayout entry: entriesLL) {
                if (entry.equals(v)) {
                    if (fList.get(position).file.isDirectory()) {
                        PopulateViewWithBrowser(parent,fList.get(position).file.getAbsolutePath(),exts,icons);
                    } else {
                        String name = fList.get(position).file.getName();
                        String ext=name.substring(name.lastIndexOf(".")+1,name.length());
                        fileClick.OnFileClick(fList.get(position).file.getAbsolutePath(),ext);
                    }
                    break;
                }
                position++;
            }
        }
    };

    public BrowserWindow(Context c) {
        context = c;
    }
    /**
     * Turns on the title row; passing the window also enables resizing of the parent in the popup
     * variant.
     */
    public BrowserWindow(Context c, FloatWindow window) {
        context = c;
        videoWindow = window;
        isTitle = true;
    }
    @SuppressLint("InflateParams")
    public void PopulateViewWithBrowser(LinearLayout Parent, PopupWindow p, String Path, String[] extensions, int[] ic) {
        // Old rows are removed first, so navigating replaces the listing instead of appending to
        // it.
        Parent.removeAllViews();
        window = p;
        parent = Parent;
        icons = ic;
        exts = extensions;
        if (videoWindow != null) {
            FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams)Parent.getLayoutParams();
            // The parent takes two thirds of the window's width and five sixths of its height; for
            // example, 900 by 600 gives 600 by 500.
            ll.width = videoWindow.getWidth()*2/3;
            ll.height = videoWindow.getHeight()*5/6;
            Parent.setLayoutParams(ll);
        }
        LayoutInflater li = LayoutInflater.from(context);
        if (isTitle) {
            TextView title = new TextView(context);
            title.setText("Browser");
            title.setTextSize(18);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setBackgroundColor(Parent.getContext().getResources().getColor(R.color.ColorPrimary));
            title.setTextColor(Color.WHITE);
            title.setTypeface(null, Typeface.BOLD);
            title.setSingleLine();
            Parent.addView(title);
        }
        {
            // The '..' insert below needs this list to accept add.
            fList = directoryViewer.getDirectoryFiles(Path, extensions, icons);
        }
        // A '..' row pointing at the parent path is prepended unless the path is / or the listing
        // has a Phone or SD entry. For example, /storage/music gives /storage, and /storage gives
        // / because Math.max keeps the leading slash.
        if ((!Path.equals("/") && !isStorage(fList))) {
            fList.add(0, directoryViewer.new FileList(new File(Path.substring(0,Math.max(1,Path.lastIndexOf("/")))), "..", R.drawable.ic_folder_black_24dp));
        }
        entriesLL = new LinearLayout[fList.size()];
        int i = 0;
        for (DirectoryViewer.FileList fl : fList) {
           {
                entriesLL[i] = (LinearLayout) li.inflate(R.layout.browser_entry, null, false);
                TextView path = (TextView) entriesLL[i].findViewById(R.id.dir_browser_label);
                ImageView iv = (ImageView) entriesLL[i].findViewById(R.id.icon_browser_window);
                path.setText(fl.name);
                iv.setImageResource(fl.icon);
                Parent.addView(entriesLL[i]);
                entriesLL[i].setOnClickListener(entryClickListener);
            }
            i++;
        }
    }
    /**
     * A listing counts as the storage-root view when any entry name contains Phone or SD.
     */
    private static boolean isStorage(List<DirectoryViewer.FileList> l) {
        boolean found = false;
        for (DirectoryViewer.FileList f : l) {
            if (f.name.contains("Phone") || f.name.contains("SD")) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Non-static inner class, so implementations need an enclosing BrowserWindow instance.
     */
    public abstract class OnFileClickListener  {
        public abstract void OnFileClick(String path, String extension);};
        /**
         * Must be set before a file row is clicked, since both listeners call fileClick directly.
         */
        public void setOnFileClickListener(OnFileClickListener ofcl) {
            fileClick = ofcl;
    }

    /**
     * Builds the same listing without a title, resizing or popup; labels are forced to black and
     * rows use plainEntryClickListener.
     */
    @SuppressLint("InflateParams")
    public void PopulateViewWithBrowser(LinearLayout Parent, String Path, String[] extensions, int[] ic) {
        Parent.removeAllViews();
        parent = Parent;
        icons = ic;
        exts = extensions;
        LayoutInflater li = LayoutInflater.from(context);
        {
            fList = directoryViewer.getDirectoryFiles(Path, exts, icons);
        }
        if ((!Path.equals("/") && !isStorage(fList))) {
            fList.add(0, directoryViewer.new FileList(new File(Path.substring(0,Math.max(1,Path.lastIndexOf("/")))), "..", R.drawable.ic_folder_black_24dp));
        }
        entriesLL = new LinearLayout[fList.size()];
        int i = 0;
        for (DirectoryViewer.FileList fl : fList) {
            {
                entriesLL[i] = (LinearLayout) li.inflate(R.layout.browser_entry, null, false);
                TextView path = (TextView) entriesLL[i].findViewById(R.id.dir_browser_label);
                path.setTextColor(Color.BLACK);
                ImageView iv = (ImageView) entriesLL[i].findViewById(R.id.icon_browser_window);
                path.setText(fl.name);
                iv.setImageResource(fl.icon);
                Parent.addView(entriesLL[i]);
                entriesLL[i].setOnClickListener(plainEntryClickListener);
            }
            i++;
        }
    }

}
