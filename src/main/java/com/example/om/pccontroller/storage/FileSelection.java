/*
 * A serializable set of chosen files; adding a file that is already present leaves the set
 * unchanged.
 */
package com.example.om.pccontroller.storage;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;

public class FileSelection implements Serializable
{
    private HashSet<File> files;

    public FileSelection()
    {
        files = new HashSet<File>();
    }

    public void addFile(File file)
    {
        files.add(file);
    }
}
