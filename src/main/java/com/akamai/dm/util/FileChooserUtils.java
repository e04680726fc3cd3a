/*
 * Builds save dialogs for a download, either a Swing JFileChooser or an AWT FileDialog, filled in
 * with the file name and the target folder. The public overloads that take a folder store it in a
 * field before building. The two-argument FileDialog overload reuses whatever folder was stored
 * last, which is null on a fresh instance. File names are cut at the first '?' so that a URL query
 * string reaches neither the dialog nor the suffix filter.
 */
package com.akamai.dm.util;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class FileChooserUtils {

    private static final char Q_CHAR = '?';
    private String dstTargetFolder = null;

    public JFileChooser create(String dstTargetFolder, String sourceFileName)
    {
        this.dstTargetFolder = dstTargetFolder;
        return create(sourceFileName);
    }

    private JFileChooser create(String sourceFileName)
    {
        FileFilter filter = null;
        File f = null;
        File folder = null;
        String ext = null;

        // A null name gives a chooser with no filter and no preselected file.
        if (sourceFileName != null)
        {
            sourceFileName = removeExtraParamsFromFileName(sourceFileName);
            ext = DMUtils.getFileSuffix(sourceFileName);
        }

        JFileChooser fileChooser = new JFileChooser();

        // set file filter
        if (ext != null)
        {
            // The filter shows only directories and files whose suffix equals the download's
            // suffix, compared case-sensitively with equals.
            filter = new DMFileFilter(this);
            ((DMFileFilter)filter).setRequiredSuffix(ext);
            fileChooser.setFileFilter(filter);
        }

        // set folder
        if (dstTargetFolder != null)
        {
            folder = new File(dstTargetFolder);
            fileChooser.setCurrentDirectory(folder);
        }

        // set filename
        if (sourceFileName != null)
        {
            f = new File(sourceFileName);
            fileChooser.setSelectedFile(f);
        }

        return fileChooser;
    }

    public FileDialog create(String dstTargetFolder, String sourceFileName, Frame frame)
    {
        this.dstTargetFolder = dstTargetFolder;
        return create(sourceFileName, frame);
    }

    public FileDialog create(String sourceFileName, Frame frame)
    {
        sourceFileName = removeExtraParamsFromFileName(sourceFileName);

        FileDialog fileDialog = new FileDialog(frame);
        // SAVE mode lets the user pick a name that does not exist yet.
        fileDialog.setMode(FileDialog.SAVE);
        fileDialog.setFile(sourceFileName);
        fileDialog.setDirectory(dstTargetFolder);

        return fileDialog;
    }

    private String removeExtraParamsFromFileName(String url)
    {
       String rv = url;
       int indexOfQ = url.indexOf(Q_CHAR);

       // Example: "setup.exe?id=5" becomes "setup.exe". A lone "?" is kept because of the length
       // check.
       if ((indexOfQ != -1) && (url.length() > 1)) {
          rv = url.substring(0, indexOfQ);
       }

       return rv;
    }


    static class DMFileFilter extends FileFilter {

        String suffix;
        final FileChooserUtils owner;
        DMFileFilter(FileChooserUtils  owner)
        {
           this.owner = owner;
        }

       public void setRequiredSuffix(String ext)
       {
            this.suffix = ext;
       }

        // Accept all directories and all files with the required suffix.
        public boolean accept(File f)
        {
            if (f.isDirectory())
                return true;

            String extension = DMUtils.getFileSuffix(f.getName());

            if ((extension != null) &&
                (extension.equals(suffix)))
                return true;

            return false;
        }

        //The description of this filter
        public String getDescription()
        {
            // The suffix also serves as the text shown for this filter in the chooser.
            return suffix;
        }
    }
}
