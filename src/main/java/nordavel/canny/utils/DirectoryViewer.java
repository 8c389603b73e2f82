/*
 * Builds the entries a file browser shows for a folder: the mounted storage roots at the top
 * level, or the visible subfolders and extension-matched files of a folder that lies under one of
 * those roots. Each entry pairs a File with a display name and a drawable id. getDirectoryFiles
 * refreshes storage on each call and falls back to the root listing for any path outside it.
 */
package nordavel.canny.utils;

import android.os.Environment;

import nordavel.canny.mp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryViewer {
    /**
     * Read at the start of each listing, so a card mounted later is found. It is the set of roots a
     * folder must lie under to be listed.
     */
    public List<File> storage;//storage list
    /**
     * One row: the target File, the text to show and a drawable resource id for its icon.
     */
    public class FileList{
        public File file;
        public int icon;
        public String name;

        public FileList(File f, String n, int i) {
            this.file = f;
            this.name = n;
            this.icon = i;
        }
    }

    /**
     * FileExtension and icon are parallel arrays: the icon at index i marks files whose extension
     * equals FileExtension[i], so icon must be at least as long. A path that is not a directory,
     * or cannot be read, yields an empty list, and entries come in listFiles order.
     */
    public List<FileList> getDirectoryFiles(String CurrentFolder,
                                            String[] FileExtension, int[] icon) {
        List<FileList> entries = new ArrayList<FileList>();
        boolean is_storage=false;
        storage = BrowserMountedDevices.getStorageList();
        for(File s:storage){
            // This is a plain string prefix test, so any path whose text begins with a root's path
            // counts as inside that root.
            if(CurrentFolder.startsWith(s.getAbsolutePath())){
                 is_storage=true;
                 break;
            }
        }
        // Both "/" and a path outside every root fall back to the root listing below.
        if(CurrentFolder.equals("/") || !is_storage) {
            CurrentFolder = "/";
        }
        else {
            File in = new File(CurrentFolder);
            if(in.isDirectory()) {
                File[] in_entry = in.listFiles();

                // listFiles() returns null when the directory cannot be read
                if (in_entry != null) {
                    for (File f : in_entry) {
                        if (f.isDirectory() && !f.isHidden()) {
                            FileList fList = new FileList(f, f.getName(), R.drawable.ic_folder_black_24dp);
                            entries.add(fList);
                        } else if (f.isFile() && !f.isHidden()) {
                            String n = f.getName();
                            int st = n.lastIndexOf('.');
                            // Only a last dot after the first character counts: "a.mp3" qualifies,
                            // ".mp3" does not. The comparison is case-sensitive.
                            if (st > 0) {
                                String ext = n.substring(st + 1, n.length());
                                int i = 0;
                                // An extension listed twice adds the same file once for each
                                // match.
                                for (String s : FileExtension) {
                                    if (s.equals(ext)) {
                                        FileList fList = new FileList(f, f.getName(), icon[i]);
                                        entries.add(fList);
                                    }
                                    i++;
                                }
                            }
                        }
                    }
                }
            }
        }
        //Collect(ROOT) Devices
        if(CurrentFolder.equals("/")) {
            for (int i = 0; i < storage.size(); i++) {
                File f = storage.get(i);
                // The first root is named as phone memory only when primary external storage is
                // not removable; every other root is labelled by its index, for example "SD Card
                // 1".
                if (i == 0 && !Environment.isExternalStorageRemovable()) {
                    FileList fList = new FileList(f, "Phone Memory", R.drawable.ic_phone_black_24dp);
                    entries.add(fList);
                } else {
                    FileList fList = new FileList(f, "SD Card " + i, R.drawable.ic_sdcard_black_24dp);
                    entries.add(fList);
                }
            }
        }
            return entries;
    }
}
