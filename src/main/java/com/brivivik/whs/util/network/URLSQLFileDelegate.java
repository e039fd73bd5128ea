/*
 * Downloads a database file packed as a gzipped tar archive in an HTTP response and writes it to a
 * given local file. handleResponse passes the body to decompress. decompress either copies a plain
 * entry named exactly as expected, or saves an encrypted entry with its SHA-256 entry and has
 * decryptFile try each configured key until the checksum matches. A ".tgz.enc" payload decrypts to
 * an intermediate archive that decompress then reads again. setEncryptionKeys must be called
 * before an encrypted archive arrives, handleError records the first failure, and hasUpdated
 * reports whether the local file was written.
 */
package com.brivivik.whs.util.network;

import android.util.Log;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.logging.LogManager;
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;

/** 
 * URLRequestDelegate that downloads a gzipped tar archive and extracts the SQLite file from it, decrypting it when needed.
 */
public class URLSQLFileDelegate extends URLRequestDelegate implements IURLSQLFileDelegate {
	private static final String TAG =  URLSQLFileDelegate.class.getSimpleName();
	/**
	 * Hex-encoded AES keys, tried in list order; while this is null, any encrypted download fails
	 * with code 7003.
	 */
	private List<String> _encryptionKeys;
	private String _expectedFilename;
	private File _savedFile;
    /**
     * Set only after the local file has been written, either directly or through a verified
     * decryption; nothing resets it to false after construction.
     */
    private boolean _updated;
    /**
     * Buffer size in bytes used by copyStream for the decrypted data.
     */
    public static final int BLOCKSIZE = 8192;


	public URLSQLFileDelegate(IURLResponseDelegate delegate, List<NameValuePair> parameters, String filename, File localFile) {
		super(delegate);
		_parameters = parameters;
		_expectedFilename = filename;
		_savedFile = localFile;
        _updated = false;
	}
	
	/**
	 * Only a 200 response has its body unpacked; any other status goes straight to the superclass
	 * with no error. An exception while reading the body becomes code 7000, and any error is sent
	 * to handleError instead of the superclass, so the superclass sees the response only when
	 * unpacking succeeded or was not attempted.
	 */
	@Override
	public void handleResponse(HttpResponse response) {
		Log.i(TAG, "handle response (SQL): " + response.getStatusLine().getStatusCode());

		IMoxiError _decompressError = null;
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            if (LogManager.isDebug()) {
                Log.d(TAG, "SQL File has changed; "+_expectedFilename);
            }
            InputStream zipStream = null;
			try {
				zipStream = response.getEntity().getContent();
				_decompressError = decompress(zipStream);
				
			} catch (Exception e) {
				Log.e(TAG, "failed to get SQLite file", e);
				_decompressError = new MoxiError(7000, "");
			} finally {
				if (zipStream != null) {
					try {
						zipStream.close();
					} catch (IOException e) {
						Log.e(TAG, "Error closing zipStream", e);
					}
				}
			}
		}
		
		if (_decompressError != null) {
			handleError(_decompressError);
		} else {
			super.handleResponse(response);	
		}
	}

	
    /**
     * Copies the tar stream's current entry into the file and syncs it. The file is closed either
     * way.
     */
    private static void saveEntry(TarInputStream tarInputStream, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            tarInputStream.copyEntryContents(out);

            out.flush();
            // sync forces the written bytes to the storage device before the file is used or the
            // next entry is read.
            out.getFD().sync();
        } finally {
            out.close();
        }
    }

    /**
     * Reads the tar entries once, in archive order. A plain entry named exactly _expectedFilename
     * wins at once and returns null, even if encrypted entries came before it. Otherwise the
     * encrypted entry and its ".sha-256" companion are saved beside _savedFile and handled after
     * the loop. The result is 7004 when either is missing, 7000 for any exception, and otherwise
     * the result of decryption and any nested unpacking.
     */
    private IMoxiError decompress(InputStream zipStream) {
        Log.i(TAG, "decompress");
        IMoxiError returnError = null;
        GZIPInputStream gzipStream = null;
        TarInputStream tarInputStream = null;
        File encryptedFile = null;
        File shaFile = null;
        File unencryptedTgzFile = null;
        try {
            gzipStream = new GZIPInputStream(zipStream);
            tarInputStream = new TarInputStream(gzipStream);

            TarEntry tarEntry = tarInputStream.getNextEntry();
            while (tarEntry != null) {
                String filename = tarEntry.getName();
                if (LogManager.isDebug()) {
                    Log.d(TAG, "decompress "+filename);
                }
                if (filename.equals(_expectedFilename)) {
                    //Copy the unencrypted SQL file directly
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "decompress found "+filename);
                    }
                    // The parent directory is created only when the target does not exist yet; the
                    // temporary encrypted and checksum files go in that same directory.
                    if (!_savedFile.exists()) _savedFile.getParentFile().mkdirs();
                    saveEntry(tarInputStream, _savedFile);
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "new DB file: "+_savedFile.getName()+", length is: "+_savedFile.length());
                    }
                    _updated = true;
                    // Returning from inside the try still runs the finally block, which closes the
                    // streams and deletes any encrypted or checksum file saved from earlier
                    // entries.
                    return null;
                }

                //Filenames should be in format DBfileName.enc or DBfileName.tgz.enc
                if (filename.equals(_expectedFilename+".tgz.enc") || filename.equals(_expectedFilename+".enc")) {
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "tgz.enc found:" + filename);
                    }
                    if (!_savedFile.exists()) _savedFile.getParentFile().mkdirs();
                    encryptedFile = new File(_savedFile.getParent(), filename);
                    saveEntry(tarInputStream, encryptedFile);
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "tgz.enc found:" + filename + (encryptedFile.exists() ? " exists" : " not exists"));
                    }
                } else if (filename.equals(_expectedFilename+".tgz.enc.sha-256") || filename.equals(_expectedFilename+".enc.sha-256")){
                    if (!_savedFile.exists()) _savedFile.getParentFile().mkdirs();
                    shaFile = new File(_savedFile.getParent(), filename);
                    saveEntry(tarInputStream, shaFile);
                }

                tarEntry = tarInputStream.getNextEntry();
            }
            if (encryptedFile == null) {
                Log.e(TAG, "Data not found");
                returnError = new MoxiError(7004, "Data not found");
            } else if (shaFile == null) {
                Log.e(TAG, "Missing checksum file");
                returnError = new MoxiError(7004, "Missing checksum file");
            } else {
                // Example with expected name "app.db": an entry "app.db.tgz.enc" decrypts to
                // "app.db.tgz", which a recursive decompress call unpacks and which must contain
                // "app.db" or another encrypted pair; an entry "app.db.enc" decrypts straight into
                // _savedFile.
                boolean compressed = encryptedFile.getName().contains(".tgz");
                if (compressed) {
                    unencryptedTgzFile = new File(_savedFile.getParent(), _expectedFilename + ".tgz"); //this is our compressed intermediate file
                }
                File outputFile = compressed ? unencryptedTgzFile : _savedFile;
                returnError = decryptFile(encryptedFile, shaFile, outputFile, _encryptionKeys);
                if ((returnError == null) && compressed) {
                    //decompress the file
                    FileInputStream in = new FileInputStream(unencryptedTgzFile);
                    try {
                        returnError = decompress(in);
                    } finally {
                        in.close();
                    }
                }

                if (returnError == null) _updated = true;
                if (LogManager.isDebug()) {
                    Log.d(TAG, "decompress wrote "+_savedFile.getAbsolutePath());
                }

            }

        } catch (Exception ex) {
            Log.e(TAG, "failed to get SQLite file", ex);
            returnError = new MoxiError(7000, "");
        } finally {
            // The temporary encrypted, checksum and intermediate files are deleted here once the
            // streams are closed, whether decoding succeeded or not, so only _savedFile is left.
            try {
                if (gzipStream != null) gzipStream.close();
                if (tarInputStream != null) tarInputStream.close();
                if (encryptedFile != null) encryptedFile.delete();
                if (shaFile != null) shaFile.delete();
                if (unencryptedTgzFile != null) unencryptedTgzFile.delete();
            } catch (IOException ioex) {
                Log.e(TAG, "Error closing streams", ioex);
            }
        }
        if (LogManager.isDebug()) {
            Log.d(TAG, "decompressed");
        }
        return returnError;
    }

    /**
     * Tries the keys in list order and stops at the first one that gives a matching checksum; if
     * none does, the error from the last key is returned. Each attempt reopens outputFile for
     * writing, which truncates whatever the previous key produced. A null or empty list gives 7003
     * without trying anything.
     */
    private IMoxiError decryptFile(File encryptedFile, File shaFile, File outputFile, List<String> encryptionKeys) throws Exception {
        Log.i(TAG, "decryptFile");
        IMoxiError returnError = null;
        if ((encryptionKeys == null) || (encryptionKeys.size() == 0)) {
            returnError = new MoxiError(7003, "");
        }
        if (returnError == null) {
            for (String encryptionKey: encryptionKeys) {
                returnError = decryptFile(encryptedFile, shaFile, outputFile, encryptionKey);
                if (returnError == null) {
                    //Successfully decrypted file
                    break;
                }
            }
        }

        return returnError;
    }

    /**
     * Decrypts with AES in CBC mode with PKCS5 padding, reading through a DigestInputStream so the
     * SHA-256 of the plaintext is computed while outputFile is written. Returns null only when
     * that digest equals the first line of shaFile. A mismatch or any exception inside the try
     * gives 7001. Exceptions from building the key or cipher happen before the try and reach
     * decompress, which turns them into 7000.
     */
    private IMoxiError decryptFile(File encryptedFile, File shaFile, File outputFile, String encryptionKey) throws Exception {
        if (LogManager.isDebug()) {
            Log.d(TAG, "decryptFile: key = ..." + encryptionKey.substring(encryptionKey.length() - 3));
        }
        IMoxiError returnError = null;
        //Decrypt the encrypted file using this key
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[]{0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0}); //16 bytes of "\0"
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // The length of the hex string sets the key size: e.g. 64 hex digits decode to 32 bytes
        // for AES-256, and 32 digits give AES-128. An odd number of digits makes decodeHex throw,
        // and a byte length AES does not accept makes cipher.init throw.
        byte[] encryptionKeyBytes = Hex.decodeHex(encryptionKey.toCharArray());
        SecretKey key = new SecretKeySpec(encryptionKeyBytes, "AES");
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

        FileInputStream in = null;
        FileOutputStream out = null;
        CipherInputStream cipherStream = null;
        DigestInputStream digestStream = null;
        try {
            if (LogManager.isDebug()) {
                Log.d(TAG, "Encrypted file name:"+encryptedFile.getAbsolutePath());
            }
            in = new FileInputStream(encryptedFile); //encrypted
            out = new FileOutputStream(outputFile); //decrypted
            cipherStream = new CipherInputStream(in, cipher);

            //Read the expected sha-256 hash of the decrypted data
            String cksum = readCheckSum(shaFile);
            //Calculate the sha-256 checksum of the decrypted data while reading from the input stream
            MessageDigest messageDigest = MessageDigest.getInstance("sha-256");
            digestStream = new DigestInputStream(cipherStream, messageDigest);
            if (LogManager.isDebug()) {
                Log.d(TAG, "decrypting...");
            }
            copyStream(digestStream, out);

            //Check if the checksums match
            String computedChkSum = toHexString(messageDigest.digest());
            if (!cksum.equals(computedChkSum)) {
                Log.w(TAG, "decryptFile checksum does not match");
                returnError = new MoxiError(7001, "Checksum does not match.");
            } else {
                if (LogManager.isDebug()) {
                    Log.d(TAG, "decryptFile checksum matches");
                }
            }


        } catch (Exception e) {
            Log.e(TAG, "Error decryping SQL ", e);
            returnError = new MoxiError(7001, e.getLocalizedMessage());
        } finally {
            //Close the files
            try {
                if (out != null) out.flush();
                if (out != null) out.getFD().sync();
            } finally {
                if (in != null) in.close();
                if (out != null) out.close();
                if (cipherStream != null) cipherStream.close();
                if (digestStream != null) digestStream.close();
            }
        }

        return returnError;
    }

    private String toHexString(byte[] byteArray) {
        if (byteArray != null) {
            return new String(Hex.encodeHex(byteArray));
        } else {
            return null;
        }
    }

    /**
     * Returns only the first line without its line terminator, or null when the file is empty.
     */
    private String readCheckSum(File shaFile) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(shaFile));
        String line = br.readLine();
        br.close();
        return line;
    }


    /**
     * Every read passes through the digest stream, so the digest covers exactly the bytes written
     * to dest.
     */
    private void copyStream(DigestInputStream din, FileOutputStream dest) throws Exception {
        byte[] buffer = new byte[BLOCKSIZE];
        int read;
        while ((read = din.read(buffer)) != -1)
            dest.write(buffer, 0, read);
        dest.flush();
    }

	/**
	 * Only the first non-null error is kept; later errors and null are ignored. Codes 7000, 7001,
	 * 7003 and 7004 finish here by becoming the status code and calling downloadComplete; any
	 * other code is passed to the superclass.
	 */
	@Override
	public void handleError(IMoxiError error) {
		if (error != null) {
			Log.e(TAG, "Handling error: " + error.getErrorCode());
		}
		//Only handle the first error
		if (_error == null && error != null) {
			_error = error;
			
			switch (_error.getErrorCode()) {
				case 7000:
				case 7001:
				case 7003:
				case 7004: {
	                _statusCode = _error.getErrorCode();
	                downloadComplete();
	                break;
	            }
				
				default: {
					super.handleError(error);	
				}
			}
		}
	}

	/**
	 * For the four file-access codes this shows the "alert_file_access_error" alert with the
	 * request name, status code and error code, and returns true. Other status codes are passed to
	 * URLRequestDelegate.displayError. error must be non-null, because its code is read for the
	 * log line.
	 */
	public static boolean displayError(final int statusCode, final IMoxiError error, String requestName) {
		Log.e(TAG, String.format("%s SQL delegate error - status code: %d, error: %d", requestName, statusCode, error.getErrorCode()));
		boolean errorReported = true;
		
		switch (statusCode) {
			case 7000:
			case 7001:
			case 7003:
			case 7004: {
                MoxiSharedPreferences.displayAlert("alert_file_access_error", null, requestName, String.valueOf(statusCode), String.valueOf(error.getErrorCode()));
				break;
			}
			
			default: {
				errorReported = URLRequestDelegate.displayError(statusCode, error, requestName);
				break;
			}
		}
		
		return errorReported;
	}

	/**
	 * Throws if no request is attached. Nothing is shown, and false is returned, while the request
	 * will still retry; otherwise it uses the status code and error stored by handleError.
	 */
	@Override
	public boolean displayError() {
		if (_request == null) {
			throw new RuntimeException("Request not set for display error");
		}
		IURLRequest request = _request.get();
		boolean errorReported = false;
		if (!request.willRetry()) {
			errorReported = displayError(_statusCode, _error, request.getName());
		}
		return errorReported;
	}

	@Override
	public void setEncryptionKeys(List<String> keys) {
		_encryptionKeys = keys;
	}

	@Override
	public List<String> getEncryptionKeys() {
		return _encryptionKeys;
	}

    @Override
    public boolean hasUpdated() {
        return _updated;
    }

    @Override
    public File getSavedFile() {
        return _savedFile;
    }
}
