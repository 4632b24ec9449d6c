/*
 * Does the file work behind backups: packing files into a flat zip, unpacking one into a list of
 * target folders, creating folders, choosing a free backup file name and listing the app's
 * external storage folders. zip and unzipFromInputStream are tied together by order. The nth file
 * that zip writes lands in the nth target folder on unzip, so callers must pass matching lists.
 */
package com.zaldevel.myday.backup;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utils {
    /**
     * Size in bytes of the copy buffer used by zip.
     */
    private static final int BUFFER = 2048;
    /*
    This method ZIPs files
    @String[] _files - Array of files path to be ZIP
    @String zipFile - path to saving ZIP file
    */
    public static void zip(String[] _files, String zipFile) throws IOException {
        BufferedInputStream origin;
        FileOutputStream dest = new FileOutputStream(zipFile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                dest));
        byte data[] = new byte[BUFFER];
        try {
            for (int i = 0; i < _files.length; i++) {
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);
                try {
                    // Entries are named by the text after the last "/", so the archive is flat:
                    // ".../shared_prefs/Settings.xml" becomes "Settings.xml". Two inputs with the
                    // same file name would make putNextEntry throw a ZipException.
                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        } finally {
            // Closing writes the archive's central directory and closes the file. It runs even
            // when reading an input fails.
            out.close();
        }
    }
    /*
    This method UNZIPs ZIP file to array of paths
    @String zipFile - ZIP file
    @String[] paths - Array of files path to be UNZIP
    */
    public static void unzip(String zipFile, String[] paths) throws IOException {
        // The stream is closed when unzipFromInputStream closes its ZipInputStream.
        InputStream is = new FileInputStream(zipFile);
        unzipFromInputStream(is,paths);
    }

    public static void unzip(Uri zipUri,String[] paths, Context context) throws IOException {
            InputStream is = context.getContentResolver().openInputStream(zipUri);
            unzipFromInputStream(is,paths);
    }

    /**
     * Each file entry goes to paths[count], where count counts only file entries, so entry order
     * decides the destination: the first file goes to paths[0], the second to paths[1]. An archive
     * with more file entries than paths throws ArrayIndexOutOfBoundsException after writing the
     * earlier entries.
     */
    private static void unzipFromInputStream(InputStream is,String[] paths) throws IOException {
                for (int i = 0; i < paths.length; i++) {
                    // Target folders are created before any entry is read.
                    dirChecker(paths[i]);
                }
                FileOutputStream fout;
                ZipInputStream zin = new ZipInputStream(is);
                ZipEntry zipEntry = null;
                int count=0;
                try {
                    while ((zipEntry = zin.getNextEntry()) != null) {
                        if (zipEntry.isDirectory()) {
                            dirChecker(zipEntry.getName());
                        } else {
                            // Each target folder must end with a separator, because the entry name
                            // is appended directly.
                            File outFile = new File(paths[count]+zipEntry.getName());
                            // Entries must stay inside their target directory
                            if (!outFile.getCanonicalPath().startsWith(
                                    new File(paths[count]).getCanonicalPath() + File.separator)) {
                                // Canonical paths resolve ".." and links, so an entry such as
                                // "../x" fails the check. The whole unpack then stops, and files
                                // already written stay in place.
                                throw new IOException("Zip entry outside of target directory: " + zipEntry.getName());
                            }
                            fout = new FileOutputStream(outFile);
                            try {
                                for (int c = zin.read(); c != -1; c = zin.read()) {
                                    fout.write(c);
                                }
                            } finally {
                                fout.close();
                            }

                            zin.closeEntry();
                            // Advanced only after a file is written, so directory entries take no
                            // slot in paths.
                            count++;
                        }
                    }
                } finally {
                    zin.close();
                }
    }

    /*
    This method create a directory if it not created
    @String path - path to be checked
    */
    public static boolean dirChecker(String path) {
        // Returns true when the folder already exists or is created. Returns false when creation
        // fails, for example when a plain file already sits at the path.
        File dir = new File(path);
        if (!dir.isDirectory())
        	return dir.mkdirs();
        return true;
    }
    /*
    This method generates backup name
    @String path - path to get file
    @return String - backup name
    */
    public static String generateBackupName(String path)
    {
        // The date and time come from the app's formatting helpers. If the name is taken, a
        // counter is added, so backup_D_T.myday is followed by backup_D_T_1.myday, then _2.
        String basePath = path+"/backup_"+ com.zaldevel.myday.Utils.getFormattedDateString(Calendar.getInstance())+"_"+ com.zaldevel.myday.Utils.getFileNameFormattedTimeString(Calendar.getInstance());
        int count=1;
        File file = new File(basePath+".myday");
        String newPath=basePath;
        while(file.exists())
        {
            newPath=basePath+"_"+count;
            count++;
            file = new File(newPath+".myday");
        }

        return newPath+".myday";
    }

    public static ArrayList<String> getPathsList(Context context)
    {
        ArrayList<String> paths=new ArrayList<>();
        // Index 0 is the primary external storage and any later entries are secondary volumes,
        // each being the app's own files folder there.
        File[] dirs= ContextCompat.getExternalFilesDirs(context,null);
        if (dirs==null){
            return null;
        }
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            int temp=0;
            while (temp<dirs.length)
            {
                File dir = dirs[temp];
                // A null entry is a volume that is not available now. The loop stops there, so
                // that volume and any after it are left out.
                if (dir==null)
                {
                    break;
                }
                paths.add(dir.getPath());
                temp++;
            }

        }
        else{
            // Null, like the earlier null return, tells the caller that no folder can be offered.
            return null;
        }
       return paths;
    }

}
