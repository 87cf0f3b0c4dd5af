package com.fenrelia.digicaisse.network;

import android.content.Context;

import com.fenrelia.digicaisse.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stream helpers for downloads and local files. Nothing here throws: failures give null, an empty
 * string or a count of -1.
 */
public abstract class Stream
{
    private static final int BUFFER_SIZE = 8192;

    /**
     * Reads the whole stream as UTF-8 and closes it. Gives "" when it cannot be read.
     */
    public static String read(InputStream in)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            transfer(in, out);
            return out.toString("UTF-8");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }
        finally
        {
            close(in);
        }
    }

    /**
     * Opens the url for reading, or gives null when it does not answer 200.
     */
    public static BufferedInputStream getUrlInputStream(String url)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(8000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                connection.disconnect();
                return null;
            }
            return new BufferedInputStream(connection.getInputStream());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens directory/filename under the app's files folder for writing, creating the directory.
     */
    public static BufferedOutputStream getFileOutputStream(Context context, String directory, String filename)
    {
        File dir = Utils.getFileHandle(context, directory);
        dir.mkdirs();
        try
        {
            return new BufferedOutputStream(new FileOutputStream(new File(dir, filename)));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies in to out and closes both. Gives the number of bytes copied, or -1 on error.
     */
    public static long copy(BufferedInputStream in, BufferedOutputStream out)
    {
        try
        {
            if (in == null)
            {
                return -1;
            }
            return transfer(in, out);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return -1;
        }
        finally
        {
            close(in);
            close(out);
        }
    }

    /**
     * Writes data as UTF-8 and closes out. A null out is ignored.
     */
    public static void write(BufferedOutputStream out, String data)
    {
        if (out == null)
        {
            return;
        }
        try
        {
            out.write(data.getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(out);
        }
    }

    private static long transfer(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
            total += count;
        }
        out.flush();
        return total;
    }

    private static void close(Closeable closeable)
    {
        if (closeable == null)
        {
            return;
        }
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
