/*
 * Stand-in for the SMS channel to the subscription server, which these
 * machines lack: it answers 200 with a body that refuses ("0"), never '1'.
 * Its other members do nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

public class XConnection implements HttpConnection {
    public InputStream openInputStream() {
        return new ByteArrayInputStream(new byte[] {'0'});
    }

    public int getResponseCode() {
        return HTTP_OK;
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() {
        return null;
    }

    public DataOutputStream openDataOutputStream() {
        return null;
    }

    public void close() {
    }

    public String getURL() {
        return null;
    }

    public String getProtocol() {
        return null;
    }

    public String getHost() {
        return null;
    }

    public String getFile() {
        return null;
    }

    public String getRef() {
        return null;
    }

    public String getQuery() {
        return null;
    }

    public int getPort() {
        return 0;
    }

    public String getRequestMethod() {
        return null;
    }

    public void setRequestMethod(String method) {
    }

    public String getRequestProperty(String key) {
        return null;
    }

    public void setRequestProperty(String key, String value) {
    }

    public String getResponseMessage() {
        return null;
    }

    public long getExpiration() {
        return 0;
    }

    public long getDate() {
        return 0;
    }

    public long getLastModified() {
        return 0;
    }

    public String getHeaderField(String name) {
        return null;
    }

    public int getHeaderFieldInt(String name, int def) {
        return def;
    }

    public long getHeaderFieldDate(String name, long def) {
        return def;
    }

    public String getHeaderField(int n) {
        return null;
    }

    public String getHeaderFieldKey(int n) {
        return null;
    }

    public String getType() {
        return null;
    }

    public String getEncoding() {
        return null;
    }

    public long getLength() {
        return -1;
    }
}
