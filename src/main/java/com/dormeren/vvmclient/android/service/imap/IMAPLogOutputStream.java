/*
 * Turns bytes written to it into log entries under the tag given at construction, one entry per
 * line feed, each prefixed with "IMAP|".
 */
package com.dormeren.vvmclient.android.service.imap;

import com.dormeren.vvmclient.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/*
 Buffers the IMAP protocol output and logs it one line at a time
 */
public class IMAPLogOutputStream extends OutputStream {

    /**
     * Replaced with a new buffer after each logged line.
     */
    private ByteArrayOutputStream mBos = new ByteArrayOutputStream();
    private final String mTagName;
    public IMAPLogOutputStream(String tagName) {
        mTagName = tagName;
    }

    @Override
    public void write(int byteValue) {
        // Byte 10 is the line feed. It ends the line and is not logged; trim drops a preceding
        // carriage return, the bytes are decoded with the default charset, and bytes after the
        // last line feed stay buffered.
        if(byteValue == 10) {
            Logger.debugNetwork(mTagName, "IMAP|" + new String(mBos.toByteArray()).trim());
            mBos = new ByteArrayOutputStream();
        }else {
            mBos.write(byteValue);
        }
    }

}
