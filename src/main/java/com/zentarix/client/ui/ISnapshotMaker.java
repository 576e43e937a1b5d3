package com.zentarix.client.ui;

import java.io.File;

/**
 * Writes the picture currently on screen to a file. Returns true if the file was written.
 */
public interface ISnapshotMaker {
    boolean makeSnapshot(File file);
}
