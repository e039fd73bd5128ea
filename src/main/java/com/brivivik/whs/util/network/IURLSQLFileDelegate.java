/*
 * Request delegate whose result is a saved file, with an updated flag and replaceable encryption
 * key strings.
 */
package com.brivivik.whs.util.network;

import java.io.File;
import java.util.List;

public interface IURLSQLFileDelegate extends IURLRequestDelegate {
    public File     getSavedFile();
    public boolean  hasUpdated();
    public List<String> getEncryptionKeys();
    public void     setEncryptionKeys(List<String> keys);
}
