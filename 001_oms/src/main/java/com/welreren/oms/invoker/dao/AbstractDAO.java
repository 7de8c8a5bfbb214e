/*
 * Serializes non-empty maps and collections into byte arrays for storage and reads such arrays
 * back. The output is gzipped when the plain form is longer than a configurable limit. Null or
 * empty input becomes null, and fromByteArray turns null back into null, so an empty container is
 * stored as null. The reader is static and finds out from the data itself whether it is
 * compressed, so callers such as row mappers need neither an instance nor the limit.
 */
package com.welreren.oms.invoker.dao;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class AbstractDAO {

    /**
     * With this default, compression never happens, since no array can be longer than
     * Integer.MAX_VALUE.
     */
    private int maxBlobUnzippedSize = Integer.MAX_VALUE;

    public void setMaxBlobUnzippedSize(int aBytesSize){
        maxBlobUnzippedSize = aBytesSize;
    }

    public int getMaxBlobUnzippedSize(){
        return maxBlobUnzippedSize;
    }


    public static Object fromByteArray(byte[] aSource) throws IOException, ClassNotFoundException {
        Object result = null;
        if( aSource != null ) {
            try (BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(aSource))) {
                try (
                    ObjectInputStream ois
                        = new ObjectInputStream( isStreamZipped( bis ) ? new GZIPInputStream(bis) : bis )
                ) {
                    result = ois.readObject();
                }
            }
        }
        return result;
    }

    public byte[] toByteArray(Map<?, ?> aMap) throws IOException {
        return (aMap != null && !aMap.isEmpty()) ? toByteArray( (Object) aMap ) : null;
    }

    public byte[] toByteArray(Collection<?> aCollection) throws IOException {
        return (aCollection != null && !aCollection.isEmpty()) ? toByteArray( (Object) aCollection ) : null;
    }

    private byte[] toByteArray(Object aObject) throws IOException {
        return toByteArray( aObject, maxBlobUnzippedSize );
    }

    /**
     * Serializes the object; if the plain result exceeds the given size it is serialized again gzipped.
     */
    private byte[] toByteArray(Object aObject, long aMaxBlobUnzippedSize) throws IOException {
        byte[] result = null;
        if( aObject != null ) {
            try( ByteArrayOutputStream bos = new ByteArrayOutputStream() ){
                try( ObjectOutputStream oos = new ObjectOutputStream( bos ) ){
                    oos.writeObject( aObject );
                    oos.flush();
                    oos.close();
                    result = bos.toByteArray();
                }
            }
            // For example, with a limit of 1000, a 1500-byte result is serialized again through
            // GZIP and the compressed bytes are returned, whatever their size.
            if( result.length > aMaxBlobUnzippedSize ){
                try( ByteArrayOutputStream bos = new ByteArrayOutputStream() ){
                    try( ObjectOutputStream oos = new ObjectOutputStream( new GZIPOutputStream( bos ) ) ){
                        oos.writeObject( aObject );
                        oos.flush();
                        // Closing finishes the GZIP stream and writes its trailer before the bytes
                        // are taken. Without it the compressed data would be incomplete.
                        oos.close();
                        result = bos.toByteArray();
                    }
                }
            }
        }
        return result;
    }

    // checks for the gzip magic header without consuming the stream
    private static boolean isStreamZipped(BufferedInputStream aStream) throws IOException {
        byte[] sig = new byte[2];
        // Plain Java serialization output starts with 0xAC 0xED, so it is never taken for gzip.
        aStream.mark(2);
        aStream.read(sig);
        aStream.reset();
        return ((sig[0] & 0xff) == 0x1f) && ((sig[1] & 0xff) == 0x8b);
    }
}
